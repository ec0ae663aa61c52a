/*
 * Builds a block or street with its ID, type, name and unit list from a JSON object, creating one
 * UnitProperty per element of the unit array.
 */
package com.ixririx.ipjh.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockStreet {

    private String id;
    private String name;
    private String type;
    /**
     * Never null; stays empty when there are no units.
     */
    private ArrayList<UnitProperty> units = new ArrayList<UnitProperty>();

    public BlockStreet(JSONObject object) {
        try {
            this.id = object.getString("blockStreetId");
            this.type = object.getString("type");
            this.name = object.getString("name");

            // The unit list arrives as JSON array text; the literal text null, in any letter case,
            // means no units.
            if (!object.getString("Unit").equalsIgnoreCase("null")) {
                String units = object.getString("Unit");
                JSONArray temps = new JSONArray(units);
                for (int i = 0; i < temps.length(); i++) {
                    JSONObject temp = temps.getJSONObject(i);
                    UnitProperty unitProperty = new UnitProperty(temp);
                    this.units.add(unitProperty);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<UnitProperty> getUnits() {
        return units;
    }
}
