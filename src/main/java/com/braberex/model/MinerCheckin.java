/*
 * One check-in by a miner: an int id, the miner and team leader ids, date and timestamp strings,
 * an expiry timestamp and a BigDecimal position, with toJSON writing the eight fields under their
 * own names.
 */
package com.braberex.model;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONObject;

public class MinerCheckin {

    private int id;
    private String minerID;
    /**
     * Both checkinDate and checkInTimestamp are kept as given strings; nothing here ties one to
     * the other, so they can disagree.
     */
    private String checkinDate;
    private String checkInTimestamp;
    /**
     * Position as exact decimals; a null value leaves its key out of the JSON.
     */
    private BigDecimal latitude;
    private BigDecimal longitude;
    private String expireTimestamp;
    /**
     * Stored alongside minerID with no check that the two differ or relate.
     */
    private String teamLeaderID;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMinerID() {
        return minerID;
    }

    public void setMinerID(String minerID) {
        this.minerID = minerID;
    }

    public String getCheckinDate() {
        return checkinDate;
    }

    public void setCheckinDate(String checkinDate) {
        this.checkinDate = checkinDate;
    }

    public String getCheckInTimestamp() {
        return checkInTimestamp;
    }

    public void setCheckInTimestamp(String checkInTimestamp) {
        this.checkInTimestamp = checkInTimestamp;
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

    public String getExpireTimestamp() {
        return expireTimestamp;
    }

    public void setExpireTimestamp(String expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public String getTeamLeaderID() {
        return teamLeaderID;
    }

    public void setTeamLeaderID(String teamLeaderID) {
        this.teamLeaderID = teamLeaderID;
    }

    /**
     * id is always written, 0 if never set; string and BigDecimal fields that are null are
     * omitted. Exceptions are logged and give null, so a caller must test the result before use.
     */
    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("id", this.id);
            root.put("minerID", this.minerID);
            root.put("checkinDate", this.checkinDate);
            root.put("checkInTimestamp", this.checkInTimestamp);
            root.put("latitude", this.latitude);
            root.put("longitude", this.longitude);
            root.put("expireTimestamp", this.expireTimestamp);
            root.put("teamLeaderID", this.teamLeaderID);
            return root;
        } catch (Exception e) {
            Log.e("MinerCheckin: ", e.getMessage());
            return null;
        }
    }

}
