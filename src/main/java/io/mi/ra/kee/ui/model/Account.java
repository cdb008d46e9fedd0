package io.mi.ra.kee.ui.model;

/**
 * There is no getter for gameId or entryId, so they can be written but not read back through this
 * class.
 */
public class Account {

    private int age;
    private String entryTwoBody;
    private String question;
    private String gameId;
    private String entryOneId;
    private String entryId;
    private String entryTwoId;
    private String entryOneBody;

    public Account() {
    }

    /**
     * Sets only question, gameId and entryId. The other fields keep their defaults: null, and 0
     * for age.
     */
    public Account(String question, String gameId, String entryId) {
        this.gameId = gameId;
        this.entryId = entryId;
        this.question = question;
    }

    public String getQuestion() {
        return question;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getEntryOneId() {
        return entryOneId;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getEntryTwoId() {
        return entryTwoId;
    }

    public void setEntryOneId(String entryOneId) {
        this.entryOneId = entryOneId;
    }

    public String getEntryOneBody() {
        return entryOneBody;
    }

    public void setEntryTwoId(String entryTwoId) {
        this.entryTwoId = entryTwoId;
    }

    public String getEntryTwoBody() {
        return entryTwoBody;
    }

    public void setEntryOneBody(String entryOneBody) {
        this.entryOneBody = entryOneBody;
    }

    public void setEntryTwoBody(String entryTwoBody) {
        this.entryTwoBody = entryTwoBody;
    }
}
