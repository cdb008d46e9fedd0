/*
 * Serializable holder for one user's profile, so a whole Account can pass through Java
 * serialization, for example as a Serializable extra. Four constructors each fill a different
 * subset of fields and leave the rest null, or 0 for userId and age. Every field has a getter, but
 * only eight have setters. firstName, phone, avatarUrl, website, postalCode, country and city can
 * get values only through a constructor.
 */
package app.model;

import java.io.Serializable;

public class Account implements  Serializable{

     String name;
    String nickname;
     int userId;

    String location;
         String occupation;
    String avatarUrl;
    String email;
    String bio;
    int age;
     String firstName;
     String phone;
    String postalCode;

     String website;

      String country;

    String city;

     /**
      * Leaves every field at its default so callers can fill the object through setters.
      */
     public Account(){


        super();

    }
    /**
     * Minimal identity; every other field stays null or 0.
     */
    public Account(String name, int userId, String email){


        super();
      this.name = name;
        this.email = email;
        this.userId=userId;


    }
    /**
     * Adds firstName and avatarUrl to the identity fields; this is the only constructor that sets
     * either of them.
     */
    public Account(String firstName, String name, int userId, String avatarUrl, String email){


        super();
        this.firstName = firstName;
        this.name = name;
        this.userId=userId;
        this.avatarUrl = avatarUrl;
        this.email = email;


    }

    /**
     * Fills contact and address fields but not userId, which stays 0 until setUserId is called, so
     * such an Account has no user id of its own.
     */
    public Account(String name, String phone,String city, String country, String website, String postalCode, int age, String email){


        super();


        this.name = name;
        this.phone = phone;
        this.city = city;
        this.country = country;
        this.website = website;
        this.postalCode = postalCode;
        this.age = age;
        this.email = email;


    }




    public String getFirstName() {
        return firstName;
    }

    public String getPhone() {
        return phone;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getWebsite() {
        return website;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public int getAge() {
        return age;
    }

    public String getBio() {
        return bio;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getLocation() {
        return location;
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
