/*
 * Holds one joint-inspection record read from a JSON object, along with its list of proposed
 * schedules, and answers whether an approved schedule's time has passed. The JSON constructor
 * fills the fields and builds Schedule objects from the SCHEDULE array. getApprovedSchedule picks
 * the first schedule with status A, and isApprovalPassed compares that schedule's date with the
 * current time. Name and remark are passed through CommonUtilities.encodeSecureValue; the other
 * getters return stored values.
 */
package com.ixririx.ipjh.entity.DefectReport;

import android.text.TextUtils;
import android.util.Log;

import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JointInspectionDetails implements Serializable {

    private String inspectionId;
    private String suggestedBy;
    private String status;
    private String remark;
    private String name;
    private String gender;
    private String photo;
    private String createdTime;
    private ArrayList<Schedule> schedules;

    /**
     * Every text field starts as an empty string and schedules as an empty list, so a blank
     * instance holds no nulls.
     */
    public JointInspectionDetails() {
        setInspectionId("");
        setSuggestedBy("");
        setStatus("");
        setRemark("");
        setName("");
        setGender("");
        setPhoto("");
        setCreatedTime("");
        setSchedules(new ArrayList<Schedule>());
    }

    public JointInspectionDetails(JSONObject jsonObject) {
        // Keys are read in order with getString; a missing key throws, so that field and every
        // later one stay null and schedules is never assigned.
        try {
            setInspectionId(jsonObject.getString("inspectionId"));
            setSuggestedBy(jsonObject.getString("suggestedBy"));
            setStatus(jsonObject.getString("status"));
            setRemark(jsonObject.getString("remark"));
            setName(jsonObject.getString("name"));
            setGender(jsonObject.getString("gender"));
            setPhoto(jsonObject.getString("photo"));
            setCreatedTime(jsonObject.getString("createdTime"));
            // An array value comes back from getString as its JSON text, and an explicit JSON null
            // comes back as "null", so both checks below are needed before reparsing.
            String schedule = jsonObject.getString("SCHEDULE");

            if (!TextUtils.isEmpty(schedule) && !schedule.equalsIgnoreCase("null")) {
                JSONArray jsonArrayOne = new JSONArray(jsonObject.get("SCHEDULE").toString());
                ArrayList<Schedule> list = new ArrayList<>();
                for (int j = 0; j < jsonArrayOne.length(); j++) {
                    JSONObject jsonObjectCase = jsonArrayOne.getJSONObject(j);
                    Schedule jJsonObj = new Schedule(jsonObjectCase);
                    list.add(jJsonObj);
                }
                setSchedules(list);
            } else {
                // A missing or null SCHEDULE gives null here rather than the empty list the
                // no-argument constructor uses, so callers must null-check getSchedules.
                setSchedules(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans in list order and returns the first schedule whose status is exactly "A"
     * (case-sensitive); later approved entries are ignored, and the result is null when the list
     * is null, empty or has no match.
     */
    public Schedule getApprovedSchedule() {

        Schedule schedule = null;

        if (schedules != null && schedules.size() > 0) {
            for (int i = 0; i < schedules.size(); i++) {
                Schedule sch = schedules.get(i);
                if (sch.getStatus().equals("A")) {
                    schedule = sch;
                    break;
                }
            }
        }

        return schedule;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public String getName() {
        return CommonUtilities.encodeSecureValue(name);
    }

    public String getRemark() {
        return CommonUtilities.encodeSecureValue(remark);
    }

    public ArrayList<Schedule> getSchedules() {
        return schedules;
    }

    public String getStatus() {
        return status;
    }

    public String getSuggestedBy() {
        return suggestedBy;
    }

    /**
     * Returns true only when an approved schedule exists, its date is neither empty nor "null",
     * DateUtils.parseDate reads it with the "dd MMM yyyy (hh:mm a)" pattern and the current time
     * is strictly after it. With no approved schedule, getApprovedSchedule returns null and the
     * dereference throws; that exception is caught below and yields false, as does a parse
     * failure.
     */
    public boolean isApprovalPassed() {
        try {
            String dateApproved = getApprovedSchedule().getDate();
            if (!TextUtils.isEmpty(dateApproved) && !dateApproved.equalsIgnoreCase("null")) {
                /** date approved*/
                Date approvedDate = DateUtils.parseDate("dd MMM yyyy (hh:mm a)", dateApproved);


                /** current date */
                Date now = DateUtils.now();

                // The log lines use a comma format that differs from the parse pattern and have no
                // effect on the result.
                Log.d("JointInspectionDetails", "date approved: " + DateUtils.formatDate("dd MMM yyyy, hh:mm a", approvedDate));
                Log.d("JointInspectionDetails", "current date: " + DateUtils.formatNow("dd MMM yyyy, hh:mm a"));

                if (now.after(approvedDate)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("JointInspectionDetails", "exception", e);
            return false;
        }

    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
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

    public void setSchedules(ArrayList<Schedule> schedules) {
        this.schedules = schedules;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSuggestedBy(String suggestedBy) {
        this.suggestedBy = suggestedBy;
    }
}
