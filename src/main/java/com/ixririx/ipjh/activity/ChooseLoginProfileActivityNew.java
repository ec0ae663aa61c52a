/*
 * Lets a signed-in user pick which login profile to continue with, then switches the stored
 * session to it and opens that role's home screen. A profile here is a role, optionally tied to a
 * company and a unit. On start the activity reads the stored login details, loads the profiles
 * with GetUserLoginProfilesTask and shows them in a two-column grid through ProfileAccountAdapter,
 * after which GetAllProfileNotificationCountTask fills in per-profile badge counts. Tapping a tile
 * runs a fixed chain: SetSelectedLoginTask reports the choice to the server, its onPostExecute
 * rewrites the session and picks a home activity, and GetAccountSettingTask stores the profile's
 * settings and then starts that activity. The tasks share the responseMap, requestSuccess,
 * requestParams and dataArray fields, and the selected* fields carry the tapped tile's values from
 * the click handler to the later steps.
 */
package com.ixririx.ipjh.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLoginProfileActivityNew extends AppCompatActivity {
    private String logTag = "ChooseLoginProfileActivityNew";
    /**
     * Action names sent as sAction. GetAccountSettingTask also compares its own action against
     * getAccountSettingAction to decide whether to parse the response.
     */
    private String setSelectedLoginAction = "setSelectedLogin";
    private String getUserLoginProfilesAction = "getUserLoginProfiles";
    private String getAccountSettingAction = "getAccountSetting";

    //Webservice Items
    HashMap<String, Object> responseMap;
    /**
     * Shared by the profile-list, selection and account-setting tasks, each of which puts its
     * sAction and sToken into this same instance. The notification task builds its own instance
     * instead.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written in each task's doInBackground from the response's success value and read back in
     * that task's onPostExecute to choose between the success and failure paths.
     * Boolean.parseBoolean makes it true only for the text "true", in any case.
     */
    Boolean requestSuccess;

    // UI Items
    private Toolbar toolbar;
    private ImageButton toolbarBackButton;
    private ImageButton toolbarIcon;
    private TextView toolbarTitle;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView profilesRecyclerView;

    /**
     * Copied from the stored login details in onCreate and written back by saveSessionData after
     * it clears the session. The exceptions are accountsInfo and accountCount, which
     * GetUserLoginProfilesTask overwrites with each profile entry it reads.
     */
    private String userName;
    private String userGender;
    private String userIdLicense;
    private String userId;
    private String userPhoto;
    private String token;
    private String accountsInfo;
    private String accountCount;
    /**
     * Set together by a tile's click handler. SetSelectedLoginTask.onPostExecute reads them to
     * save the session and to pass selectedProfileId on to the account-setting request.
     */
    private String selectedProfileId;
    private String selectedUserType;
    private String selectedCompanyId;
    private String selectedCloudCompanyId;
    private String selectedCompanyType;
    private String selectedCompanyName;
    private String selectedCompanyLogo;
    private String selectedUnitId;
    private String selectedUnitName;
    private String selectedLotNo;
    /**
     * Holds the parsed data array of the last profile-list or account-setting response; each of
     * those tasks replaces it before reading it.
     */
    JSONArray dataArray;
    /**
     * Caller tag read from the FRAGMENT_FROM extra. When it contains "More", the screen gets a
     * back button, pull-to-refresh and a working back key.
     */
    private String fragmentFrom = "";
    private String selectedResponseData = "";
    private int selectedResponseCount = 0;

    /**
     * Created only after a successful profile load and null before that, which is why
     * enableProfileItems and the notification task check it before use.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Home screen chosen from the selected user type in SetSelectedLoginTask.
     * GetAccountSettingTask starts it only once the settings are saved.
     */
    private Intent nextIntent;
    /**
     * Profile rows, one map per role. The profile task appends to this list, so callers clear it
     * before each fetch. The notification task adds a notificationCount entry to matching rows in
     * place, and the adapter holds this same list instance.
     */
    ArrayList<HashMap<String, Object>> profileList = new ArrayList<>();
    /**
     * Kept so that onDestroy can cancel the task if it is still running.
     */
    private GetAllProfileNotificationCountTask notificationCountTask;

    private SessionManager sessionManager;

    // Image Loader
    ImageLoader imageLoader = ImageLoader.getInstance();

    // Account settings
    private AccountSettingManager accountSettingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_role_new);

        CommonUtilities.setOrientationByScreenSize(this);


        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            // fragmentFrom starts as "". If the bundle lacks the key, it stays "".
            fragmentFrom = bundle.getString("FRAGMENT_FROM", "");
            Log.d(logTag, "bundle: "  + bundle);
        }

        // Define views
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarBackButton = (ImageButton) findViewById(R.id.toolbar_back_btn);
        toolbarIcon = (ImageButton) findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);
        toolbarTitle.setText(getResources().getString(R.string.txt_login_as));

        // Set up toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.custom_ab_back_material);
        // The action bar's own home icon, up arrow and title are all turned off. The custom
        // toolbarBackButton and toolbarTitle views take their place.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // For webservice operation
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts StrictMode's checks for this thread, so disk or network calls made
            // on the main thread are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Session manager
        sessionManager = new SessionManager(getApplicationContext());
        // Read once here. These are the values saveSessionData writes back after it clears the
        // session, so they must be loaded before any profile can be selected.
        HashMap<String, String> logindetail = sessionManager.getUserDetails();
        userName = logindetail.get("username");
        userGender = logindetail.get("usergender");
        userIdLicense = logindetail.get("userIdLicense");
        token = logindetail.get("token");
        userId = logindetail.get("userid");
        userPhoto = logindetail.get("userphoto");
        accountsInfo = logindetail.get("useraccountsinfo");
        accountCount = logindetail.get("useraccountcount");

        // Account settings
        accountSettingManager = new AccountSettingManager(getApplicationContext());

        // Set up refreshing
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);

        // Set up recycler view
        profilesRecyclerView = (RecyclerView) findViewById(R.id.rv_profiles);
        profilesRecyclerView.setHasFixedSize(true);
        // Two columns, so the profile tiles show in pairs.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        profilesRecyclerView.setLayoutManager(gridLayoutManager);

        // For example, FRAGMENT_FROM "MoreFragment" contains "More", which shows the back button
        // and turns refresh on. An empty value hides both, leaving the user only the option to
        // pick a profile.
        if (fragmentFrom.contains("More")) {
            toolbarBackButton.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(true);
        } else {
            toolbarBackButton.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        }

        // Starts the first load. Listeners are attached afterwards, but a tile can only be tapped
        // once the task has set the adapter.
        loadProfilesIfConnected();
        setupListeners();
    }

    //
    // =========================== UI FUNCTIONS ===========================
    //
    private void saveSessionData(String userType, String companyId, String cloudCompanyId, String companyCategory, String companyType, String companyName, String loginCompanyId, String companyLogo, String propertyName, String propertyId, String profileId, String lotNo){
        // Uses a fresh SessionManager bound to this activity rather than the field created in
        // onCreate.
        SessionManager sessionManager = new SessionManager(this);
        sessionManager.clearSession();
        sessionManager.saveFullSession(token, userId, companyId, cloudCompanyId, companyCategory, companyType, userType, userName, userGender, userIdLicense, companyName, loginCompanyId, companyLogo, userPhoto, accountsInfo, accountCount, propertyName, propertyId, profileId, lotNo);

        // Also resets the shared CommonUtilities.moduleSettingPending flag for the new session.
        CommonUtilities.moduleSettingPending = false;
    }

    /**
     * GET ALL PROFILE NOTIFICATION COUNT TASK
     * ========================================
     * Calls api without blocking UI.
     * On success, updates profileList items and refreshes
     * the adapter - which refreshes the ui with current notification count.
     */
    private void startNotificationCountTask() {

        // Runs the count request only when the connectivity check passes. Otherwise no row gets a
        // notificationCount, so every badge stays hidden.
        if (NetworkUtils.checkConnectionAndShowError(this, false, false)) {
            notificationCountTask = new GetAllProfileNotificationCountTask();
            notificationCountTask.execute();
        }
    }

    /**
     * Used for the first load. It empties profileList because the profile task appends to it, then
     * fetches. With no network, or when isDeviceCompatible fails, it closes any loading dialog and
     * shows a message instead, leaving the grid empty.
     */
    private void loadProfilesIfConnected() {

        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {

                profileList.clear();
                fetchUserLoginProfiles();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(this,getResources().getString(R.string.no_internet_connection),false);
        }
    }

    private void setupListeners() {

        // ================== CLICK LISTENERS ==================
        // Back button
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, which only leaves when the screen was opened from
                // More. This button is visible only in that case anyway.
                onBackPressed();
            }
        });

        // ================== SWIPE REFRESH LISTENERS ==================
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both the network check and CommonUtilities.isDeviceCompatible must pass. A
                // failure of the second shows the lost-connection message instead of the
                // no-internet one.
                if (CommonUtilities.isNetworkAvailable(ChooseLoginProfileActivityNew.this)) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        // setRefreshing(true) here and setRefreshing(false) at the end run in the
                        // same call, so the spinner is dismissed at once. The fetch itself runs in
                        // the background and shows its own loading dialog.
                        swipeRefreshLayout.setRefreshing(true);

                        // The adapter is detached before profileList is cleared. The adapter holds
                        // the same list and would otherwise be bound against rows removed without
                        // any change notice.
                        profilesRecyclerView.setAdapter(null);
                        profileList.clear();
                        fetchUserLoginProfiles();
                        CommonUtilities.pendingLogout = false;

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(ChooseLoginProfileActivityNew.this,getResources().getString(R.string.no_internet_connection),false);
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    //
    // =========================== API FUNCTIONS ===========================
    //
    public void fetchAccountSetting(Intent intent, String userType, String profileId) {

        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                CommonUtilities.isModuleSettingLoaded = false;
                CommonUtilities.isMenuAvailabilityLoaded = false;
                new GetAccountSettingTask(getAccountSettingAction,token, userType, intent, profileId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
                enableProfileItems();
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(this,getResources().getString(R.string.no_internet_connection),false);
            enableProfileItems();
        }
    }

    /**
     * Re-enables a tapped tile indirectly. notifyDataSetChanged rebinds every row, and
     * onBindViewHolder calls setEnabled(true) on each one. Does nothing before the first
     * successful load, when no adapter exists yet.
     */
    private void enableProfileItems() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts GetUserLoginProfilesTask, which appends to profileList. Callers must clear the list
     * first, or rows repeat.
     */
    public void fetchUserLoginProfiles() {

        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetUserLoginProfilesTask(getUserLoginProfilesAction,token).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(this,getResources().getString(R.string.no_internet_connection),false);
        }
    }

    /**
     * First step of a selection. Only the company and property ids go to the server. userType,
     * propertyName and lotNo travel inside the task for its onPostExecute. On the connectivity
     * failure paths the tiles are rebound so the disabled one works again.
     */
    public void setSelectedLogin(String cloudCompanyId, String cloudPropertyId, String userType, String propertyName, String lotNo) {

        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                new SetSelectedLoginTask(setSelectedLoginAction,token,cloudCompanyId, cloudPropertyId, userType, propertyName, lotNo).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
                enableProfileItems();
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(this,getResources().getString(R.string.no_internet_connection),false);
            enableProfileItems();
        }
    }

    @Override
    public void onBackPressed() {

        if (fragmentFrom.contains("More")){
            super.onBackPressed();
        }
    }

    /**
     * Fetches the chosen profile's feature settings, copies them into its fields in the
     * background, then on the main thread saves them and opens the home screen. Each field starts
     * as "" and keeps that value when its section is missing from the response.
     */
    private class GetAccountSettingTask extends AsyncTask<Void,Void,Void> {

        private final String action;
        private final String token;
        private final String userType;
        private final Intent nextIntent;
        private final String profileId;

        WebService webService = new WebService();

        private String facilityAvailable = "";
        private String facilityRequireBooking = "";
        private String smartLockAvailable = "";
        private String epiCameraAvailable = "";
        private String ble2Available = "";
        private String blockList = "";
        private String iadvEnable = "";
        private String iadvSuspended = "";
        private String iadvSetting = "";
        private String popupFullscreen = "";
        private String bottomBanner = "";
        private String scrollerAdv = "";
        private String bleLiftAvailable = "";
        private String emergencyContact = "";
        private String enablePanic = "";
        private String latitude = "";
        private String longitude = "";
        private String radius = "";
        private String systemRole = "";
        private String blockLevel = "";
        private String moduleSetting = "";
        private String defectReport = "";
        private String keyCollection = "";

        GetAccountSettingTask(String action, String token, String userType, Intent nextIntent, String profileId) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.nextIntent = nextIntent;
            this.profileId = profileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // sType and iProfileId tell the server whose settings to return. They are added to the
            // shared requestParams alongside the action and token.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            requestParams.put("sType", userType);
            requestParams.put("iProfileId", profileId);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) {

                try {

                    // Only parse the response of the account-setting action
                    if (action == getAccountSettingAction) {

                        // The settings arrive as one object at index 0 of the data array.
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        JSONObject data = dataArray.getJSONObject(0);

                        // Each section is a JSON-encoded string holding an array, and only its
                        // first element is read. The literal text "null", in any case, marks the
                        // section as absent, and its fields keep "".
                        if (!data.getString("FACILITY").equalsIgnoreCase("null")) {
                            String facilityFromArray = data.getString("FACILITY");
                            JSONArray facilityArray = new JSONArray(facilityFromArray);
                            JSONObject facilityObj = facilityArray.getJSONObject(0);
                            facilityAvailable = facilityObj.getString("available");
                            facilityRequireBooking = facilityObj.getString("facilityRequireBooking");
                        }

                        if (!data.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String smartLockFromArray = data.getString("SMART_LOCK");
                            JSONArray smartLockArray = new JSONArray(smartLockFromArray);
                            JSONObject smartLockObj = smartLockArray.getJSONObject(0);
                            smartLockAvailable = smartLockObj.getString("available");
                        }

                        if (!data.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String epiCameraFromArray = data.getString("EPI_CAMERA");
                            JSONArray epiCameraArray = new JSONArray(epiCameraFromArray);
                            JSONObject epiCameraObj = epiCameraArray.getJSONObject(0);
                            epiCameraAvailable = epiCameraObj.getString("available");
                        }

                        if (!data.getString("BLE2").equalsIgnoreCase("null")) {
                            String ble2FromArray = data.getString("BLE2");
                            JSONArray ble2Array = new JSONArray(ble2FromArray);
                            JSONObject ble2Obj = ble2Array.getJSONObject(0);
                            ble2Available = ble2Obj.getString("available");
                        }

                        if (!data.getString("IADV").equalsIgnoreCase("null")) {
                            String iadvFromArray = data.getString("IADV");
                            JSONArray iadvArray = new JSONArray(iadvFromArray);
                            JSONObject iadvObj = iadvArray.getJSONObject(0);
                            iadvEnable = iadvObj.getString("enable");
                            iadvSuspended = iadvObj.getString("suspended");
                            iadvSetting = iadvObj.getString("setting");

                            // The IADV setting value is itself a JSON object string. Its three
                            // display options are read only when it is not "null".
                            if (!iadvObj.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = iadvObj.getString("setting");
                                JSONObject iadvSetObj = new JSONObject(iadvSetting);
                                popupFullscreen = iadvSetObj.getString("popup_fullscreen");
                                bottomBanner = iadvSetObj.getString("bottom_banner");
                                scrollerAdv = iadvSetObj.getString("scroller_adv");
                            }
                        }

                        if (!data.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String bleLiftFromArray = data.getString("BLE_LIFT");
                            JSONArray bleLiftArray = new JSONArray(bleLiftFromArray);
                            JSONObject bleLiftObj = bleLiftArray.getJSONObject(0);
                            bleLiftAvailable = bleLiftObj.getString("available");
                        }

                        // Only the two resident types read emergency contact and panic data. Other
                        // types keep "" for these, so a STAFF profile, for example, saves an empty
                        // radius.
                        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                            if (!data.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = data.getString("EMERGENCY_CONTACT");
                            }

                            if (!data.getString("PANIC").equalsIgnoreCase("null")) {
                                String panicFromArray = data.getString("PANIC");
                                JSONArray panicArray = new JSONArray(panicFromArray);
                                JSONObject panicObj = panicArray.getJSONObject(0);
                                enablePanic = panicObj.getString("enablePanic");
                                latitude = panicObj.getString("latitude");
                                longitude = panicObj.getString("longitude");
                                radius = panicObj.getString("radius");
                            }
                        }

                        // Only OWNER and STAFF read block and role data. A non-"null" SYSTEM_ROLE
                        // is the only thing that sets isMenuAvailabilityLoaded back to true after
                        // fetchAccountSetting reset it.
                        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {

                            if (!data.getString("BLOCK").equalsIgnoreCase("null")) {
                                blockList = data.getString("BLOCK");
                            }

                            if (!data.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = data.getString("SYSTEM_ROLE");
                                CommonUtilities.isMenuAvailabilityLoaded = true;
                            }

                            if (!data.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = data.getString("BLOCK_LEVEL");
                            }
                        }

                        // A non-"null" MODULE_SETTING is likewise the only thing that sets
                        // isModuleSettingLoaded to true for this profile.
                        if (!data.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = data.getString("MODULE_SETTING");
                            CommonUtilities.isModuleSettingLoaded = true;
                        }

                        if (!data.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = data.getString("DEFECT_REPORT");
                        }

                        if (!data.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                            keyCollection = data.getString("KEY_COLLECTION");
                        }
                    }

                } catch (JSONException je) {
                    // A parse error stops the remaining sections but keeps the ones already read.
                    // requestSuccess stays true, so onPostExecute still saves the partial settings
                    // and navigates.
                    je.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag,"Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // Set on both the success and the failure outcome.
            CommonUtilities.isAdvertisementEnabled = true;

            // On failure the dialog is dismissed and the user stays on this screen, and the
            // profile items are enabled again.
            if (!requestSuccess) {
                enableProfileItems();
            }
            if (requestSuccess) {

                // Keep the server selection across clearing the settings
                boolean usingLiveServer = accountSettingManager.isLiveServer();
                accountSettingManager.clearAll();
                accountSettingManager.saveAccountSettings(facilityAvailable,facilityRequireBooking,smartLockAvailable,epiCameraAvailable,ble2Available,blockList,iadvEnable,iadvSuspended,popupFullscreen,bottomBanner,scrollerAdv,bleLiftAvailable,emergencyContact,enablePanic,latitude,longitude,radius,systemRole,blockLevel,moduleSetting,defectReport,keyCollection);

                // Restore server selection and switch URLs accordingly
                accountSettingManager.setLiveServer(usingLiveServer);
                if (usingLiveServer) {
                    CommonUtilities.useProductionUrls();
                } else {
                    CommonUtilities.useTestUrls();
                }

                // finishAffinity closes this screen and the activities below it in the task that
                // share its affinity. Back from the new home screen therefore cannot return to
                // them.
                finishAffinity();
                startActivity(nextIntent);
                finish();
            }
        }
    }

    /**
     * Loads every login profile of the user and flattens them into profileList, one map per role
     * key. Rows are only appended, never replaced.
     */
    private class GetUserLoginProfilesTask extends AsyncTask<Void,Void,Void> {
        private final String action;
        private final String token;
        WebService webService = new WebService();

        GetUserLoginProfilesTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is closed in onPostExecute on both outcomes.
            CommonUtilities.showLoadingDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) {

                try {
                    // The data value is an array of entries, each with COUNT and PROFILE. PROFILE
                    // is a JSON-encoded array of objects keyed by user type.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObj = dataArray.getJSONObject(i);
                        // These assignments write the activity fields, so after the loop they hold
                        // the last entry's values, which saveSessionData later stores.
                        accountCount = dataObj.getString("COUNT");
                        accountsInfo = dataObj.getString("PROFILE");

                        if (!accountsInfo.equalsIgnoreCase("null")) {
                            // A malformed profile entry skips the rest of this entry only
                            try {
                                JSONArray accountsInfoArr = new JSONArray(accountsInfo);

                                for (int j = 0; j < accountsInfoArr.length(); j++) {
                                    JSONObject accountInfo = accountsInfoArr.getJSONObject(j);

                                    // Each key of a profile object is a user type, and its value
                                    // is a JSON string with ProfileId, COMPANY and UNIT. One row
                                    // is added per key, so an object with RESIDENT and STAFF keys
                                    // yields two rows.
                                    Iterator<String> keyAccount = accountInfo.keys();
                                    while (keyAccount.hasNext()) {
                                        String keyValue = keyAccount.next();

                                        JSONObject valueObj = new JSONObject(accountInfo.getString(keyValue));
                                        String companyProfileId = valueObj.getString("ProfileId");
                                        String cloudCompanyId;
                                        String companyId;
                                        String companyType;
                                        String companyName;
                                        String companyLogo;

                                        // A "null" company or unit becomes empty strings rather
                                        // than missing entries, so these row fields are never
                                        // absent when the adapter reads them.
                                        if (valueObj.getString("COMPANY").equalsIgnoreCase("null")) {
                                            cloudCompanyId = "";
                                            companyId = "";
                                            companyType = "";
                                            companyName = "";
                                            companyLogo = "";
                                        } else {
                                            JSONObject company = new JSONObject(valueObj.getString("COMPANY"));
                                            // The map keys below follow the JSON names. The row's
                                            // companyId holds the JSON companyId, and its
                                            // cloudCompanyId holds the JSON cloudCompanyId, even
                                            // though the local variables are named the other way
                                            // round.
                                            cloudCompanyId = company.getString("companyId");
                                            companyId = company.getString("cloudCompanyId");
                                            companyType = company.getString("companyType");
                                            companyName = company.getString("companyName");
                                            companyLogo = company.getString("companyLogo");
                                        }

                                        String cloudPropertyId;
                                        String propertyName;
                                        String lotNo;

                                        if (valueObj.getString("UNIT").equalsIgnoreCase("null")) {
                                            cloudPropertyId = "";
                                            propertyName = "";
                                            lotNo = "";
                                        } else {
                                            JSONObject unit = new JSONObject(valueObj.getString("UNIT"));
                                            cloudPropertyId = unit.getString("unitId");
                                            propertyName = unit.getString("unit");
                                            lotNo = unit.getString("lotNo");
                                        }

                                        HashMap<String, Object> selectRole = new HashMap<>();
                                        selectRole.put("userType", keyValue);
                                        selectRole.put("companyProfileId", companyProfileId);
                                        selectRole.put("companyId", cloudCompanyId);
                                        selectRole.put("cloudCompanyId", companyId);
                                        selectRole.put("companyType", companyType);
                                        selectRole.put("companyName", companyName);
                                        selectRole.put("companyLogo", companyLogo);
                                        selectRole.put("unitId", cloudPropertyId);
                                        selectRole.put("unitName", propertyName);
                                        selectRole.put("lotNo", lotNo);

                                        profileList.add(selectRole);

                                    }

                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }

                        }
                    }

                } catch (JSONException je) {
                    // A malformed top-level entry ends the loop. Rows already added are kept and
                    // still shown, because requestSuccess stays true.
                    je.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag,"Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // A new adapter is built on every successful load over the same profileList instance.
            // On failure the grid keeps whatever adapter it had, which is none after a refresh.
            if (requestSuccess) {
                Log.d(logTag, "2ProfileRolesList: " + profileList);
                adapter = new ProfileAccountAdapter(profileList);
                adapter.notifyDataSetChanged();
                profilesRecyclerView.setAdapter(adapter);

                // Fetch per-profile notification counts to update badges
                startNotificationCountTask();
            }
        }
    }

    /**
     * Tells the server which company and property the user is logging in as. On success it saves
     * the session and moves on to the account-setting request; on failure it rebinds the tiles.
     */
    private class SetSelectedLoginTask extends AsyncTask<Void,Void,Void> {
        private final String action;
        private final String token;
        private final String cloudCompanyId;
        private final String cloudPropertyId;
        private final String userType;
        private final String propertyName;
        private final String lotNo;

        WebService webService = new WebService();

        SetSelectedLoginTask(String action, String token, String cloudCompanyId, String cloudPropertyId, String userType, String propertyName, String lotNo) {
            this.action = action;
            this.token = token;
            this.cloudCompanyId = cloudCompanyId;
            this.cloudPropertyId = cloudPropertyId;
            this.userType = userType;
            this.propertyName = propertyName;
            this.lotNo = lotNo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            // Only these two ids identify the selection. userType, propertyName and lotNo are kept
            // for onPostExecute.
            requestParams.put("iCompanyId", cloudCompanyId);
            requestParams.put("iPropertyId", cloudPropertyId);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!requestSuccess) {
                Log.e(logTag,"Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (requestSuccess) {

                // The company category passed is always "NEIGHBOUR", and selectedCompanyId is
                // passed both as companyId and as loginCompanyId. The unit name and id come from
                // this task, while the company values come from the selected* fields set when the
                // tile was tapped.
                saveSessionData(userType,selectedCompanyId,selectedCloudCompanyId,"NEIGHBOUR",selectedCompanyType,selectedCompanyName,selectedCompanyId,selectedCompanyLogo,propertyName,cloudPropertyId,selectedProfileId,lotNo);

                //check userType to decide to go to which home page
                switch (userType) {

                    // OWNER, STAFF and COMMITTEE lead to the committee home, both resident types
                    // to the residence home, and both guard types to the security home.
                    case "OWNER": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, CommitteeHomeActivityBM.class);
                        break;
                    }

                    case "STAFF": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, CommitteeHomeActivityBM.class);
                        break;
                    }

                    case "RESIDENT": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, ResidenceHomeActivityBM.class);
                        break;
                    }

                    case "RESIDENTOWNER": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, ResidenceHomeActivityBM.class);
                        break;
                    }

                    case "COMMITTEE": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, CommitteeHomeActivityBM.class);
                        break;
                    }

                    case "SECGUARD":
                    case "SECGUARDHS": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, SecurityHomeActivityBM.class);
                        break;
                    }
                }

                // Navigation waits for the settings: the intent is handed on and is started only
                // after the settings are saved.
                fetchAccountSetting(nextIntent,userType,selectedProfileId);
            } else {
                // Rebinds the grid so the tapped tile can be tapped again.
                enableProfileItems();
            }
        }
    }

    /**
     * Adapter that populates the grid of login profiles.
     */
    public class ProfileAccountAdapter extends RecyclerView.Adapter<ProfileAccountAdapter.ViewHolder> {

        // User's profile roles objects.
        private ArrayList<HashMap<String, Object>> profileRoles = new ArrayList<>();

        /**
         * Keeps a reference to the given list rather than a copy. Rows added to or updated in
         * profileList therefore show after a notify call.
         */
        public ProfileAccountAdapter(ArrayList<HashMap<String, Object>> roles) {

            profileRoles = roles;
        }

        /**
         * Holds the views of one profile grid item.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ConstraintLayout clRole;
            public ImageView imgRolePhoto;
            public TextView tvUnitNo;
            public TextView tvNeighbourhood;
            public TextView tvUserRole;
            public TextView tvNotificationCount;
            public RelativeLayout rlNotification;

            public ViewHolder(View v) {
                super(v);

                clRole = (ConstraintLayout) v.findViewById(R.id.cl_profile);
                imgRolePhoto = (ImageView) v.findViewById(R.id.img_photo);
                tvUnitNo = (TextView) v.findViewById(R.id.tv_unit_no);
                tvNeighbourhood = (TextView) v.findViewById(R.id.tv_neighbourhood_name);
                tvUserRole = (TextView) v.findViewById(R.id.tv_user_role);
                tvNotificationCount = (TextView) v.findViewById(R.id.tv_notification_count);
                rlNotification = (RelativeLayout) v.findViewById(R.id.rl_notification);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The view is inflated with attachToRoot false, because RecyclerView adds the item
            // view to the parent itself.
            View view = null;

            // create a new view
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_user_account, parent, false);

            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Every value is read by a cast to String. The profile task stores only strings here,
            // using "" for missing company or unit data.
            final String userType = (String) profileRoles.get(position).get("userType");
            final String companyProfileId = (String) profileRoles.get(position).get("companyProfileId");
            final String cloudCompanyId = (String) profileRoles.get(position).get("companyId");
            final String companyId = (String) profileRoles.get(position).get("cloudCompanyId");
            final String companyType = (String) profileRoles.get(position).get("companyType");
            final String companyName = (String) profileRoles.get(position).get("companyName");
            final String companyLogo = (String) profileRoles.get(position).get("companyLogo");
            final String cloudPropertyId = (String) profileRoles.get(position).get("unitId");
            final String propertyName = (String) profileRoles.get(position).get("unitName");
            final String lotNo = (String) profileRoles.get(position).get("lotNo");

            // Notification count for this profile (filled in by the notification count task)
            String notificationCount = "0";
            try {
                // Before the notification task has run, the row has no notificationCount key, so
                // this yields null. parseInt below then throws, and the count falls back to 0.
                notificationCount = (String) profileRoles.get(position).get("notificationCount");
            } catch (Exception e) {
                // Keep the default on an unexpected value type
            }

            // An empty type sets no icon. Resident types get the resident icon, and every other
            // non-empty type gets the admin icon.
            if (!userType.equalsIgnoreCase("")) {

                if (userType.equalsIgnoreCase("RESIDENT") ||
                        userType.equalsIgnoreCase("RESIDENTOWNER")) {
                    holder.imgRolePhoto.setImageResource(R.drawable.icon_login_resident);
                } else {
                    holder.imgRolePhoto.setImageResource(R.drawable.icon_login_admin);
                }
            }

            // Only resident rows show a unit. INVISIBLE rather than GONE keeps the space the unit
            // text takes in the tile layout.
            if (userType.equalsIgnoreCase("RESIDENT") ||
                    userType.equalsIgnoreCase("RESIDENTOWNER")) {
                holder.tvUnitNo.setText(propertyName);
                holder.tvUnitNo.setVisibility(View.VISIBLE);
            } else {
                holder.tvUnitNo.setVisibility(View.INVISIBLE);
            }

            holder.tvNeighbourhood.setText(companyName);

            String roleName = "";
            // Types without a case here, such as COMMITTEE or SECGUARD, leave the role label
            // empty.
            switch (userType) {

                case "OWNER": {
                    roleName = getResources().getString(R.string.txt_role_master_admin);
                    break;
                }

                case "STAFF": {
                    roleName = getResources().getString(R.string.txt_role_admin);
                    break;
                }

                case "RESIDENT": {
                    roleName = getResources().getString(R.string.txt_resident);
                    break;
                }

                case "RESIDENTOWNER": {
                    roleName = getResources().getString(R.string.txt_role_unit_owner);
                    break;
                }
            }

            holder.tvUserRole.setText(roleName);
            
            // Display notification count badge when count > 0
            int notificationCountNumber = 0;
            // The badge is hidden first, because a recycled holder may still show the previous
            // row's badge.
            holder.rlNotification.setVisibility(View.GONE);

            try {
                // For example, "150" shows "99+", "7" shows "7", and "0", null or "abc" leave the
                // badge hidden.
                notificationCountNumber = Integer.parseInt(notificationCount);
            } catch (NumberFormatException e) {
                notificationCountNumber = 0;
            }

            // Badge stays hidden if count is 0
            if (notificationCountNumber > 99) {
                holder.tvNotificationCount.setText("99+");
                holder.rlNotification.setVisibility(View.VISIBLE);
            } else if (notificationCountNumber > 0) {
                holder.tvNotificationCount.setText(notificationCount);
                holder.rlNotification.setVisibility(View.VISIBLE);
            }

            // Item background (API 21+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.clRole.setBackgroundResource(R.drawable.common_dialog2);
            }
            // Clears any disable left on a recycled or previously tapped holder.
            holder.clRole.setEnabled(true);

            // The click copies the row's values into the activity's selected* fields, which the
            // later tasks read instead of taking them as arguments.
            holder.clRole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedUserType = userType;
                    selectedProfileId = companyProfileId;
                    selectedCompanyId = cloudCompanyId;
                    selectedCloudCompanyId = companyId;
                    selectedCompanyType = companyType;
                    selectedCompanyName = companyName;
                    selectedCompanyLogo = companyLogo;
                    selectedUnitId = cloudPropertyId;
                    selectedUnitName = propertyName;
                    selectedLotNo = lotNo;

                    // The item is disabled after tapping to block duplicate selection requests.
                    // A failed selection rebinds the items, which enables it again.
                    holder.clRole.setEnabled(false);
                    // Select this profile on the server
                    setSelectedLogin(selectedCompanyId,selectedUnitId,selectedUserType,selectedUnitName,selectedLotNo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return profileRoles.size();
        }
    }

    /**
     * Gets the notification count of all profiles from the getAllProfileNotificationCount api
     * in a background operation, without blocking the UI.
     * On postExecute we update adapter to reflect new counts.
     */
    private class GetAllProfileNotificationCountTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Webservice parameters
            RequestParams requestParams = new RequestParams();
            // A fresh RequestParams, not the shared field, so this request carries only its own
            // action and token.
            requestParams.put("sAction", "getAllProfileNotificationCount");
            requestParams.put("sToken", token);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) {
                try {
                    Object dataObj = responseMap.get("data");
                    if (dataObj != null) {
                        // The data value is an array of objects, each with a profileId and a
                        // count.
                        JSONArray countArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < countArray.length(); i++) {
                            JSONObject profileObj = countArray.getJSONObject(i);
                            String profileId = profileObj.getString("profileId");
                            String count = profileObj.getString("count");

                            // Update profileList with notification count for matching profile
                            if (profileList != null) {
                                // Linear match on companyProfileId: the first matching row gets
                                // the count and the search stops. With 3 counts and 4 rows this
                                // makes at most 12 comparisons.
                                for (int j = 0; j < profileList.size(); j++) {
                                    HashMap<String, Object> profile = profileList.get(j);
                                    String companyProfileId = (String) profile.get("companyProfileId");

                                    if (companyProfileId.equals(profileId)) {
                                        profile.put("notificationCount", count);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rebinds only when the activity is not finishing and the grid has an adapter. The
            // counts were already written into the shared rows in the background.
            if (requestSuccess) {
                if (!isFinishing() && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(logTag, "on destroy");
        try {

            if (notificationCountTask != null && notificationCountTask.getStatus() != AsyncTask.Status.FINISHED) {

                notificationCountTask.cancel(true);
            }
        } catch (Exception e) {
            Log.d(logTag,"exception", e);
        }
    }
}
