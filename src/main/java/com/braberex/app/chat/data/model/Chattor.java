package com.braberex.app.chat.data.model;

import android.util.Log;

import org.json.JSONObject;

/**
 * One chat frame as sent over the web socket. The field names are the JSON keys, because the
 * receiving side reads frames with Gson.
 */
public class Chattor {

    private String senderID;
    private String receiverID;
    private int type;
    private int action;
    private String content;
    private long timestamp;
    private String groupSenderName;
    private String blockID;
    private String unblockID;

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getGroupSenderName() {
        return groupSenderName;
    }

    public void setGroupSenderName(String groupSenderName) {
        this.groupSenderName = groupSenderName;
    }

    public String getBlockID() {
        return blockID;
    }

    public String getUnblockID() {
        return unblockID;
    }

    /**
     * Null strings leave their keys out; numbers are always written. Any failure returns null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("senderID", this.senderID);
            root.put("receiverID", this.receiverID);
            root.put("type", this.type);
            root.put("action", this.action);
            root.put("content", this.content);
            root.put("timestamp", this.timestamp);
            root.put("groupSenderName", this.groupSenderName);
            root.put("blockID", this.blockID);
            root.put("unblockID", this.unblockID);
            return root;
        } catch (Exception e) {
            Log.e("Chattor: ", e.getMessage());
            return null;
        }
    }
}
