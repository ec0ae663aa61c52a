package com.ixririx.ipjh.merchant;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Hands the device's position to a callback while connected: the last known one first, then each
 * update from the enabled providers.
 */
public class LocationProvider implements LocationListener {

    public interface LocationCallback {
        void onLocationFound(Location location);
    }

    private final LocationManager manager;
    private final LocationCallback callback;

    public LocationProvider(Context context, LocationCallback callback) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
    }

    public void connect() {
        if (manager == null) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null) {
                        callback.onLocationFound(last);
                    }
                    manager.requestLocationUpdates(provider, 10000, 10, this);
                }
            } catch (SecurityException e) {
                // no location permission: no position is handed on
            }
        }
    }

    public void disconnect() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        callback.onLocationFound(location);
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
