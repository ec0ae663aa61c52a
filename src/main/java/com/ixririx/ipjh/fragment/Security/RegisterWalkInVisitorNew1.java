/*
 * Runs the first step of walk-in visitor registration: the guard chooses drive-in or walk-in,
 * types a car plate or an ID number, and submits. Submitting checks the one visible field. Based
 * on the stored available-pass setting, it then either fetches the company's visitor passes first
 * or goes on at once. Both paths open RegisterWalkInVisitorNew2 and start a previous-visit lookup.
 * The two AsyncTasks share the fragment's request, response and result fields. The lookup's
 * outcome is sent out as a broadcast or shown as a checked-in or blacklisted dialog. When opened
 * from a QR scan, bundle arguments prefill the form and are passed on.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment2;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Fragment that must sit in an activity with a support fragment manager and an
 * R.id.frame_container. Every navigation from here removes this fragment and adds or replaces
 * another in that container.
 */
public class RegisterWalkInVisitorNew1 extends Fragment {
    private Button nextButton;
    private TextView titleView;
    private ImageButton navigateBackButton;
    private LinearLayout registrationLayout;
    /**
     * Mode toggle views: the selected mode shows its blue icon and a white label, and the other
     * shows its white icon and a grey label.
     */
    private LinearLayout driveInLayout, walkInLayout;
    private TextInputLayout carPlateLayout, idNoLayout;
    private EditText carPlateEdit, idNoEdit;
    private ImageView driveInIcon, walkInIcon;
    private TextView driveInLabel, walkInLabel;

    /**
     * Kept in fields so the OK button listeners created inside the dialog builders can dismiss the
     * dialog they belong to.
     */
    private AlertDialog successDialog;
    private AlertDialog visitorDialog;

    private String visitorInfoName;
    /**
     * Values from the most recently parsed pass element; each element of the response overwrites
     * them in turn.
     */
    private String visitorPassCode, passId, parkingLot;
    /**
     * Walk-in ID number, taken from the bundle in QR mode and from the ID field on submit; sent as
     * the lookup keyword in walk-in mode.
     */
    private String drivingLicenseId;
    /**
     * Car plate, taken from the bundle in QR mode and from the plate field on submit; sent as the
     * lookup keyword in drive-in mode.
     */
    private String vehicleNo;
    /**
     * Set only from the QR bundle and compared with "Y" and "N" to choose the prefilled mode.
     */
    private String withVehicle;

    /**
     * Raw JSON strings from the previous-visit response. They stay empty until a lookup parses
     * them, and they are copied into the next fragment's bundle at the moment of navigation.
     */
    private String visitorInfoText = "";
    private String visitationInfoText = "";

    /**
     * Stays empty when there are no arguments. Compared with the two scan fragment names to decide
     * whether to prefill from the bundle and forward QR fields.
     */
    private String fragmentFromRootText = "";

    /**
     * visitResult holds the last RESULT value of the lookup, matched case-insensitively against
     * ALLOW_CHECKIN, CHECKED_IN and BLACKLISTED; visitJson holds the raw VISIT string it was read
     * with.
     */
    private  String visitResult = "";
    private  String visitJson = "";

    /**
     * Sent as the sAction parameter by the previous-visit task and the visitor-pass task.
     */
    private String previousVisitAction = "getVisitorPreviousVisit2";
    private String visitorPassAction = "getCompanyVisitorPass";

    /**
     * After any mode click exactly one of these is true; submitForm and the pass task branch on
     * the pair, starting in drive-in mode.
     */
    private boolean driveInSelected = true;
    private boolean walkInSelected = false;

    private boolean isNavigating = false;
    /**
     * True when the previous-visit lookup follows the pass request, whose loading dialog has just
     * been dismissed; the lookup then shows no loading dialog of its own.
     */
    private boolean skipLoading = false;

    private String residentNameText = "";
    private String unitNoText = "";

    /**
     * Session values are filled in onCreate; the visit and visitor values are filled only by
     * loadBundleArguments in QR mode and otherwise stay null.
     */
    String token, userId, companyId, condoId, visitorId, visitorName, visitorPhoto, visitorGender, visitType, totalVisitors, visitPurpose, visitStatus,
            visitPass, visitDate, visitTime, departDate, departTime, checkIn, checkOut, checkInDuration, blacklisted;

