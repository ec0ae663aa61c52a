/*
 * Holds one reply in an inquiry thread (author, gender, photo, message and time), either with
 * every field empty or parsed from a JSON object.
 */
package com.ixririx.ipjh.entity.DefectReport;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryReply implements Serializable {
    private String id;
    private String name;
    private String gender;
    private String photo;
    private String message;
    private String createdTime;

    public InquiryReply() {
        setId("");
        setName("");
        setGender("");
        setPhoto("");
        setMessage("");
        setCreatedTime("");
    }

    /**
     * Keys are read in order in one try block. The first missing key stops parsing and leaves that
     * field and all later fields null, whereas the no-argument constructor gives empty strings
     * instead.
     */
    public InquiryReply(JSONObject json) {
        try {
            setId(json.getString("id"));
            setName(json.getString("name"));
            setGender(json.getString("gender"));
            setPhoto(json.getString("photo"));
            setMessage(json.getString("message"));
            setCreatedTime(json.getString("createdTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedTime() {
        return createdTime;
    }

    /**
     * Message and name are returned through CommonUtilities.encodeSecureValue rather than as
     * stored.
     */
    public String getMessage() {
        return CommonUtilities.encodeSecureValue(message);
    }

    public String getName() {
        return CommonUtilities.encodeSecureValue(name);
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
