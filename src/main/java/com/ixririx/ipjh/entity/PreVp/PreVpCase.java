/*
 * Holds one pre-VP case read from a JSON object: its location, sequence, priority, status,
 * description, remark, timestamps and any attachments, all as strings. Each key is read in its own
 * try block, so a missing key leaves an empty string and the other keys still load. Recommendation
 * and image path never come from JSON; they are set later through setters. The no-argument
 * constructor leaves every string null, so a case can be filled in field by field.
 * PreVpReportDetails builds one of these for each entry in its case list.
 */
package com.ixririx.ipjh.entity.PreVp;

import android.text.TextUtils;

import com.ixririx.ipjh.entity.Attachment;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreVpCase implements Serializable {
    private static final String TAG = PreVpCase.class.getSimpleName();
    private String caseId;
    private String locationId;
    private String location;
    private String sequence;
    private String priority;
    private String status;
    private String description;
    private String remark;
    /**
     * Starts empty and is only appended to, so a case with no usable attachment data still returns
     * a non-null list. Serializing a case works only if Attachment is Serializable too.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    private String recommendation;
    private String modifiedTime;
    private String createdTime;
    private String imagePath;

    /**
     * Leaves every string field null rather than empty, and the attachment list empty, so callers
     * must set what they need before reading.
     */
    public PreVpCase() {}

    public PreVpCase(JSONObject objArr){
        try {
            this.caseId = objArr.getString("caseId");
        } catch (JSONException e) {
            caseId="";
            e.printStackTrace();
        }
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
        try {
            this.sequence = objArr.getString("sequence");
        } catch (JSONException e) {
            sequence="";
            e.printStackTrace();
        }
        try {
            this.priority = objArr.getString("priority");
        } catch (JSONException e) {
            priority="";
            e.printStackTrace();
        }
        try {
            this.status = objArr.getString("status");
        } catch (JSONException e) {
            status="";
            e.printStackTrace();
        }
        try {
            this.description = objArr.getString("description");
        } catch (JSONException e) {
            description="";
            e.printStackTrace();
        }
        try {
            this.remark = objArr.getString("remark");
        } catch (JSONException e) {
            remark="";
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
            // Skips the attachment list when the key is absent, when its text is empty, or when
            // its text is "null" in any case. Because of the && order, getString runs only after
            // has() confirms the key.
            if (objArr.has("ATTACHMENT") && !objArr.getString("ATTACHMENT").equalsIgnoreCase("null") && !TextUtils.isEmpty(objArr.getString("ATTACHMENT"))) {
                // If the value is present but is not an array, getJSONArray throws and the catch
                // leaves the list empty. A failure partway through keeps the attachments already
                // added.
                JSONArray attachmentObj =  objArr.getJSONArray("ATTACHMENT");
                for (int x=0;x< attachmentObj.length();x++){
                    attachments.add(new Attachment(attachmentObj.getJSONObject(x)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in this case.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public String getCaseId() {
        return caseId;
    }

    public String getDescription() {
        return description;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getPriority() {
        return priority;
    }

    public String getRemark() {
        return remark;
    }

    public String getSequence() {
        return sequence;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The setters let an edited case change in place. caseId, locationId, sequence and the
     * timestamps have no setter and stay as loaded.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The local photo of a case added on this device, before the server has its attachment. */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
