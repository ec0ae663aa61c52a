/*
 * Holds the signature that closed a defect report, read from a JSON object: signer name and
 * relationship, signature type, remark, a force-close flag and a close ticket code. setType also
 * derives an owner flag from the type, and setForceClose turns a Y value into a boolean. Name and
 * remark are passed through CommonUtilities.encodeSecureValue.
 */
package com.ixririx.ipjh.entity.DefectReport;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Signature implements Serializable {

    private String name;
    private String relationship;
    private String type;
    private String remark;
    private boolean forceClose;
    private String closeTicketCode;
    private String createdTime;
    private boolean owner;

    /**
     * Sets blank values. closeTicketCode is not set here, so it stays null, and passing "" to
     * setForceClose leaves the flag false.
     */
    public Signature() {
        setName("");
        setRelationship("");
        setType("");
        setRemark("");
        setForceClose("");
        setCreatedTime("");
        setOwner(false);
    }

    public Signature(JSONObject jsonObject) {
        try {
            setName(jsonObject.getString("name"));
            setRelationship(jsonObject.getString("relationship"));
            setType(jsonObject.getString("type"));
            setRemark(jsonObject.getString("remark"));
            // optString returns an empty string for a missing key, so isForceClose is optional and
            // does not abort parsing.
            setForceClose(jsonObject.optString("isForceClose"));
            setCreatedTime(jsonObject.getString("createdTime"));
            try {
                // A missing closeTicketCode becomes an empty string. If an earlier key was
                // missing, the outer catch skips this step and the code stays null.
                closeTicketCode = jsonObject.getString("closeTicketCode");
            } catch (JSONException e) {
                e.printStackTrace();
                closeTicketCode = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCloseTicketCode() {
        return closeTicketCode;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getName() {
        return CommonUtilities.encodeSecureValue(name);
    }

    public String getRelationship() {
        return relationship;
    }

    public String getRemark() {
        return CommonUtilities.encodeSecureValue(remark);
    }

    public String getType() {
        return type;
    }

    public boolean isForceClose() {
        return forceClose;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Only the exact, case-sensitive "Y" sets the flag; any other value leaves it unchanged rather
     * than clearing it.
     */
    public void setForceClose(String forceClose) {

        if (forceClose.equals("Y")) {
            this.forceClose = true;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The owner flag follows the type and is true only for "OWNER" in any letter case.
     */
    public void setType(String type) {
        this.type = type;
        setOwner(type.equalsIgnoreCase("OWNER"));
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }
}
