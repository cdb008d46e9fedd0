package io.mi.ra.kee.ui.model;

/**
 * A badge as the badges list shows it. locked is 1 for a badge not yet earned, 0 otherwise.
 */
public class BadgeItem {

    private String name;
    private String info;
    private String iconUrl;
    private int level;
    private int locked;

    public BadgeItem(String name, String info, String iconUrl, int level, int locked) {
        this.name = name;
        this.info = info;
        this.iconUrl = iconUrl;
        this.level = level;
        this.locked = locked;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getLevel() {
        return level;
    }

    public int getLocked() {
        return locked;
    }
}
