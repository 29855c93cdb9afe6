/*
 * Describes an order to trade options by amount, price and payment code. The miner id can be set
 * but not read.
 */
package com.braberex.model;

public class MinerOptionTrade {
    private String orderID;
    private String minerID;
    private double amount;
    private double price;
    private int payment;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public void setMinerID(String minerID) {
        this.minerID = minerID;
    }

    public double getAmount() {
        return amount;
    }

    public double getPrice() {
        return price;
    }

    public int getPayment() {
        return payment;
    }
}
