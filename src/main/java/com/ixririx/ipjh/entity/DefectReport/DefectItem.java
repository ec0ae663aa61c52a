/*
 * Holds one defect item's id, code and item text, read from a JSON object.
 */
package com.ixririx.ipjh.entity.DefectReport;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectItem {
    private String id;
    private String code;
    private String item;

    /**
     * A missing key stops parsing at that key; earlier fields keep their values and the rest stay
     * null.
     */
    public DefectItem(JSONObject json) {
        try {
            this.id = json.getString("id");
            this.code = json.getString("code");
            this.item = json.getString("item");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getItem() {
        return item;
    }
}
