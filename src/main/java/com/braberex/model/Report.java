/*
 * Mutable holder of a uuid string and a BigInteger count, which toJSON copies into a JSONObject
 * under the keys "uuid" and "numberOfNew".
 */
package com.braberex.model;

import android.util.Log;

import java.math.BigInteger;

import org.json.JSONObject;

public class Report {

    private String uuid;

    private BigInteger numberOfNew;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public BigInteger getNumberOfNew() {
        return numberOfNew;
    }

    public void setNumberOfNew(BigInteger numberOfNew) {
        this.numberOfNew = numberOfNew;
    }

    /**
     * Returns null instead of throwing when building fails, so callers must check for it. A null
     * field is left out, because org.json's put removes the mapping for a null value.
     */
    public JSONObject toJSON() {
        JSONObject root = null;
        try {
            root = new JSONObject();
            root.put("uuid", this.uuid);
            root.put("numberOfNew", this.numberOfNew);
        } catch (Exception e) {
            Log.e("Report: ", e.getMessage());
            return null;
        }
        return root;
    }
}
