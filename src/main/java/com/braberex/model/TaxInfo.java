package com.braberex.model;

public class TaxInfo {
    /**
     * 1 tax rate, 2 commission rate, 3 minimum options.
     */
    private int taxId;
    private int value;

    public int getTaxId() {
        return taxId;
    }

    public int getValue() {
        return value;
    }
}