    String residentId, residentBlockStreetId, residentUnitId, visitorIdPhoto, visitorMobile, visitorIdType, visitorToken, visitorExtraField, recurring, companyName;

    SessionManager sessionManager;
    AccountSettingManager accountSettings;
    /**
     * visitorPassList gets one map per pass on each successful pass request. It is cleared only in
     * the checked-in and blacklisted branches, and it travels to the next fragment under
     * visitorPassValue.
     */
    HashMap<String, Object> visitorPassItem;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute; both tasks
     * write these same fields.
     */
    HashMap<String, Object> response;
    /**
     * A single instance used by both tasks. Each put replaces an earlier value under the same key,
     * and keys set by one task remain for the other.
     */
    RequestParams requestParams = new RequestParams();
    Boolean requestSuccess;
    ArrayList<HashMap<String, Object>> visitorPassList = new ArrayList<>();
    JSONArray responseData;

    Fragment scanQrFragment = new ScanQRcodeFragment2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        // Records where the fragment was launched from; onCreateView and openWalkInRegistration2
        // both branch on it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFromRootText = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d("RegisterWalkInVisitorNew1", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new1, container, false);
        bindViews(view);
        setListeners();

        if (fragmentFromRootText.equals("ScanQRcodeFragment") || fragmentFromRootText.equals("ScanQRcodeFragment2")) {
            loadBundleArguments();
            // Writes a static field on the host activity class as the name of the current screen.
            SecurityHomeActivityBM.currentFragmentName = "ScanQrcodeFragment";
        }

