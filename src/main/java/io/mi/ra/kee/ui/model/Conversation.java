package io.mi.ra.kee.ui.model;

public class Conversation {
    int count;
    String body;
    String title;
    User owner;

    public Conversation() {
    }

    /**
     * The no-arg constructor leaves owner, title and body null and count 0.
     */
    public Conversation(User owner, String title, String body, int count) {
        this.owner = owner;
        this.title = title;
        this.body = body;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public User getOwner() {
        return owner;
    }
}
