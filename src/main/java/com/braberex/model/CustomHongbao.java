/*
 * Describes a custom red packet campaign: a name and volume text, a date range, a distance, a
 * daily time window and an approval state. Every field except the uuid has a getter, and every
 * field except approved has a setter.
 */
package com.braberex.model;

public class CustomHongbao {
    private String uuid;
    private String name;
    private String clientVolume;
    /**
     * startDate and endDate are epoch milliseconds.
     */
    private long startDate;
    /**
     * Uses the same epoch-millisecond unit as startDate, so the range is directly comparable with
     * System.currentTimeMillis().
     */
    private long endDate;
    private int distance;
    /**
     * startTime and endTime are milliseconds since midnight.
     */
    private int startTime;
    /**
     * Measured like startTime. For example, 09:30 is 9 × 3,600,000 + 30 × 60,000 = 34,200,000 ms.
     * A whole day is 86,400,000 ms, so the value fits an int.
     */
    private int endTime;
    /**
     * 1 approved, -1 refused, 0 waiting.
     */
    private int approved;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientVolume() {
        return clientVolume;
    }

    public void setClientVolume(String clientVolume) {
        this.clientVolume = clientVolume;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    /**
     * A new object reports 0, the waiting state, because no setter for approved exists here.
     */
    public int getApproved() {
        return approved;
    }
}
