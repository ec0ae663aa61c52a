/*
 * Runs an account activation form: onCreate reads the owner details, property id and occupancy
 * code from the fragment arguments, onCreateView fills the form from them, and Next validates the
 * input and starts activateResidentOwnerAcc to post it with an optional profile photo. That task
 * parses the returned token, user, profile, company and unit data into fields. The OK button of
 * the success dialog reads those fields and picks the next screen by profile count. With one
 * profile it saves a full session and runs GetAccountSettingTask, which saves the settings, starts
 * GetSurveys and opens the home screen. Camera and gallery photos return through onActivityResult.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * The fields below are shared between the UI thread and the three AsyncTask subclasses. Each
 * task's doInBackground writes requestParams, responseMap and success, and the activation task
 * also writes the token, count, user, profile, company and unit fields. The UI-thread callbacks
 * read those fields afterwards. Because success is a single field, a callback sees whatever value
 * the last background step wrote.
 */
public class VisitorSignUpActivationFormFragment extends Fragment {

    private Spinner occupancySpinner, genderSpinner;
    private EditText nameField, emailField, passwordField, confirmPasswordField;
    private LinearLayout extraFieldContainer, activationFormLayout, scrollChildLayout;
    /**
     * Action names sent as sAction. GetAccountSettingTask and GetSurveys compare their action to
     * these fields with ==, which is a reference check, so they must be built with these same
     * fields for their parsing branch to run. propertyId comes from the arguments and is sent as
     * iPropertyId. enableSurvey is filled by GetSurveys.
     */
    private String residentExtraFieldAction = "getResidentExtraField", activateAction = "activateResidentOwnerAcc3", accountSettingAction = "getAccountSetting", surveyAction = "getPJHUserSurvey", applicationType = "ANDROID",
            propertyId, fieldId, enableSurvey;
    private Button nextButton;
    private ImageButton helpButton, backButton;
    /**
     * activateResidentOwnerAcc fills the profile, company and unit values from the activation
     * response, and the session manager receives them later. unitName and lotNo start as empty
     * strings because they are only overwritten when a profile carries a UNIT object, and
     * saveFullSession receives them either way.
     */
    private String occupancyStatus,userId, cloudCompanyId, companyType, profileType, userName, userGender, userIdentityNo, userPhoto, userLanguage, companyName, companyId, companyLogo, profileId, unitId, unitName = "", lotNo = "";
    /**
     * token is sent with the settings and survey requests. userJson, companyJson and profileJson
     * keep the raw JSON text of their sections, and profileJson is saved into the session as a
     * whole.
     */
    private String token, userJson, companyJson, profileJson;

    private TextView titleText;
    SessionManager session;
    /**
     * companyIdArg, ownerName, ownerEmail and ownerMobile come from the fragment arguments.
     * defaultMobile is the value saveFullSession receives; the mobile number typed into the form
     * is sent only with the activation request.
     */
    private String pendingValue = "", companyIdArg, ownerName, ownerEmail, ownerMobile, defaultMobile = "0000000000";
    private EditText mobileField;
    private CountryCodePicker countryCodePicker;
    /**
     * Spinner labels, built from string resources in setupOccupancySpinner and setupGenderSpinner.
     * The occupancy list reserves index 0 for a placeholder that Next rejects.
     */
    private String[] occupancyOptions = null, genderOptions = null;
    private CircleImageView profileImageView;
    private Intent nextIntent = null;
    /**
     * photoPath stays empty until onActivityResult accepts a camera or gallery image, and the
     * activation task attaches a photo only when it is non-empty. loadAppVersionInfo sets
     * occupancy to the device model, which reaches the request as sDeviceModel. gender and
     * occupancyStatus hold the one-letter codes chosen in the spinners.
     */
    private String photoPath = "", residentName, residentEmail, residentMobile, residentPassword, residentConfirmPassword, occupancy, gender, appVersionText, osVersionText;
    /**
     * Profile count, taken from the COUNT key of the activation response. The success dialog
     * routes on it: 1 opens a home screen after loading settings, 2 or more opens the profile
     * chooser, and 0 only dismisses the dialog.
     */
    private int count;
    JSONArray dataArray;
    /**
     * One input per extra field. During validation, index i is read together with child i of
     * extraFieldContainer and entry i of residentExtraFields, so all three must keep the same
     * length and order.
     */
    private EditText[] extraFieldInputs;
    HashMap<String,Object> responseMap;
    JSONObject surveyJson;
    
    /**
     * Each task's doInBackground writes this from the response's success value, and its
     * onPostExecute reads it.
     */
    Boolean success;
    /**
     * Set after any RESULT_OK return from the camera or gallery. Once it is true, changing gender
     * no longer swaps in the default avatar.
     */
    private Boolean photoTaken = false;
    private String extraFieldsPayload = "";
    private ImageView cameraIcon;
    private String unitJson;
    private AlertDialog dialog;
    /**
     * residentExtraFields holds the extra field definitions, each with an "id". extraFieldValues
     * is cleared and rebuilt on each Next press as id/value maps in the same order.
     */
    ArrayList<HashMap<String, Object>> residentExtraFields = new ArrayList<>();
    ArrayList<HashMap<String, Object>> extraFieldValues = new ArrayList<>();

