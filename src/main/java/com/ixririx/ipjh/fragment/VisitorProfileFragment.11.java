package com.ixririx.ipjh.fragment;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.WebService;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import com.loopj.android.http.RequestParams;

public class VisitorProfileFragment extends Fragment{

    private String action;
    private String dialogAction;
    private String checkOutRemark;
    private String extraField;

    private TextView headerTextView;
    private TextView detailTextView;
    private AlertDialog alertDialog;

    Boolean success;
    JSONArray accessRecords;

    private String logTag = "VisitorProfileFragment";
    private String checkInOutAction = "checkInOutVisitorSecondEntry";
    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    HashMap<String, Object> response;
    RequestParams requestParams = new RequestParams();

    private ArrayList<HashMap<String, Object>> visitorRecords     = new ArrayList<> (); // for Check In Out record

    private class getVisitorTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    private class checkInOutTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String visitorId;
        private final String type;
        private final String remark;
        private final String visitorToken;

        /**
         * Values are captured when the task is built, so later changes to the fragment's fields do
         * not affect a running request.
         */
        checkInOutTask(String action, String token, String visitorId, String type, String remark, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.remark = remark;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh instance per run keeps keys from an earlier request out of this one, and the
            // shared field is replaced before it is filled.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sType", type);
            requestParams.put("sRemark", remark);
            requestParams.put("sVisitorToken", visitorToken);

            response = webService.invokeProjectService(requestParams);
            // Any value whose text is not "true", ignoring case, counts as a failure here.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            Log.d(logTag, "status: " + success);

            if (success) {
                action.equals(checkInOutAction);
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When isAdded() is false nothing below runs, including the dismissal of the loading
            // dialog.
            if (!isAdded()) return;

            CommonUtilities.dismissProgressDialog();

            if (success) {
                try {
                    if (getActivity() != null){
                        // With no check in or out records the user is asked for a remark;
                        // otherwise the fragment moves on to the remark check.
                        if (visitorRecords.size() == 0) {
                            dialogAction = "remark";

                            // The check out prompt is used only when checkOutRemark holds text;
                            // null or empty falls back to the check in prompt.
                            if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark))
                                showCommonDialog(getResources().getString(R.string.txt_checkOut_remark));
                            else
                                showCommonDialog(getActivity().getResources().getString(R.string.txt_checkIn_remark));
                        } else {
                            // Qualified with the outer class because the task's own final field
                            // named action shadows the fragment's field, so this changes the
                            // fragment's action.
                            VisitorProfileFragment.this.action = "checkRemark";
                            processVisitorActions();
                        }

                        // reset record data
                        accessRecords = null;
                        extraField = null;
                    }
                } catch (Exception e) {
                    // Any exception is only logged, so the dialog state set above may stay as it
                    // was.
                    Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                }
            }
        }
    }
}
