/*
 * Snapshot of a miner's account state: id, BigDecimal balance, daily and team rates, member and
 * check-in counts, blocked flag and several timestamps kept as strings. Setters store values
 * unchanged and toJSON mirrors all eleven fields under keys of the same name.
 */
package com.braberex.model;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Miner {

    private String minerID;
    /**
     * A null balance is left out of the toJSON output rather than written as null.
     */
    private BigDecimal balance;
    /**
     * Whole numbers only; a fractional rate cannot be stored here.
     */
    private int dailyRate;
    private String createdTimestamp;
    private int blocked;
    private int totalMembers;
    /**
     * Timestamps stay as the strings they were set with; nothing here parses, compares or orders
     * them, so their format is whatever the setter received.
     */
    private String checkInTimestamp;
    /**
     * Not checked against totalMembers, so this class allows it to exceed that count.
     */
    private int totalCheckInMembers;
    private String expireTimestamp;
    private String currentTimestamp;
    private int teamRate;

    public String getMinerID() {
        return minerID;
    }

    public void setMinerID(String minerID) {
        this.minerID = minerID;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public int getDailyRate() {
        return dailyRate;
    }

    public void setDailyRate(int dailyRate) {
        this.dailyRate = dailyRate;
    }

    public String getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(String createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public int getBlocked() {
        return blocked;
    }

    public void setBlocked(int blocked) {
        this.blocked = blocked;
    }

    public int getTotalMembers() {
        return totalMembers;
    }

    public void setTotalMembers(int totalMembers) {
        this.totalMembers = totalMembers;
    }

    public String getCheckInTimestamp() {
        return checkInTimestamp;
    }

    public void setCheckInTimestamp(String checkInTimestamp) {
        this.checkInTimestamp = checkInTimestamp;
    }

    public int getTotalCheckInMembers() {
        return totalCheckInMembers;
    }

    public void setTotalCheckInMembers(int totalCheckInMembers) {
        this.totalCheckInMembers = totalCheckInMembers;
    }

    public String getExpireTimestamp() {
        return expireTimestamp;
    }

    public void setExpireTimestamp(String expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public String getCurrentTimestamp() {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(String currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public int getTeamRate() {
        return teamRate;
    }

    public void setTeamRate(int teamRate) {
        this.teamRate = teamRate;
    }

    /**
     * The int fields dailyRate, blocked, totalMembers, totalCheckInMembers and teamRate are always
     * present as numbers, even when zero, while minerID, balance and the timestamps disappear when
     * null. Failures are logged and turn into a null return.
     */
    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("minerID", this.minerID);
            root.put("balance", this.balance);
            root.put("dailyRate", this.dailyRate);
            root.put("createdTimestamp", this.createdTimestamp);
            root.put("blocked", this.blocked);
            root.put("totalMembers", this.totalMembers);
            root.put("checkInTimestamp", this.checkInTimestamp);
            root.put("totalCheckInMembers", this.totalCheckInMembers);
            root.put("expireTimestamp", this.expireTimestamp);
            root.put("currentTimestamp", this.currentTimestamp);
            root.put("teamRate", this.teamRate);
            return root;
        } catch (Exception e) {
            Log.e("Miner: ", e.getMessage());
            return null;
        }
    }
}
