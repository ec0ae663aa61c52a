/*
 * Holds one progress log entry read from JSON: its ID, type, who logged it, location, item and
 * creation time, all kept as strings. Each key has its own try block, so a missing key gives an
 * empty string for that field only, and the constructor never fails on bad keys. There are no
 * setters, so an entry stays as loaded.
 */
package com.ixririx.ipjh.entity.PreVp;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreVpProgressUpdate implements Serializable {
    private static final String TAG = PreVpProgressUpdate.class.getSimpleName();
    private String logId;
    private String type;
    private String logby;
    private String location;
    private String item;
    private String createdTime;
    public PreVpProgressUpdate(JSONObject objArr){
        try {
            this.logId = objArr.getString("logId");
        } catch (JSONException e) {
            logId="";
            e.printStackTrace();
        }
        try {
            this.type = objArr.getString("type");
        } catch (JSONException e) {
            type="";
            e.printStackTrace();
        }
        try {
            this.logby = objArr.getString("logby");
        } catch (JSONException e) {
            logby="";
            e.printStackTrace();
        }
        try {
            this.location = objArr.getString("location");
        } catch (JSONException e) {
            location="";
            e.printStackTrace();
        }
        try {
            this.item = objArr.getString("item");
        } catch (JSONException e) {
            item="";
            e.printStackTrace();
        }
        try {
            // The time is kept as the server's text with no parsing, so any ordering or formatting
            // of entries is left to the caller.
            this.createdTime = objArr.getString("createdTime");
        } catch (JSONException e) {
            createdTime="";
            e.printStackTrace();
        }
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getItem() {
        return item;
    }

    public String getLocation() {
        return location;
    }

    public String getLogby() {
        return logby;
    }

    public String getLogId() {
        return logId;
    }

    public String getType() {
        return type;
    }
}
