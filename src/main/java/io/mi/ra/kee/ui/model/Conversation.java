/*
 * Holds one comment: its numeric id, the owner User, the text and a timestamp string. There are no
 * setters, so outside this package the values are fixed at construction.
 */
package io.mi.ra.kee.ui.model;

public class Conversation {
    /**
     * Package access still lets same-package classes assign these fields directly.
     */
    int commentId;
    String timestamp;
    String body;
    User owner;

    public Conversation() {
    }

    /**
     * The no-arg constructor leaves owner, body and timestamp null and commentId 0.
     */
    public Conversation(User owner, String body, String timestamp, int commentId) {
        this.owner = owner;
        this.body = body;
        this.timestamp = timestamp;
        this.commentId = commentId;
    }

    public int getCommentId() {
        return commentId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getBody() {
        return body;
    }

    public User getOwner() {
        return owner;
    }
}
