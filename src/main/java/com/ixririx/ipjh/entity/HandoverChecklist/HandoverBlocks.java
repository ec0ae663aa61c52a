/*
 * Builds one block's handover summary from a JSON object: its ID, name, total unit count and how
 * many of those units are handed over. Each key is read in its own try block, so a missing or
 * mistyped key only resets that one field and prints the stack trace, and the rest still load. The
 * object has no setters and stays as built.
 */
package com.ixririx.ipjh.entity.HandoverChecklist;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HandoverBlocks implements Serializable {
    private static final String TAG = HandoverBlocks.class.getSimpleName();

    //The ID of the block
    private int blockId;
    //The name of the block
    private String blockName;
    //The total unit of that block
    private int totalUnit;
    //The total unit of that block which are completed handover
    private int totalUnitHandover;

    /**
     * Never throws for bad keys: a missing key, or a value getInt cannot turn into a number,
     * leaves the count or ID at 0 and the name as an empty string.
     */
    public HandoverBlocks(JSONObject objArr){
        try {
            this.blockId = objArr.getInt("blockId");
        } catch (JSONException e) {
            blockId=0;
            e.printStackTrace();
        }

        try {
            this.blockName = objArr.getString("blockName");
        } catch (JSONException e) {
            blockName="";
            e.printStackTrace();
        }

        try {
            this.totalUnit = objArr.getInt("totalUnit");
        } catch (JSONException e) {
            totalUnit=0;
            e.printStackTrace();
        }

        try {
            this.totalUnitHandover = objArr.getInt("totalUnitHandover");
        } catch (JSONException e) {
            totalUnitHandover=0;
            e.printStackTrace();
        }
    }

    public int getBlockId() {
        return blockId;
    }

    public String getBlockName() {
        return blockName;
    }

    public int getTotalUnit() {
        return totalUnit;
    }

    public int getTotalUnitHandover() {
        return totalUnitHandover;
    }
}
