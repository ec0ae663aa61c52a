/*
 * Turns one unit's JSON record into an object holding its unit number, name, assigned and handover
 * flags, linked form details and handover time. Every key is parsed in its own try block, so one
 * missing or malformed key resets only that field to 0, false or an empty string, and the rest
 * still load. There are no setters, so a unit stays as loaded. UnitNoComparator orders these units
 * by their unit number.
 */
package com.ixririx.ipjh.entity.HandoverChecklist;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HandoverUnits implements Serializable {
    private static final String TAG = HandoverUnits.class.getSimpleName();

    //The ID of the unit
    private int unitId;
    //The unit no
    private String unitNo;
    //The name of the unit
    private String name;
    //True when "assigned" is "Y"
    private boolean assigned;
    //The ID of the form
    private int formId;
    //The form name
    private String formName;
    //The url link of the form
    private String formLink;
    //The print link of the form
    private String formLinkPrint;
    //True when "isHandover" is "Y"
    private boolean isHandover;


    //The date and time of the handover
    private String handoverTime;

    /**
     * A bad key never stops construction; each catch sets the field's fallback and prints the
     * stack trace.
     */
    public HandoverUnits(JSONObject objArr){
        try {
            this.unitId = objArr.getInt("unitId");
        } catch (JSONException e) {
            unitId=0;
            e.printStackTrace();
        }

        try {
            this.unitNo = objArr.getString("unitNo");
        } catch (JSONException e) {
            unitNo="";
            e.printStackTrace();
        }

        try {
            this.name = objArr.getString("name");
        } catch (JSONException e) {
            name="";
            e.printStackTrace();
        }

        // Only "Y" in either case sets the flag: "N", "Yes" or any other text gives false, and a
        // missing key also gives false.
        try {
            this.assigned = objArr.getString("assigned").equalsIgnoreCase("Y");
        } catch (JSONException e) {
            assigned=false;
            e.printStackTrace();
        }

        try {
            this.formId = objArr.getInt("formId");
        } catch (JSONException e) {
            formId=0;
            e.printStackTrace();
        }

        try {
            this.formName = objArr.getString("formName");
        } catch (JSONException e) {
            formName="";
            e.printStackTrace();
        }

        // Links are stored exactly as given; an empty string means the record had no such key.
        try {
            this.formLink = objArr.getString("formLink");
        } catch (JSONException e) {
            formLink="";
            e.printStackTrace();
        }

        try {
            this.formLinkPrint = objArr.getString("formLinkPrint");
        } catch (JSONException e) {
            formLinkPrint="";
            e.printStackTrace();
        }

        try {
            // Follows the same Y rule as assigned: "y" gives true and anything else false. An
            // absent key means the unit counts as not handed over.
            this.isHandover = objArr.getString("isHandover").equalsIgnoreCase("Y");
        } catch (JSONException e) {
            isHandover=false;
            e.printStackTrace();
        }

        try {
            // Kept as the raw server text with no date parsing, so callers get whatever format the
            // server sends, or an empty string when the key is absent.
            this.handoverTime = objArr.getString("handoverTime");
        } catch (JSONException e) {
            handoverTime="";
            e.printStackTrace();
        }
    }

    public int getUnitId() {
        return unitId;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public String getName() {
        return name;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public String getFormName() {
        return formName;
    }

    public String getFormLink() {
        return formLink;
    }

    public String getFormLinkPrint() {
        return formLinkPrint;
    }

    public boolean isHandover() {
        return isHandover;
    }

    public String getHandoverTime() {
        return handoverTime;
    }
}
