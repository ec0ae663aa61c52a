/*
 * Holds one remark entry together with its author's details, filled either with blanks by the
 * no-argument constructor or from a JSON object. Name and remark are passed through
 * CommonUtilities.encodeSecureValue and the creation time is returned as stored. Id, gender and
 * photo have setters only.
 */
package com.ixririx.ipjh.entity.DefectReport;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Remark implements Serializable {

    private String id;
    private String name;
    private String gender;
    private String photo;
    private String remark;
    private String createdTime;

    public Remark() {
        setId("");
        setName("");
        setGender("");
        setPhoto("");
        setRemark("");
        setCreatedTime("");
    }

    public Remark(JSONObject jsonObject) {
        // Keys are read in order; a missing key throws, which leaves that field and every later
        // one null instead of the empty strings the no-argument constructor sets.
        try {
            setId(jsonObject.getString("id"));
            setName(jsonObject.getString("name"));
            setGender(jsonObject.getString("gender"));
            setPhoto(jsonObject.getString("photo"));
            setRemark(jsonObject.getString("remark"));
            setCreatedTime(jsonObject.getString("createdTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getName() {
        return CommonUtilities.encodeSecureValue(name);
    }

    public String getRemark() {
        return CommonUtilities.encodeSecureValue(remark);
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

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
