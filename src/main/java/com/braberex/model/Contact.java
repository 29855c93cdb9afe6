/*
 * Links an owner id to a friend id with an isAction code and turns the three values into a
 * JSONObject.
 */
package com.braberex.model;

import android.util.Log;

import org.json.JSONObject;

public class Contact {

    private String ownerUuId;
    private String friendUuId;
    private int isAction;

    public String getOwnerUuId() {
        return ownerUuId;
    }

    public void setOwnerUuId(String ownerUuId) {
        this.ownerUuId = ownerUuId;
    }

    public String getFriendUuId() {
        return friendUuId;
    }

    public void setFriendUuId(String friendUuId) {
        this.friendUuId = friendUuId;
    }

    public int getIsAction() {
        return isAction;
    }

    public void setIsAction(int isAction) {
        this.isAction = isAction;
    }

    /**
     * Returns null after logging if building the object fails.
     */
    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("ownerUuId", this.ownerUuId);
            root.put("friendUuId", this.friendUuId);
            // isAction is sent as a string, so 1 becomes "1" rather than the number 1; a reader
            // expecting a JSON number must parse it.
            root.put("isAction", String.valueOf(this.isAction));
            return root;
        } catch (Exception e) {
            Log.e("Contact: ", e.getMessage());
            return null;
        }
    }
}
