/*
 * Holds one entry in an inquiry's progress thread (author, message, reply count, status and time),
 * built empty or from a JSON object. setType both stores the type and derives the enquiry flag, so
 * the flag follows whichever type was set last.
 */
package com.ixririx.ipjh.entity.DefectReport;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryProgress implements Serializable {
    private String id;
    private String name;
    private String gender;
    private String photo;
    private String type;
    private boolean enquiry;
    private String message;
    private String totalReply;
    private String status;
    private String createdTime;

    public InquiryProgress() {
        setId("");
        setName("");
        setGender("");
        setPhoto("");
        setType("");
        setPhoto("");
        setType("");
        setMessage("");
        setTotalReply("");
        setStatus("");
        setCreatedTime("");
        setEnquiry(false);
    }

    /**
     * The enquiry flag is not read from JSON; setType derives it. setType runs before status,
     * message, totalReply and createdTime, so the flag is set even if one of those later keys is
     * missing.
     */
    public InquiryProgress(JSONObject json) {
        try {
            setId(json.getString("id"));
            setName(json.getString("name"));
            setGender(json.getString("gender"));
            setPhoto(json.getString("photo"));
            setType(json.getString("type"));
            setStatus(json.getString("status"));
            setMessage(json.getString("message"));
            setTotalReply(json.getString("totalReply"));
            setCreatedTime(json.getString("createdTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getId() {
        return id;
    }

    /**
     * getMessage and getName return their fields through CommonUtilities.encodeSecureValue instead
     * of as stored.
     */
    public String getMessage() {
        return CommonUtilities.encodeSecureValue(message);
    }

    public String getName() {
        return CommonUtilities.encodeSecureValue(name);
    }

    public String getStatus() {
        return status;
    }

    public String getTotalReply() {
        return totalReply;
    }

    public boolean isEnquiry() {
        return enquiry;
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

    public void setEnquiry(boolean enquiry) {
        this.enquiry = enquiry;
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

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalReply(String totalReply) {
        this.totalReply = totalReply;
    }

    /**
     * Only the exact, case-sensitive text ENQUIRY sets enquiry to true; LOG and every other value
     * set it to false. For example, lower-case enquiry gives false. A null type throws
     * NullPointerException in the switch, and a later setEnquiry call overrides the derived flag.
     */
    public void setType(String type) {
        this.type = type;

        switch (type) {
            case "ENQUIRY": {
                setEnquiry(true);
                break;
            }
            case "LOG":
            default: {
                setEnquiry(false);
                break;
            }
        }
    }
}
