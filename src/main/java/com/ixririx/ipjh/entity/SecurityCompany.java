/*
 * Holds a security company's profile, read from one JSON object through readString: name,
 * registration number, telephones, logo, coordinates and address parts. Most getters return the
 * stored text. The registration number, telephone and full address getters can substitute a dash
 * for an empty value.
 */
package com.ixririx.ipjh.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security company profile read from one JSON object. Every key is read in a single try block, and
 * a missing key is read as an empty string.
 */
public class SecurityCompany implements Serializable {
    private String companyId;
    private String companyName;
    private String companyRegNo;
    private String companyTelephone;
    private String companyLogo;
    private String companyLatitude;
    private String companyLongitude;
    private String companyAddress;
    private String companyArea;
    private String companyPostcode;
    private String companyState;
    private String companyCountry;
    private String fullAddress;
    private String guardHouseTel;
    private String guardHouseTel2;

    public SecurityCompany(JSONObject json) {
        try {

            companyId = readString(json, "companyId");
            companyName = readString(json, "companyName");
            companyRegNo = readString(json, "companyRegNo");
            companyTelephone = readString(json, "companyTelephone");
            companyLogo = readString(json, "companyLogo");
            companyLatitude = readString(json, "companyLatitude");
            companyLongitude = readString(json, "companyLongitude");
            companyAddress = readString(json, "companyAddress");
            companyArea = readString(json, "companyArea");
            companyPostcode = readString(json, "companyPostcode");
            companyState = readString(json, "companyState");
            companyCountry = readString(json, "companyCountry");
            fullAddress = readString(json, "fullAddress");
            guardHouseTel = readString(json, "guardHouseTel");
            guardHouseTel2 = readString(json, "guardHouseTel2");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The has check keeps an absent key from throwing and aborting the remaining reads in the
     * shared try block.
     */
    private static String readString(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : "";
    }

    public String getAddress() {
        return companyAddress;
    }

    /**
     * Returns the companyArea value; no separate city key is read.
     */
    public String getCity() {
        return companyArea;
    }

    public String getCountry() {
        return companyCountry;
    }

    public String getLogoUrl() {
        return companyLogo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPostcode() {
        return companyPostcode;
    }

    /**
     * equalsIgnoreCase with an empty string is an emptiness test. An empty value comes back as is
     * when withLimiter is true and as a dash when it is false; a non-empty value is returned
     * unchanged. For example, an empty companyRegNo gives an empty string for true and - for
     * false.
     */
    public String getCompanyRegNo(boolean withLimiter) {
        if (companyRegNo.equalsIgnoreCase("")) {
            if (withLimiter)
                return companyRegNo;
            else
                return "-";
        }
        return companyRegNo;
    }

    public String getState() {
        return companyState;
    }

    /**
     * Same empty-value rule as getCompanyRegNo, applied to companyTelephone.
     */
    public String getOfficeTelephone(boolean withLimiter) {
        if (companyTelephone.equalsIgnoreCase("")) {
            if (withLimiter)
                return companyTelephone;
            else
                return "-";
        }
        return companyTelephone;
    }

    /**
     * Unlike the withLimiter getters, this one always replaces an empty fullAddress with a dash.
     */
    public String getFullAddress() {
        if (fullAddress.equalsIgnoreCase("")) {
            return "-";
        }
        return fullAddress;
    }

    /**
     * Same empty-value rule as getCompanyRegNo, applied to guardHouseTel.
     */
    public String getGuardHouseTel1(boolean withLimiter) {
        if (guardHouseTel.equalsIgnoreCase("")) {
            if (withLimiter)
                return guardHouseTel;
            else
                return "-";
        }
        return guardHouseTel;
    }

    /**
     * Same empty-value rule, applied to guardHouseTel2, which is read from its own key.
     */
    public String getGuardHouseTel2(boolean withLimiter) {
        if (guardHouseTel2.equalsIgnoreCase("")) {
            if (withLimiter)
                return guardHouseTel2;
            else
                return "-";
        }
        return guardHouseTel2;
    }
}
