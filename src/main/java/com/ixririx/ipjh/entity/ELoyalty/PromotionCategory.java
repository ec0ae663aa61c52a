/*
 * Pairs a promotion category id with its display text. It can be filled either from JSON, where
 * missing keys become empty strings, or step by step through the no-argument constructor and the
 * setters.
 */
package com.ixririx.ipjh.entity.ELoyalty;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCategory implements Serializable {
    private final static String logTag = PromotionCategory.class.getSimpleName();

    private String categoryId;
    private String category;

    /**
     * Leaves both fields null, not "". Callers using this path must call both setters before
     * reading the getters.
     */
    public PromotionCategory() {}

    public PromotionCategory(JSONObject obj) {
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
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
}