        return view;

    }

    /**
     * Looks up every view field; each must exist in fragment_reg_walkin_visitor_new1 or later
     * calls on it fail.
     */
    public void bindViews(View view) {

        nextButton = view.findViewById(R.id.btn_next);
        titleView = view.findViewById(R.id.tv_walkin_fragment_name);
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        registrationLayout = view.findViewById(R.id.ll_registration);
        driveInLayout = view.findViewById(R.id.ll_drivein);
        walkInLayout = view.findViewById(R.id.ll_walkin);
        driveInIcon = view.findViewById(R.id.iv_drivein);
        walkInIcon = view.findViewById(R.id.iv_walkin);
        driveInLabel = view.findViewById(R.id.tv_drivein);
        walkInLabel = view.findViewById(R.id.tv_walkin);
        carPlateLayout = view.findViewById(R.id.input_layout_car_plate);
        idNoLayout = view.findViewById(R.id.input_layout_id_no);
        carPlateEdit = view.findViewById(R.id.edt_car_plate_no);
        idNoEdit = view.findViewById(R.id.edt_id_no);

        // Typed letters are turned to upper case as they are entered, so typing "abc123" leaves
        // "ABC123" in the plate field.
        carPlateEdit.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        titleView.setText(getResources().getString(R.string.txt_walk_in_registration));
    }

    /**
     * Switches between the two modes: shows one input layout, hides the other, and clears the
     * hidden field so submitForm reads an empty value from it.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_drivein:
                    driveInIcon.setImageResource(R.drawable.icn_register_car_blue);
                    driveInLabel.setTextColor(Color.parseColor("#ffffff"));
                    walkInIcon.setImageResource(R.drawable.icn_register_walkin_white);
                    walkInLabel.setTextColor(Color.parseColor("#999999"));
                    carPlateLayout.setVisibility(View.VISIBLE);
                    idNoLayout.setVisibility(View.GONE);
                    idNoEdit.setText("");

                    driveInSelected = true;
                    walkInSelected = false;
                    break;
                case R.id.ll_walkin:
                    driveInIcon.setImageResource(R.drawable.icn_register_car_white);
                    driveInLabel.setTextColor(Color.parseColor("#999999"));
                    walkInIcon.setImageResource(R.drawable.icn_register_walkin_blue);
                    walkInLabel.setTextColor(Color.parseColor("#ffffff"));
                    carPlateLayout.setVisibility(View.GONE);
                    idNoLayout.setVisibility(View.VISIBLE);
                    carPlateEdit.setText("");

                    driveInSelected = false;
                    walkInSelected = true;
                    break;
            }
        }
    };

    /**
     * Prefills the form from the QR scan arguments and keeps every visit and visitor value so
     * openWalkInRegistration2 can forward it.
     */
    private void loadBundleArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            visitorId = bundle.getString("VISITOR_ID");
            visitorName = bundle.getString("VISITOR_NAME");
            visitorGender = bundle.getString("VISITOR_GENDER");
            visitorPhoto = bundle.getString("VISITOR_PHOTO");
            visitorIdPhoto = bundle.getString("VISITOR_IDENTITY_PHOTO");
            visitorMobile = bundle.getString("VISITOR_MOBILE");
            visitorIdType = bundle.getString("VISITOR_ID_TYPE");
            drivingLicenseId = bundle.getString("VISITOR_ID_LICENSE");
            withVehicle = bundle.getString("WITHVEHICLE");
            vehicleNo = bundle.getString("VEHICLE_NO");

            Log.d("RegisterWalkInVisitorNew1", "vehicalNo" + vehicleNo);

            visitorToken = bundle.getString("VISITOR_TOKEN");
            visitorExtraField = bundle.getString("VISITOR_EXTRA_FIELD");

            residentId = bundle.getString("RESIDENT_ID");
            residentNameText = bundle.getString("RESIDENT_NAME");
            residentBlockStreetId = bundle.getString("RESIDENT_BLOCKSTREET_ID");
            residentUnitId = bundle.getString("RESIDENT_UNIT_ID");
            unitNoText = bundle.getString("RESIDENT_UNIT_NO");

            visitType = bundle.getString("VISIT_TYPE");
            totalVisitors = bundle.getString("TOTAL_VISITOR");
            visitPurpose = bundle.getString("VISIT_PURPOSE");
            visitStatus = bundle.getString("VISIT_STATUS");
            visitPass = bundle.getString("VISIT_PASS");

            visitDate = bundle.getString("VISIT_DATE");
            visitTime = bundle.getString("VISIT_TIME");
            departDate = bundle.getString("DEPART_DATE");
            departTime = bundle.getString("DEPART_TIME");
            checkIn = bundle.getString("CHECK_IN");
            checkOut = bundle.getString("CHECK_OUT");
            checkInDuration = bundle.getString("CHECK_IN_DURATION");
            blacklisted = bundle.getString("BLACKLISTED");
            recurring = bundle.getString("RECURRING");

            // Case choice, for example: WITHVEHICLE "Y" with VEHICLE_NO "SGX1234" fills the plate
            // and keeps drive-in. WITHVEHICLE "N" with an empty VEHICLE_NO and ID "S1234567A"
            // takes the second branch and switches to walk-in. The literal text "null" counts as
            // no value in the first test.
            if (withVehicle.equals("Y") && !TextUtils.isEmpty(vehicleNo) && vehicleNo.equalsIgnoreCase("null") == false) {
                carPlateEdit.setText(vehicleNo);
            } else if ((!TextUtils.isEmpty(drivingLicenseId) && TextUtils.isEmpty(vehicleNo) && drivingLicenseId.equalsIgnoreCase("null") == false)
                        || (withVehicle.equals("N") && drivingLicenseId.equalsIgnoreCase("null"))) {
                idNoEdit.setText(drivingLicenseId);
                driveInIcon.setImageResource(R.drawable.icn_register_car_white);
                driveInLabel.setTextColor(Color.parseColor("#999999"));
                walkInIcon.setImageResource(R.drawable.icn_register_walkin_blue);
                walkInLabel.setTextColor(Color.parseColor("#ffffff"));
                carPlateLayout.setVisibility(View.GONE);
                idNoLayout.setVisibility(View.VISIBLE);
                carPlateEdit.setText("");

                driveInSelected = false;
                walkInSelected = true;
            }
        }
        Log.d("RegisterWalkInVisitorNew1", "what bundle: " + bundle);
    }

    /**
     * Starts the pass fetch only when the network is available and the device check passes.
     * Otherwise it dismisses any open progress dialog and shows the matching message.
     */
    public void requestVisitorPass() {
        String errorMessage = "";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible() == true) {
                GetVisitorPassTask getVisitorPass = new GetVisitorPassTask(visitorPassAction, token);
                getVisitorPass.execute();
                // Cleared on the shared utility class each time a request is actually started.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Fetches the company's visitor passes, fills visitorPassList, and then moves on to the next
     * registration step and the previous-visit lookup.
     */
    private class GetVisitorPassTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token;

        GetVisitorPassTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is closed at the start of onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Only sAction and sToken are set here; the params object is shared, so any sKeyword
            // from an earlier lookup is still held.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean gives true only for "true" in any case, so a value such as "1"
            // counts as failure.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (requestSuccess) {

                try {
                    responseData = new JSONArray(response.get("data").toString());

                    // Each element becomes a new map appended to the list. For example, data
                    // [{"id":"7","visitorPass":"P01","parkingLot":"L2"}] adds one map with those
                    // three values and leaves passId at "7".
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject obj = responseData.getJSONObject(i);

                        passId = obj.getString("id");
                        visitorPassCode = obj.getString("visitorPass");
                        parkingLot = obj.getString("parkingLot");

                        visitorPassItem =  new HashMap<>();

                        visitorPassItem.put("id", passId);
                        visitorPassItem.put("visitorPass", visitorPassCode);
                        visitorPassItem.put("parkingLot", parkingLot);

                        visitorPassList.add(visitorPassItem);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew1", "Fail to catch json data. ");
                }

            } else if (String.valueOf(response.get("error")).equals("No visitor pass")) {
                Log.d("RegisterWalkInVisitorNew1", "Visitor pass used up");
            } else {
                Log.e("RegisterWalkInVisitorNew1","Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // The task can finish after the fragment has been detached; getResources and
            // getActivity would then fail, so nothing is shown in that case.
            if (isAdded()) {
                Log.d("RegisterWalkInVisitorNew1", "status: " + requestSuccess);

                try {
                    // Continues on success or on the no-pass error; any other failure only closes
                    // the loading dialog.
                    if (requestSuccess || String.valueOf(response.get("error")).equals("No visitor pass")) {
                        if (driveInSelected && !walkInSelected) {
                            // Navigation runs before the lookup starts, so the next fragment gets
                            // the current pass list and whatever visit info text is already held.
                            skipLoading = true;
                            openWalkInRegistration2(vehicleNo, "Y");
                            requestPreviousVisit(vehicleNo, "Y");
                        }

                        else if (!driveInSelected && walkInSelected) {
                            skipLoading = true;
                            openWalkInRegistration2(drivingLicenseId, "N");
                            requestPreviousVisit(drivingLicenseId, "N");
                        }
                    }
                } catch (Exception e) {

                    showSuccessDialog(getResources().getString(R.string.txt_update_required));
                    Toast.makeText(getActivity(), "Display Error Dialog Box ", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same network and device checks as requestVisitorPass. The first argument is the plate or ID
     * used as the search keyword, whatever its parameter name.
     */
    public void requestPreviousVisit(String drivingLicenseId, String withVehicle) {
        String errorMessage = "";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible() == true) {
                GetVisitorPreviousVisitTask2 getPreviousVisit = new GetVisitorPreviousVisitTask2(previousVisitAction, token, drivingLicenseId, withVehicle);
                getPreviousVisit.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Looks up the visitor's previous visit by keyword and turns the RESULT into a broadcast or a
     * dialog.
     */
    private class GetVisitorPreviousVisitTask2 extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * The flag passed in is stored but not sent as a request parameter.
         */
        private final String action, token, keyword, withVehicleFlag;

        GetVisitorPreviousVisitTask2(String action, String token, String keyword, String withVehicleFlag) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.withVehicleFlag = withVehicleFlag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog is shown only on the direct path from submitForm; after the pass
            // task it is skipped.
            if (!skipLoading) {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);

            response = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (requestSuccess) {

                try {
                    responseData = new JSONArray(response.get("data").toString());

                    // Each array element overwrites visitResult and both info strings, so the last
                    // element decides the outcome.
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject obj = responseData.getJSONObject(i);

                        visitResult = obj.getString("RESULT");

                        visitJson = obj.getString("VISIT");
                        // VISIT is itself a JSON string and is parsed again; Visitor_Info inside
                        // it is parsed a third time to get the visitor's name.
                        JSONObject jsonObject = new JSONObject(visitJson);
                        // Runs once per key in the VISIT object but reads the same two keys each
                        // time, so every pass stores the same values.
                        for (int j = 0; j < jsonObject.length(); j++) {
                            visitorInfoText =  jsonObject.getString("Visitor_Info");
                            visitationInfoText =  jsonObject.getString("Visitation_Info");

                            JSONObject visitorInfoObj = new JSONObject(visitorInfoText);
                            visitorInfoName = visitorInfoObj.getString("name");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew1", "Fail to catch json data. ");
                }

            } else {
                Log.e("RegisterWalkInVisitorNew1","Couldn't get any data from the url");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                Log.d("RegisterWalkInVisitorNew1", "status: " + requestSuccess);
                Log.d("RegisterWalkInVisitorNew1", "Visitor_Info: " + visitorInfoText);
                Log.d("RegisterWalkInVisitorNew1", "Visitation_Info: " + visitationInfoText);

                try {

                    Intent intent;
                    // Outcomes: success with ALLOW_CHECKIN broadcasts the visit data with
                    // has_previous_data "Y". CHECKED_IN and BLACKLISTED clear the pass data and
                    // show a dialog without broadcasting. Any other RESULT returns silently. A
                    // failed request broadcasts empty data with "N".
                    if (requestSuccess) {
                        if(visitResult.equalsIgnoreCase("ALLOW_CHECKIN")) {
                            intent = new Intent("com.ixririx.ipjh.walkin_show_last_visit");
                            intent.putExtra("visitor_info", visitorInfoText);
                            intent.putExtra("visitation_info", visitationInfoText);
                            intent.putExtra("has_previous_data", "Y");

                        }  else if(visitResult.equalsIgnoreCase("CHECKED_IN")) {
                            // Clears the pass data collected for this registration so it is not
                            // carried forward after the visit is refused.
                            if (visitorPassItem != null && visitorPassList != null) {
                                visitorPassItem.clear();
                                visitorPassList.clear();
                            }

                            showCheckedInDialog();
                            return;

                        } else if(visitResult.equalsIgnoreCase("BLACKLISTED")) {
                            if (visitorPassItem != null && visitorPassList != null) {
                                visitorPassItem.clear();
                                visitorPassList.clear();
                            }

                            showBlacklistedDialog();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        intent = new Intent("com.ixririx.ipjh.walkin_show_last_visit");
                        intent.putExtra("visitor_info", "");
                        intent.putExtra("visitation_info", "");
                        intent.putExtra("has_previous_data", "N");
                    }
                    // Sent as a broadcast through the host activity with the action string above;
                    // receivers registered for that action get the extras.
                    getActivity().sendBroadcast(intent);

                } catch (Exception e) {

                    showSuccessDialog(getResources().getString(R.string.txt_update_required));
                    Toast.makeText(getActivity(), "Display Error Dialog Box ", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Checks the field of the selected mode. Only an empty value is rejected; the error is shown
     * on that field and it gets focus.
     */
    public void submitForm() {
        carPlateEdit.setError(null);
        idNoEdit.setError(null);

        // Both fields are read whatever the mode; the hidden one was cleared on the last mode
        // switch.
        vehicleNo = carPlateEdit.getText().toString();
        drivingLicenseId = idNoEdit.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (driveInSelected && !walkInSelected) {
            if (TextUtils.isEmpty(vehicleNo)) {
                carPlateEdit.setError(getString(R.string.error_field_required)); // error msg
                focusView = carPlateEdit;
                cancel = true;
            }
        } else if (!driveInSelected && walkInSelected) {
            if (TextUtils.isEmpty(drivingLicenseId)) {
                idNoEdit.setError(getString(R.string.error_field_required)); // error msg
                focusView = idNoEdit;
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            // An available-pass value of "Y" fetches passes first and lets the task navigate. Any
            // other non-null value navigates and looks up at once, with a loading dialog. A null
            // value only shows a toast.
            if (accountSettings.getAvailablePass() != null) {
                if (accountSettings.getAvailablePass().equals("Y")) {
                    requestVisitorPass();
                } else {
                    if (driveInSelected && !walkInSelected) {
                        skipLoading = false;
                        openWalkInRegistration2(vehicleNo, "Y");
                        requestPreviousVisit(vehicleNo, "Y");
                    } else if (!driveInSelected && walkInSelected) {
                        skipLoading = false;
                        openWalkInRegistration2(drivingLicenseId, "N");
                        requestPreviousVisit(drivingLicenseId, "N");
                    }
                }
            } else {
                Toast.makeText(getActivity(), "System has been updated, please perform System Update", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hands the registration to RegisterWalkInVisitorNew2. has_previous_data is always "N" in this
     * bundle; the lookup started right after reports its own outcome through the broadcast.
     */
    private void openWalkInRegistration2(String parameter, String hasVehicle) {
        isNavigating = false;
        Fragment fragment = new RegisterWalkInVisitorNew2();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("withVehicle", hasVehicle);
        bundle.putString("idNoOrCarPlate", parameter);
        bundle.putString("visitor_info", visitorInfoText);
        bundle.putString("visitation_info", visitationInfoText);
        bundle.putString("has_previous_data", "N");
        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRootText);
        // ArrayList is Serializable, so the pass list can travel as a bundle extra.
        bundle.putSerializable("visitorPassValue", visitorPassList);

        // QR-launched registrations also forward the resident and visitor details loaded by
        // loadBundleArguments, under qr-prefixed keys.
        if (fragmentFromRootText.equals("ScanQRcodeFragment") || fragmentFromRootText.equals("ScanQRcodeFragment2")) {
            bundle.putString("ownerName", residentNameText);
            bundle.putString("qrUnitNo", unitNoText);
            bundle.putString("qrVisitPurpose", visitPurpose);
            bundle.putString("qrTotalVisitors", totalVisitors);
            bundle.putString("qrVisitorId", visitorId);
            bundle.putString("qrVisitorName", visitorName);
            bundle.putString("qrResidentId", residentId);
            bundle.putString("qrUnitId", residentUnitId);
            bundle.putString("qrDrivingLicenseId", drivingLicenseId);
            bundle.putString("qrVisitorToken", visitorToken);
            bundle.putString("qrInputNo", vehicleNo);
            bundle.putString("qrVisitorGender", visitorGender);
            bundle.putString("qrVisitorPhoto", visitorPhoto);
            bundle.putString("qrVisitorIdPhoto", visitorIdPhoto);
            bundle.putString("qrVisitorMobile", visitorMobile);
            bundle.putString("qrVisitorIdType", visitorIdType);
            bundle.putString("qrVisitorPass", visitPass);
        }

        fragment.setArguments(bundle);

        // Removes this fragment and adds the next one in a back-stack entry named after this
        // class; popping that entry brings this fragment back.
        fragmentManager.beginTransaction().remove(this).add(R.id.frame_container, fragment).addToBackStack("RegisterWalkInVisitorNew1").commit();
    }

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners() {
        driveInLayout.setOnClickListener(modeClickListener);
        walkInLayout.setOnClickListener(modeClickListener);

        // Returns false so the touch still reaches the layout after the keyboard is hidden; the
        // keyboard is hidden only when the touched layout itself has focus.
        registrationLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard (v);
                }
                return false;
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matched case-insensitively, so only the first scan fragment name makes it resume
                // scanning before the back stack is popped.
                if (fragmentFromRootText.equalsIgnoreCase("ScanQRcodeFragment")) {
                    new ScanQRcodeFragment().resumeScanning();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack();

            }
        });

        carPlateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        idNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Only ENTER reaches submitForm: NUMPAD_ENTER passes the outer test but falls to default
        // and returns false, and DPAD_CENTER never passes the outer test.
        idNoEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            submitForm();
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Same ENTER handling as the ID field, so either field can submit the form.
        carPlateEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            submitForm();
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    /**
     * Shows a non-cancelable alert with the given message. OK dismisses it and swaps this fragment
     * for UpdateDetailsFragment, tagging the origin under FRAGMENT_FROM.
     */
    public void showSuccessDialog(String errorString) {
        View simpleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(simpleView);
        builder.setCancelable(false);

        ImageView imgPhoto = (ImageView) simpleView.findViewById(R.id.img_photo);
        Button btnOk = (Button) simpleView.findViewById(R.id.btn_ok);
        TextView tvErrorReason = simpleView.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = simpleView.findViewById(R.id.layout_root);
        // The custom rounded backgrounds are applied only on API 21 and above; older devices keep
        // the layout defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        imgPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));
        successDialog = builder.create();
        // The transparent window background leaves only the inflated layout's own background
        // visible around the dialog content.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();
        tvErrorReason.setText(errorString);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();

                Fragment fragment = new UpdateDetailsFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "RegisterWalkInVisitorNew1");
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().remove(RegisterWalkInVisitorNew1.this).add(R.id.frame_container, fragment).addToBackStack("RegisterWalkInVisitorNew1").commit();
            }
        });

    }

    /**
     * Non-cancelable dialog telling the guard the visitor is blacklisted, naming them from the
     * last lookup. OK clears the back stack and returns to the home fragment.
     */
    private void showBlacklistedDialog() {
        View simpleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(simpleView);
        builder.setCancelable(false);

        Button btnOk = simpleView.findViewById(R.id.btn_ok);
        TextView tvMsg = simpleView.findViewById(R.id.tv_msg);
        ImageView imgIcon = simpleView.findViewById(R.id.img_icon);
        LinearLayout layoutRoot = simpleView.findViewById(R.id.layout_root);

        String blacklistedMsg = "";
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            blacklistedMsg = getResources().getString(R.string.txt_visitor_blacklisted_msg);
            // If visitorInfoName is null, String.replace throws; the catch logs it and the message
            // text is left unset.
            blacklistedMsg = blacklistedMsg.replace("[visitor_name]", visitorInfoName);

            tvMsg.setText(Html.fromHtml("<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b>" + "<br/><br/>" +  blacklistedMsg));
        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew1", "" + e.getMessage());
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        visitorDialog = builder.create();
        visitorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        visitorDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops every back-stack entry before the replace, so the home fragment becomes the
                // only content and back does not return to registration.
                popBackStackTo(0);

                Fragment fragment = new SecurityHomeBottomMenuFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment).commit();
                visitorDialog.dismiss();
            }
        });
    }

    /**
     * Same layout and flow as the blacklisted dialog, with the checked-in title and message; here
     * the dialog is dismissed before the back stack is cleared.
     */
    private void showCheckedInDialog() {
        View simpleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(simpleView);
        builder.setCancelable(false);

        Button btnOk = simpleView.findViewById(R.id.btn_ok);
        TextView tvMsg = simpleView.findViewById(R.id.tv_msg);
        ImageView imgIcon = simpleView.findViewById(R.id.img_icon);
        LinearLayout layoutRoot = simpleView.findViewById(R.id.layout_root);

        String checkedInMsg = "";
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            // The [visitor_name] placeholder is filled from the last lookup; a null name throws
            // and is caught below, leaving the text unset.
            checkedInMsg = getResources().getString(R.string.txt_visitor_checked_in_msg).replace("[visitor_name]", visitorInfoName);

            tvMsg.setText(Html.fromHtml("<b>" + getResources().getString(R.string.txt_visitor_checkedin) + "</b>" + "<br/><br/>" +  checkedInMsg));
        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew1", "" + e.getMessage());
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        visitorDialog = builder.create();
        visitorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        visitorDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visitorDialog.dismiss();
                popBackStackTo(0);
                Fragment fragment = new SecurityHomeBottomMenuFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment).commit();
            }
        });
    }

    /**
     * Pops the entry at the given position and everything above it. With entries [A, B, C],
     * position 0 pops all three; with no entries nothing happens.
     */
    private void popBackStackTo(int position) {
        FragmentManager fragManager = this.getActivity().getSupportFragmentManager();
        if (fragManager.getBackStackEntryCount() > 0) {
            fragManager.popBackStack(fragManager.getBackStackEntryAt(position).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
