/*
 * Holds one account transaction record: id, timestamp text, type code, booking direction and
 * amount.
 */
package com.braberex.model;

import java.math.BigDecimal;

public class TransactionRecords {
    private int transactionID;
    private String timestamp;
    private int type;
    /**
     * "debt" for an outgoing amount.
     */
    private String booking = "";
    /**
     * The amount is held as a BigDecimal for exact money values. Whether it is incoming or
     * outgoing comes from booking.
     */
    private BigDecimal amount;

    public int getTransactionID() {
        return transactionID;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    /**
     * Because booking starts as "", calling equals("debt") on the result never hits a null.
     */
    public String getBooking() {
        return booking;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