    RequestParams requestParams = new RequestParams();
    /**
     * Per-permission flags keyed by the permission name. A flag is written true once the app has
     * asked for that permission, which lets the permission branches tell a first request from a
     * permission that no longer shows a rationale.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Order matters: on API 33 and above only index 0 (camera) is checked, below it both indexes
     * are checked, and pickFromGallery and request 103 check index 1 (storage) alone.
     */
    String [] permissions = {android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * photoTimestamp is the yyyyMMddHHmmss stamp that names a capture img_<stamp>.jpg.
     * onActivityResult looks the file up by the same name, so the stamp must not change between
     * launching the camera and receiving the result.
     */
    private String photoTimestamp = "",pendingImageName = "";
    private boolean pendingPermissionFlag = false;
    private boolean photoSelected = false;

    private String userType = "NEIGHBOUR";
    /**
     * Set when the camera permission dialog sends the user to the app settings screen, and cleared
     * when request 101 returns with the camera granted.
     */
    private boolean openedAppSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permission states
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        // session manager to save token and profile data
        session = new SessionManager(getActivity());

        // The arguments must be read here, before onCreateView, because the view setup calls
        // methods on ownerMobile and occupancyStatus. Both keys must therefore be present in the
        // bundle, or building the view throws a NullPointerException.
        Bundle bundle = this.getArguments();
            if (bundle != null) {
                companyIdArg = bundle.getString("COMPANY_ID");
                propertyId = bundle.getString("PROPERTY_ID");
                fieldId = bundle.getString("FIELD_ID");
                occupancyStatus = bundle.getString("OCCUPANCY");
                ownerName = bundle.getString("OWNER_NAME");
                ownerEmail = bundle.getString("OWNER_EMAIL");
                ownerMobile = bundle.getString("OWNER_MOBILE");
            }
            Log.d("VisitorSignUpActivationFormFragment", "bundle: " + bundle);

        // Built with the application context. The settings and survey tasks save their parsed
        // values through this instance.
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // fragment_activation_signup must provide every view id looked up below, because
        // setClickListeners dereferences each of them.
        View view = inflater.inflate(R.layout.fragment_activation_signup, container, false);
        titleText = view.findViewById(R.id.tv_sn_fragment_name);
        titleText.setText( getResources().getString(R.string.txt_account_activation));
                // Runs before Next can be pressed, so appVersionText, osVersionText and occupancy
                // are filled by the time the activation task is built.
                loadAppVersionInfo();
        backButton = view.findViewById(R.id.img_navigate_back);
        occupancySpinner = view.findViewById(R.id.spin_occupancy);

        genderSpinner = view.findViewById(R.id.spin_gender);
        nameField = view.findViewById(R.id.edt_name);
        passwordField = view.findViewById(R.id.edt_password);
        confirmPasswordField = view.findViewById(R.id.edt_confirm_password);
        mobileField = view.findViewById(R.id.edt_mobile);
        emailField = view.findViewById(R.id.edt_email);
        countryCodePicker = view.findViewById(R.id.ccp);
        nextButton = view.findViewById(R.id.btn_next);
        helpButton = view.findViewById(R.id.img_help);
        profileImageView = view.findViewById(R.id.img_photo);
        extraFieldContainer = view.findViewById(R.id.ll_extra_field);
        activationFormLayout = view.findViewById(R.id.ll_activation_form);
        scrollChildLayout = view.findViewById(R.id.sv_child);
        cameraIcon = view.findViewById(R.id.icn_camera);

        // Must follow the findViewById calls, since the listeners are attached to the views found
        // above. setupOccupancySpinner also preselects the occupancy passed in the arguments.
        setClickListeners();
        setupOccupancySpinner();
        setupGenderSpinner();

        // Prefilled from the arguments. The user may edit these before pressing Next, which reads
        // the fields again.
        nameField.setText(ownerName);
        // A mobile number containing a plus sign is treated as a full number: the field is linked
        // to the picker, filled, and its text handed to setFullNumber. Without a plus sign only
        // the field is filled, and the picker keeps its own selection, whose code Next later
        // prefixes.
        if(ownerMobile.contains("+")){
            countryCodePicker.registerCarrierNumberEditText(mobileField);
            mobileField.setText(ownerMobile);
            countryCodePicker.setFullNumber(mobileField.getText().toString());
        }else {
            mobileField.setText(ownerMobile);
        }
        emailField.setText(ownerEmail);
        return view;
    }

    private AccountSettingManager accountSettingManager;

