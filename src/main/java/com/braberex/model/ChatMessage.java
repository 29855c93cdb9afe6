/*
 * Plain holder for one chat message: text, send date, sender and owner ids, a sender type code, a
 * group sender id and name, and an unread flag.
 */
package com.braberex.model;

public class ChatMessage {
    /**
     * Fields are public as well as having accessors, so code may read or write them directly;
     * doing so skips the setters, which do nothing beyond assignment anyway.
     */
    public String text;
    public String sendDate;
    public String senderID;
    public String ownerID;
    /**
     * An int code whose values are decided by callers; nothing here checks its range.
     */
    public int senderType;
    public String groupSenderID;
    public String groupSenderName;
    public boolean unread;

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public String getGroupSenderID() {
        return groupSenderID;
    }

    public void setGroupSenderID(String groupSenderID) {
        this.groupSenderID = groupSenderID;
    }

    public String getGroupSenderName() {
        return groupSenderName;
    }

    public void setGroupSenderName(String groupSenderName) {
        this.groupSenderName = groupSenderName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
