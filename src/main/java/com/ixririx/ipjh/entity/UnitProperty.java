/*
 * Holds a property unit with its status, its Resident list and whether defect reports are allowed,
 * parsed from a JSON object. The unit fields and the residents share one try block, while
 * allowDefect is read in a separate one, so a failure in one does not stop the other.
 */
package com.ixririx.ipjh.entity;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitProperty implements Serializable {
    private static final String logTag = UnitProperty.class.getSimpleName();
    private String propertyId;
    private String unit;
    private ArrayList<Resident> residents;
    private String status;
    private boolean allowDefect;

    public UnitProperty(JSONObject json) {

        residents = new ArrayList<>();

        try {
            this.propertyId = json.getString("propertyid");
            this.unit = json.getString("unit");
            this.status = json.getString("status");

            // Residents is expected to be an array whose first element holds the Resident array.
            // Only that first element is read, and an empty Residents array throws and leaves
            // residents empty.
            if (!json.getString("Residents").equalsIgnoreCase("null")) {
                JSONArray jsonArray = new JSONArray(json.getString("Residents"));
                JSONObject innerGuardList = jsonArray.getJSONObject(0);

                if (!innerGuardList.getString("Resident").equalsIgnoreCase("null")) {
                    JSONArray jsonResidentArray = new JSONArray(innerGuardList.getString("Resident"));
                    for (int i = 0; i < jsonResidentArray.length(); i++) {
                        JSONObject resident = jsonResidentArray.getJSONObject(i);
                        residents.add(new Resident(resident));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Y in any case allows defects, and any other value forbids them. A missing key is
            // logged and allows them. For example, N gives false and no key gives true.
            allowDefect = json.getString("allowDefect").equalsIgnoreCase("Y");
        } catch (JSONException e) {
            Log.d(logTag, "exception", e);
            allowDefect = true;
        }
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getUnit() {
        return unit;
    }

    public ArrayList<Resident> getResidents() {
        return residents;
    }

    public String getStatus() {
        return status;
    }

    public boolean isAllowDefect() {
        return allowDefect;
    }
}
