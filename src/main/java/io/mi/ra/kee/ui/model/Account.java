package io.mi.ra.kee.ui.model;

/**
 * There is no getter for password or photo, so they can be written but not read back through this
 * class.
 */
public class Account {

    private int age;
    private String address;
    private String username;
    private String password;
    private String fullName;
    private String photo;
    private String city;
    private String country;

    public Account() {
    }

    /**
     * Sets only username, password and photo. The other fields keep their defaults: null, and 0
     * for age.
     */
    public Account(String username, String password, String photo) {
        this.password = password;
        this.photo = photo;
        this.username = username;
        this.age = age;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCity() {
        return city;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCountry() {
        return country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
