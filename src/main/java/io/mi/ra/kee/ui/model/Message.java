package io.mi.ra.kee.ui.model;

public class Message {

    int messageId;
    String content;
    String subject;
    int isRead;
    User sender;
    String message;
    String tag;
    String extra;
    Listing attachment;

    /**
     * content, subject, messageId and isRead are not set here. They stay null or 0 until their
     * setters run.
     */
    public Message(User sender, String message, String tag, Listing attachment, String extra) {
        this.sender = sender;
        this.message = message;
        this.tag = tag;
        this.attachment = attachment;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public void setRead(int isRead) {
        this.isRead = isRead;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtra() {
        return extra;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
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

    public String getTag() {
        return tag;
    }

    public Listing getAttachment() {
        return attachment;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String toString() {
        // Calls sender.getName() directly, so sender must be non-null.
        return "Name: '" + sender.getUsername() + "', id: '" + getMessageId() + "', message: '" + this.message + "'', tag: '" + this.getTag() + "'', isread: '" + this.getRead() + "'";
    }


}
