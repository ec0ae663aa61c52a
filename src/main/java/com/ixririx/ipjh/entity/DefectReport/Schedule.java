/*
 * Holds one proposed inspection schedule with its id, date text and status code, built either
 * blank or from a JSON object. JointInspectionDetails reads these objects to find the first
 * schedule with status "A".
 */
package com.ixririx.ipjh.entity.DefectReport;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule implements Serializable {

    private String id;
    private String date;
    private String status;

    public Schedule() {
        setId("");
        setDate("");
        setStatus("");
    }

    public Schedule(JSONObject jsonObject) {
        // A missing key throws and leaves that field and the later ones null, whereas the
        // no-argument constructor sets empty strings.
        try {
            setId(jsonObject.getString("id"));
            setDate(jsonObject.getString("date"));
            setStatus(jsonObject.getString("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
