package com.ixririx.ipjh.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's last known position (GPS, else network), kept current while the screen asks for
 * updates.
 */
public class AppLocationService implements LocationListener {
    private final LocationManager locationManager;
    private Location location;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        location = lastKnown();
    }

    @SuppressLint("MissingPermission")
    private Location lastKnown() {
        if (locationManager == null) return null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) return last;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            CommonUtilities.logException("AppLocationService", e);
        }
        return null;
    }

    public boolean isLocationFound() {
        return location != null;
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    /** Asks each enabled provider for one new position. */
    @SuppressLint("MissingPermission")
    public void updateLocation() {
        if (locationManager == null) return;
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            CommonUtilities.logException("AppLocationService", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
