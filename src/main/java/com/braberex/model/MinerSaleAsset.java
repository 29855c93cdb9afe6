/*
 * Describes one sale order by a miner: amount, price and net as doubles, VAT and commission as
 * ints, payment, status and sale type codes, and an optional land id, all turned into a JSONObject
 * by toJSON.
 */
package com.braberex.model;

import android.util.Log;

import org.json.JSONObject;

public class MinerSaleAsset {

    private String saleOrderID;
    private String minerID;
    private String timestamp;
    /**
     * Doubles keep fractional values but with binary rounding, so sums of them may not be exact.
     */
    private double amount;
    /**
     * Whole-number ints; what unit they are in is not fixed here.
     */
    private int vat;
    private int commission;
    private double price;
    /**
     * payment, orderStatus and saleType are int codes with no range checks here.
     */
    private int payment;
    /**
     * net is stored as set and not computed from amount, price, vat or commission in this class,
     * so keeping it consistent falls to the caller.
     */
    private double net;
    private int orderStatus;
    private int saleType;
    private String landID;

    public String getSaleOrderID() {
        return saleOrderID;
    }

    public void setSaleOrderID(String saleOrderID) {
        this.saleOrderID = saleOrderID;
    }

    public String getMinerID() {
        return minerID;
    }

    public void setMinerID(String minerID) {
        this.minerID = minerID;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getVat() {
        return vat;
    }

    public void setVat(int vat) {
        this.vat = vat;
    }

    public int getCommission() {
        return commission;
    }

    public void setCommission(int commission) {
        this.commission = commission;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getPayment() {
        return payment;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public double getNet() {
        return net;
    }

    public void setNet(double net) {
        this.net = net;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getSaleType() {
        return saleType;
    }

    public void setSaleType(int saleType) {
        this.saleType = saleType;
    }

    public String getLandID() {
        return landID;
    }

    public void setLandID(String landID) {
        this.landID = landID;
    }

    public JSONObject toJSON() {
        try {
            JSONObject root = new JSONObject();
            root.put("saleOrderID", this.saleOrderID);
            root.put("minerID", this.minerID);
            root.put("timestamp", this.timestamp);
            // JSONObject.put rejects NaN and infinite doubles with a JSONException, so a
            // non-finite amount, price or net sends control to the catch and the method returns
            // null.
            root.put("amount", this.amount);
            root.put("vat", this.vat);
            root.put("commission", this.commission);
            root.put("price", this.price);
            root.put("payment", this.payment);
            root.put("net", this.net);
            root.put("orderStatus", this.orderStatus);
            root.put("saleType", this.saleType);
            // A null landID drops the key, so a sale without land yields JSON with no landID
            // entry.
            root.put("landID", this.landID);
            return root;
        } catch (Exception e) {
            Log.e("Contact: ", e.getMessage());
            return null;
        }
    }

}
