/*
 * Reads the response to starting a pre-VP report: the report ID, whether the report is new, and
 * its status. A missing string key gives an empty string.
 */
package com.ixririx.ipjh.entity.PreVp;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreVpReportInit implements Serializable {
    private static final String TAG = PreVpReportInit.class.getSimpleName();
    private String prevpId;
    private boolean isNewReport;
    private String prevpStatus;
    public PreVpReportInit(JSONObject objArr){
        try {
            this.prevpId = objArr.getString("prevpId");
        } catch (JSONException e) {
            prevpId="";
            e.printStackTrace();
        }
        try {
            // Only "Y" in either case means a new report. When the key is missing, the catch
            // assumes a new report, so {} yields true while "N" yields false.
            this.isNewReport = objArr.getString("isNewReport").equalsIgnoreCase("Y");
        } catch (JSONException e) {
            isNewReport=true;
            e.printStackTrace();
        }
        try {
            this.prevpStatus = objArr.getString("prevpStatus");
        } catch (JSONException e) {
            prevpStatus="";
            e.printStackTrace();
        }
    }

    public String getPrevpId() {
        return prevpId;
    }

    public String getPrevpStatus() {
        return prevpStatus;
    }

    public boolean isNewReport() {
        return isNewReport;
    }
}
