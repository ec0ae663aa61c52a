/*
 * Builds a company record from one JSON object by copying ten string fields, one key at a time.
 * Each read is independent: when a key cannot be read, the JSONException is logged under this
 * class's tag and that field becomes an empty string, while the other fields are still filled.
 * PromotionDetail builds one of these from its nested "COMPANY" object. The getters then return
 * the stored strings unchanged. The class is Serializable, so a built instance can be passed or
 * stored whole.
 */
package com.ixririx.ipjh.entity.ELoyalty;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Company implements Serializable {
    /**
     * Static, so it is not part of an instance's serialized state. Every catch block passes it to
     * CommonUtilities.logException so that failures can be traced to this class.
     */
    private final static String logTag = Company.class.getSimpleName();

    private String companyId;
    private String companyName;
    private String companyRegNo;
    private String companyLogo;
    private String companyAddress;
    private String companyPostCode;
    private String companyState;
    private String companyCountry;
    private String companyContactNo;
    private String companyPicName;

    /**
     * Each key sits in its own try block, so a missing key cannot stop the keys after it. For
     * example, JSON holding only "companyName" gives that name, and the other nine fields become
     * "" with nine logged exceptions.
     */
    public Company(JSONObject obj) {
        try {
            // Keys here are camelCase and are matched exactly, unlike the upper-case nested keys
            // that PromotionDetail uses to find this object.
            this.companyId = obj.getString("companyId");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyId = "";
        }
        try {
            this.companyName = obj.getString("companyName");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyName = "";
        }
        try {
            this.companyRegNo = obj.getString("companyRegNo");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyRegNo = "";
        }
        try {
            this.companyLogo = obj.getString("companyLogo");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyLogo = "";
        }
        try {
            this.companyAddress = obj.getString("companyAddress");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyAddress = "";
        }
        try {
            this.companyPostCode = obj.getString("companyPostCode");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyPostCode = "";
        }
        try {
            this.companyState = obj.getString("companyState");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyState = "";
        }
        try {
            this.companyCountry = obj.getString("companyCountry");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyCountry = "";
        }
        try {
            this.companyContactNo = obj.getString("companyContactNo");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyContactNo = "";
        }
        try {
            this.companyPicName = obj.getString("companyPicName");
        }catch (JSONException e) {
            CommonUtilities.logException(logTag, e);
            this.companyPicName = "";
        }
    }

    /**
     * Like the other getters, this returns the stored string as read, or "" when its key was
     * missing.
     */
    public String getAddress() {
        return companyAddress;
    }

    public String getContactNo() {
        return companyContactNo;
    }

    public String getCountry() {
        return companyCountry;
    }

    public String getLogo() {
        return companyLogo;
    }

    public String getName() {
        return companyName;
    }

    public String getPicName() {
        return companyPicName;
    }

    public String getPostCode() {
        return companyPostCode;
    }

    public String getState() {
        return companyState;
    }
}
