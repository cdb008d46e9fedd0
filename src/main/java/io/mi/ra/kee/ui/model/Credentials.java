/*
 * Pairs an id and text with an optional token and an optional Listing. The two-argument
 * constructor leaves token null, and with no setToken only the three-argument constructor can fill
 * it.
 */
package io.mi.ra.kee.ui.model;

public class Credentials {
    String token;
    String text;
    /**
     * Neither constructor sets listing, so getListing returns null until setListing is called.
     */
    Listing listing;
    String id;

    public Credentials(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public Credentials(String id, String text, String token) {
        this.id = id;
        this.text = text;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public void setListing(Listing listing) {
        this.listing = listing;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Listing getListing() {
        return listing;
    }

    public String getToken() {
        return token;
    }
}
