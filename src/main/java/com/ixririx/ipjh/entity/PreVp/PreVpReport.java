/*
 * Holds the summary of one pre-VP report: its ID, unit, status, who created it and who last
 * updated it, its case count and timestamps. Every field is a string read from its own key in its
 * own try block, so a missing key yields an empty string for that field alone and no exception
 * leaves the object half-built. The object has no setters. Unlike PreVpReportDetails, it carries
 * no case list, recommendation or comment.
 */
package com.ixririx.ipjh.entity.PreVp;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreVpReport implements Serializable {
    private static final String TAG = PreVpReport.class.getSimpleName();
    /**
     * The report ID; an empty string means the key was missing.
     */
    private String prevpId;
    private String unit;
    private String prevpStatus;
    private String updatedBy;
    private String createdBy;
    private String totalCase;
    private String modifiedTime;
    private String createdTime;
    public PreVpReport(JSONObject objArr){
        try {
            this.prevpId = objArr.getString("prevpId");
        } catch (JSONException e) {
            prevpId="";
            e.printStackTrace();
        }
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
            // The case count stays text as sent, so callers needing a number must parse it and
            // handle the empty string given for a missing key.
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

    public String getPrevpId() {
        return prevpId;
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
