/*
 * Holds a full pre-VP report: its unit, status, recommendation and comment fields, who created and
 * updated it, case count, timestamps and the list of its cases. Each scalar key is read in its own
 * try block and falls back to an empty string when missing. When the PREVP_CASE array is present
 * and its text is neither empty nor "null", each element becomes a PreVpCase, and each case in
 * turn parses its own attachments.
 */
package com.ixririx.ipjh.entity.PreVp;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreVpReportDetails implements Serializable {
    private static final String TAG = PreVpReportDetails.class.getSimpleName();
    private String unit;
    private String prevpStatus;
    private String recommendVp;
    private String comment;
    private String updatedBy;
    private String createdBy;
    private String totalCase;
    private String modifiedTime;
    private String createdTime;
    /**
     * Never null; stays empty when the JSON has no usable case list.
     */
    private ArrayList<PreVpCase> cases = new ArrayList<>();
    public PreVpReportDetails(JSONObject objArr){
        try {
            this.unit = objArr.getString("unit");
        } catch (JSONException e) {
            unit="";
            e.printStackTrace();
        }
        try {
            this.prevpStatus = objArr.getString("prevpStatus");
        } catch (JSONException e) {
            prevpStatus="";
            e.printStackTrace();
        }
        try {
            this.recommendVp = objArr.getString("recommendVp");
        } catch (JSONException e) {
            recommendVp="";
            e.printStackTrace();
        }
        try {
            this.comment = objArr.getString("comment");
        } catch (JSONException e) {
            comment="";
            e.printStackTrace();
        }
        try {
            this.updatedBy = objArr.getString("updatedBy");
        } catch (JSONException e) {
            updatedBy="";
            e.printStackTrace();
        }
        try {
            this.createdBy = objArr.getString("createdBy");
        } catch (JSONException e) {
            createdBy="";
            e.printStackTrace();
        }
        try {
            // totalCase is the server's count as text and is not checked against cases.size(), so
            // the two may differ.
            this.totalCase = objArr.getString("totalCase");
        } catch (JSONException e) {
            totalCase="";
            e.printStackTrace();
        }
        try {
            this.modifiedTime = objArr.getString("modifiedTime");
        } catch (JSONException e) {
            modifiedTime="";
            e.printStackTrace();
        }
        try {
            this.createdTime = objArr.getString("createdTime");
        } catch (JSONException e) {
            createdTime="";
            e.printStackTrace();
        }
        try {
            // Skips the case list when PREVP_CASE is absent, empty, or reads as "null" in any
            // case. getString runs only after has() confirms the key, so a missing key does not
            // make the check itself throw.
            if (objArr.has("PREVP_CASE") && !objArr.getString("PREVP_CASE").equalsIgnoreCase("null") && !TextUtils.isEmpty(objArr.getString("PREVP_CASE"))) {
                JSONArray casesObj =  objArr.getJSONArray("PREVP_CASE");
                // A non-array value, or an element that is not an object, throws into the catch;
                // cases parsed before that point stay in the list.
                for (int x=0;x< casesObj.length();x++){
                    cases.add(new PreVpCase(casesObj.getJSONObject(x)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getComment() {
        return comment;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Returns the live list, so changes made by the caller affect this report.
     */
    public ArrayList<PreVpCase> getCases() {
        return cases;
    }

    public String getPrevpStatus() {
        return prevpStatus;
    }

    public String getRecommendVp() {
        return recommendVp;
    }

    public String getTotalCase() {
        return totalCase;
    }

    public String getUnit() {
        return unit;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }
}
