/*
 * Carries one user's identity, contact details, profile, status flags, location-report period and
 * registration answers as a mutable bean with no logic of its own. Each getter and setter reads or
 * writes one field directly, with no checks. So any value, including null, is stored exactly as
 * given. Some fields can only be written here, and verified can only be read, so their values come
 * from outside this class's own setters.
 */
package com.braberex.model;

import java.io.Serializable;

/**
 * Serializable because it travels as an Intent extra ("com.braberex.user").
 */
public class User implements Serializable {
    private int userId;
    /**
     * The tests give it the value of API.getUUID() before registering; the same uuid then keys the
     * user's positions, posts and remarks in API calls.
     */
    private String uuid;
    private String appId;
    /**
     * Login looks the user up by this number together with the password, as logInAs does after
     * copying both into the local user.
     */
    private String mobileNumber;
    private String firstName;
    private String lastName;
    /**
     * Starts as "", which callers read as "no avatar".
     */
    private String image = "";
    private boolean registered;
    private boolean visible;
    private boolean coronaed;
    /**
     * Set to true after a successful login and saved locally with updateUser; the stored User row
     * exposes it as its login column.
     */
    private boolean login;
    /**
     * Seconds between two position reports; used as a scheduler period, so it
     * must be above 0 before it is used.
     */
    private int interTime;
    private boolean blockGroupChat;
    private boolean verified;
    private String countryCode;
    private String yearBirth;
    private String gender;
    private String password;
    /**
     * Holds the invite code when a new account is registered.
     */
    private String linkedIn;
    private boolean termsCondition;
    private boolean privacyPolicy;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImage() {
        return image;
    }

    /**
     * Stores whatever it is given, so a null replaces the empty-string default rather than meaning
     * no avatar.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isCoronaed() {
        return coronaed;
    }

    public void setCoronaed(boolean coronaed) {
        this.coronaed = coronaed;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public int getInterTime() {
        return interTime;
    }

    /**
     * Nothing here rejects 0 or negative values, so the above-zero rule must hold wherever this is
     * set.
     */
    public void setInterTime(int interTime) {
        this.interTime = interTime;
    }

    public boolean isBlockGroupChat() {
        return blockGroupChat;
    }

    public void setBlockGroupChat(boolean blockGroupChat) {
        this.blockGroupChat = blockGroupChat;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getYearBirth() {
        return yearBirth;
    }

    public void setYearBirth(String yearBirth) {
        this.yearBirth = yearBirth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public void setTermsCondition(boolean termsCondition) {
        this.termsCondition = termsCondition;
    }

    public void setPrivacyPolicy(boolean privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }
}
