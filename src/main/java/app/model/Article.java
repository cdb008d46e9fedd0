/*
 * Mutable bean of six article text fields with no constructor of its own, so every field starts
 * null and is filled only through its setter. Nothing checks or combines the values, and a getter
 * returns null for any field never set.
 */
package app.model;

public class Article {
    private String title;
    private String author;
    private String category;
    private String summary;
    private String body;
    private String footer;

    public String getSummary() {
        return summary;
    }

    public String getBody() {
        return body;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getFooter() {
        return footer;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
