package com.braberex.model;

/**
 * Another user as the current user sees them. The fields ending in 2 are the other user's
 * flags towards the current user.
 */
public class Friends {
    /**
     * For a group row of the pointer list this holds the group id.
     */
    private String friendId;
    private String firstName;
    private String lastName;
    private String image = "";
    /**
     * Epoch milliseconds as text; "" marks a group row of the pointer list.
     */
    private String timestamp;
    private boolean online;
    /**
     * 0 none, 1 accepted, -1 waiting for confirmation.
     */
    private int accepted;
    private boolean followedBy;
    private boolean following;
    private boolean blocked;
    private boolean followedBy2;
    private boolean blocked2;
    private String linkedIn;
    private String facebook;
    private String twitter;

    public String getFriendId() {
        return friendId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImage() {
        return image;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isOnline() {
        return online;
    }

    public int getAccepted() {
        return accepted;
    }

    public boolean isFollowedBy() {
        return followedBy;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isFollowedBy2() {
        return followedBy2;
    }

    public boolean isBlocked2() {
        return blocked2;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }
}
