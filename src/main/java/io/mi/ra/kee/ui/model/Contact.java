/*
 * Holds a personal note id, subject, body, photo and username as plain strings, with no checks and
 * no derived values, so any of them may be null.
 */
package io.mi.ra.kee.ui.model;

/**
 * Built empty and filled through setters. body can be set but has no getter here.
 */
public class Contact {

    /**
     * These fields have package access, so other classes in io.mi.ra.kee.ui.model can read or
     * change any of them, body included, without the accessors.
     */
    String personalNoteId;
    String subject;
    String body;
    String photo;
    String username;


    public String getPersonalNoteId() {
        return personalNoteId;
    }

    public void setPersonalNoteId(String personalNoteId) {
        this.personalNoteId = personalNoteId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPhoto() {
        return photo;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUsername() {
        return username;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
