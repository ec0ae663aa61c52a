/*
 * Holds a resident's id, name and type read from a JSON object; UnitProperty builds these from its
 * resident list.
 */
package com.ixririx.ipjh.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Resident implements Serializable {
    private String residentId;
    private String residentName;
    private String residentType;

    /**
     * Keys are read in order in one try block, so the first missing key leaves that field and the
     * later fields null.
     */
    public Resident(JSONObject json) {
        try {
            residentId = json.getString("residentId");
            residentName = json.getString("residentName");
            residentType = json.getString("residentType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getResidentId() {
        return residentId;
    }

    public String getResidentName() {
        return residentName;
    }

    public String getResidentType() {
        return residentType;
    }
}
