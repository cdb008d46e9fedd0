package io.mi.ra.kee.ui.model;

public class Slot {
    int paid;
    String imageUrl;
    int id;
    Stats stats;

    /**
     * paid is not a constructor argument. It stays 0 until setPaid is called.
     */
    public Slot(String imageUrl, int id, Stats stats) {
        this.imageUrl = imageUrl;
        this.id = id;
        this.stats = stats;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public int getId() {
        return id;
    }

    public Stats getStats() {
        return stats;
    }

    public int getPaid() {
        return paid;
    }
}
