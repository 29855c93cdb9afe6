/*
 * Mutable holder of a uuid, an account string and two int ids, which toJSON copies into a
 * JSONObject under keys that match the field names.
 */
package com.braberex.model;

import android.util.Log;

import org.json.JSONObject;

public class UserSocials {
    private String uuid;
    private int snId;
    private String account;
    private int sId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getSnId() {
        return snId;
    }

    public void setSnId(int snId) {
        this.snId = snId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getsId() {
        return sId;
    }

    public void setsId(int sId) {
        this.sId = sId;
    }

    /**
     * The two int ids are always written, as 0 if never set, while uuid and account are dropped
     * from the object when null. Any exception gives null instead of an object.
     */
    public JSONObject toJSON() {
        JSONObject userSocials = null;
        try {
            userSocials = new JSONObject();
            userSocials.put("sId", this.sId);
            userSocials.put("snId", this.snId);
            userSocials.put("uuid", this.uuid);
            userSocials.put("account", this.account);
        } catch (Exception e) {
            Log.e("UserSocials: ", e.getMessage());
            return null;
        }
        return userSocials;
    }
}
