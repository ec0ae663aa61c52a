/*
 * Holds a security guard's profile read from a JSON object. The full form has contact and document
 * fields; the short form has only id, name, gender and photo. Several getters take withLimiter: an
 * empty value is returned as is when withLimiter is true and as a dash when it is false.
 */
package com.ixririx.ipjh.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityGuard implements Serializable {
    private String guardId;
    private String name;
    private String gender;
    private String nationality;
    private String email;
    private String mobile;
    private String position;
    private String passport;
    private String permit;
    private String photo;

    /**
     * The id comes from the caller rather than the JSON. The nine other keys are read in order,
     * and the first missing one leaves that field and the later fields null.
     */
    public SecurityGuard(String guardId, JSONObject json) {
        try {
            this.guardId = guardId;
            name = json.getString("name");
            gender = json.getString("gender");
            nationality = json.getString("nationality");
            email = json.getString("email");
            mobile = json.getString("mobile");
            position = json.getString("position");
            passport = json.getString("passport");
            permit = json.getString("permit");
            photo = json.getString("photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the id from the id key. Email, mobile, nationality, passport, permit and position are
     * not set here and stay null, so the withLimiter getters belong with guards built by the
     * two-argument constructor.
     */
    public SecurityGuard(JSONObject json) {
        try {

            guardId = json.getString("id");
            name = json.getString("name");
            gender = json.getString("gender");
            photo = json.getString("photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, an empty email gives an empty string with withLimiter true and - with false; a
     * non-empty email is returned unchanged.
     */
    public String getEmail(boolean withLimiter) {
        if (email.equalsIgnoreCase("")) {
            if (withLimiter)
                return email;
            else
                return "-";
        }
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getSecurityGuardId() {
        return guardId;
    }

    public String getMobile(boolean withLimiter) {
        if (mobile.equalsIgnoreCase("")) {
            if (withLimiter)
                return mobile;
            else
                return "-";
        }
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getNationality(boolean withLimiter) {
        if (nationality.equalsIgnoreCase("")) {
            if (withLimiter)
                return nationality;
            else
                return "-";
        }
        return nationality;
    }

    public String getPassportNo(boolean withLimiter) {
        if (passport.equalsIgnoreCase("")) {
            if (withLimiter)
                return passport;
            else
                return "-";
        }
        return passport;
    }

    public String getPermitNo(boolean withLimiter) {
        if (permit.equalsIgnoreCase("")) {
            if (withLimiter)
                return permit;
            else
                return "-";
        }
        return permit;
    }

    public String getPhotoUrl() {
        return photo;
    }

    public String getPosition() {
        return position;
    }
}
