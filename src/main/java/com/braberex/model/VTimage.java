package com.braberex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A blog post. Serializable because it travels as an Intent extra, so what it holds
 * (BlogImage, BlogRemarkView) is Serializable too.
 */
public class VTimage implements Serializable {
    private String blogID;
    private String uuid;
    private String bloggerID;
    private String firstName;
    private String lastName;
    private String content = "";
    private String timestamp;
    /**
     * One image id, for saving or deleting a single image.
     */
    private String imageID;
    /**
     * The post's images. Starts empty, never null.
     */
    private List<BlogImage> imageIDs = new ArrayList<>();
    /**
     * Starts empty, never null; callers add to it.
     */
    private List<BlogRemarkView> remarks = new ArrayList<>();
    private BigDecimal latitude;
    private BigDecimal longitude;
    private String street;
    private String city;
    private String postcode;
    private String country;

    public String getBlogID() {
        return blogID;
    }

    public void setBlogID(String blogID) {
        this.blogID = blogID;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getBloggerID() {
        return bloggerID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    public List<BlogImage> getImageIDs() {
        return imageIDs;
    }

    public List<BlogRemarkView> getRemarks() {
        return remarks;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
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
