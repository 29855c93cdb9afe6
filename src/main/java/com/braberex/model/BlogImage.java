package com.braberex.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable because it travels as an Intent extra and inside VTimage.
 */
public class BlogImage implements Serializable {
    private String imageID;
    private String blogID;
    private BigDecimal latitude;
    private BigDecimal longitude;

    public String getImageID() {
        return imageID;
    }

    public String getBlogID() {
        return blogID;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }
}
