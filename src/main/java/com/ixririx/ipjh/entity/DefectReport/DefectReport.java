/*
 * Holds a defect ticket summary parsed from a JSON object: ids, status, timestamps, due date,
 * unit, name, days taken and an optional Rating. One constructor reads a fixed set of keys. The
 * other reads unit, name and days taken for an enquiry, or the due date otherwise, and then the
 * RATING object. Both read keys in order inside one try block, so the first missing key stops
 * parsing and leaves that field and all later fields null.
 */
package com.ixririx.ipjh.entity.DefectReport;

import android.text.TextUtils;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectReport implements Serializable {
    private String ticketId;
    private String ticketNo;
    private String status;
    private String createdTime;
    private String modifiedTime;
    private String closeTime;
    private String dueDate;
    private String unit;
    private String name;
    private String dayTaken;
    private Rating rating;

    /**
     * Reads dueDate and dayTaken but never unit, name or RATING, so those three stay null on
     * reports built here.
     */
    public DefectReport(JSONObject json) {
        try {
            setTicketId(json.getString("ticketId"));
            setTicketNo(json.getString("ticketNo"));
            setStatus(json.getString("status"));
            setCreatedTime(json.getString("createdTime"));
            setModifiedTime(json.getString("modifiedTime"));
            setCloseTime(json.getString("closeTime"));
            setDueDate(json.getString("dueDate"));
            setDayTaken(json.getString("dayTaken"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With isEnquiry true, dueDate is not read and stays null; with false, unit, name and dayTaken
     * stay null. A missing RATING key throws after the branch, leaving rating null while every
     * earlier field is set.
     */
    public DefectReport(JSONObject json, boolean isEnquiry) {
        try {
            setTicketId(json.getString("ticketId"));
            setTicketNo(json.getString("ticketNo"));
            setStatus(json.getString("status"));
            setCreatedTime(json.getString("createdTime"));
            setModifiedTime(json.getString("modifiedTime"));
            setCloseTime(json.getString("closeTime"));

            if (isEnquiry) {
                setUnit(json.getString("unit"));
                setName(json.getString("name"));
                setDayTaken(json.getString("dayTaken"));
            } else {
                setDueDate(json.getString("dueDate"));
            }

            // getString returns a JSON null as the text null, so both an empty rating and a null
            // rating map to no Rating.
            String rating = json.getString("RATING");

            if (!TextUtils.isEmpty(rating) && !rating.equalsIgnoreCase("null")) {


                // Parsing the value's text accepts RATING either as a nested object or as a string
                // holding object text.
                JSONObject ratingJson = new JSONObject(json.get("RATING").toString());
                setRating(new Rating(ratingJson));


            } else {
                setRating(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCloseTime() {
        return closeTime;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getDayTaken() {
        return dayTaken;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    /**
     * getName and getUnit return their fields through CommonUtilities.encodeSecureValue; the other
     * getters return the stored text.
     */
    public String getName() {
        return CommonUtilities.encodeSecureValue(name);
    }

    public Rating getRating() {
        return rating;
    }

    public String getStatus() {
        return status;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public String getUnit() {
        return CommonUtilities.encodeSecureValue(unit);
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setDayTaken(String dayTaken) {
        this.dayTaken = dayTaken;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
