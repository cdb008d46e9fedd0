/*
 * Holds one chat message: the sender, its text, a type string, an optional Listing attachment and
 * a timestamp, with ids and a read flag filled afterwards through setters. toString builds a
 * one-line summary from the sender's username, message id, text, type and read value.
 */
package io.mi.ra.kee.ui.model;

public class Message {

    int messageId;
    String gameId;
    String personalNoteId;
    /**
     * isRead is reached only through setRead and getRead; as an int it can hold any value, not
     * just 0 and 1.
     */
    int isRead;
    User sender;
    String message;
    String type;
    String timestamp;
    Listing attachment;

    /**
     * gameId, personalNoteId, messageId and isRead are not set here. They stay null or 0 until their
     * setters run.
     */
    public Message(User sender, String message, String type, Listing attachment, String timestamp) {
        this.sender = sender;
        this.message = message;
        this.type = type;
        this.attachment = attachment;
        this.timestamp = timestamp;
    }

    public String getGameId() {
        return gameId;
    }

    public void setRead(int isRead) {
        this.isRead = isRead;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setPersonalNoteId(String personalNoteId) {
        this.personalNoteId = personalNoteId;
    }

    public int getRead() {
        return isRead;
    }

    public int getMessageId() {
        return messageId;
    }

    public User getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public Listing getAttachment() {
        return attachment;
    }

    public String getPersonalNoteId() {
        return personalNoteId;
    }

    /**
     * The result lists Name, id, message, tag and isread in that order; type appears under the
     * label tag, while attachment, timestamp, gameId and personalNoteId are left out.
     */
    @Override
    public String toString() {
        // Calls sender.getUsername() directly, so sender must be non-null.
        return "Name: '" + sender.getUsername() + "', id: '" + getMessageId() + "', message: '" + this.message + "'', tag: '" + this.getType() + "'', isread: '" + this.getRead() + "'";
    }


}
