package io.mi.ra.kee.ui.model;

public class Listing {

    String code;
    /**
     * ref, label and caption are public, so they can change without going through setters.
     */
    public String ref;
    String tag;
    String title;
    String subtitle;
    String summary;
    String description;
    String url;
    public String label;
    public String caption;
    int rank;
    int score;
    /**
     * count, author, brand, publisher and ref are set by no constructor, only by their setters.
     */
    int count;
    String brand;
    String author;
    String publisher;
    int width;
    int height;
    int weight;
    int length;
    String note;

    User owner;


    public Listing() {
    }

    /**
     * Leaves summary, description, label, caption, note, rank and owner unset. width, height,
     * weight and length are adjacent ints, so swapping them still compiles.
     */
    public Listing(String title, String subtitle, String url, int width, int height, int weight, int length, String code, int score, String tag) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.width = width;
        this.height = height;
        this.weight = weight;
        this.length = length;
        this.code = code;
        this.score = score;
        this.tag = tag;
    }

    /**
     * Takes no rank and no owner, which keep 0 and null until setRank or setOwner. Parameter order
     * differs from the shorter constructor: url comes after score here, not third.
     */
    public Listing(String title, String subtitle, String summary, int score, String url, String description, int width, int height, int weight, int length, String code, String label, String caption, String tag, String note) {
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.score = score;
        this.url = url;
        this.description = description;
        this.width = width;
        this.height = height;
        this.weight = weight;
        this.length = length;
        this.code = code;
        this.label = label;
        this.caption = caption;
        this.tag = tag;
        this.note = note;
        this.rank = rank;
    }


    /**
     * The only constructor that sets both owner and rank.
     */
    public Listing(String title, String subtitle, String summary, int score, String url, String description, User owner, int width, int height, int weight, int length, String code, int rank, String label, String caption, String tag, String note) {
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.score = score;
        this.url = url;
        this.description = description;
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.weight = weight;
        this.length = length;
        this.code = code;
        this.rank = rank;
        this.label = label;
        this.caption = caption;
        this.tag = tag;
        this.note = note;
    }

    /**
     * Score-only instance. Every other field is null or 0.
     */
    public Listing(int score) {
        this.score = score;
    }

    public String getTag() {
        return tag;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getRank() {
        return rank;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTitle() {
        return title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCode() {
        return code;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSummary() {
        return summary;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public int getScore() {
        return score;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getUrl() {
        return url;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public User getOwner() {
        return owner;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getLength() {
        return length;
    }

    public String getLabel() {
        return label;
    }

    public String getCaption() {
        return caption;
    }

    public String getNote() {
        return note;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Sets only summary and score. Everything else keeps its default.
     */
    public Listing(String summary, int score) {
        this.summary = summary;
        this.score = score;
    }

    public String getRef() {
        return ref;
    }

    public String getBrand() {
        return brand;
    }

    public String getPublisher() {
        return publisher;
    }

    public int getCount() {
        return count;
    }
}
