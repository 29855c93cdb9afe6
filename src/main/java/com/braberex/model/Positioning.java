/*
 * Holds one user's reported position and profile snapshot. The location and address fields are
 * written through setters, while the name, gender and coronaed fields are only readable.
 */
package com.braberex.model;

import java.math.BigDecimal;

public class Positioning {
    private String uuid;
    private String type;
    private String timestamp;
    /**
     * The online state is stored as an int rather than a boolean.
     */
    private int online;
    /**
     * latitude and longitude are BigDecimal, which keeps the decimal digits exactly as given
     * instead of rounding them to binary doubles.
     */
    private BigDecimal latitude;
    private BigDecimal longitude;
    private String firstName;
    private String lastName;
    /**
     * gender defaults to "", so getGender returns an empty string rather than null when it is
     * unset.
     */
    private String gender = "";
    /**
     * coronaed is an int flag with a getter only. A new object reports 0.
     */
    private int coronaed;
    /**
     * The address fields street, city, postcode and country can be set but are not read back
     * through this class.
     */
    private String street;
    private String city;
    private String postcode;
    private String country;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGender() {
        return gender;
    }

    public int getCoronaed() {
        return coronaed;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
