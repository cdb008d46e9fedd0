package io.mi.ra.kee.ui.model;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so the runtime derives one from the class shape.
 * Adding or removing fields changes it and breaks reading older serialized forms. No field is
 * transient, so authToken and email are serialized too.
 */
public class User implements Serializable {

    String authToken;
    String username;
    String count;
    String bio;
    String website;
    String postsCount;
    String followersCount;
    String followingCount;
    String fullName;
    String photo;
    String email;
    String trophiesCount;
    int followStatus;
    int userId;

    public User() {
    }

    /**
     * Sets only username, userId and photo. authToken and email stay null.
     */
    public User(String username, int userId, String photo) {
        this.username = username;
        this.photo = photo;
        this.userId = userId;
    }

    /**
     * The only constructor that sets authToken and email.
     */
    public User(String authToken, String username, int userId, String email, String photo) {
        this.authToken = authToken;
        this.username = username;
        this.userId = userId;
        this.email = email;
        this.photo = photo;
    }

    /**
     * Sets the profile fields and followStatus but not userId or authToken, which stay 0 and null.
     * count, fullName and trophiesCount are filled only through setters.
     */
    public User(String username, String bio, String website, String postsCount, String followersCount, String followingCount, int followStatus, String photo) {
        this.username = username;
        this.bio = bio;
        this.website = website;
        this.postsCount = postsCount;
        this.followersCount = followersCount;
        this.followingCount = followingCount;
        this.followStatus = followStatus;
        this.photo = photo;
    }

    public String getEmail() {
        return email;
    }

    public void setFollowStatus(int followStatus) {
        this.followStatus = followStatus;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBio() {
        return bio;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getWebsite() {
        return website;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getPostsCount() {
        return postsCount;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFollowersCount() {
        return followersCount;
    }

    public void setTrophiesCount(String trophiesCount) {
        this.trophiesCount = trophiesCount;
    }

    public String getFollowingCount() {
        return followingCount;
    }

    public int getFollowStatus() {
        return followStatus;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPhoto() {
        return photo;
    }

    public int getUserId() {
        return userId;
    }

    public String getCount() {
        return count;
    }

    public String getFullName() {
        return fullName;
    }

    public String getTrophiesCount() {
        return trophiesCount;
    }

}
