package io.mi.ra.kee.ui.model;

public class Stats {

    int score;
    int rank;
    String title;
    String subtitle;
    int priority;

    /**
     * priority is not a constructor argument. It stays 0 until setPriority is called.
     */
    public Stats(int score, int rank, String title, String subtitle) {
        this.score = score;
        this.rank = rank;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getScore() {
        return score;
    }

    public int getRank() {
        return rank;
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

}
