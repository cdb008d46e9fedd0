/*
 * Holds one post: title, body and caption, styling values (text and background colors, alignment,
 * size, font name, background image url and id), like, comment and repost counts kept as strings,
 * a like status, the owner and repost details. It has no logic of its own; six constructors each
 * fill a different subset of fields, and setters cover only some of what the constructors leave
 * out.
 */
package io.mi.ra.kee.ui.model;

public class Listing {

    /**
     * textFont is stored as passed in; nothing here checks it against FontNames or FontPaths.
     */
    String textFont;
    /**
     * repostsCount, likesCount and commentsCount are public, so they can change without going
     * through setters.
     */
    public String repostsCount;
    String backgroundImageUrl;
    String title;
    String body;
    String timestamp;
    /**
     * commentViewText is stored by the two longest constructors but has neither getter nor setter,
     * so only code in this package can read it.
     */
    String commentViewText;
    String caption;
    public String likesCount;
    public String commentsCount;
    /**
     * likeStatus is a plain int with no range check; from outside this package only the
     * 17-argument constructor and setLikeStatus can set it.
     */
    int likeStatus;
    /**
     * postId is the one field every constructor with arguments sets, so even the light
     * Listing(int) and Listing(String, int) instances carry an id.
     */
    int postId;
    /**
     * textBgColor, language, reposted and repostedByUsername are set by no constructor, only by
     * their setters, as is repostsCount.
     */
    int textBgColor;
    String language;
    String reposted;
    String repostedByUsername;
    /**
     * textColor, bgColor, textAlign and textSize are set only by the 10-, 15- and 17-argument
     * constructors; having no setters, they stay 0 on an instance made any other way unless
     * same-package code writes the fields.
     */
    int textColor;
    int bgColor;
    int textAlign;
    int textSize;
    String backgroundImageId;

    User owner;


    /**
     * Leaves every field null or 0. As title, body, caption and the styling fields have no
     * setters, such an instance can get them only through direct field writes from this package.
     */
    public Listing() {
    }

    /**
     * Leaves timestamp, commentViewText, likesCount, commentsCount, backgroundImageId, likeStatus and
     * owner unset. textColor, bgColor, textAlign and textSize are adjacent ints, so swapping them
     * still compiles.
     */
    public Listing(String title, String body, String caption, int textColor, int bgColor, int textAlign, int textSize, String textFont, int postId, String backgroundImageUrl) {
        this.title = title;
        this.body = body;
        this.caption = caption;
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.textAlign = textAlign;
        this.textSize = textSize;
        this.textFont = textFont;
        this.postId = postId;
        this.backgroundImageUrl = backgroundImageUrl;
    }

    /**
     * Takes no likeStatus and no owner, which keep 0 and null until setLikeStatus or setOwner.
     * Parameter order differs from the shorter constructor: caption comes after postId here, not
     * third.
     */
    public Listing(String title, String body, String timestamp, int postId, String caption, String commentViewText, int textColor, int bgColor, int textAlign, int textSize, String textFont, String likesCount, String commentsCount, String backgroundImageUrl, String backgroundImageId) {
        this.title = title;
        this.body = body;
        this.timestamp = timestamp;
        this.postId = postId;
        this.caption = caption;
        this.commentViewText = commentViewText;
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.textAlign = textAlign;
        this.textSize = textSize;
        this.textFont = textFont;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.backgroundImageUrl = backgroundImageUrl;
        this.backgroundImageId = backgroundImageId;
    }


    /**
     * The only constructor that sets both owner and likeStatus.
     */
    public Listing(String title, String body, String timestamp, int postId, String caption, String commentViewText, User owner, int textColor, int bgColor, int textAlign, int textSize, String textFont, int likeStatus, String likesCount, String commentsCount, String backgroundImageUrl, String backgroundImageId) {
        this.title = title;
        this.body = body;
        this.timestamp = timestamp;
        this.postId = postId;
        this.caption = caption;
        this.commentViewText = commentViewText;
        this.owner = owner;
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.textAlign = textAlign;
        this.textSize = textSize;
        this.textFont = textFont;
        this.likeStatus = likeStatus;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.backgroundImageUrl = backgroundImageUrl;
        this.backgroundImageId = backgroundImageId;
    }

    /**
     * Post-id-only instance. Every other field is null or 0.
     */
    public Listing(int postId) {
        this.postId = postId;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setLikeStatus(int likeStatus) {
        this.likeStatus = likeStatus;
    }

    /**
     * Lets an instance from any constructor but the 17-argument one gain an owner; getOwner
     * returns null until then.
     */
    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getLikeStatus() {
        return likeStatus;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    /**
     * Counts are strings, so changing one means parsing and formatting in the caller: turning "12"
     * into "13" is the caller's work, and nothing here rejects a non-numeric value.
     */
    public void setLikesCount(String likesCount) {
        this.likesCount = likesCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTextBgColor(int textBgColor) {
        this.textBgColor = textBgColor;
    }

    public void setCommentsCount(String commentsCount) {
        this.commentsCount = commentsCount;
    }

    public String getBody() {
        return body;
    }

    public void setReposted(String reposted) {
        this.reposted = reposted;
    }

    public String getTextFont() {
        return textFont;
    }

    public void setBackgroundImageId(String backgroundImageId) {
        this.backgroundImageId = backgroundImageId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setRepostsCount(String repostsCount) {
        this.repostsCount = repostsCount;
    }

    public int getPostId() {
        return postId;
    }

    public void setRepostedByUsername(String repostedByUsername) {
        this.repostedByUsername = repostedByUsername;
    }

    public String getCaption() {
        return caption;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public User getOwner() {
        return owner;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public int getTextSize() {
        return textSize;
    }

    public String getLikesCount() {
        return likesCount;
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public String getBackgroundImageId() {
        return backgroundImageId;
    }

    /**
     * reposted is a string, not a boolean; it returns whatever setReposted was given, or null if
     * it never ran.
     */
    public String getReposted() {
        return reposted;
    }

    /**
     * Sets only timestamp and postId. Everything else keeps its default.
     */
    public Listing(String timestamp, int postId) {
        this.timestamp = timestamp;
        this.postId = postId;
    }

    public String getRepostsCount() {
        return repostsCount;
    }

    public String getLanguage() {
        return language;
    }

    public String getRepostedByUsername() {
        return repostedByUsername;
    }

    public int getTextBgColor() {
        return textBgColor;
    }
}
