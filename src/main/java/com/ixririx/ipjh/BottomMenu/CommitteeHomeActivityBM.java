/*
 * Runs the home screen that the OWNER, STAFF and COMMITTEE login types are routed to. It is a
 * four-tab bottom navigation that swaps fragments into frame_container. onCreate reads the stored
 * session and loads cached account settings, which decide whether the report tab opens. It also
 * registers a push-message receiver, sends the Firebase token to the server on a background task,
 * and picks a starting fragment from the launching intent's "caller" extra. When a push message
 * opens the activity before settings are loaded, parseAccountsInfo picks the notified profile.
 * SetSelectedLoginTask then switches the login on the server and saves a new session, and
 * GetAccountSettingTask fetches settings and restarts into the matching home activity. Both tasks
 * share the requestParams, responseData and requestSuccess fields, while onResume refreshes the
 * notification badge and rechecks the session after a pause.
 */
package com.ixririx.ipjh.BottomMenu;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.entity.NotificationSettings;
import com.ixririx.ipjh.fragment.AboutFragment;
import com.ixririx.ipjh.fragment.Admin.AdminFacilityBookingDetailsFragment;
import com.ixririx.ipjh.fragment.Admin.AdminFacilityBookingFragment;
import com.ixririx.ipjh.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ixririx.ipjh.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.ipjh.fragment.Admin.NewPoll2Fragment;
import com.ixririx.ipjh.fragment.Admin.PollDetailFragment;
import com.ixririx.ipjh.fragment.Admin.PollListingFragment;
import com.ixririx.ipjh.fragment.Admin.PollResultFragment;
import com.ixririx.ipjh.fragment.Admin.PollResultNewFragment;
import com.ixririx.ipjh.fragment.Admin.UnitBlockStreetListFragment;
import com.ixririx.ipjh.fragment.Admin.UnitListFragment;
import com.ixririx.ipjh.fragment.Admin.VPHistoryFragment;
import com.ixririx.ipjh.fragment.Admin.VotingFragment;
import com.ixririx.ipjh.fragment.AdminUserGuideListingFragment;
import com.ixririx.ipjh.fragment.AnnouncementNewFragment;
import com.ixririx.ipjh.fragment.CameraListingFragment;
import com.ixririx.ipjh.fragment.CameraSelectionFragment;
import com.ixririx.ipjh.fragment.CommitteeMemberFragment;
import com.ixririx.ipjh.fragment.DefectReportAddFragment;
import com.ixririx.ipjh.fragment.DefectReportDetailsFragment;
import com.ixririx.ipjh.fragment.DefectReportListingFragment;
import com.ixririx.ipjh.fragment.DoorAccessListingFragment;
import com.ixririx.ipjh.fragment.EditAnnouncementFragment;
import com.ixririx.ipjh.fragment.EmergencyHistoryAGFragment;
import com.ixririx.ipjh.fragment.EventAddEditFragment;
import com.ixririx.ipjh.fragment.EventDetailsFragment;
import com.ixririx.ipjh.fragment.EventListingFragment;
import com.ixririx.ipjh.fragment.FeedbackInquiryListingFragment;
import com.ixririx.ipjh.fragment.HelpFragment;
import com.ixririx.ipjh.fragment.ImportantContactTabFragment;
import com.ixririx.ipjh.fragment.ImportantDocumentTabFragment;
import com.ixririx.ipjh.fragment.KeyCollectionMainFragment;
import com.ixririx.ipjh.fragment.LiftAccessListingFragment;
import com.ixririx.ipjh.fragment.MoreUserMenuFragment;
import com.ixririx.ipjh.fragment.MyAccount.AdvanceSearchMyVisitFragment;
import com.ixririx.ipjh.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.ipjh.fragment.MyAccount.UserEditProfileFragment;
import com.ixririx.ipjh.fragment.MyAccount.UserProfileFragment;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFilterFragment;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.ipjh.fragment.NotificationFragment;
import com.ixririx.ipjh.fragment.PanicEventDetailsNewFragment;
import com.ixririx.ipjh.fragment.PreRegistration1Fragment;
import com.ixririx.ipjh.fragment.PreRegistration1FragmentNew;
import com.ixririx.ipjh.fragment.PreRegistration2Fragment;
import com.ixririx.ipjh.fragment.ReportDetailFragmentNew;
import com.ixririx.ipjh.fragment.ReportListingFragment;
import com.ixririx.ipjh.fragment.SecurityUserProfileFragment;
import com.ixririx.ipjh.fragment.SettingFragment;
import com.ixririx.ipjh.fragment.TabReportFragment;
import com.ixririx.ipjh.fragment.TermsOfUseFragment;
import com.ixririx.ipjh.fragment.UserGuideListingFragment;
import com.ixririx.ipjh.fragment.ViewAnnouncementFragment;
import com.ixririx.ipjh.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.ipjh.fragment.VisitorCheckedInNewFragment;
import com.ixririx.ipjh.fragment.VisitorHistoryFragment;
import com.ixririx.ipjh.fragment.VisitorPreRegisterNewFragment;
import com.ixririx.ipjh.fragment.VisitorProfileFragment;
import com.ixririx.ipjh.fragment.WebviewFragment;
import com.ixririx.ipjh.gcm.ServerUtilities;
import com.ixririx.ipjh.gcm.WakeLocker;
import com.ixririx.ipjh.helper.LocaleHelper;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CheckSession;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitteeHomeActivityBM extends AppCompatActivity {
    /**
     * Static flags belong to the class rather than an instance, so other classes can read them and
     * their values outlive any single instance of this activity.
     */
    public static boolean isSessionActive = false;
    public static boolean offlineMode = false, isCommitteeFlag = false, requestNotificationPermission = false;
    /**
     * Static so the timestamp survives recreation; onBackPressed compares it against a 2000 ms
     * window to decide whether a second back press on the home page exits.
     */
    private static long lastBackPressTime = 0; //only use when press back and quit app
    public static boolean isDialogShowing = false;
    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the activity is
     * paused but not destroyed.
     */
    public static boolean isForeground = false;

    /**
     * Holds the activity instance assigned in onCreate, not the application context, and is
     * returned by getAppContext.
     */
    static Context appContext;

    /**
     * Also written to CommonUtilities.currentActivityName and NotificationSettings, and passed to
     * fragments as FRAGMENT_FROM or FRAGMENT_FROM_ROOT, so changing it changes values that other
     * classes compare against.
     */
    private String logTag = "CommitteeHomeActivityBM";
    private CharSequence title;
    /**
     * Filled in onCreate from SessionManager.getUserDetails; token goes into every server request,
     * and saveSessionData writes the user fields back when the selected account changes.
     */
    private String userName, companyName, userType, token, companyLogo, userId, userPhoto, profileId, userIdLicense = "", userGender, companyPropertyType, accountsInfo, accountCount;
    private String androidId;
    private String regId = "";
    private String deviceUuid;
    private ImageView photoImageView;
    /**
     * One request object shared by SetSelectedLoginTask and GetAccountSettingTask; nothing clears
     * it, so keys set by one task are still present when the other sends it.
     * fetchNotificationCount builds its own.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written in each task's doInBackground and read in the same task's onPostExecute; since both
     * tasks share these fields, the values belong to whichever task wrote last.
     */
    HashMap<String, Object> responseData;
    Boolean requestSuccess;
    /**
     * Sent as sAction; GetAccountSettingTask parses its response only when its action is this same
     * String object, which holds because fetchAccountSetting passes this field.
     */
    private String setSelectedLoginAction = "setSelectedLogin";
    private String getAccountSettingAction = "getAccountSetting";

    /**
     * currentTabIndex records the tab whose fragment is shown, so a repeated selection of the same
     * tab opens nothing; notificationCount is written by the background count request and read for
     * the badge.
     */
    private int selectedTabIndex, currentTabIndex, unusedTabIndex, notificationCount;
    ImageLoader appConfig = ImageLoader.getInstance();

    /**
     * The display fields are copied from push broadcasts; profileIds comes from the launching
     * intent and is a JSON array string that parseAccountsInfo reads.
     */
    private String displayContent, displayTitle, displayType, displayTypeId, profileIds;
    private NotificationSettings notificationSettings;
    private AccountSettingManager accountSettingManager;
    private RelativeLayout notificationLoadingLayout;
    private LinearLayout dialogLayout;
    private LinearLayout bottomNavLayout;
    private JSONArray accountData;

    /**
     * Set by parseAccountsInfo from the account whose profile id matches the notification, then
     * read by SetSelectedLoginTask when saving the new session.
     */
    private String selectedUserType, selectedCompanyProfileId, selectedCompanyId, selectedCloudCompanyId, selectedCompanyName, selectedCompanyType, selectedCompanyLogo, selectedUnitId, selectedUnitName, selectedLotNo;
    /**
     * One map per account entry, appended by parseAccountsInfo.
     */
    ArrayList<HashMap<String, Object>> accountListItems = new ArrayList<>();
    private Intent targetIntent;

    /**
     * Stay empty unless the launching intent carries a "from" extra; they are forwarded unchanged
     * in targetIntent so the restarted home activity can route the same notification.
     */
    private String fromSource = "", callerName = "", notificationId = "", notificationTitle = "", notificationBody = "";
    /**
     * Lets onResume rerun CheckSession only after a real pause, because onCreate already starts
     * its own CheckSession for the first resume.
     */
    private boolean isPaused = false;

    /**
     * The report tab opens only when both flags are true: isDefectReportAllowed follows the
     * DEFECT_REPORT module setting and isReportDefectAllowed follows the REPORT_DEFECT_REPORT
     * system role.
     */
    private boolean isReportDefectAllowed = true;
    private boolean isDefectReportAllowed = true;

    /**
     * Kept so onDestroy can cancel the device-registration task.
     */
    AsyncTask<Void, Void, Boolean> initTask;

    private ProgressDialog progressDialog;

    /**
     * Snapshots of NotificationSettings state, refreshed in onCreate and at the start of
     * handleSettingUpdate before they are tested.
     */
    private boolean isPanicOrSirenkit = false, isModuleOrSystem = false, isDialogOnHold = false, isDialogTriggered = false;

    /**
     * Returns null until onCreate has run at least once.
     */
    public static Context getAppContext() {
        return CommitteeHomeActivityBM.appContext;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is stored and then shown on the platform action bar returned by getActionBar.
        this.title = title;
        getActionBar().setTitle(this.title);
    }

    /**
     * Tells the server which account the user now acts as. On success it saves a session for that
     * account and builds an intent for the home activity of that login type. It then chains into
     * fetchAccountSetting with that intent, so settings are loaded before the restart.
     */
    private class SetSelectedLoginTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String companyId;
        private final String propertyId;
        private final String loginType;
        private final String unitId;
        private final String lotNo;

        /**
         * Only action, token, companyId and propertyId go into the request; loginType, unitId and
         * lotNo are used after a successful response.
         */
        SetSelectedLoginTask(String pAction, String pToken, String pCompanyId, String pPropertyId, String pLoginType, String pUnitId, String pLotNo) {
            action = pAction;
            token = pToken;
            companyId = pCompanyId;
            propertyId = pPropertyId;
            loginType = pLoginType;
            unitId = pUnitId;
            lotNo = pLotNo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... strings) {
            // put replaces any value left under the same key by an earlier request on the shared
            // object.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);
            requestParams.put("iPropertyId", propertyId);

            responseData = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean is true only for the text "true" in any case, so a value such
            // as "1" counts as failure and nothing is saved.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!requestSuccess) {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (requestSuccess) {
                // Parameters match by position. Because setSelectedLogin passed the unit id as
                // propertyId and the unit name as unitId, the unit name fills blk and the unit id
                // fills unit, while selectedCompanyId fills both companyID and propertyID.
                saveSessionData(loginType, selectedCompanyId, selectedCloudCompanyId, "NEIGHBOUR", selectedCompanyType, selectedCompanyName, selectedCompanyId, selectedCompanyLogo, unitId, propertyId, selectedCompanyProfileId, lotNo);

                // Any other login type leaves targetIntent as it was.
                switch(loginType) {
                    case "OWNER":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
                        break;

                    case "STAFF":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
                        break;

                    case "RESIDENT":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, ResidenceHomeActivityBM.class);
                        break;

                    case "RESIDENTOWNER":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, ResidenceHomeActivityBM.class);
                        break;

                    case "COMMITTEE":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
                        break;

                    case "SECGUARD":
                    case "SECGUARDHS":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, SecurityHomeActivityBM.class);
                        break;
                }

                // typeid and type come from the CommonUtilities pending fields set in onCreate, so
                // the restarted activity sees the same notification routing data.
                targetIntent.putExtra("from", fromSource);
                targetIntent.putExtra("caller", callerName);
                targetIntent.putExtra("typeid", CommonUtilities.pendingNotificationId);
                targetIntent.putExtra("type", CommonUtilities.pendingNotificationType);
                targetIntent.putExtra("title", notificationTitle);
                targetIntent.putExtra("body", notificationBody);
                targetIntent.putExtra("profileids", profileIds);

                // a non-null intent skips the loading dialog
                fetchAccountSetting(targetIntent, loginType, selectedCompanyProfileId);
            }
        }
    }

    /**
     * Fetches the settings of one profile and reads each section of the first data item into
     * string fields that default to empty. On success it saves them; with a launch intent it
     * restarts into that activity, and without one it reloads the in-memory settings maps.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String profileId;
        private final Intent launchIntent;

        /**
         * Every field starts as an empty string, so a section that is absent for this login type,
         * or is "null", is saved as empty.
         */
        private String facilityAvailable = "", facilityRequiresBooking = "",smartLockAvailable = "", epiCameraAvailable = "", ble2Available = "";
        private String block = "", advEnabled = "", advSuspended = "", advSetting = "", advPopupFullscreen = "", advBottomBanner = "", advScrollerAdv = "", blockLevel = "";
        private String bleLiftAvailable = "", emergencyContact = "", panicEnabled = "", panicLatitude = "", panicLongitude = "", panicRadius = "";
        private String systemRole = "", moduleSetting = "", defectReportSetting = "", keyCollectionSetting = "";

        GetAccountSettingTask(String pAction, String pToken, String pType, Intent pLaunchIntent, String pProfileId) {
            action = pAction;
            token = pToken;
            type = pType;
            launchIntent = pLaunchIntent;
            profileId = pProfileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the standalone call shows a dialog; onPostExecute dismisses it under the same
            // condition, so show and dismiss stay paired.
            if (launchIntent == null) {
                CommonUtilities.showLoadingDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... strings) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iProfileId", profileId);

            responseData = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {

                try {
                    // A reference comparison; it passes because fetchAccountSetting always passes
                    // the getAccountSettingAction field itself.
                    if (action == getAccountSettingAction) {
                        accountData = new JSONArray(responseData.get("data").toString());
                        // Only the first element of data is read; an empty array throws here and
                        // is caught below, leaving every field at its default.
                        JSONObject currentDataItem = accountData.getJSONObject(0);

                        // On org.json, getString renders a JSON null as the text "null", so this
                        // test skips both JSON null and the literal string; a missing key throws
                        // and stops parsing the remaining sections.
                        if (!currentDataItem.getString("FACILITY").equalsIgnoreCase("null")) {
                            String facilityData = currentDataItem.getString("FACILITY");
                            // Each section is a string holding a JSON array whose first object
                            // carries the flags.
                            JSONArray facilityEntry = new JSONArray(facilityData);
                            JSONObject facilityInfo = facilityEntry.getJSONObject(0);
                            facilityAvailable = facilityInfo.getString("available");
                            facilityRequiresBooking = facilityInfo.getString("facilityRequireBooking");
                        }

                        if (!currentDataItem.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String smartLockData = currentDataItem.getString("SMART_LOCK");
                            JSONArray smartLockEntry = new JSONArray(smartLockData);
                            JSONObject smartLockInfo = smartLockEntry.getJSONObject(0);
                            smartLockAvailable = smartLockInfo.getString("available");
                        }

                        if (!currentDataItem.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String epiCameraData = currentDataItem.getString("EPI_CAMERA");
                            JSONArray epiCameraEntry = new JSONArray(epiCameraData);
                            JSONObject epiCameraInfo = epiCameraEntry.getJSONObject(0);
                            epiCameraAvailable = epiCameraInfo.getString("available");
                        }

                        if (!currentDataItem.getString("BLE2").equalsIgnoreCase("null")) {
                            String ble2Data = currentDataItem.getString("BLE2");
                            JSONArray ble2Entry = new JSONArray(ble2Data);
                            JSONObject ble2Info = ble2Entry.getJSONObject(0);
                            ble2Available = ble2Info.getString("available");
                        }

                        if (!currentDataItem.getString("IADV").equalsIgnoreCase("null")) {
                            String advData = currentDataItem.getString("IADV");
                            JSONArray advEntry = new JSONArray(advData);
                            JSONObject advInfo = advEntry.getJSONObject(0);
                            advEnabled = advInfo.getString("enable");
                            advSuspended = advInfo.getString("suspended");
                            // setting is read unconditionally, then parsed as a JSON object only
                            // when it is not "null"; only its three parts, not advSetting itself,
                            // are saved later.
                            advSetting = advInfo.getString("setting");

                            if (!advInfo.getString("setting").equalsIgnoreCase("null")) {
                                advSetting = advInfo.getString("setting");
                                JSONObject advSettings = new JSONObject(advSetting);
                                advPopupFullscreen = advSettings.getString("popup_fullscreen");
                                advBottomBanner = advSettings.getString("bottom_banner");
                                advScrollerAdv = advSettings.getString("scroller_adv");
                            }
                        }

                        if (!currentDataItem.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String bleLiftData = currentDataItem.getString("BLE_LIFT");
                            JSONArray bleLiftEntry = new JSONArray(bleLiftData);
                            JSONObject bleLiftInfo = bleLiftEntry.getJSONObject(0);
                            bleLiftAvailable = bleLiftInfo.getString("available");
                        }

                        // Emergency contact and panic data are read only for resident types, and
                        // block and system role only for OWNER or STAFF; for other types such as
                        // COMMITTEE those values save as empty strings.
                        if (type.equalsIgnoreCase("RESIDENTOWNER") || type.equalsIgnoreCase("RESIDENT")) {
                            if (!currentDataItem.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = currentDataItem.getString("EMERGENCY_CONTACT");
                            }

                            if (!currentDataItem.getString("PANIC").equalsIgnoreCase("null")) {
                                String panicData = currentDataItem.getString("PANIC");
                                JSONArray panicEntry = new JSONArray(panicData);
                                JSONObject panicInfo = panicEntry.getJSONObject(0);
                                panicEnabled = panicInfo.getString("enablePanic");
                                panicLatitude = panicInfo.getString("latitude");
                                panicLongitude = panicInfo.getString("longitude");
                                panicRadius = panicInfo.getString("radius");
                            }
                        }

                        if (type.equalsIgnoreCase("OWNER") || type.equalsIgnoreCase("STAFF")) {
                            if (!currentDataItem.getString("BLOCK").equalsIgnoreCase("null")) {
                                block = currentDataItem.getString("BLOCK");
                            }

                            if (!currentDataItem.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = currentDataItem.getString("SYSTEM_ROLE");
                                // fetchAccountSetting reset this flag to false before starting the
                                // task, so it is true again only if the response carried a system
                                // role.
                                CommonUtilities.isMenuAvailabilityLoaded = true;
                            }

                            if (!currentDataItem.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = currentDataItem.getString("BLOCK_LEVEL");
                            }
                        }

                        if (!currentDataItem.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = currentDataItem.getString("MODULE_SETTING");
                            // Like the menu flag, this becomes true only when the response carried
                            // a module setting.
                            CommonUtilities.isModuleSettingLoaded = true;
                        }

                        if (!currentDataItem.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReportSetting = currentDataItem.getString("DEFECT_REPORT");
                        }

                        if (!currentDataItem.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                            keyCollectionSetting = currentDataItem.getString("KEY_COLLECTION");
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is only logged; requestSuccess stays true, so onPostExecute
                    // still saves whatever fields were read before the failure.
                    e.printStackTrace();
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

            if (launchIntent == null) {
                CommonUtilities.dismissProgressDialog();
            }

            // Set on every completion, whether or not the request succeeded.
            CommonUtilities.isAdvertisementEnabled = true;

            if (requestSuccess) {
                // Arguments are matched by position to saveAccountSettings, so their order must
                // follow that method's parameter list.
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequiresBooking, smartLockAvailable, epiCameraAvailable, ble2Available, block, advEnabled, advSuspended, advPopupFullscreen, advBottomBanner, advScrollerAdv, bleLiftAvailable, emergencyContact, panicEnabled, panicLatitude, panicLongitude, panicRadius, systemRole, blockLevel, moduleSetting, defectReportSetting, keyCollectionSetting);
                CommonUtilities.isAutoRefreshEnabled = true;

                if (launchIntent != null) {
                    // finishAffinity closes this activity and those below it in the same affinity
                    // before the target starts, leaving the home activity for the new login type
                    // on its own.
                    finishAffinity();
                    startActivity(launchIntent);
                    finish();
                }
                else {
                    // Without a restart, the saved settings are reloaded into the in-memory maps
                    // so screens reading them see the new values.
                    accountSettingManager.loadMenuAvailability();
                    accountSettingManager.loadModuleSettings(getApplicationContext());
                    accountSettingManager.loadSystemRoles(getApplicationContext());
                }
            }
        }
    }

    /**
     * Only logs the connectivity state and changes nothing else.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected.
            boolean isConnected = ni != null && ni.isConnectedOrConnecting();
            Log.d(logTag, "isconnected: " + isConnected);
        }
    };

    /**
     * A request is made whenever the permission is not yet granted, including on a first launch.
     * Request code 102 has no result handler in this class.
     */
    private void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The result arrives asynchronously; onCreate continues without waiting for the user's
            // answer.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 102);
        }
    }

    /**
     * Receiving push messages
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            // The lock is released before the message below is handled.
            WakeLocker.release();

            // Only the display-message action is handled; the receiver is registered for that
            // action alone in onCreate.
            if (intent.getAction().equalsIgnoreCase("com.ixririx.ipjh.DISPLAY_MESSAGE")) {
                displayContent = intent.getExtras().getString("content");
                displayTitle = intent.getExtras().getString("title");
                displayType = intent.getExtras().getString("type");
                displayTypeId = intent.getExtras().getString("typeid");
                intent.getExtras().getString("profileids");
                intent.getExtras().getString("notificationid");

                // Messages without a type never reach handleSettingUpdate.
                if (displayType != null) {
                    handleSettingUpdate(displayType, displayTypeId);
                }
            }
        }
    };

    /**
     * Clears the stored session and writes a full one that keeps the current user's identity
     * fields (token, userId, name, gender, photo, account info) and takes the company, unit and
     * role values from the arguments.
     */
    private void saveSessionData(String role, String companyID, String rrc, String lot, String propertyType, String companyName, String propertyID, String companyLogoUrl, String blk, String unit, String profileId, String streetNo) {
        SessionManager session = new SessionManager(this);
        session.clearSession();
        session.saveFullSession(token, userId, companyID, rrc, lot, propertyType, role, userName, userGender, userIdLicense, companyName, propertyID, companyLogoUrl, userPhoto, accountsInfo, accountCount, blk, unit, profileId, streetNo);
    }

    /**
     * Shows the settings-update dialog only for SYSTEM_ROLE_UPDATE or MODULE_SETTING messages
     * while a dialog is triggered and not on hold. Clearing the trigger first means a second
     * identical broadcast shows nothing. Example: triggered true, on hold false, type
     * MODULE_SETTING gives one dialog.
     */
    private void handleSettingUpdate(String displayType0, String displayTypeId0) {
        // update the variables 1st
        isPanicOrSirenkit = notificationSettings.isPanicOrSirenkit();
        isModuleOrSystem = notificationSettings.isModuleOrSystem();
        isDialogOnHold = notificationSettings.isDialogOnHold();
        isDialogTriggered = notificationSettings.isDialogTriggered();

        if (displayType0.equalsIgnoreCase("SYSTEM_ROLE_UPDATE") || displayType0.equalsIgnoreCase("MODULE_SETTING")) {
            if (isDialogTriggered && !isDialogOnHold) {
                notificationSettings.clearDialogTriggered();
                CommonUtilities.showUpdateSettingDialog(this, displayType0, userType);
            }
        }
    }

    /**
     * accountsInfo is a JSON array of objects whose keys are user types and whose values are
     * strings holding JSON objects. Each key yields one item. For example, [{"RESIDENT":"{...}"}]
     * yields one item with userType "RESIDENT". The account matching the first notified profile id
     * is then logged into.
     */
    private void parseAccountsInfo() {
        // The session stores the literal text "null" when there is no account list, in which case
        // nothing is parsed or selected.
        if (!accountsInfo.equalsIgnoreCase("null")) {
            try {
                JSONArray jsonArray = new JSONArray(accountsInfo);

                for (int i = 0; i < jsonArray.length(); ++i) {
                    String currentJsonObject = "";
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Iterator<?> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        currentJsonObject = jsonObject.getString(key);
                        // The value is itself a string of JSON, so it is parsed a second time.
                        JSONObject accountSettings = new JSONObject(currentJsonObject);

                        String companyProfileId = accountSettings.getString("ProfileId");
                        String companyId = "", cloudCompanyId = "", companyType = "", companyName = "", companyLogo = "", unitId = "", unit = "", lotNo = "";

                        // COMPANY counts as absent when it is an empty string, UNIT when it is
                        // "null"; absent sections leave their fields as empty strings.
                        if (!accountSettings.getString("COMPANY").equalsIgnoreCase("")) {
                            String companyData = accountSettings.getString("COMPANY");
                            JSONObject companySettings = new JSONObject(companyData);

                            companyId = companySettings.getString("companyId");
                            cloudCompanyId = companySettings.getString("cloudCompanyId");
                            companyType = companySettings.getString("companyType");
                            companyName = companySettings.getString("companyName");
                            companyLogo = companySettings.getString("companyLogo");
                        }

                        if (!accountSettings.getString("UNIT").equalsIgnoreCase("null")) {
                            String unitData = accountSettings.getString("UNIT");
                            JSONObject unitSettings = new JSONObject(unitData);

                            unitId = unitSettings.getString("unitId");
                            unit = unitSettings.getString("unit");
                            lotNo = unitSettings.getString("lotNo");
                        }

                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("userType", key);
                        item.put("companyProfileId", companyProfileId);
                        item.put("companyId", companyId);
                        item.put("cloudCompanyId", cloudCompanyId);
                        item.put("companyType", companyType);
                        item.put("companyName", companyName);
                        item.put("companyLogo", companyLogo);
                        item.put("unitId", unitId);
                        item.put("unitName", unit);
                        item.put("lotNo", lotNo);

                        accountListItems.add(item);
                    }
                }

                // select the account matching the first profile ID
                if (!profileIds.equalsIgnoreCase("null")) {
                    JSONArray jsonProfileArray = new JSONArray(profileIds);
                    // Only the first profile id is used; an empty array throws and is caught
                    // below, so no login switch happens.
                    String firstProfileId = jsonProfileArray.getString(0);

                    for (int j = 0; j < accountListItems.size(); j++) {
                        String pattern = firstProfileId;
                        // Profile ids are compared ignoring case, and the break below makes the
                        // first matching account win.
                        if (pattern.equalsIgnoreCase((String) accountListItems.get(j).get("companyProfileId"))) {
                            selectedUserType = (String) accountListItems.get(j).get("userType");
                            selectedCompanyProfileId = firstProfileId;
                            selectedCompanyId = (String) accountListItems.get(j).get("companyId");
                            selectedCloudCompanyId = (String) accountListItems.get(j).get("cloudCompanyId");
                            selectedCompanyType = (String) accountListItems.get(j).get("companyType");
                            selectedCompanyName = (String) accountListItems.get(j).get("companyName");
                            selectedCompanyLogo = (String) accountListItems.get(j).get("companyLogo");
                            selectedUnitId = (String) accountListItems.get(j).get("unitId");
                            selectedUnitName = (String) accountListItems.get(j).get("unitName");
                            selectedLotNo = (String) accountListItems.get(j).get("lotNo");

                            // Arguments map by position to (companyId, propertyId, loginType,
                            // unitId, lotNo), so the unit id travels as propertyId and the unit
                            // name as unitId; if no account matches, no request is made.
                            setSelectedLogin(selectedCompanyId, selectedUnitId, selectedUserType, selectedUnitName, selectedLotNo);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // JSON errors end parsing and are only logged; any items already added stay in
                // accountListItems.
                Log.d(logTag, "Json error: " + e.getMessage());
            }
        }
    }

    /**
     * Requires a network and a compatible device; otherwise it dismisses any progress dialog and
     * shows a message instead of requesting. Both loaded flags are reset first so they turn true
     * only if the new response carries those sections.
     */
    public void fetchAccountSetting(Intent targetIntent, String type, String profileId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                CommonUtilities.isModuleSettingLoaded = false;
                CommonUtilities.isMenuAvailabilityLoaded = false;

                new GetAccountSettingTask(getAccountSettingAction, token, type, targetIntent, profileId).execute();

                // Runs as soon as the task is started, before its result arrives.
                CommonUtilities.pendingLogout = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Guarded the same way as fetchAccountSetting, with the same messages on failure.
     */
    public void setSelectedLogin(String companyId, String propertyId, String loginType, String unitId, String lotNo) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                new SetSelectedLoginTask(setSelectedLoginAction, token, companyId, propertyId, loginType, unitId, lotNo).execute();

                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Requests the unread count for the current profile with its own RequestParams. It then sets
     * the badge on tab index 2, the notifications tab: a count of 150 shows "99+" and 7 shows "7".
     * Counts of zero or less set no notification.
     */
    private void fetchNotificationCount() {
        AsyncTask<Void, Void, Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                WebService webService = new WebService();
                RequestParams request = new RequestParams();
                request.put("sAction", "getNotificationCount2");
                request.put("iProfileId", profileId);
                request.put("sToken", token);

                // A response without "data" leads to a NullPointerException in the parse below,
                // which is caught and logged; notificationCount then keeps its previous value.
                HashMap response = webService.invokeProjectService(request);

                try {
                    JSONObject jsonObject = new JSONObject(response.get("data").toString());
                    notificationCount = jsonObject.getInt("count");
                } catch (JSONException e) {
                    Log.e(logTag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(logTag, "Webservice getNotificationCount2 returns null. Error: " + e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                if (notificationCount > 0) {
                    AHNotification notification = notificationCount > 99
                            ? new AHNotification.Builder().setText("99+").build()
                            : new AHNotification.Builder().setText(String.valueOf(notificationCount)).build();

                    // bottomNavigation is the static view stored in onCreate, which runs before
                    // the first onResume that calls this.
                    CommonUtilities.bottomNavigation.setNotification(notification, 2);
                }
            }
        };

        CommonUtilities.executeAsyncTask(getNotificationCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        // Read elsewhere to know which home activity is in front.
        CommonUtilities.currentActivityName = logTag;
        CommitteeHomeActivityBM.appContext = this;

        // The session check runs asynchronously while the rest of onCreate continues.
        CheckSession task = new CheckSession(CommitteeHomeActivityBM.this);
        CommonUtilities.executeAsyncTask(task);

        setContentView(R.layout.activity_home_bottom_menu);
        CommonUtilities.setOrientationByScreenSize(this);

        // Keys must match those SessionManager stores; a missing key leaves the field null.
        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();

        userName = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        profileId = user.get("profileid");
        userIdLicense = user.get("userIdLicense");
        userGender = user.get("usergender");
        companyPropertyType = user.get("companypropertytype");
        accountsInfo = user.get("useraccountsinfo");
        accountCount = user.get("useraccountcount");

        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // deviceUuid is the identifier later sent with device registration.
        deviceUuid = CommonUtilities.getAndroidId(this);

        CommonUtilities.lastFragmentName = "ADMIN";
        accountSettingManager = new AccountSettingManager(getApplicationContext());
        // Cached settings are loaded into the CommonUtilities maps here, before the permission
        // checks below read them.
        accountSettingManager.loadMenuAvailability();
        accountSettingManager.loadModuleSettings(getApplicationContext());
        accountSettingManager.loadSystemRoles(getApplicationContext());
        accountSettingManager.getAccountSettingsMap();

        // request permission to allow notification on android 13.0 above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission();
        }

        // The module map is consulted only when it has entries; an empty map leaves the report tab
        // allowed.
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (!CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT").isEnabled()) {
                isDefectReportAllowed = false;
            }
        }

        // The role check runs only when the module is allowed and the menu availability has been
        // loaded.
        if (isDefectReportAllowed && CommonUtilities.isMenuAvailabilityLoaded) {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").isAllowed()) {
                    isReportDefectAllowed = false;
                }
            }
        }

        // setup push notification here
        notificationSettings = new NotificationSettings(getApplicationContext());
        // update the variables
        isPanicOrSirenkit = notificationSettings.isPanicOrSirenkit();
        isModuleOrSystem = notificationSettings.isModuleOrSystem();
        isDialogOnHold = notificationSettings.isDialogOnHold();
        isDialogTriggered = notificationSettings.isDialogTriggered();
        // Records this activity as the one currently handling notifications.
        notificationSettings.saveActivityName(logTag);

        // A pending module or system change that was triggered and is not on hold shows its dialog
        // at startup; "MS" together with the user type selects which dialog type is pending.
        if (isModuleOrSystem && !isDialogOnHold) {
            if (isDialogTriggered) {
                notificationSettings.clearDialogTriggered();
                CommonUtilities.showUpdateSettingDialog(this, notificationSettings.findPendingDialogType("MS", userType), userType);
            }
        }

        // On an emulator the receiver is not registered, no Firebase token is read, and the status
        // bar keeps its default colour.
        if (!CommonUtilities.isEmulator()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; both branches
                    // register the same way.
                    ContextCompat.registerReceiver(this, notificationReceiver, new IntentFilter("com.ixririx.ipjh.DISPLAY_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
                } else {
                    ContextCompat.registerReceiver(this, notificationReceiver, new IntentFilter("com.ixririx.ipjh.DISPLAY_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            regId = FirebaseInstanceId.getInstance().getToken();
            // A token that is not generated yet is treated as empty, so device registration is
            // skipped.
            if (regId == null) {
                regId = "";
            }

            Log.i(logTag, "Device registered: regId = " + regId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Colours the status bar with the action bar background; needs the
                // system-bar-backgrounds flag set and translucency cleared first.
                window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
            }
        }

        // A final reference so the anonymous task can pass this activity to registerDevice.
        final CommitteeHomeActivityBM activity = this;

        // Assigns five CommonUtilities fields and passes them, with the token, regId and
        // deviceUuid, to registerDevice in that order. For example, userId "42" makes reportUrl
        // "EPIC_42". The server is contacted only when regId is non-empty.
        initTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                CommonUtilities.apiUrl = "android";
                CommonUtilities.reportUrl = "EPIC_" + userId;
                CommonUtilities.clientCode = "Y";
                CommonUtilities.imageUrl = Build.MODEL;
                CommonUtilities.appBaseUrl = deviceUuid;

                try {
                    if (!regId.equals("")) {
                        ServerUtilities.registerDevice(activity, token, CommonUtilities.apiUrl, CommonUtilities.reportUrl, CommonUtilities.clientCode, CommonUtilities.imageUrl, regId, deviceUuid);
                    }
                } catch (NullPointerException err) {
                    if (regId == null) {
                        Log.i(logTag, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(logTag, "Please check this error:" + err);
                    }
                }

                return null;
            }
        };

        CommonUtilities.executeAsyncTask(initTask);

        getLayoutInflater();
        // The root view is handed to the keyboard-visibility observer below.
        View view = findViewById(R.id.ll_main);

        photoImageView = (ImageView) findViewById(R.id.img_photo);
        notificationLoadingLayout = (RelativeLayout) findViewById(R.id.rl_notification_loading);
        dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);
        bottomNavLayout = (LinearLayout) findViewById(R.id.ll_bnve);
        // Stored in a static field so fragments and fetchNotificationCount can reach the bar; it
        // must be set before setupBottomNavigation and the first onResume.
        CommonUtilities.bottomNavigation = (AHBottomNavigation) findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);

        if (CommonUtilities.notificationToggles.isEmpty()) {
            // Toggles are built once and reused by later instances.
            CommonUtilities.initNotificationToggles();
        }

        CommonUtilities.observeKeyboardVisibility(view);

        // Create items
        AHBottomNavigationItem tab1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        // The order of the four addItem calls fixes the indexes 0 to 3 that the tab listener and
        // setCurrentItem calls use.
        AHBottomNavigationItem tab2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_report).toUpperCase(), getResources().getDrawable(R.drawable.tab_defect), getResources().getColor(R.color.white));
        AHBottomNavigationItem tab3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        AHBottomNavigationItem tab4 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        // Add items
        CommonUtilities.bottomNavigation.addItem(tab1);
        CommonUtilities.bottomNavigation.addItem(tab2);
        CommonUtilities.bottomNavigation.addItem(tab3);
        CommonUtilities.bottomNavigation.addItem(tab4);

        // Styling only: 9 sp titles on a dark bar, white accent for the active tab, grey for
        // inactive tabs, titles always shown.
        CommonUtilities.bottomNavigation.setTitleTextSize(9.0f, 9.0f);
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Attached before the routing below, so it is in place before any setCurrentItem call.
        setupBottomNavigation();

        // Runs only on a fresh start; on recreation the fragment manager restores the shown
        // fragment instead.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                String from = extras.getString("caller");
                fromSource = "";
                profileIds = "";

                // Notification extras are copied only when "from" is present; otherwise fromSource
                // and profileIds stay empty.
                if (extras.containsKey("from")) {
                    fromSource = extras.getString("from");
                    profileIds = extras.getString("profileids");
                    notificationId = extras.getString("notificationid");

                    callerName = from;
                    CommonUtilities.pendingNotificationId = extras.getString("typeid");
                    CommonUtilities.pendingNotificationType = extras.getString("type");
                    notificationTitle = extras.getString("title");
                    notificationBody = extras.getString("body");
                }

                // The ten VISIT_ extras are copied unchanged into the arguments of the second
                // pre-registration page.
                if (from.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                    String visitCompanyId = extras.getString("VISIT_COMPANY_ID");
                    String visitCompanyName = extras.getString("VISIT_COMPANY_NAME");
                    String visitPersonId = extras.getString("VISIT_PERSON_ID");
                    String visitPersonName = extras.getString("VISIT_PERSON_NAME");
                    String visitPersonEmail = extras.getString("VISIT_PERSON_EMAIL");
                    String visitUnitId = extras.getString("VISIT_UNIT_ID");
                    String visitUnitNo = extras.getString("VISIT_UNIT_NO");
                    String visitBlock = extras.getString("VISIT_BLOCK");
                    String visitLevel = extras.getString("VISIT_LEVEL");
                    String visitStreet = extras.getString("VISIT_STREET");

                    PreRegistration2Fragment preRegistration2Fragment = new PreRegistration2Fragment();
                    Bundle args3 = new Bundle();
                    args3.putString("VISIT_COMPANY_ID", visitCompanyId);
                    args3.putString("VISIT_COMPANY_NAME", visitCompanyName);
                    args3.putString("VISIT_PERSON_ID", visitPersonId);
                    args3.putString("VISIT_PERSON_NAME", visitPersonName);
                    args3.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                    args3.putString("VISIT_UNIT_ID", visitUnitId);
                    args3.putString("VISIT_UNIT_NO", visitUnitNo);
                    args3.putString("VISIT_BLOCK", visitBlock);
                    args3.putString("VISIT_LEVEL", visitLevel);
                    args3.putString("VISIT_STREET", visitStreet);

                    preRegistration2Fragment.setArguments(args3);
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, preRegistration2Fragment).commit();

                    Log.d(logTag, "Redirected login from ----->" + from);
                }
                else if (from.equalsIgnoreCase("SettingFragment")) {
                    // Highlights the More tab (index 3), then shows the settings page in the
                    // container.
                    CommonUtilities.bottomNavigation.setCurrentItem(3);

                    Fragment fragment = new SettingFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();
                }
                else if (from.equalsIgnoreCase("EditProfileFragment")) {
                    Fragment fragmentHome = new MoreUserMenuFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", from);
                    fragmentHome.setArguments(args);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragmentHome)
                            .commit();
                }
                else if (from.equalsIgnoreCase("NotificationDialogActivity")) {
                    // Opens the home fragment with the panic id from the notification dialog.
                    CommonUtilities.isRefreshing = true;
                    String panicId = extras.getString("panicid");

                    Fragment fragmentHome = new CommitteeHomeBottomMenuFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", from);
                    args.putString("FRAGMENT_FROM_ROOT", logTag);
                    args.putString("PanicId", panicId);
                    fragmentHome.setArguments(args);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragmentHome)
                            .commit();
                }
                else if (from.equalsIgnoreCase("UpdateSettingDialog")) {
                    // Closes the pending module in NotificationSettings before showing home.
                    notificationSettings.closeModule();

                    Fragment fragmentHome = new CommitteeHomeBottomMenuFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragmentHome)
                            .commit();
                }
                else if (from.equalsIgnoreCase("MyFirebaseMessagingService")) {
                    // Stops showing the notification with this id.
                    notificationSettings.turnOffShowingNotification(notificationId);

                    // account settings are not loaded yet, so reload them and switch to the notified profile
                    if (!CommonUtilities.isAutoRefreshEnabled) {
                        // The loading overlay stays visible; the success path ends by restarting
                        // into another activity instead of hiding it.
                        notificationLoadingLayout.setVisibility(View.VISIBLE);

                        accountSettingManager = new AccountSettingManager(getApplicationContext());
                        // A fresh manager is cleared so stale settings of the previous profile are
                        // not reused while the notified profile is selected.
                        accountSettingManager.clearAll();

                        parseAccountsInfo();
                    }
                    else {
                        // A notification type toggled "Y" is opened directly; any other type shows
                        // its title and body in a dialog over the home page. Example: toggles
                        // {"ANNOUNCEMENT":"Y"} with type and fromSource ANNOUNCEMENT queue the
                        // announcement module and open home.
                        if (CommonUtilities.notificationToggles.containsKey(CommonUtilities.pendingNotificationType)
                                && CommonUtilities.notificationToggles.get(CommonUtilities.pendingNotificationType).equalsIgnoreCase("Y")) {
                            CommonUtilities.isRefreshing = true;

                            if (fromSource.equalsIgnoreCase("NOTIFICATION")) {
                                // Index 2 is the notifications tab.
                                CommonUtilities.bottomNavigation.setCurrentItem(2);
                            }
                            else if (fromSource.equalsIgnoreCase("ANNOUNCEMENT")) {
                                CommonUtilities.hasPendingModule = true;
                                // The home fragment sees hasPendingModule and the queued module
                                // name when it opens.
                                CommonUtilities.pendingModules.add("ANNOUNCEMENT");
                                Fragment fragmentHome = new CommitteeHomeBottomMenuFragment();
                                Bundle args = new Bundle();
                                args.putString("FRAGMENT_FROM", logTag);
                                fragmentHome.setArguments(args);

                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.frame_container, fragmentHome)
                                        .commit();
                            }
                        }
                        else {
                            dialogLayout.setVisibility(View.VISIBLE);
                            // The dialog is drawn inside dialogLayout, made visible just before.
                            CommonUtilities.showNotificationDialog(this, notificationTitle, notificationBody, false, dialogLayout);

                            Fragment fragmentHome = new CommitteeHomeBottomMenuFragment();
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.frame_container, fragmentHome)
                                    .commit();
                        }
                    }
                }
                else {
                    // Any other caller opens the home page.
                    Fragment fragmentHome = new CommitteeHomeBottomMenuFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragmentHome)
                            .commit();
                }
            }
            // no extras: open the home page
            else {
                Fragment fragmentHome = new CommitteeHomeBottomMenuFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragmentHome)
                        .commit();
            }

            // -1 matches no tab, so the first selection after start, even of Home at index 0,
            // always opens its fragment; the field's default 0 would ignore a first tap on Home.
            resetTabIndex();
        }
    }

    public void resetTabIndex() {
        currentTabIndex = -1;
    }

    /**
     * Maps tab index to a new fragment. It opens the fragment only when the index differs from the
     * one currently shown, first emptying the back stack so each tab starts fresh.
     */
    public void setupBottomNavigation() {
        // Set listeners according to the selected menu item
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int itemViewId, boolean selected) {
                // Stays null when access is denied, which skips the transaction below.
                Fragment selectedFragment = null;

                switch (itemViewId) {
                    // Menu Home
                    case 0:
                        selectedTabIndex = 0;
                        selectedFragment = new CommitteeHomeBottomMenuFragment();
                        break;

                    // Menu Report
                    case 1:
                        // A denied report tap shows the access-denied dialog and leaves
                        // selectedTabIndex and currentTabIndex unchanged.
                        if (isDefectReportAllowed) {
                            if (isReportDefectAllowed) {
                                selectedTabIndex = 1;
                                selectedFragment = new DefectReportListingFragment();
                                Bundle args2 = new Bundle();
                                args2.putString("FRAGMENT_FROM", logTag);
                                selectedFragment.setArguments(args2);
                            } else {
                                CommonUtilities.showAccessDeniedDialog(CommitteeHomeActivityBM.this);
                            }
                        } else {
                            CommonUtilities.showAccessDeniedDialog(CommitteeHomeActivityBM.this);
                        }

                        break;

                    // Menu Notification
                    case 2:
                        // Index 2 matches the position that fetchNotificationCount badges.
                        selectedTabIndex = 2;
                        selectedFragment = new NotificationFragment();
                        Bundle args3 = new Bundle();
                        args3.putString("FRAGMENT_FROM", logTag);
                        break;

                    // Menu More
                    case 3:
                        selectedTabIndex = 3;
                        selectedFragment = new MoreUserMenuFragment();
                        break;
                }

                // Handle duplicated fragment
                if (currentTabIndex != selectedTabIndex && selectedFragment != null) {
                    // Update current tab
                    currentTabIndex = selectedTabIndex;
                    FragmentManager fm = getSupportFragmentManager();

                    // Clear back stack when bottom navigation page changed
                    if (fm.getBackStackEntryCount() > 0) {
                        // Popping inclusively from the first entry's id removes every entry; with
                        // three entries on the stack, all three go.
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    // Open new fragment
                    fm.beginTransaction()
                            .replace(R.id.frame_container, selectedFragment)
                            .commit();
                }

                // Returning true accepts the selection in the bar.
                return true;
            }
        });
    }

    /**
     * Runs before onCreate and wraps the base context with the saved language, so resources
     * resolve in that language. A missing preference falls back to "EN".
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        // apply the saved language
        SharedPreferences langPrefs = newBase.getSharedPreferences("iPjHAppPref", MODE_PRIVATE);
        String lang_code= langPrefs.getString("languageCode", "EN");
        Context context = LocaleHelper.setLocale(newBase, lang_code);
        Log.d(logTag, "lang_code" + lang_code);

        super.attachBaseContext(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // No extra handling; configuration changes fall through to the superclass.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * With a back stack, one entry is popped per press. Only PanicEventDetailsNewFragment at depth
     * one does extra work first, the other listed fragments doing none. With no back stack, the
     * Home tab is selected, and on the home fragment two presses within 2000 ms exit.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        Log.d(logTag, "count: " + fm.getBackStackEntryCount() + " frag: " + currentFragment);

        if (fm.getBackStackEntryCount() > 0) {
            if (fm.getBackStackEntryCount() == 1) {
                if (currentFragment instanceof UnitBlockStreetListFragment || currentFragment instanceof CommitteeMemberFragment) {
                    // nothing to do before popping the back stack
                }
                else if (currentFragment instanceof TabSecurityCompanyInfoFragment) {
                    // nothing to do before popping the back stack
                } else if (currentFragment instanceof TabVisitorFragment) {
                    // nothing to do before popping the back stack
                }
                else if (currentFragment instanceof AdminFacilityBookingFragment || currentFragment instanceof TabEPollingFragment || currentFragment instanceof AnnouncementNewFragment
                        || currentFragment instanceof ImportantDocumentTabFragment || currentFragment instanceof ImportantContactTabFragment || currentFragment instanceof SearchNeighbourhoodFragmentNew
                        || currentFragment instanceof TabMyVisitsInfoFragment || currentFragment instanceof SettingFragment || currentFragment instanceof UserProfileFragment || currentFragment instanceof PollListingFragment
                        || currentFragment instanceof EventListingFragment || currentFragment instanceof NeighbourhoodInformationFragmentNew || currentFragment instanceof TabReportFragment
                        || currentFragment instanceof DoorAccessListingFragment || currentFragment instanceof LiftAccessListingFragment || currentFragment instanceof EmergencyHistoryAGFragment
                        || currentFragment instanceof CameraListingFragment || currentFragment instanceof VisitorPreRegisterNewFragment || currentFragment instanceof VisitorBlacklistedNewFragment
                        || currentFragment instanceof VisitorCheckedInNewFragment || currentFragment instanceof VisitorHistoryFragment || currentFragment instanceof KeyCollectionMainFragment
                        || currentFragment instanceof DefectReportListingFragment || currentFragment instanceof DefectReportDetailsFragment || currentFragment instanceof DefectReportAddFragment
                        || currentFragment instanceof FeedbackInquiryListingFragment || currentFragment instanceof ReportDetailFragmentNew) {
                    // nothing to do before popping the back stack
                }
                else if (currentFragment instanceof PanicEventDetailsNewFragment) {
                    // Shows any pending module or system dialog when leaving panic details,
                    // without the on-hold test that onCreate applies.
                    if (notificationSettings.isModuleOrSystem()) {
                        notificationSettings.clearDialogTriggered();
                        CommonUtilities.showUpdateSettingDialog(this, notificationSettings.findPendingDialogType("MS", userType), userType);
                    }
                }
            } else if (fm.getBackStackEntryCount() == 2) {
                if (currentFragment instanceof VisitorProfileFragment || currentFragment instanceof AdminFacilityBookingDetailsFragment ||
                            currentFragment instanceof PollResultFragment || currentFragment instanceof ViewAnnouncementFragment || currentFragment instanceof SecurityUserProfileFragment ||
                        currentFragment instanceof UnitListFragment || currentFragment instanceof AdvanceSearchMyVisitFragment || currentFragment instanceof MyVisitDetail2 ||
                        currentFragment instanceof VotingFragment || currentFragment instanceof PreRegistration1Fragment || currentFragment instanceof UserEditProfileFragment ||
                        currentFragment instanceof NewPoll2Fragment || currentFragment instanceof PollDetailFragment || currentFragment instanceof PollResultNewFragment ||
                        currentFragment instanceof EventAddEditFragment || currentFragment instanceof EventDetailsFragment || currentFragment instanceof ReportListingFragment ||
                        currentFragment instanceof TermsOfUseFragment || currentFragment instanceof WebviewFragment || currentFragment instanceof HelpFragment || currentFragment instanceof AboutFragment
                        || currentFragment instanceof EditAnnouncementFragment || currentFragment instanceof PanicEventDetailsNewFragment || currentFragment instanceof EditSecurityCompanyFragment
                        || currentFragment instanceof SearchNeighbourhoodFilterFragment || currentFragment instanceof VisitorHistoryFragment || currentFragment instanceof CameraSelectionFragment
                        || currentFragment instanceof PreRegistration1FragmentNew || currentFragment instanceof VisitorPreRegisterNewFragment || currentFragment instanceof VisitorBlacklistedNewFragment
                        || currentFragment instanceof VisitorCheckedInNewFragment || currentFragment instanceof VPHistoryFragment || currentFragment instanceof UserGuideListingFragment
                        || currentFragment instanceof AdminUserGuideListingFragment) {
                }
            } else if (fm.getBackStackEntryCount() == 3) {
                if (currentFragment instanceof VisitorHistoryFragment || currentFragment instanceof VisitorPreRegisterNewFragment ||
                        currentFragment instanceof VisitorBlacklistedNewFragment || currentFragment instanceof VisitorCheckedInNewFragment) {

                }
            }

            fm.popBackStack();
        } else {
            // Highlights the Home tab before deciding whether to exit or show home.
            CommonUtilities.bottomNavigation.setCurrentItem(0);

            if (currentFragment instanceof CommitteeHomeBottomMenuFragment) {
                // Example: a press at 10000 ms shows the toast and records 10000; a press at 11500
                // exits because 12000 > 11500; a press at 12500 would show the toast again.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                    finish();

                    if (CommonUtilities.isLoggingOut) {
                        // During logout every activity in the affinity is closed, and the flag is
                        // reset so later exits behave normally.
                        this.finishAffinity();
                        CommonUtilities.isLoggingOut = false;
                    }
                }
                else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                }

                // Updated after either branch, so each press restarts the 2000 ms window.
                lastBackPressTime = System.currentTimeMillis();
            }
            else {
                // A non-home fragment with an empty back stack is replaced by the home fragment.
                Fragment fragmentHome = new CommitteeHomeBottomMenuFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragmentHome)
                        .commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        isForeground = false;
        if (initTask != null) {
            // Cancelling with true allows the running registration thread to be interrupted.
            initTask.cancel(true);
        }

        try {
            // the network receiver is never registered, so it is unregistered last
            unregisterReceiver(notificationReceiver);
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            // On an emulator notificationReceiver was never registered, so the first call throws
            // and the error is only logged; super.onDestroy still runs in the finally block.
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells onResume to recheck the session after returning.
        isPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the badge on every resume, including the first one after onCreate.
        fetchNotificationCount();

        // Skipped on the first resume, since onCreate already started a session check.
        if (isPaused) {
            isPaused = false;
            CheckSession task = new CheckSession(this);
            CommonUtilities.executeAsyncTask(task);
        }

        isForeground = true;
    }
}
