/*
 * Holds whether a joint inspection has been scheduled, plus its optional details, parsed from a
 * JSON object.
 */
package com.ixririx.ipjh.entity.DefectReport;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JointInspection implements Serializable {
    private String hadScheduled;
    private boolean scheduled;
    private JointInspectionDetails details;

    public JointInspection(JSONObject json) {

        try {
            setHadScheduled(json.getString("hadScheduled"));

            // An empty DETAIL, or a JSON null (which getString returns as the text null), leaves
            // details null. A missing hadScheduled or DETAIL key is caught and also leaves details
            // null.
            String att = json.getString("DETAIL");

            if (!TextUtils.isEmpty(att) && !att.equalsIgnoreCase("null")) {

                JSONObject jsonObject = new JSONObject(json.get("DETAIL").toString());

                setDetails(new JointInspectionDetails(jsonObject));

            } else {
                setDetails(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JointInspectionDetails getDetails() {
        return details;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * The scheduled flag is derived here: Y in any case gives true, and anything else, such as N,
     * gives false.
     */
    public void setHadScheduled(String hadScheduled) {
        this.hadScheduled = hadScheduled;
        setScheduled(hadScheduled.equalsIgnoreCase("Y"));
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public void setDetails(JointInspectionDetails details) {
        this.details = details;
    }
}
