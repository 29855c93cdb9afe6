/*
 * Models a red packet: sender uuid and names, total amount, share count, message, location, image,
 * service cost and reach distance. When used as a participant list entry, the receiver fields
 * describe that one receiver's share instead.
 */
package com.braberex.model;

import java.math.BigDecimal;

/**
 * A red packet. In the participant list each object is one receiver's share, given by the
 * receiver fields.
 */
public class Redbag {
    private String redbagID;
    private String uuid;
    private String firstName;
    private String lastName;
    /**
     * amount uses BigDecimal so money sums keep exact decimal cents. For example, 0.10 + 0.20
     * gives exactly 0.30.
     */
    private BigDecimal amount;
    /**
     * quantity has a setter only, so a caller that reads the share count cannot get it back from
     * this object.
     */
    private int quantity;
    private String message;
    private BigDecimal latitude;
    private BigDecimal longitude;
    /**
     * image can be set but is not read back through this class.
     */
    private String image;
    /**
     * serviceCost is a BigDecimal like amount, kept separately so the fee stays distinct from the
     * sum handed out.
     */
    private BigDecimal serviceCost;
    /**
     * Metres.
     */
    private int distance;
    /**
     * The receiver fields have only getters, so they carry values filled in from outside. They
     * describe a share, not the packet's total.
     */
    private String receiverID;
    private BigDecimal receiverAmount;
    /**
     * receiverTimestamp is kept as text, not as a number.
     */
    private String receiverTimestamp;

    public String getRedbagID() {
        return redbagID;
    }

    public void setRedbagID(String redbagID) {
        this.redbagID = redbagID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public void setImage(String image) {
        this.image = image;
    }

    public BigDecimal getServiceCost() {
        return serviceCost;
    }

    public void setServiceCost(BigDecimal serviceCost) {
        this.serviceCost = serviceCost;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public BigDecimal getReceiverAmount() {
        return receiverAmount;
    }

    public String getReceiverTimestamp() {
        return receiverTimestamp;
    }
}
