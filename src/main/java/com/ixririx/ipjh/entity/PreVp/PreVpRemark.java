/*
 * Holds one remark read from a JSON object: its ID, author name, text, creation time and any
 * attachments. Each scalar key defaults to an empty string when missing. The attachment list fills
 * only when the ATTACHMENT value passes the same checks PreVpCase uses: the key is present, and
 * its text is neither empty nor "null".
 */
package com.ixririx.ipjh.entity.PreVp;

import android.text.TextUtils;

import com.ixririx.ipjh.entity.Attachment;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreVpRemark implements Serializable {
    private static final String TAG = PreVpRemark.class.getSimpleName();
    private String remarkId;
    private String userName;
    private String remark;
    private String createdTime;
    /**
     * Starts as an empty list, so a remark without attachments still holds a non-null list.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    public PreVpRemark(JSONObject objArr){
        try {
            this.remarkId = objArr.getString("remarkId");
        } catch (JSONException e) {
            remarkId="";
            e.printStackTrace();
        }
        try {
            this.userName = objArr.getString("userName");
        } catch (JSONException e) {
            userName="";
            e.printStackTrace();
        }
        try {
            this.remark = objArr.getString("remark");
        } catch (JSONException e) {
            remark="";
            e.printStackTrace();
        }
        try {
            this.createdTime = objArr.getString("createdTime");
        } catch (JSONException e) {
            createdTime="";
            e.printStackTrace();
        }
        try {
            if (objArr.has("ATTACHMENT") && !objArr.getString("ATTACHMENT").equalsIgnoreCase("null") && !TextUtils.isEmpty(objArr.getString("ATTACHMENT"))) {
                // A non-array value makes getJSONArray throw, and the catch keeps whatever
                // attachments were added before the failure.
                JSONArray attachmentObj =  objArr.getJSONArray("ATTACHMENT");
                for (int x=0;x< attachmentObj.length();x++){
                    attachments.add(new Attachment(attachmentObj.getJSONObject(x)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getRemark() {
        return remark;
    }

    public String getUserName() {
        return userName;
    }
}
