/*
 * Records one transaction of a miner: order id, date, type and status codes, amount and price.
 * Only the miner id is settable.
 */
package com.braberex.model;

public class MinerTransaction {
    private String minerID;
    private String orderID;
    /**
     * The transaction date stays text, so any sorting or parsing is up to the caller.
     */
    private String tranDate;
    private int tranType;
    private int orderStatus;
    private double amount;
    private double price;

    public void setMinerID(String minerID) {
        this.minerID = minerID;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getTranDate() {
        return tranDate;
    }

    public int getTranType() {
        return tranType;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public double getAmount() {
        return amount;
    }

    public double getPrice() {
        return price;
    }
}
