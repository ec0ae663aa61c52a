package com.ixririx.ipjh.bean;

/**
 * One key-collection time slot of a day and how many bookings it still takes.
 */
public class KeyCollectionSlot {
    private final String id;
    private final String startTime;
    private final String endTime;
    private final String availableSlot;

    public KeyCollectionSlot(String id, String startTime, String endTime, String availableSlot) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.availableSlot = availableSlot;
    }

    public String getId() { return id; }
    public String getAvailableSlot() { return availableSlot; }

    /** e.g. "09:00 - 10:00". */
    public String getTimeText() {
        return startTime + " - " + endTime;
    }
}
