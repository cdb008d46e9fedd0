/*
 * Holds one feed post: its identifiers, text content, and the styling used to render it, such as a
 * color int, font index, font name, position and image URL. It also keeps like, share and view
 * counters, an owner Account and an UnsplashPhoto author. Three constructors fill overlapping
 * subsets of these fields, and anything a constructor skips starts as null or 0. views, slug,
 * token, preview, hint and author are never set by a constructor. preview, fontName and imageUrl
 * are public, so other code can also write them directly instead of through setters.
 */
package app.model;

public class Post {

    String guid;
   String title;
   String summary;
   UnsplashPhoto author;
   String slug;
   String token;
   int views;
   public String preview;
   String content;

   int timestamp;
    int likes;
    int shares ;
   int fontIndex;
   String text;
   int color;
   String caption;
    int position ;
    public String fontName;
   public String imageUrl ;
    String hint;
    Account owner;
    String bodyText;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }


    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setOwner(Account owner) {
        this.owner = owner;
    }

    /**
     * Fills the core text, counters, font index, color and caption; summary, owner, position,
     * fontName, imageUrl and bodyText stay null or 0.
     */
    public Post(String guid, String title, String content, int timestamp, int likes, int shares, int fontIndex, String text, int color, String caption){


        super();

        this.guid = guid;
        this.title = title;
        this.content = content;
        this.timestamp = timestamp;
        this.likes = likes;
        this.shares = shares;
        this.fontIndex = fontIndex;
        this.text = text;
        this.color = color;
        this.caption = caption;
    }


   /**
    * Sets the same fields as the next constructor, plus owner.
    */
   public Post(String guid, String title, String summary,int color,String content, String preview, Account owner,int timestamp,
               int likes, int shares, int fontIndex, String text, int position, String fontName, String imageUrl, String hint, String bodyText){


        super();


        this.guid=guid;
        this.title =title;
        this.summary = summary;
        this.color =color;
        this.content = content;
        this.owner = owner;
        this.timestamp = timestamp;
        this.likes = likes;
        this.shares = shares;
        this.fontIndex = fontIndex;
        this.text = text;
        this.position = position;
        this.fontName = fontName;
        this.imageUrl = imageUrl;
        this.caption = hint;
        this.bodyText = bodyText;


   }
    /**
     * Without an owner argument, owner stays null, so getOwner returns null for posts built this
     * way; callers must check before reading the account.
     */
    public Post(String guid, String title, String summary,int color,String content, String preview,int timestamp,
                int likes, int shares, int fontIndex, String text, int position, String fontName, String imageUrl, String hint, String bodyText){


        super();


        this.guid=guid;
        this.title =title;
        this.summary = summary;
        this.color =color;
        this.content = content;
        this.timestamp = timestamp;
        this.likes = likes;
        this.shares = shares;
        this.fontIndex = fontIndex;
        this.text = text;
        this.position = position;
        this.fontName = fontName;
        this.imageUrl = imageUrl;
        this.caption = hint;
        this.bodyText = bodyText;


    }

    /**
     * Empty form for building a post entirely through setters.
     */
    public Post(){

        super();
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setAuthor(UnsplashPhoto author) {
        this.author = author;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getCaption() {
        return caption;
    }

    public int getLikes() {
        return likes;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSlug() {
        return slug;
    }

    public int getPosition() {
        return position;
    }

    public String getHint() {
        return hint;
    }

    public String getFontName() {
        return fontName;
    }

    /**
     * author is an UnsplashPhoto kept apart from owner, and it is set only through setAuthor.
     */
    public UnsplashPhoto getAuthor() {
        return author;
    }

    public int getColor() {
        return color;
    }

    public String getPreview() {
        return preview;
    }

    public String getToken() {
        return token;
    }

    public int getShares() {
        return shares;
    }

    public int getViews() {
        return views;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the stored int as is; no range check is made here or in the constructors.
     */
    public int getFontIndex() {
        return fontIndex;
    }

    public String getSummary() {
        return summary;
    }

    public String getGuid() {
        return guid;
    }

    public Account getOwner() {
        return owner;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
