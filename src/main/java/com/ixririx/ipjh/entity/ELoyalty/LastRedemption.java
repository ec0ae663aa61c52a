/*
 * Captures a single redemption record from a JSON object: the redemption id, code id, code and
 * time, each stored as a string. PromotionDetail builds it from the "LAST_REDEMPTION" key. Only
 * the code and time are exposed through getters.
 */
package com.ixririx.ipjh.entity.ELoyalty;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LastRedemption implements Serializable {
    private final static String logTag = LastRedemption.class.getSimpleName();

    private String redeemId;
    private String redeemCodeId;
    private String redeemCode;
    private String redeemTime;

    /**
     * Each key is read on its own. A key that fails is logged and leaves "", so the object never
     * holds null for these four fields.
     */
    public LastRedemption(JSONObject obj) {
        try {
            this.redeemId = obj.getString("redeemId");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.redeemId = "";
        }
        try {
            this.redeemCodeId = obj.getString("redeemCodeId");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.redeemCodeId = "";
        }
        try {
            this.redeemCode = obj.getString("redeemCode");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.redeemCode = "";
        }
        try {
            this.redeemTime = obj.getString("redeemTime");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.redeemTime = "";
        }
    }

    public String getRedeemCode() {
        return redeemCode;
    }

    /**
     * The time is returned as the raw string from the JSON. No date parsing happens here, so any
     * format, or "", comes through unchanged.
     */
    public String getRedeemTime() {
        return redeemTime;
    }
}