    /**
     * The success dialog calls this with the home screen intent once a single-profile session is
     * saved. It needs token, profileType and profileId already parsed by the activation task,
     * since the settings request is built from those fields. If the network is missing or the
     * device check fails, the progress dialog is dismissed, a message is shown and the user stays
     * on the form.
     */
    public void checkNetworkAndFetchSettings(Intent intent){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // static variables
                CommonUtilities.isModuleSettingLoaded = false;
                CommonUtilities.isSystemRoleLoaded = false;
                // Call async task get account setting data
                new GetAccountSettingTask(accountSettingAction, token, profileType, intent,profileId).execute();

                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }
    /**
     * Fetches the account settings for the chosen profile and saves them through
     * accountSettingManager. Every value starts as an empty string, so a section the response
     * marks "null", or one skipped for the profile type, is saved as "". On success, onPostExecute
     * also starts GetSurveys, opens the intent given to the constructor and finishes the host
     * activity.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private String facilityAvailable = "";
        private String facilityRequireBooking = "";
        private String smartLockAvailable = "";
        private String epiCameraAvailable = "";
        private String ble2Available = "";
        private String block = "";
        private String iadvEnable = "";
        private String iadvSuspended = "";
        private String iadvSetting = "";
        private String popupFullscreen = "";
        private String bottomBanner = "";
        private String scrollerAdv = "";
        private String bleLiftAvailable = "";
        private String emergencyContact = "";
        private String panicEnabled = "";
        private String panicLatitude = "";
        private String panicLongitude = "";
        private String panicRadius = "";
        private String systemRole = "";
        private String blockLevel = "";
        private String moduleSetting = "";
        private String defectReport ="";
        private String keyCollection ="";
        private final String action;
        private final String token;
        private final String type;
        private final String profileId;
        private final Intent nextIntent;

        /**
         * Captures the request values at construction. token and profileId here shadow the
         * fragment fields of the same name, so later changes to those fields do not affect a task
         * that is already running.
         */
        GetAccountSettingTask(String action, String token, String type, Intent nextIntent, String profileId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.nextIntent = nextIntent;
            this.profileId = profileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Request keys: sAction, sToken, sType (the profile type) and iProfileId.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iProfileId",profileId);
            // invokeProjectService returns its map directly to this background thread, and the map
            // is read below.
            responseMap = webService.invokeProjectService(requestParams);
            // The map must contain a "success" entry. Its text is parsed with
            // Boolean.parseBoolean, so anything other than "true" in any letter case counts as
            // failure and parsing is skipped.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE",String.valueOf(responseMap));
            if (success) {
                try {
                    if (action == accountSettingAction) {

                        // Only the first element of data is read; all the settings sit in that
                        // single object.
                        dataArray = new JSONArray(responseMap.get("data").toString());
                            JSONObject object = dataArray.getJSONObject(0);
                        // Each section arrives either as the text of a JSON array or as the
                        // literal "null", and the string comparison skips absent sections. A
                        // missing key makes getString throw, which jumps to the catch and leaves
                        // every later section at its empty default while success stays true.
                        if (!object.getString("FACILITY").equalsIgnoreCase("null")) {
                            String facilityJson = object.getString("FACILITY");

                            // A section's values live in the first object of its array; for
                            // example, FACILITY is read as [{"available":...,
                            // "facilityRequireBooking":...}].
                            JSONArray facilityObject = new JSONArray(facilityJson);
                            JSONObject j = facilityObject.getJSONObject(0);
                            facilityAvailable = j.getString("available");
                            facilityRequireBooking = j.getString("facilityRequireBooking");
                        }

                        if (!object.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String facilityJson = object.getString("SMART_LOCK");
                            JSONArray facilityObject = new JSONArray(facilityJson);
                            JSONObject j = facilityObject.getJSONObject(0);
                            smartLockAvailable = j.getString("available");
                        }

                        if (!object.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String facilityJson = object.getString("EPI_CAMERA");
                            JSONArray facilityObject = new JSONArray(facilityJson);
                            JSONObject j = facilityObject.getJSONObject(0);
                            epiCameraAvailable = j.getString("available");
                        }

                        if (!object.getString("BLE2").equalsIgnoreCase("null")) {
                            String facilityJson = object.getString("BLE2");
                            JSONArray facilityObject = new JSONArray(facilityJson);
                            JSONObject j = facilityObject.getJSONObject(0);
                            ble2Available = j.getString("available");
                        }
                        // IADV carries enable and suspended flags plus an optional setting object,
                        // itself stored as JSON text. The three ad display options are read from
                        // that setting object, and when setting is "null" they stay empty.
                        if (!object.getString("IADV").equalsIgnoreCase("null")) {
                            String iadvJson = object.getString("IADV");
                            JSONArray iadvObject = new JSONArray(iadvJson);
                            JSONObject j = iadvObject.getJSONObject(0);
                            iadvEnable = j.getString("enable");
                            iadvSuspended = j.getString("suspended");
                            if (!j.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = j.getString("setting");
                                JSONObject iadvJsonObject = new JSONObject(iadvSetting);
                                popupFullscreen = iadvJsonObject.getString("popup_fullscreen");
                                bottomBanner = iadvJsonObject.getString("bottom_banner");
                                scrollerAdv = iadvJsonObject.getString("scroller_adv");
                            }
                        }
                        if (!object.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String facilityJson = object.getString("BLE_LIFT");
                            JSONArray facilityObject = new JSONArray(facilityJson);
                            JSONObject j = facilityObject.getJSONObject(0);
                            bleLiftAvailable = j.getString("available");
                        }
                        // Emergency contact and panic area are read only for RESIDENTOWNER and
                        // RESIDENT profiles, compared ignoring case. Other profile types save them
                        // as empty strings.
                        if (type.equalsIgnoreCase("RESIDENTOWNER") || type.equalsIgnoreCase("RESIDENT")) {
                            if (!object.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = object.getString("EMERGENCY_CONTACT");
                            }
                            if (!object.getString("PANIC").equalsIgnoreCase("null")) {
                                String panicJson = object.getString("PANIC");
                                JSONArray panicObject = new JSONArray(panicJson);
                                JSONObject j = panicObject.getJSONObject(0);
                                panicEnabled = j.getString("enablePanic");
                                panicLatitude = j.getString("latitude");
                                panicLongitude = j.getString("longitude");
                                panicRadius = j.getString("radius");
                            }
                        }
                        // BLOCK, SYSTEM_ROLE and BLOCK_LEVEL are read only for OWNER and STAFF.
                        // isSystemRoleLoaded, which checkNetworkAndFetchSettings resets, becomes
                        // true only when a role is present.
                        if (type.equalsIgnoreCase("OWNER") || type.equalsIgnoreCase("STAFF")) {
                            if (!object.getString("BLOCK").equalsIgnoreCase("null")) {
                                block = object.getString("BLOCK");
                            }
                            if (!object.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = object.getString("SYSTEM_ROLE");
                                CommonUtilities.isSystemRoleLoaded = true;
                            }
                            if (!object.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = object.getString("BLOCK_LEVEL");
                            }
                        }
                        // Module setting, defect report and key collection are read for every
                        // profile type. isModuleSettingLoaded is set only when MODULE_SETTING is
                        // not "null".
                        if(!object.getString("MODULE_SETTING").equalsIgnoreCase("null")){
                            moduleSetting = object.getString("MODULE_SETTING");
                            CommonUtilities.isModuleSettingLoaded = true;
                        }
                        if(!object.getString("DEFECT_REPORT").equalsIgnoreCase("null")){
                            defectReport =  object.getString("DEFECT_REPORT");
                        }
                        if(!object.getString("KEY_COLLECTION").equalsIgnoreCase("null")){
                            keyCollection= object.getString("KEY_COLLECTION");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFormFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorSignUpActivationFormFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Runs on the UI thread. The progress dialog is dismissed and accountSettingLoaded is
            // set whether or not the request succeeded. On failure nothing else happens and the
            // user stays on the form.
            super.onPostExecute(params);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.accountSettingLoaded = true;
            if (success) {
                // The twenty-two values are positional, so their order here must match the
                // parameter order of saveAccountSettings.
                accountSettingManager.saveAccountSettings( facilityAvailable,
                        facilityRequireBooking, smartLockAvailable,  epiCameraAvailable,  ble2Available,block ,  iadvEnable,  iadvSuspended,  popupFullscreen,  bottomBanner,
                        scrollerAdv,  bleLiftAvailable,  emergencyContact,  panicEnabled,  panicLatitude,  panicLongitude,  panicRadius,
                        systemRole,  blockLevel,  moduleSetting, defectReport, keyCollection);
                // Surveys are requested before the activity is finished. GetSurveys checks isAdded
                // before saving, so its result is saved only if this fragment is still attached
                // when the task completes.
                fetchSurveys();
                // Starts the intent chosen in the success dialog; finishing the host activity
                // afterwards removes the activation form from the back stack.
                startActivity(nextIntent);
                getActivity().finish();
            }

        }
    }


    /**
     * Queues GetSurveys for the current token and profileId. Without a network it only dismisses
     * the progress dialog and shows no message.
     */
    public void fetchSurveys() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Call async task get survey setting
                new GetSurveys(surveyAction, token, applicationType, profileId).execute();

                CommonUtilities.pendingLogout = false;
            } else {
                // error message
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Reads whether surveys are enabled for the profile. data is a JSON object whose enableSurvey
     * value is saved through accountSettingManager.
     */
    private class GetSurveys extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String application;
        private final String profileId;

        GetSurveys(String action, String token, String application, String profileId) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.profileId = profileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Request keys: sAction, sToken, sApplication (the applicationType field, "ANDROID")
            // and iProfileId.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iProfileId", profileId);
            responseMap = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    if (action == surveyAction) {
                        // Parsing runs only when action is the surveyAction field. A JSONException
                        // leaves enableSurvey at its previous value while success stays true.
                        surveyJson = new JSONObject(responseMap.get("data").toString());
                        enableSurvey = surveyJson.getString("enableSurvey");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFormFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorSignUpActivationFormFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            // accountSettingLoaded is set again here, regardless of the result.
            CommonUtilities.accountSettingLoaded = true;
            // isAdded prevents saving after the host activity has finished, which
            // GetAccountSettingTask does right after starting this task.
            if (isAdded() && success) {
                accountSettingManager.saveEnableSurvey(enableSurvey);
            }
        }
    }

    /**
     * Builds appVersionText from the package info: versionName X with versionCode N gives "vX
     * (Build N)". osVersionText is the release name followed by the SDK level in parentheses, and
     * occupancy receives the device model. If the package lookup fails, appVersionText stays null.
     */
    public void loadAppVersionInfo() {
        //get phone model and android version
        PackageManager pm = ((Activity) getActivity()).getPackageManager();
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            String versioncode = String.valueOf(pInfo.versionCode);
            appVersionText = "v" + version + " (Build " + versioncode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String androidOS = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        osVersionText = androidOS;
        occupancy = android.os.Build.MODEL;
    }

    /**
     * Hides the soft keyboard using the window token of the given view, so any view attached to
     * the window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Prepares a full-size capture into img_<timestamp>.jpg: in the app's external pictures
     * directory on Android Q and above, or the external storage root below it. The file is shared
     * through the FileProvider authority as EXTRA_OUTPUT so the camera writes there, and
     * onActivityResult later finds it by the same name. The camera is launched with request code 1
     * only when the needed permissions are held. Otherwise this shows a rationale dialog, makes a
     * permission request with code 100, or shows a settings dialog that uses code 101.
     */
    public void takePhoto() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //For today date
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        // The stamp is stored in a field because onActivityResult rebuilds the file name from it.
        photoTimestamp = formatter.format(calendar.getTimeInMillis());

        File dir;

        //for android Q and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                 // requireNonNull throws if the fragment has no context. The app-specific
                 // directory needs no storage permission.
                 dir = Objects.requireNonNull(this.getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                 String imgName = "img_" + photoTimestamp + ".jpg";
                 File captureImage = new File(dir, imgName);
                //to convert image into an uri scheme
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", captureImage);
                //include the image Uri
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }else{
                //for lower than Android Q
                 dir = new File(Environment.getExternalStorageDirectory() + "" + "");

                 String imgName = "img_" + photoTimestamp + ".jpg";
                 File captureImage = new File(dir, imgName);
                //to convert image into an uri scheme
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", captureImage);
                //include the image Uri
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }

        //if sdk 33 and above , we dont need to request permission for storing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //checking permission
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // have permission to start camera to fill in the photo
                startActivityForResult(takePhotoIntent, 1);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;

            }else {
                //camera
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    // Rationale case: the system reports that the camera was denied before,
                    // without "don't ask again". ALLOW repeats the request with code 100 for both
                    // permissions in the array, and DENY only shows a toast.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView alertTitle = new TextView(getActivity());
                    alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    alertTitle.setTypeface(null, Typeface.BOLD);
                    alertTitle.setTextSize(18);
                    alertTitle.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(alertTitle);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            requestPermissions(permissions, 100);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                } else if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    //neither "Never ask again" nor already denied.
                    requestPermissions(permissions, 100);
                } else {
                    //permission denied permanently.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    // Reached when no rationale is shown and the stored flag says the app has
                    // already asked, which is the state left after a permanent denial. APP
                    // SETTINGS opens this app's details screen with request code 101 and sets
                    // openedAppSettings, so onActivityResult can launch the camera if camera
                    // permission is granted there.
                    TextView alertTitle = new TextView(getActivity());
                    alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    alertTitle.setTypeface(null, Typeface.BOLD);
                    alertTitle.setTextSize(18);
                    alertTitle.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(alertTitle);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                            "<br/>" +
                            "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card." +
                            "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            openedAppSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                }

                // Marks the camera permission as asked after whichever branch ran, and commit
                // writes the flag synchronously. On the first tap there is no rationale and the
                // flag is false, so request 100 runs and the flag is set. After a "don't ask
                // again" denial there is no rationale and the flag is true, so the settings dialog
                // appears.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }
        }else{
            // Below API 33, both camera and storage must be granted before the capture is launched
            // with request code 1.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                // have permission to start camera to fill in the photo
                startActivityForResult(takePhotoIntent, 1);
                // static variable to get on activity result
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                // A rationale for either permission opens the explanation dialog; its text and the
                // DENY toast depend on which permissions still show a rationale.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView alertTitle = new TextView(getActivity());
                    alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    alertTitle.setTypeface(null, Typeface.BOLD);
                    alertTitle.setTextSize(18);
                    alertTitle.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(alertTitle);

                    // Choice trace: if the camera has no rationale but storage does, the storage
                    // text is used; if the camera has one but storage does not, the camera text is
                    // used; if both have one, the combined text is used.
                    String denyAccess = "";
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                        denyAccess = "You denied storage access";
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                        alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                                "<br/>"));
                        denyAccess = "You denied camera access";
                    } else {
                        alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                                "<br/>" +
                                "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                        denyAccess = "You denied camera and storage access";
                    }

                    // Copied into a final local so the anonymous DENY listener can read it.
                    final String finalDenyAccess = denyAccess;
                    alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), finalDenyAccess, Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();

                } else if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    //neither "Never ask again" nor already denied.
                    requestPermissions(permissions, 100);
                } else {
                    //permission denied permanently.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    // Same settings path as on API 33 and above: request code 101 opens the app
                    // details screen, and onActivityResult re-checks only the camera permission
                    // before launching the capture.
                    TextView alertTitle = new TextView(getActivity());
                    alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    alertTitle.setTypeface(null, Typeface.BOLD);
                    alertTitle.setTextSize(18);
                    alertTitle.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(alertTitle);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH" +
                            "<br/>" +
                            "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card." +
                            "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            openedAppSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                }

                // Keyed by the camera permission only; pickFromGallery keeps the storage flag
                // separately.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }

        }

    }

    /**
     * Gallery path used below API 33, checking only the storage permission. When it is granted,
     * the picker opens with request code 2. Otherwise this shows a rationale dialog, makes a
     * request with code 102, or shows a settings dialog with code 103, following the same
     * asked-before flag scheme as takePhoto but keyed by the storage permission.
     */
    public void pickFromGallery() {

        final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView alertTitle = new TextView(getActivity());
                alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                alertTitle.setTypeface(null, Typeface.BOLD);
                alertTitle.setTextSize(18);
                alertTitle.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(alertTitle);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            } else if (!permissionPrefs.getBoolean(permissions[1], false)) {
                //neither "Never ask again" nor already denied.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                //permission denied permanently.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView alertTitle = new TextView(getActivity());
                alertTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                alertTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                alertTitle.setTypeface(null, Typeface.BOLD);
                alertTitle.setTextSize(18);
                alertTitle.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(alertTitle);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 103 makes onActivityResult re-check storage and, if it was
                        // granted, open the picker through launchImageSource(2).
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            }

            // The flag is written on every call that lacks the permission, so after the first
            // request a missing rationale leads to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        } else {
            startActivityForResult(photoPickerIntent, 2);
            CommonUtilities.externalActivityLaunched = true;
        }
    }

    /**
     * Relaunches an image source after the user returns from the settings screen. Code 1 rebuilds
     * the capture intent with a fresh photoTimestamp, using the same directory rule as takePhoto,
     * and code 2 opens the gallery picker. Any other code does nothing. No permission is checked
     * here; the callers in onActivityResult check first.
     */
    private void launchImageSource(int requestCode) {
        //press camera image icon
        switch (requestCode) {
            case 1:
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
                String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                        : Environment.getExternalStorageDirectory() + "";
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", new File(path, "img_" + photoTimestamp + ".jpg"));
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePhotoIntent, 1);
                // static variable to get on activity result
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                break;
            case 2:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, 2);
                CommonUtilities.externalActivityLaunched = true;
                break;
        }
    }

    /**
     * Wires all the view listeners. When a text field loses focus, or the user taps a background
     * layout, the keyboard is hidden. The photo views open the source dialog, and Next runs
     * validation and submission.
     */
    public void setClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment off the activity's back stack, returning to whatever fragment
                // was below it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        activationFormLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        scrollChildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        // Each text field below uses the same rule: losing focus hides the keyboard, so moving to
        // a control that is not a text field closes it.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });


        // The email field hides the keyboard on a click rather than when it loses focus.
        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        mobileField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Index of the right drawable in the left, top, right, bottom array returned by
                // getCompoundDrawables. The layout must give passwordField a right drawable, or
                // reading its bounds throws.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // A touch counts as a tap on the eye icon when its raw x position lies within
                    // the icon's width from the field's right edge. For example, an icon 48 px
                    // wide on a field whose right edge is at 1000 accepts x from 952 upward.
                    if (event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        // Toggles both password fields together between hidden (TEXT class with
                        // the PASSWORD variation) and visible (VISIBLE_PASSWORD), and swaps the
                        // eye icon. An input type matching neither state leaves the fields
                        // unchanged.
                        if (passwordField.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_openeye, 0);

                        } else if (passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_closeeye, 0);

                        } else {
                            return false;
                        }


                    }
                }
                // Returning false lets the EditText handle the touch as well, so the cursor still
                // moves.
                return false;
            }
        });


        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Both watchers drive the indicator on the confirm field: it is cleared first,
                // then set green only when the two texts are equal and the other field is
                // non-empty, and gray otherwise. For example, password "abc12345" with confirm
                // "abc1234" gives gray, and typing one more "5" into confirm gives green.
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                if (s.toString().equals(confirmPasswordField.getText().toString()) && !s.equals("") && !confirmPasswordField.getText().toString().equals("")) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                } else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same rule as the password watcher, checked from the confirm side so the
                // indicator updates whichever field is edited.
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                if (s.toString().equals(passwordField.getText().toString()) && !s.equals("") && !passwordField.getText().toString().equals("")) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                } else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOccupancyHelpDialog("help");
            }
        });


        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                showPhotoSourceDialog();
            }
        });

        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                showPhotoSourceDialog();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        // Validation stops at the first failing check, in this order: name, mobile, occupancy,
        // password, confirm, match, strength, then extra fields. A missing occupancy sets
        // selectionRequired instead of cancel, which leads to a toast and touch focus on the
        // spinner rather than a field error.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Old errors are cleared so that only the error from this press is shown.
                nameField.setError(null);
                mobileField.setError(null);
                passwordField.setError(null);
                confirmPasswordField.setError(null);

                // Values are read fresh from the views on every press, so the country prefix added
                // below never accumulates across presses.
                residentName = nameField.getText().toString();
                residentEmail = emailField.getText().toString();
                residentMobile = mobileField.getText().toString();
                residentPassword = passwordField.getText().toString();
                residentConfirmPassword = confirmPasswordField.getText().toString();
                // Position 0 is the "please select" placeholder.
                int occupancyPosition = occupancySpinner.getSelectedItemPosition();

                View focusView = null;
                boolean cancel = false;
                // occupancy not chosen yet
                boolean selectionRequired = false;


                if (TextUtils.isEmpty(residentName)) {
                    nameField.setError(getString(R.string.error_field_required));
                    focusView = nameField;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(residentMobile)) {
                    mobileField.setError(getString(R.string.error_field_required));
                    focusView = mobileField;
                    cancel = true;
                }
                else if (occupancyPosition == 0) {
                    focusView = occupancySpinner;
                    selectionRequired = true;
                }
                else if (TextUtils.isEmpty(residentPassword)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    focusView = passwordField;
                    cancel = true;
                } else if (TextUtils.isEmpty(residentConfirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordField;
                    cancel = true;
                } else if (!residentPassword.equals(residentConfirmPassword)) {

                    // A mismatch is reported through the result dialog rather than a field error,
                    // but it still blocks submission and focuses the confirm field.
                    showResultDialog("passwordNotMatch");
                    focusView = confirmPasswordField;
                    cancel = true;
                } else if (!CommonUtilities.isValidPassword(residentPassword) || residentPassword.length() < 8) {
                    focusView = confirmPasswordField;
                    cancel = true;
                    confirmPasswordField.setError(getString(R.string.txt_password_requirement));
                } else if (residentExtraFields.size() > 0) {
                    // Cleared first so repeated presses do not append duplicates. Each container
                    // child i is checked through extraFieldInputs[i]. The first empty one gets an
                    // error and stops the loop; otherwise the id from residentExtraFields and the
                    // input are stored as a pair.
                    extraFieldValues.clear();
                    for (int i = 0; i < extraFieldContainer.getChildCount(); i++) {

                        if (TextUtils.isEmpty(extraFieldInputs[i].getText())) {
                            extraFieldInputs[i].setError(getString(R.string.error_field_required));
                            focusView = extraFieldInputs[i];
                            cancel = true;

                            break;
                        } else {

                            HashMap<String, Object> extraFieldValue = new HashMap<>();
                            extraFieldValue.put("id", residentExtraFields.get(i).get("id"));
                            // Stores the Editable itself; its current text is read through
                            // toString when the values are used.
                            extraFieldValue.put("value", extraFieldInputs[i].getText());
                            extraFieldValues.add(extraFieldValue);
                            Log.d("VisitorSignUpActivationFormFragment", "Text: " + extraFieldInputs[i].getText());
                            Log.d("VisitorSignUpActivationFormFragment", "list: " + residentExtraFields);

                        }

                    }
                }
                // The dialling code is prefixed even when validation failed, but only a successful
                // press uses the result. For example, picker code "+1" and field "5550100" give
                // "+15550100". If the picker throws a NullPointerException, the fixed "+60" prefix
                // is used instead.
                try {

                    String cc = countryCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("VisitorSignUpActivationFormFragment", "cc: " + cc);
                    residentMobile = cc + residentMobile;

                } catch (NullPointerException e) {

                    e.printStackTrace();
                    residentMobile = "+60" + residentMobile;

                }
                // Every branch that sets cancel or selectionRequired also sets focusView, so the
                // focus calls below always have a view.
                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else if (selectionRequired) {
                    // requestFocusFromTouch is used for the spinner so focus can move to it while
                    // the device is in touch mode.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }

                if (!cancel && !selectionRequired) {
                    // Only the MD5 hash of the password is passed to the request, the form login sends too.
                    String encryptedPassword = CommonUtilities.md5Hex(residentPassword);

                    // No network, or a failed device check, shows a message instead of starting
                    // the task.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            if (extraFieldValues.size() > 0) {
                                for (int i = 0; i < extraFieldValues.size(); i++) {
                                    extraFieldsPayload += extraFieldValues.get(i).get("id").toString();
                                    extraFieldsPayload += ",";
                                    extraFieldsPayload += extraFieldValues.get(i).get("value").toString();

                                    if (i != extraFieldValues.size() - 1) {
                                        extraFieldsPayload += "||";
                                    }
                                }
                            }
                            Log.d("VisitorSignUpActivationFormFragment", "String: " + extraFieldsPayload);
                            // The last four arguments map photoPath, appVersionText, osVersionText
                            // and occupancy onto the constructor's photoPath, appVersion,
                            // deviceVersion and deviceModel, so occupancy, which holds the device
                            // model, becomes sDeviceModel.
                            activateResidentOwnerAcc task = new activateResidentOwnerAcc(activateAction, propertyId, residentName, residentEmail, residentMobile, gender, encryptedPassword, occupancyStatus, photoPath, appVersionText, osVersionText, occupancy);
                            task.execute();
                            CommonUtilities.pendingLogout = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                    }
                }


            }
        });

    }

    /**
     * Gender codes: position 0 gives "M" and 1 gives "F". While no photo has been taken, each
     * choice also shows the matching default avatar. The listener is set before the adapter so the
     * spinner's initial selection can report through it.
     */
    public void setupGenderSpinner() {

        genderOptions = new String[2];
        genderOptions[0] = getResources().getString(R.string.txt_male);
        genderOptions[1] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        gender = "M";
                        if (!photoTaken) {
                            profileImageView.setImageResource(R.drawable.default_photo_male_user);
                        }

                        break;
                    case 1:
                        gender = "F";
                        if (!photoTaken) {
                            profileImageView.setImageResource(R.drawable.default_photo_female_user);
                        }


                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Drop-down rows are always inflated fresh, with convertView passed as null, and the
        // list's scrollbar is turned off.
        ArrayAdapter<String> ArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, null, parent);

                parent.setVerticalScrollBarEnabled(false);
                return mView;

            }
        };

        ArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        genderSpinner.setAdapter(ArrayAdapter);

    }

    /**
     * Occupancy codes: 1 gives "O", 2 gives "R" and 3 gives "V". Position 0 is a placeholder that
     * leaves occupancyStatus unchanged. The spinner is then preselected from the argument value,
     * so occupancyStatus must not be null when this runs.
     */
    public void setupOccupancySpinner() {

        occupancyOptions = new String[4];
        occupancyOptions[0] = getResources().getString(R.string.txt_please_select);
        occupancyOptions[1] = getResources().getString(R.string.txt_owner);
        occupancyOptions[2] = getResources().getString(R.string.txt_rental);
        occupancyOptions[3] = getResources().getString(R.string.txt_vacant);

        occupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 1:
                        occupancyStatus = "O";
                        break;
                    case 2:
                        occupancyStatus = "R";
                        break;
                    case 3:
                        occupancyStatus = "V";
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> ArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, occupancyOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;

                // Position 0 is replaced by a zero-height view marked GONE, so the placeholder
                // never appears in the open list while still showing in the closed spinner.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // Pass convertView as null to prevent reuse of special case views
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;

            }
        };

        ArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        occupancySpinner.setAdapter(ArrayAdapter);

        // Matched ignoring case, so an argument of "r" selects position 2 and the listener then
        // stores "R".
        if (occupancyStatus.equalsIgnoreCase("O")) {
            occupancySpinner.setSelection(1);
        } else if (occupancyStatus.equalsIgnoreCase("R")) {
            occupancySpinner.setSelection(2);
        } else if (occupancyStatus.equalsIgnoreCase("V")) {
            occupancySpinner.setSelection(3);
        } else {
            genderSpinner.setSelection(0);
        }
    }

    /**
     * Offers take photo, gallery and cancel, matching the tapped label against the same string
     * resources. On API 33 and above, the gallery picker opens directly with request code 2 and no
     * permission check; below that, pickFromGallery handles the storage permission first.
     */
    private void showPhotoSourceDialog() {

        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {

                    //since api 33 and above no need permission
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, 2);
                        CommonUtilities.externalActivityLaunched = true;

                    }else {
                        pickFromGallery();
                    }
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Shows the occupancy help layout in a dialog that cannot be cancelled, so only its OK button
     * closes it. The dialog is kept in the shared dialog field, which showResultDialog also
     * overwrites.
     */
    public void showOccupancyHelpDialog(String typeInfo) {

        View activationPopUpView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_occupancy, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set dialog_occupancy.xml to alertdialog builder
        alertDialogBuilder.setView(activationPopUpView);
        alertDialogBuilder.setCancelable(false);


        Button dialogOkButton = activationPopUpView.findViewById(R.id.btn_ok);
        LinearLayout rootLayout = activationPopUpView.findViewById(R.id.layout_root);
        // set background drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            dialogOkButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = alertDialogBuilder.create();
        // To remove other color within dialog border
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the common dialog with a message and icon chosen by typeInfo: "error", "success" or
     * "passwordNotMatch", compared ignoring case. Any other value leaves the layout's own text and
     * icon. The dialog cannot be cancelled, so OK is the only way out, and for "success" OK also
     * routes the user onward.
     */
    private void showResultDialog(String typeInfo) {

        View activationPopUpView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set dialog_common.xml to alertdialog builder
        alertDialogBuilder.setView(activationPopUpView);
        alertDialogBuilder.setCancelable(false);


        Button dialogOkButton = activationPopUpView.findViewById(R.id.btn_ok);
        TextView resultTextView = activationPopUpView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = activationPopUpView.findViewById(R.id.layout_root);
        // set background drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            dialogOkButton.setBackgroundResource(R.drawable.common_dialog_button);
        }
        ImageView dialogImageIcon = activationPopUpView.findViewById(R.id.img_icon);
        // Failures while filling the message or icon are logged, and the dialog is still shown.
        try {
            if (typeInfo.equalsIgnoreCase("error")) {
                resultTextView.setText(getResources().getString(R.string.error_retry));
                dialogImageIcon.setImageResource(R.drawable.icn_error);
            } else if (typeInfo.equalsIgnoreCase("success")) {
                resultTextView.setText(getResources().getString(R.string.txt_account_successful_activated));
                dialogImageIcon.setImageResource(R.drawable.dialog_icon_thick);
            }else if (typeInfo.equalsIgnoreCase("passwordNotMatch")) {
                resultTextView.setText(getResources().getString(R.string.txt_password_and_confirm_password_not_match));
                dialogImageIcon.setImageResource(R.drawable.icon_alert);
            }
        } catch (Exception e) {
            Log.e("VisitorSignUpActivationFormFragment", "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        // To remove other color within dialog border
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a success dialog routes onward. Next is disabled first so the activation
                // cannot be submitted again from this form.
                if (typeInfo.equalsIgnoreCase("success")) {
                    nextButton.setEnabled(false);
                    //common dialog button to dismiss dialog
                    dialog.dismiss();

                    CommonUtilities.isAccountActivated = true;

                    // Routes by the profile count from the activation response. Exactly 1 saves a
                    // full session and loads the settings before the home screen. More than 1
                    // saves a basic session and opens the profile chooser. 0 leaves the user on
                    // the form with Next disabled.
                    if (count > 0) {
                        if (count == 1) {

                            // profileType is the last profile key parsed from the response.
                            // Resident types go to the resident home, while OWNER, STAFF and
                            // COMMITTEE go to the committee home unless userType is PARTNER;
                            // userType is initialised to "NEIGHBOUR" in this class.
                            switch (profileType) {
                                case "RESIDENT":
                                case "RESIDENTOWNER": {
                                    nextIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                    break;
                                }
                                case "OWNER":
                                case "STAFF":
                                case "COMMITTEE": {
                                    if (!userType.equalsIgnoreCase("PARTNER")) {
                                        nextIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    }
                                    break;
                                }
                            }

                            // The session is saved before the settings request, so it already
                            // exists when the settings task opens the home screen. The settings
                            // task itself uses the token, profileType and profileId fields
                            // directly.
                            session.saveFullSession(token, userId, companyId, cloudCompanyId, userType, companyType, profileType, userName, userGender, userIdentityNo, companyName, defaultMobile, companyLogo, userPhoto, profileJson, String.valueOf(count),unitName,unitId, profileId, lotNo);
                            checkNetworkAndFetchSettings(nextIntent);
                        } else {
                            // With several profiles, only the basic user data and count are saved,
                            // and the chooser screen replaces this activity.
                            nextIntent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                            session.saveBasicSession(token, userId, userName, userGender, userIdentityNo, userPhoto, profileJson, String.valueOf(count));
                            startActivity(nextIntent);
                            getActivity().finish();
                        }
                    }

                } else {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * Posts the activation form. onPreExecute shows the loading dialog. doInBackground sends the
     * fields plus an optional photo and parses the response into the fragment's session fields.
     * onPostExecute dismisses the dialog and shows the success or error dialog.
     */
    private class activateResidentOwnerAcc extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * Each field holds one request value; the password arrives already hashed by the Next
         * handler.
         */
        private final String action, propertyId, name, email, mobile, gender, password, occupancyStatus, photoPath, deviceModel, deviceVersion, appVersion;
        private Intent nextIntent = null;



        /**
         * The last three parameters are appVersion, deviceVersion and deviceModel, the reverse of
         * the field declaration order, so callers must pass them in parameter order.
         */
        activateResidentOwnerAcc(String action, String propertyId, String name, String email, String mobile, String gender, String password, String occupancyStatus, String photoPath, String appVersion, String deviceVersion, String deviceModel) {
            this.action = action;
            this.propertyId = propertyId;
            this.name = name;
            this.email = email;
            this.mobile = mobile;
            this.gender = gender;
            this.password = password;
              this.occupancyStatus = occupancyStatus;
            this.photoPath = photoPath;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersion = appVersion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismissed in onPostExecute on both outcomes.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A new parameter set is created here so the activation request starts empty. The
            // settings and survey tasks create their own set the same way.
            requestParams = new RequestParams();
            // Request keys sent: sRequestType POST, sAction, iPropertyId, sName, sEmail, sMobile
            // with the country code, sGender M or F, sPassword, sOccupancyStatus O, R or V,
            // sDeviceModel, sDeviceVersion and sAppVersion.
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sName", name);
            requestParams.put("sEmail", email);
            requestParams.put("sMobile", mobile);
            requestParams.put("sGender", gender);
            requestParams.put("sPassword", password);
            requestParams.put("sOccupancyStatus", occupancyStatus);
            requestParams.put("sDeviceModel", deviceModel);
            requestParams.put("sDeviceVersion", deviceVersion);
            requestParams.put("sAppVersion", appVersion);

            // An empty photoPath means no photo was chosen. If put throws FileNotFoundException,
            // the exception is printed and the request goes out without photo1.
            if (!photoPath.equals("")) {
                try {
                    requestParams.put("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
                responseMap = webService.invokeProjectService(requestParams);
                // the response carries the session token, so only the status is logged
                Log.d("VisitorSignUpActivationFormFragment", "result: " + responseMap.get("success"));
                // success reflects only the server's flag. A JSON error below is logged but does
                // not change it, so the success dialog can still appear.
                success = Boolean.parseBoolean(responseMap.get("success").toString());
                Log.d("RESPONSE", String.valueOf(success));
                if (success) {
                    // get json values
                            try {
                                // data is an array. Every element is read in turn and overwrites
                                // the same fields, so the last element's values win.
                                dataArray = new JSONArray(responseMap.get("data").toString());
                                //get json object for array
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject object = dataArray.getJSONObject(i);
                                        //get token string
                                        token = object.getString("TOKEN");
                                        //number of profiles the user has
                                        count = object.getInt("COUNT");

                                        // USER is either JSON text or the literal "null"; when it
                                        // is "null", the user fields keep their previous values.
                                        userJson = object.getString("USER");
                                        if (!userJson.equalsIgnoreCase("null")) {
                                            JSONObject userJsonObject = new JSONObject(userJson);
                                            userId = userJsonObject.getString("userId");
                                            userName = userJsonObject.getString("userName");
                                            userGender = userJsonObject.getString("userGender");
                                            userIdentityNo = userJsonObject.getString("userIdentityNo");
                                            userPhoto = userJsonObject.getString("userPhoto");
                                            userLanguage = userJsonObject.getString("userLanguage");

                                        }
                                        // PROFILE is an array of one-key objects: the key is the
                                        // profile type, and the value is JSON text holding
                                        // ProfileId, COMPANY and UNIT. Each entry overwrites
                                        // profileType and profileId, and also the company and unit
                                        // fields when those are present, so the last profile
                                        // decides. For example, [{"RESIDENT":...},{"OWNER":...}]
                                        // leaves profileType "OWNER". A later profile whose
                                        // COMPANY or UNIT is "null" keeps the earlier profile's
                                        // company or unit values.
                                        profileJson = object.getString("PROFILE");
                                        if (!profileJson.equalsIgnoreCase("null")) {

                                            JSONArray profileArray = new JSONArray(profileJson);
                                            String[] profileArrayJson = new String[profileArray.length()];
                                            for (int j = 0; j < profileArray.length(); j++) {

                                                JSONObject profileJsonObject = profileArray.getJSONObject(j);
                                                Iterator<String> iter = profileJsonObject.keys();

                                                while (iter.hasNext()) {
                                                    profileType = iter.next();

                                                    // profileArrayJson keeps the raw text of each entry
                                                    // by index; if one object has several keys, only the
                                                    // last key's text remains at that index.
                                                    profileArrayJson[j] = profileJsonObject.getString(profileType);
                                                    JSONObject authenticationObject = new JSONObject(profileArrayJson[j]);

                                                    profileId = authenticationObject.getString("ProfileId");
                                                    if (!authenticationObject.getString("COMPANY").equalsIgnoreCase("null")) {
                                                        companyJson = authenticationObject.getString("COMPANY");
                                                        JSONObject companyJsonObject = new JSONObject(companyJson);
                                                        companyId = companyJsonObject.getString("companyId");
                                                        cloudCompanyId = companyJsonObject.getString("cloudCompanyId");
                                                        companyType = companyJsonObject.getString("companyType");
                                                        companyName = companyJsonObject.getString("companyName");
                                                        companyLogo = companyJsonObject.getString("companyLogo");
                                                    }

                                                    if (!authenticationObject.getString("UNIT").equalsIgnoreCase("null")) {
                                                        unitJson = authenticationObject.getString("UNIT");
                                                        JSONObject unitJsonObject = new JSONObject(unitJson);
                                                        unitId = unitJsonObject.getString("unitId");
                                                        unitName = unitJsonObject.getString("unit");
                                                        lotNo = unitJsonObject.getString("lotNo");
                                                    }
                                                }

                                            }
                                        }
                                    }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d("VisitorSignUpActivationFormFragment", "Fail to catch json data. ");
                            }
                } else {

                    Log.e("VisitorSignUpActivationFormFragment", "Couldn't get any data from the url");
                }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            CommonUtilities.dismissProgressDialog();
            // Runs on the UI thread after parsing; the dialog's OK button performs the routing.
            if (success) {
                showResultDialog("success");
            } else {
                showResultDialog("error");
            }
        }
    }




    /**
     * Handles results from the camera (request 1) and the gallery (request 2) when the result is
     * RESULT_OK. It also handles the return from the settings screen: 101 for the camera and 103
     * for storage. The settings screen normally returns a result other than OK, which is why those
     * codes sit in the else branches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode ==  Activity.RESULT_OK){

            Bitmap bitmap;
            File mImage = null;

            // Camera result: the image is looked up by name, using the stored photoTimestamp, in
            // the same directory takePhoto or launchImageSource wrote to. If no file matches,
            // mImage stays null and the decode below throws into the catch, leaving the previous
            // photo in place.
            if (requestCode == 1) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    File  sdImageMainDirectory = Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    String newDir = sdImageMainDirectory.toString();
                    File imgName = new File(newDir);
                    mImage = null;

                    for(File f : imgName.listFiles()) {
                        if (f.getName().equals("img_" + photoTimestamp + ".jpg")) {
                            mImage = f;
                            break;
                        }
                    }

                } else {
                    // Below Q the external storage root is searched, matching where the capture
                    // was written.
                    File sdImageMainDirectory = new File(Environment.getExternalStorageDirectory() + "" + "");
                    String newDir = sdImageMainDirectory.toString();
                    File imgName = new File(newDir);
                    mImage = null;

                    for(File f : imgName.listFiles()) {
                        if (f.getName().equals("img_" + photoTimestamp + ".jpg")) {
                            mImage = f;
                            break;
                        }
                    }

                }
                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    // The full file is decoded, passed through ExifUtils.rotateIfRequired, then
                    // scaled to 20 percent for the preview; for example, 4000 x 3000 becomes 800 x
                    // 600. photoPath keeps the original full-size file, which is what the
                    // activation request uploads.
                    bitmap = BitmapFactory.decodeFile(mImage.getAbsolutePath(), bitmapOptions);
                    Bitmap orientationBitmap = ExifUtils.rotateIfRequired(mImage.getAbsolutePath(),bitmap);
                    int newWidth = (int) (orientationBitmap.getWidth() * 0.2);
                    int newHeight = (int) (orientationBitmap.getHeight() * 0.2);
                    Bitmap rotateBitmap = Bitmap.createScaledBitmap(orientationBitmap, newWidth, newHeight, true);

                    profileImageView.setImageBitmap(rotateBitmap);
                    photoPath = mImage.getAbsolutePath();
                    photoSelected = true;
                } catch (Exception E) {
                    E.printStackTrace();
                }


            } else if (requestCode == 2) {
                // Gallery result: the picked content URI is resolved to a file path through the
                // MediaStore DATA column, then decoded, rotated and scaled to 80 percent for the
                // preview; for example, 1000 x 800 becomes 800 x 640. Any failure, such as a null
                // cursor or path, is caught and the preview is left unchanged.
                try {

                    // Get the Image from data

                    Uri selectedImage = data.getData();
                    String imagePath = null;
                    String[] filePath = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);

                    // Move to first row
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePath[0]);
                    imagePath = cursor.getString(columnIndex);
                    cursor.close();

                    Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
                    Bitmap orientationBitmap = ExifUtils.rotateIfRequired(imagePath,originalBitmap);
                    int newWidth = (int) (orientationBitmap.getWidth() * 0.8);
                    int newHeight = (int) (orientationBitmap.getHeight() * 0.8);
                    Bitmap rotateBitmap = Bitmap.createScaledBitmap(orientationBitmap, newWidth, newHeight, true);
                    profileImageView.setImageBitmap(rotateBitmap);
                    photoPath = imagePath;
                    photoSelected = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set for any OK result, including one whose decode failed, so the gender spinner
            // stops resetting the avatar afterwards.
            photoTaken = true;

        } else if (requestCode == 101) {
            // Back from the settings screen opened by takePhoto: only the camera permission is
            // re-checked, and if it is granted the capture is launched through
            // launchImageSource(1).
            int permStatus = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);
            if (permStatus == PackageManager.PERMISSION_GRANTED) {
                openedAppSettings = false;
                launchImageSource(1);
            }
        } else if (requestCode == 103) {
            // Back from the settings screen opened by pickFromGallery: the storage permission is
            // re-checked before the picker opens.
            int permStatus = ContextCompat.checkSelfPermission(getActivity(), permissions[1]);
            if (permStatus == PackageManager.PERMISSION_GRANTED) {
                launchImageSource(2);
            }

        }

    }
}
