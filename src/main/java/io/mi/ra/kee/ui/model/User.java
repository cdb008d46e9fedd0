package io.mi.ra.kee.ui.model;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so the runtime derives one from the class shape.
 * Adding or removing fields changes it and breaks reading older serialized forms. No field is
 * transient, so token and email are serialized too.
 */
public class User implements Serializable {

    String userId;
    String name;
    String nickname;
    String phone;
    String city;
    String country;
    String address;
    String website;
    String bio;
    String email;
    String avatar;
    String token;
    int age;
    int level;

    public User() {
    }

    /**
     * Sets only name, level and email. userId and avatar stay null.
     */
    public User(String name, int level, String email) {
        this.name = name;
        this.email = email;
        this.level = level;
    }

    /**
     * The only constructor that sets userId and avatar.
     */
    public User(String userId, String name, int level, String avatar, String email) {
        this.userId = userId;
        this.name = name;
        this.level = level;
        this.avatar = avatar;
        this.email = email;
    }

    /**
     * Sets contact fields and age but not level or userId, which stay 0 and null. nickname, bio
     * and token are filled only through setters.
     */
    public User(String name, String phone, String city, String country, String address, String website, int age, String email) {
        this.name = name;
        this.phone = phone;
        this.city = city;
        this.country = country;
        this.address = address;
        this.website = website;
        this.age = age;
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCity() {
        return city;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCountry() {
        return country;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getAddress() {
        return address;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getWebsite() {
        return website;
    }

    public int getAge() {
        return age;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public int getLevel() {
        return level;
    }

    public String getNickname() {
        return nickname;
    }

    public String getBio() {
        return bio;
    }

    public String getToken() {
        return token;
    }

}
