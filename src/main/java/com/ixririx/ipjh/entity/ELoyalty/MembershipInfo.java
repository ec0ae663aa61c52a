/*
 * Holds a member's profile as read from one JSON object: ids, name, card number, mobile,
 * registration and expiry dates, and the latest neighbourhood's id and name. Each of the eight
 * keys is read separately. A key that cannot be read is logged and replaced by an empty string, so
 * a partial response still yields an object with all fields non-null. Getters cover the card
 * number, mobile, name and neighbourhood name.
 */
package com.ixririx.ipjh.entity.ELoyalty;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipInfo implements Serializable {
    private final static String logTag = MembershipInfo.class.getSimpleName();

    private String memberId;
    private String name;
    private String cardNo;
    private String mobile;
    private String regDate;
    private String expiryDate;
    private String latestNeighbourhoodId;
    private String latestNeighbourhoodName;

    /**
     * The reads run in declaration order, but none depends on another. Removing a key from the
     * JSON only blanks its own field and adds one log entry.
     */
    public MembershipInfo(JSONObject obj) {
        try {
            this.memberId = obj.getString("memberId");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.memberId = "";
        }
        try {
            this.name = obj.getString("name");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.name = "";
        }
        try {
            this.cardNo = obj.getString("cardNo");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.cardNo = "";
        }
        try {
            this.mobile = obj.getString("mobile");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.mobile = "";
        }
        try {
            // The dates are kept as strings exactly as received. Any comparison or formatting is
            // left to callers.
            this.regDate = obj.getString("regDate");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.regDate = "";
        }
        try {
            this.expiryDate = obj.getString("expiryDate");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.expiryDate = "";
        }
        try {
            this.latestNeighbourhoodId = obj.getString("latestNeighbourhoodId");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.latestNeighbourhoodId = "";
        }
        try {
            this.latestNeighbourhoodName = obj.getString("latestNeighbourhoodName");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.latestNeighbourhoodName = "";
        }
    }

    /**
     * The card number is a string, so leading zeros or separators in the JSON value are kept as
     * they are.
     */
    public String getCardNo() {
        return cardNo;
    }

    public String getLatestNeighbourhoodName() {
        return latestNeighbourhoodName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }
}
