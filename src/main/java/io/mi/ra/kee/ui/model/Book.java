package io.mi.ra.kee.ui.model;

/**
 * A book in the books grid: its title, cover image address and the link to the book, which its
 * button shows.
 */
public class Book {

    private String title;
    private String imageUrl;
    private String bookLink;

    public Book(String title, String imageUrl, String bookLink) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.bookLink = bookLink;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkText() {
        return bookLink;
    }

    public String getBookLink() {
        return bookLink;
    }
}
