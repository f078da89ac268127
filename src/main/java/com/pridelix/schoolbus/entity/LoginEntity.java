/*
 * Plain holder for one saved login: phone, server, password, country code and the int flags auto
 * and remember. The getters return exactly what the setters stored, with no checks or conversion.
 */
package com.pridelix.schoolbus.entity;

/**
 * A saved account of the login screen (DBHelper table).
 */
public class LoginEntity {

    private String phone;
    private String server;
    private String password;
    private String countryCode;
    /**
     * auto and remember are ints, not booleans, and read 0 on a fresh object; this class sets no
     * range on them.
     */
    private int auto;
    private int remember;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getAuto() {
        return auto;
    }

    public void setAuto(int auto) {
        this.auto = auto;
    }

    public int getRemember() {
        return remember;
    }

    public void setRemember(int remember) {
        this.remember = remember;
    }
}
