/*
 * Builds the full view of one promotion from a JSON object. It first reads fourteen flat string
 * fields, each falling back to "" and a log entry on failure. Then it reads up to three nested
 * parts: a Company from "COMPANY", a list of attachments from "ATTACHMENT", and a LastRedemption
 * from "LAST_REDEMPTION". A nested part is built only when its key exists and its string form is
 * not "null". A failure in any part is logged without aborting the constructor, so an instance
 * always comes back, though company and lastRedemption may be null.
 */
package com.ixririx.ipjh.entity.ELoyalty;

import com.ixririx.ipjh.entity.Attachment;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDetail implements Serializable {
    private final static String logTag = PromotionDetail.class.getSimpleName();

    private String title;
    private String description;
    private String startDate;
    private String endDate;
    private String categoryId;
    private String category;
    private String details;
    private String term;
    private String website;
    private String codeType;
    private String standardCode;
    private String standardMaxRedeem;
    private String uniqueUserRedeem;
    private String remainingRedemption;
    private Company company;
    /**
     * Initialised at declaration, which runs before the constructor body. That is why the loop
     * below can add to it through getAttachments(), and why the list is never null even when
     * "ATTACHMENT" is absent.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    private LastRedemption lastRedemption;

    /**
     * The flat fields are read first. The nested blocks that follow do not depend on them, so a
     * blank title or date does not stop the company or attachments from being parsed.
     */
    public PromotionDetail(JSONObject obj) {
        try {
            this.title = obj.getString("title");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.title = "";
        }
        try {
            this.description = obj.getString("description");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.description = "";
        }
        try {
            this.startDate = obj.getString("startDate");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.startDate = "";
        }
        try {
            this.endDate = obj.getString("endDate");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.endDate = "";
        }
        try {
            this.categoryId = obj.getString("categoryId");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.categoryId = "";
        }
        try {
            this.category = obj.getString("category");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.category = "";
        }
        try {
            this.details = obj.getString("details");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.details = "";
        }
        try {
            this.term = obj.getString("term");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.term = "";
        }
        try {
            this.website = obj.getString("website");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.website = "";
        }
        try {
            this.codeType = obj.getString("codeType");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.codeType = "";
        }
        try {
            this.standardCode = obj.getString("standardCode");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.standardCode = "";
        }
        // The redemption limits and counts are kept as strings. Nothing here parses them as
        // numbers, so non-numeric text is stored as is.
        try {
            this.standardMaxRedeem = obj.getString("standardMaxRedeem");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.standardMaxRedeem = "";
        }
        try {
            this.uniqueUserRedeem = obj.getString("uniqueUserRedeem");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.uniqueUserRedeem = "";
        }
        try {
            this.remainingRedemption  = obj.getString("remainingRedemption");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.remainingRedemption = "";
        }
        try {
            // The case-insensitive check for "null" skips a JSON null or the literal text "null",
            // which leaves company null instead of building an empty Company.
            if (obj.has("COMPANY")
                    && !obj.getString("COMPANY").equalsIgnoreCase("null"))
                this.company = new Company(obj.getJSONObject("COMPANY"));
        }catch (Exception e) {
            // This catch, like the one for LAST_REDEMPTION, takes any Exception, not just
            // JSONException. Any failure while building the company leaves the field null.
            CommonUtilities.logException(logTag, e);
        }
        try {
            if (obj.has("ATTACHMENT")
                    && !obj.getString("ATTACHMENT").equalsIgnoreCase("null")) {
                // Attachments are added one by one. If element 3 of 5 fails, the JSONException
                // ends the loop, and elements 0 to 2 stay in the list.
                JSONArray attachmentArr = obj.getJSONArray("ATTACHMENT");
                for (int x = 0; x < attachmentArr.length(); x++) {
                    getAttachments().add(new Attachment(attachmentArr.getJSONObject(x)));
                }
            }
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
        }
        try {
            // Handled the same way as COMPANY: the key must be present and not "null", otherwise
            // lastRedemption stays null. Callers must check for null before reading its code or
            // time.
            if (obj.has("LAST_REDEMPTION")
                    && !obj.getString("LAST_REDEMPTION").equalsIgnoreCase("null")) {
                this.lastRedemption = new LastRedemption(obj.getJSONObject("LAST_REDEMPTION"));
            }
        }catch (Exception e) {
            CommonUtilities.logException(logTag, e);
        }
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by a caller change this
     * object's attachments.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public String getCodeType() {
        return codeType;
    }

    /**
     * Null when "COMPANY" was missing, was "null", or failed to parse.
     */
    public Company getCompany() {
        return company;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public String getEndDate() {
        return endDate;
    }

    public LastRedemption getLastRedemption() {
        return lastRedemption;
    }

    public String getRemainingRedemption() {
        return remainingRedemption;
    }

    public String getStandardCode() {
        return standardCode;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTerm() {
        return term;
    }

    public String getTitle() {
        return title;
    }

    public String getWebsite() {
        return website;
    }
}
