/*
 * Represents one entry in a list of promotions, read from a JSON object: the promotion id, title,
 * category id and name, start and end dates, and a banner value. Each key is read in its own try
 * block. A key that fails is logged and leaves an empty string, so a partial entry is still
 * created. Getters expose the id, title, dates and banner, while the category fields are stored
 * without getters.
 */
package com.ixririx.ipjh.entity.ELoyalty;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionList implements Serializable {
    private final static String logTag = PromotionList.class.getSimpleName();

    private String promoId;
    private String title;
    private String categoryId;
    private String category;
    private String startDate;
    private String endDate;
    private String banner;

    /**
     * Holds no nested objects, unlike PromotionDetail, so each failure affects exactly one string
     * field.
     */
    public PromotionList(JSONObject obj) {
        try {
            this.promoId = obj.getString("promoId");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.promoId = "";
        }
        try {
            this.title = obj.getString("title");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.title = "";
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
            this.banner = obj.getString("banner");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.banner = "";
        }
    }

    /**
     * Returns the banner string exactly as received, or "" when the key was missing.
     */
    public String getBanner() {
        return banner;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * The id as read from the JSON. An entry whose "promoId" was missing returns "".
     */
    public String getPromoId() {
        return promoId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTitle() {
        return title;
    }
}
