/*
 * Holds a version code and an updated-date string and turns them into a JSONObject keyed by field
 * name.
 */
package com.braberex.model;

import android.util.Log;

import org.json.JSONObject;

public class AppVersion {

    private int versionCode;
    private String updatedDate;

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getUpdatedDate() {
        return this.updatedDate;
    }

    /**
     * A null updatedDate leaves its key out, as org.json drops keys put with null, while
     * versionCode is always written; failures are logged and return null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("versionCode", this.versionCode);
            root.put("updatedDate", this.updatedDate);
            return root;
        } catch (Exception e) {
            Log.e("Version: ", e.getMessage());
            return null;
        }
    }
}
