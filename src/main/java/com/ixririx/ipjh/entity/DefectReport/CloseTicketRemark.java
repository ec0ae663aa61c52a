/*
 * Holds one remark made when a ticket is closed: its author name, text, creation time and
 * attachments, parsed from a JSON object. Each scalar key is read in its own try block, so a
 * missing key becomes an empty string without affecting the others.
 */
package com.ixririx.ipjh.entity.DefectReport;

import android.util.Log;

import com.ixririx.ipjh.entity.Attachment;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloseTicketRemark implements Serializable {
    private static final String logTag = CloseTicketRemark.class.getSimpleName();
    private String id;
    private String name;
    private String remark;
    private String createdTime;
    private ArrayList<Attachment> attachments;

    public CloseTicketRemark(JSONObject json) {
        // Created before parsing, so getAttachments returns an empty list, never null, when
        // ATTACHMENT is absent, null or malformed.
        attachments = new ArrayList<>();

        try {
            this.id = json.getString("id");
        } catch (JSONException e) {
            id = "";
        }

        try {
            this.name = json.getString("name");
        } catch (JSONException e) {
            name = "";
        }

        try {
            this.remark = json.getString("remark");
        } catch (JSONException e) {
            remark = "";
        }

        try {
            this.createdTime = json.getString("createdTime");
        } catch (JSONException e) {
            createdTime = "";
        }

        try {
            // Here ATTACHMENT must be a real JSON array; getJSONArray throws on a string value.
            // The exception is logged, and any attachments already added are kept.
            if (json.has("ATTACHMENT") && !json.getString("ATTACHMENT").equalsIgnoreCase("null")) {
                JSONArray jsonArray = json.getJSONArray("ATTACHMENT");

                for (int i = 0; i < jsonArray.length(); i++) {
                    Attachment attachment = new Attachment(jsonArray.getJSONObject(i));
                    attachments.add(attachment);
                }
            }
        } catch (JSONException e) {
            Log.e(logTag, "exception", e);
        }
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return CommonUtilities.encodeSecureValue(remark);
    }
}
