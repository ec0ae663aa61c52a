package com.ixririx.ipjh.fragment;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.WebService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class VisitorProfileFragment extends Fragment {

    private String visitorName, gender, visitorPhoto, companyText, callNumber
            , cctvText, cctvNote, footerText, baseCode, extraField
            , expiryText, extraItemTitle, detailLine1, detailLine2, accessType
            , timeInText, timeOutText, accessType2, purposeText, hostFirstName
            , emailText, departDate, badgeText, checkInTime, checkOutTime
            , cardText, checkedInDuration, cardNumber, blacklistInfo, accessText, extraFieldJson
            , blacklistRemark, lastAction, addressValue, identityValue, passText
            , mondayFlag, keyText, wednesdayFlag, levelText, fridayFlag
            , contactValue, idValue, contactNoteValue, lastValue, nextValue
            , photoValue, fridayTime, saturdayTime, secondText;
    private String checkInFootage = "";
    private String[] extraFieldTitles, extraFieldValues, extraFieldLabels;
    private TextView cardView, checkInTimeView, statusView;
    private AlertDialog confirmDialog;
    Boolean success;

    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    private ArrayList<HashMap<String, Object>> visitorRecords = new ArrayList<>();
    private List<String> approvalNames = new ArrayList<>();
    private List<String> cardNames = new ArrayList<>();
    private List<String> extraIdList = new ArrayList<>();
    JSONArray accessRecords, visitorDataArray;
    private String checkOutAction = "checkOutVisitor2";
    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    private String action, dialogAction, checkOutRemark, checkout2Time, cardSecondaryText;

    private String logTag = "VisitorProfileFragment";

    /**
     * Background task that sends a checkout request for one visitor, then either shows the
     * checkout message or continues with processVisitorActions on the main thread.
     */
    private class checkOutVisitorTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorToken;
        private final String visitorId;

        /**
         * Arguments run action, token, visitor id, visitor token; the id comes before the visit
         * token, unlike the field order.
         */
        checkOutVisitorTask(String ac, String tk, String id, String vt) {
            action = ac;
            token = tk;
            visitorId = id;
            visitorToken = vt;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is hidden in onPostExecute, but only inside the
            // branch guarded by isAdded().
            CommonUtilities.showLoadingDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A fresh parameter object keeps keys put by an earlier request from being sent along
            // with this one.
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorToken", visitorToken);

            response = webService.invokeProjectService(requestParams);

            // The response must hold a "success" key, or toString on the missing value throws. Any
            // value other than "true" in any letter case counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(logTag, "status: " + success);

            // The outcome is kept in the shared success field, which onPostExecute reads on the
            // main thread.
            if (success) {
                String currentAction = checkOutAction;
            } else {
                Log.e(logTag,"Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (!success) {
                } else {
                    try {
                        if (getActivity() != null) {
                            // Without pending visitor records the checkout message is shown directly
                            if (visitorRecords.size() == 0) {
                                // Every "[name]" placeholder is replaced with visitorName, which
                                // getVisitorTask sets while loading the profile.
                                String msg2 = getResources()
                                        .getString(R.string.txt_visitor_checkedout_msg)
                                        .replace("[name]", visitorName);
                                dialogAction = "checkOut";
                                showCommonDialog(msg2);
                            } else {
                                // The outer class is named because this task's own action field
                                // hides the fragment's field.
                                VisitorProfileFragment.this.action = "checkOut";
                                processVisitorActions();
                            }
                        }
                    } catch (Exception e) {
                        // A failure while building the dialog is only logged, so the user sees
                        // nothing after the progress dialog closes.
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Background task that loads one visitor's profile and visit into the fragment's fields. It
     * shows no dialog and has no onPostExecute, so readers must wait for it to finish.
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String id;

        getVisitorTask(String ac, String tk, String i) {
            action = ac;
            token = tk;
            id = i;
        }

        /**
         * This runs off the main thread and writes fragment fields directly, so nothing on the
         * main thread should read them until the task completes.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            // The shared requestParams is reused without being recreated, so keys put by an
            // earlier request stay in it unless overwritten here.
            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", id);
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the first element of "data" is read. An empty array throws
                    // JSONException, which the catch below handles, and the fields keep their
                    // earlier values.
                    visitorDataArray = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = visitorDataArray.getJSONObject(0);
                    // VISITOR and VISITATION are read as strings and parsed again below, so each
                    // must hold a JSON object in text form.
                    String visitorJson = jsonObject.getString("VISITOR");
                    String visitJson = jsonObject.getString("VISITATION");

                    JSONObject visitorObject = new JSONObject(visitorJson);
                    visitorName = visitorObject.getString("name");
                    gender = visitorObject.getString("gender");
                    visitorPhoto = visitorObject.getString("photo");
                    companyText = visitorObject.getString("IDphoto");
                    callNumber = visitorObject.getString("mobile");
                    cctvText = visitorObject.getString("IDType");
                    cctvNote = visitorObject.getString("IDNo");
                    footerText = visitorObject.getString("withVehicle");
                    baseCode = visitorObject.getString("vehicleNo");
                    secondText = visitorObject.getString("visitToken");
                    extraField = visitorObject.getString("EXTRA_FIELD");

                    // Extra fields arrive as a JSON array of {id, title, value} entries
                    if (extraField != null && (!extraField.equals("null") && !extraField.equals(""))) {
                        // The lists and arrays are emptied first so a second load doesn't add to
                        // or show the previous visitor's extra fields.
                        extraIdList.clear();
                        approvalNames.clear();
                        cardNames.clear();
                        extraFieldLabels = null;
                        extraFieldValues = null;
                        extraFieldTitles = null;
                        accessRecords = new JSONArray(extraField);

                        // Titles and values are added together, so index i in approvalNames and in
                        // cardNames belongs to the same entry. Each loop run overwrites the three
                        // single-value fields, so after the loop they hold the last entry.
                        for (int index = 0; index < accessRecords.length(); index++) {
                            JSONObject jo = accessRecords.getJSONObject(index);
                            expiryText = jo.getString("id");
                            extraItemTitle = jo.getString("title");
                            checkOutTime = jo.getString("value");
                            approvalNames.add(extraItemTitle);
                            cardNames.add(checkOutTime);
                        }

                        extraFieldTitles = new String[extraIdList.size()];
                        extraFieldTitles = extraIdList.toArray(extraFieldTitles);
                        // Each array is sized to its list, so toArray fills it in place. For
                        // example, three entries give three labels and three values.
                        extraFieldLabels = new String[approvalNames.size()];
                        extraFieldLabels = approvalNames.toArray(extraFieldLabels);
                        extraFieldValues = new String[cardNames.size()];
                        extraFieldValues = cardNames.toArray(extraFieldValues);

                        for (String arrayId : extraFieldTitles) {
                            Log.d(logTag, "arrayId: " + arrayId);
                        }
                        for (String arrayTitle : extraFieldLabels) {
                            Log.d(logTag, "arrayTitle: " + arrayTitle);
                        }
                        for (String arrayValue : extraFieldValues) {
                            Log.d(logTag, "arrayValue: " + arrayValue);
                        }
                    }

                    JSONObject visitationObject = new JSONObject(visitJson);
                    detailLine1 = visitationObject.getString("residentName");
                    detailLine2 = visitationObject.getString("unit");
                    accessType = visitationObject.getString("visitType");
                    timeInText = visitationObject.getString("totalVisitor");
                    timeOutText = visitationObject.getString("visitPurpose");
                    accessType2 = visitationObject.getString("status");
                    purposeText = visitationObject.getString("visitPass");
                    hostFirstName = visitationObject.getString("visitDate");
                    emailText = visitationObject.getString("visitTime");
                    departDate = visitationObject.getString("departDate");
                    badgeText = visitationObject.getString("departTime");
                    checkInTime = visitationObject.getString("checkin");
                    cardText = visitationObject.getString("checkout");
                    checkedInDuration = visitationObject.getString("checkedInDuration");
                    cardNumber = visitationObject.getString("stayDuration");
                    checkInFootage = visitationObject.getString("checkInFootage");
                    blacklistInfo = visitationObject.getString("BLACKLISTED");

                    // A JSON null reaches here as the text "null" from getString, so that text and
                    // the empty string both mean the visitor is not blacklisted.
                    if (blacklistInfo != null && (!blacklistInfo.equals("null")
                            && !blacklistInfo.equals(""))) {
                        JSONObject blacklistObject = new JSONObject(blacklistInfo);
                        // These fields are set only for a blacklisted visit; otherwise they keep
                        // whatever an earlier load left in them.
                        accessText = blacklistObject.getString("blacklistedby");
                        extraFieldJson = blacklistObject.getString("blacklistedTime");
                        blacklistRemark = blacklistObject.getString("remark");
                    }

                    lastAction = visitationObject.getString("RECURRING");

                    if (lastAction != null && (!lastAction.equals("null") && !lastAction.equals(""))) {
                        // RECURRING carries a start and end date, one flag per weekday from Sunday
                        // to Saturday, and a matching time for each day.
                        JSONObject recurringObject = new JSONObject(lastAction);
                        addressValue = recurringObject.getString("StartDate");
                        identityValue = recurringObject.getString("EndDate");
                        passText = recurringObject.getString("Sunday");
                        mondayFlag = recurringObject.getString("Monday");
                        keyText = recurringObject.getString("Tuesday");
                        wednesdayFlag = recurringObject.getString("Wednesday");
                        levelText = recurringObject.getString("Thursday");
                        fridayFlag = recurringObject.getString("Friday");
                        contactValue = recurringObject.getString("Saturday");
                        idValue = recurringObject.getString("SundayTime");
                        contactNoteValue = recurringObject.getString("MondayTime");
                        lastValue = recurringObject.getString("TuesdayTime");
                        nextValue = recurringObject.getString("WednesdayTime");
                        photoValue = recurringObject.getString("ThursdayTime");
                        fridayTime = recurringObject.getString("FridayTime");
                        saturdayTime = recurringObject.getString("SaturdayTime");
                    }

                    // checkin2 goes into checkOutRemark and the checkin2Remak key into
                    // cardSecondaryText, so the field names don't follow the keys.
                    checkOutRemark = visitationObject.getString("checkin2");
                    checkout2Time = visitationObject.getString("checkout2");
                    cardSecondaryText = visitationObject.getString("checkin2Remak");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag,"Couldn't get any data from the url");
            }
            return null;
        }
    }
}
