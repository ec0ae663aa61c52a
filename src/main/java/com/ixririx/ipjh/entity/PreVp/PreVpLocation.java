/*
 * Holds one location's ID and name, read from a JSON object. Each defaults to an empty string when
 * its key is missing, so the other still loads, and neither can change afterwards.
 */
package com.ixririx.ipjh.entity.PreVp;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreVpLocation implements Serializable {
    private static final String TAG = PreVpLocation.class.getSimpleName();
    private String locationId;
    private String location;

    public PreVpLocation(JSONObject objArr){
        try {
            this.locationId = objArr.getString("locationId");
        } catch (JSONException e) {
            locationId="";
            e.printStackTrace();
        }

        try {
            this.location = objArr.getString("location");
        } catch (JSONException e) {
            location="";
            e.printStackTrace();
        }
    }

    public String getLocation() {
        return location;
    }

    public String getLocationId() {
        return locationId;
    }
}
