package com.braberex.model;

public class MinerLand {
    private String landID;
    /**
     * The owner. No caller reads it; it lets a row go back to the server
     * unchanged to cancel a sale.
     */
    private String minerID;
    private String serialNumber;
    private String countryName;
    private String city;
    private double acreage;
    /**
     * 0 means on sale.
     */
    private int status;
    private Double latitude;
    private Double longitude;

    public String getLandID() {
        return landID;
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

    public int getStatus() {
        return status;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
