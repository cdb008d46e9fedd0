package io.mi.ra.kee.ui.model;

public class Slot {
    int position;
    String label;
    int capacity;
    Stats data;

    /**
     * position is not a constructor argument. It stays 0 until setPosition is called.
     */
    public Slot(String label, int capacity, Stats data) {
        this.label = label;
        this.capacity = capacity;
        this.data = data;
    }

    public String getLabel() {
        return label;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCapacity() {
        return capacity;
    }

    public Stats getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }
}
