/*
 * Carries one remark together with the remarker's first name, last name and image for display, and
 * can go through Java object serialization because every field is a String or an int.
 */
package com.braberex.model;

import java.io.Serializable;

public class BlogRemarkView implements Serializable {

    /**
     * Unlike BlogRemark, it has no blog or blogger ids, no timestamp or blocked flag, and no
     * toJSON, so it cannot be turned into JSON by itself.
     */
    private String remarkerID;
    private int remarkID;
    private String imageID;
    private String content;
    private String remarkerFirstName;
    private String remarkerLastName;
    /**
     * Name kept as spelled; its getter and setter use the same spelling.
     */
    private String remarkerImag;

    public String getRemarkerID() {
        return remarkerID;
    }

    public void setRemarkerID(String remarkerID) {
        this.remarkerID = remarkerID;
    }

    public int getRemarkID() {
        return remarkID;
    }

    public void setRemarkID(int remarkID) {
        this.remarkID = remarkID;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRemarkerFirstName() {
        return remarkerFirstName;
    }

    public void setRemarkerFirstName(String remarkerFirstName) {
        this.remarkerFirstName = remarkerFirstName;
    }

    public String getRemarkerLastName() {
        return remarkerLastName;
    }

    public void setRemarkerLastName(String remarkerLastName) {
        this.remarkerLastName = remarkerLastName;
    }

    public String getRemarkerImag() {
        return remarkerImag;
    }

    public void setRemarkerImag(String remarkerImag) {
        this.remarkerImag = remarkerImag;
    }
}
