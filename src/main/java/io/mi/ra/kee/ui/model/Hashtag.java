package io.mi.ra.kee.ui.model;

/**
 * A hashtag from the search results, or a recent search entry. For a hashtag, value is the tag's
 * value and color its avatar colour ("#rrggbb"); for a recent user entry, value holds the user's
 * photo address.
 */
public class Hashtag {

    private String name;
    private String value;
    private String color;
    private String type;
    private String postsCount;

    public Hashtag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Hashtag(String name, String value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public Hashtag(String name, String value, String type, String postsCount) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.postsCount = postsCount;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    public String getPostCount() {
        return postsCount;
    }

    public void setPostsCount(String postsCount) {
        this.postsCount = postsCount;
    }
}
