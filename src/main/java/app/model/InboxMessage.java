/*
 * One inbox entry that links a sender Account and a Post to the message text, tag and link given
 * at construction. id, read and subject are filled afterwards through setters. body has no setter,
 * so it stays null.
 */
package app.model;

public class InboxMessage {
    int id;
    String message;
    String body;
    String tag;
    Post post;
    String link;
    int read;
    String subject;
    Account sender;
    public InboxMessage(Account sender,String message, String tag, Post post, String link){



        super();

        this.sender = sender;
        this.message = message;
        this.tag = tag;
        this.post = post;
        this.link = link;


    }

    public String getSubject() {
        return subject;
    }

    public int getId() {
        return id;
    }

    public int getRead() {
        return read;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }

    public Post getPost() {
        return post;
    }

    public String getTag() {
        return tag;
    }

    public String getLink() {
        return link;
    }

    public Account getSender() {
        return sender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRead(int read) {
        this.read = read;
    }

    @Override
    public String toString(){
        // Reads sender.getName(), so sender must be non-null or this throws NullPointerException;
        // the other parts come straight from fields and getters.
        return "Name: '" + sender.getName() + "', id: '" + getId() + "', message: '" + message + "'', tag: '" + getTag() + "'', isread: '" + getRead() + "'";
    }
}
