package com.ixririx.ipjh.utils;

/**
 * Whether one menu (e.g. "facility_availability") is available to the estate.
 */
public class MenuAvailabilityManager {
    private final String tag;
    private final boolean available;

    public MenuAvailabilityManager(String tag, boolean available) {
        this.tag = tag;
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
