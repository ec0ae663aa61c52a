/*
 * Holds a defect type and its list of DefectItem entries, parsed from a JSON object whose ITEM key
 * holds the items.
 */
package com.ixririx.ipjh.entity.DefectReport;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectType {
    private String id;
    private String type;
    private ArrayList<DefectItem> items;

    public DefectType(JSONObject json) {
        items = new ArrayList<>();

        try {
            this.id = json.getString("id");
            this.type = json.getString("type");
            // The text null means no items. A missing ITEM key throws instead. In both cases items
            // stays the empty list created above. Each element becomes a DefectItem even when that
            // element lacks keys, because DefectItem catches its own errors.
            if (!json.getString("ITEM").equalsIgnoreCase("null")) {
                JSONArray jsonArray = new JSONArray(json.getString("ITEM"));

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    DefectItem item = new DefectItem(jsonItem);
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<DefectItem> getItems() {
        return items;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
