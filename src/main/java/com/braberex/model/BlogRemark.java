/*
 * Mutable record of one remark on a blog entry, with ids for the blog, its author, the remarker,
 * the remark itself and an attached image, plus text, time and a blocked flag; toJSON copies all
 * eight fields into a JSONObject.
 */
package com.braberex.model;

import android.util.Log;

import org.json.JSONObject;

public class BlogRemark {

    private String blogID;
    private String bloggerID;
    private String remarkerID;
    private String content;
    private String timestamp;
    /**
     * Kept as an int, not a boolean, and written to JSON as a number.
     */
    private int blocked;
    private int remarkID;
    private String imageID;

    public String getBlogID() {
        return blogID;
    }

    public void setBlogID(String blogID) {
        this.blogID = blogID;
    }

    public String getBloggerID() {
        return bloggerID;
    }

    public void setBloggerID(String bloggerID) {
        this.bloggerID = bloggerID;
    }

    public String getRemarkerID() {
        return remarkerID;
    }

    public void setRemarkerID(String remarkerID) {
        this.remarkerID = remarkerID;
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

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getBlocked() {
        return blocked;
    }

    public void setBlocked(int blocked) {
        this.blocked = blocked;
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

    /**
     * Keys match the field names; remarkID and blocked are always written, even when zero, while
     * any String field that is null is left out because org.json removes a key put with null. On
     * an exception the message is logged and null is returned, so callers must check for it.
     */
    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("remarkID", this.remarkID);
            root.put("blogID", this.blogID);
            root.put("bloggerID", this.bloggerID);
            root.put("remarkerID", this.remarkerID);
            root.put("content", this.content);
            root.put("timestamp", this.timestamp);
            root.put("blocked", this.blocked);
            root.put("imageID", this.imageID);
            return root;
        } catch (Exception e) {
            Log.e("UserSocials: ", e.getMessage());
            return null;
        }
    }

}
