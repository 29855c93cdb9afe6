/*
 * Records a point for a uuid, as BigDecimal latitude and longitude with a long timestamp and an
 * int id, and turns it into a JSONObject.
 */
package com.braberex.model;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONObject;

public class CustomPointer {

    private int pointerId;
    private String uuid;
    /**
     * BigDecimal keeps the decimal digits exactly as set, and toJSON puts the BigDecimal itself
     * rather than a double copy of it.
     */
    private BigDecimal latitude;
    private BigDecimal longitude;
    private long timestamp;

    public int getPointerId() {
        return pointerId;
    }

    public void setPointerId(int pointerId) {
        this.pointerId = pointerId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("pointerId", this.pointerId);
            root.put("uuid", this.uuid);
            root.put("latitude", this.latitude);
            root.put("longitude", this.longitude);
            // The long timestamp is written as a JSON number, while a null uuid, latitude or
            // longitude drops its key from the result.
            root.put("timestamp", this.timestamp);
            return root;
        } catch (Exception e) {
            Log.e("CustomPointer: ", e.getMessage());
            return null;
        }
    }


}
