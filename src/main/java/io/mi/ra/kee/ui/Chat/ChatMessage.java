package io.mi.ra.kee.ui.Chat;

/**
 * One line of the chat: its text, when it was written, which side wrote it and the name shown
 * under it.
 */
public class ChatMessage {
    private final String message;
    private final long timestamp;
    private final Sender type;
    private final String sender;

    public ChatMessage(String message, long timestamp, Sender type, String sender) {
        this.message = message;
        this.timestamp = timestamp;
        this.type = type;
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Sender getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    /**
     * SENT is what the user typed; RECEIVED is a reply shown to the user.
     */
    public enum Sender {
        SENT, RECEIVED
    }
}
