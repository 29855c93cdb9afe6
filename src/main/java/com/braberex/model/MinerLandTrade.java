/*
 * Describes a land sale order: its location, acreage, a cash price, a price in options and a
 * payment code.
 */
package com.braberex.model;

public class MinerLandTrade {
    private String orderID;
    private String minerID;
    private String serialNumber;
    private String countryName;
    private String city;
    private double acreage;
    private double price;
    /**
     * The price in options, kept separately from the cash price in price. With payment set to 1
     * (cash only), the cash price is the one that applies.
     */
    private double priceInOption;
    /**
     * 1 means cash only.
     */
    private int payment;
    /**
     * latitude and longitude are boxed Doubles, so they can be null when no coordinates were
     * given. Unboxing them would then throw.
     */
    private Double latitude;
    private Double longitude;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    /**
     * minerID can be written but is not read back through this class.
     */
    public void setMinerID(String minerID) {
        this.minerID = minerID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCity() {
        return city;
    }

    public double getAcreage() {
        return acreage;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPriceInOption() {
        return priceInOption;
    }

    public void setPriceInOption(double priceInOption) {
        this.priceInOption = priceInOption;
    }

    public int getPayment() {
        return payment;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
