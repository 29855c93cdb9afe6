/*
 * Describes a land area on a map: id, a coordinates string, a serial number, a BigDecimal latitude
 * and longitude and a line colour string, all exported through toJSON.
 */
package com.braberex.model;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONObject;

public class LandOnMap {
    private String landID;
    /**
     * Held as one opaque string; this class never parses or checks its format.
     */
    private String coordinates;
    private String serialNumber;
    private BigDecimal latitude;
    private BigDecimal longitude;
    /**
     * Stored as text; no colour format is checked here.
     */
    private String lineColor;

    public String getLandID() {
        return landID;
    }

    public void setLandID(String landID) {
        this.landID = landID;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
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

    public String getLineColor() {
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Every field is an object, so any null one simply drops its key from the JSONObject, and a
     * land with nothing set yields an empty object {}; on an exception the error is logged and
     * null returned.
     */
    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("landID", this.landID);
            root.put("coordinates", this.coordinates);
            root.put("serialNumber", this.serialNumber);
            root.put("latitude", this.latitude);
            root.put("longitude", this.longitude);
            root.put("lineColor", this.lineColor);
            return root;
        } catch (Exception e) {
            Log.e("Contact: ", e.getMessage());
            return null;
        }
    }

}
