package com.ixririx.ipjh.merchant;

/**
 * A named position on the store map.
 */
public class CustomMarker {
    private final String id;
    private final double latitude;
    private final double longitude;

    public CustomMarker(String id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
