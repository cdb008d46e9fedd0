package io.mi.ra.kee.ui.model;

public class Credentials {
    String token;
    String password;
    /**
     * listing is set only through setListing. No constructor takes it.
     */
    Listing listing;
    String email;

    /**
     * token stays null with this constructor, so getToken returns null.
     */
    public Credentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public Credentials(String email, String password, String token) {
        this.email = email;
        this.password = password;
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setListing(Listing listing) {
        this.listing = listing;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Listing getListing() {
        return listing;
    }

    public String getToken() {
        return token;
    }
}
