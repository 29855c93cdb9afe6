/*
 * Carries one chat bubble as plain strings: the sender id, the message text and a timestamp. Each
 * field is null until its setter runs, and the class exposes no getter for the timestamp.
 */
package com.braberex.model;

public class BubbleMessage {
    private String userID;
    /**
     * Base64 text; stays null when it was never set.
     */
    private String message;
    private String timestamp;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
