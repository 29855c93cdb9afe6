/*
 * Holds one payment: a uuid, a receiver id, a BigDecimal amount, a timestamp string, a done flag,
 * an int transaction id, a URL string and an issuer id, and serializes them to a JSONObject.
 */
package com.braberex.model;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Payment {
    private String uuid;
    private String receiverID;
    /**
     * Exact decimal amount; a null amount is left out of the JSON instead of being sent as zero.
     */
    private BigDecimal amount;
    private String timestamp;
    /**
     * The field is named isDone while its accessors are isDone() and setDone(), and the JSON key
     * is also isDone.
     */
    private boolean isDone;
    /**
     * Defaults to 0 until set and is always written.
     */
    private int transactionID;
    private String adyenUrl;
    private String issuerID;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public int getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }

    public String getAdyenUrl() {
        return adyenUrl;
    }

    public void setAdyenUrl(String adyenUrl) {
        this.adyenUrl = adyenUrl;
    }

    public String getIssuerID() {
        return issuerID;
    }

    public void setIssuerID(String issuerID) {
        this.issuerID = issuerID;
    }

    /**
     * Returns a new JSONObject on each call, or null after logging if building fails.
     */
    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("uuid", this.uuid);
            root.put("receiverID", this.receiverID);
            root.put("amount", this.amount);
            root.put("timestamp", this.timestamp);
            // Written as a JSON boolean, true or false, never as 0 or 1.
            root.put("isDone", this.isDone);
            root.put("transactionID", this.transactionID);
            root.put("adyenUrl", this.adyenUrl);
            root.put("issuerID", this.issuerID);
            return root;
        } catch (Exception e) {
            Log.e("Payment: ", e.getMessage());
            return null;
        }
    }
}
