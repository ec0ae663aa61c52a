/*
 * Holds a rating value, a remark and a creation time read from a JSON object; only the creation
 * time has a getter.
 */
package com.ixririx.ipjh.entity.DefectReport;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating implements Serializable {

    private String rating;
    private String remark;
    private String createdTime;

    public Rating(JSONObject jsonObject) {
        // A missing key throws here, so that field and the ones after it stay null.
        try {
            setRating(jsonObject.getString("rating"));
            setRemark(jsonObject.getString("remark"));
            setCreatedTime(jsonObject.getString("createdTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
