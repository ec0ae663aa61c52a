/*
 * Acts as the launch screen: it makes sure the local country and time zone tables are filled, then
 * sends the user to login or to a home screen. onCreate treats a missing "i-PjH" database file as
 * a reason to clear and refetch both tables. Otherwise it fetches only empty tables and, when
 * online, asks GetChecksum whether the country data changed; that task's result then routes the
 * user. routeUser reads the session, logs out sessions that fail the account-count check, picks a
 * home screen by user type and applies the stored language. After 500 ms it either fetches account
 * settings (GetAccountSettingTask saves them and opens home) or routes offline from cached
 * availability flags. The splashPending flag is shared by every path that schedules the delayed
 * login, and request, response and success are shared by the settings and logout tasks.
 */
package com.ixririx.ipjh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.appKilled.AppKilledService;
import com.ixririx.ipjh.bean.Checksum;
import com.ixririx.ipjh.bean.CompanyTimeZone;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.entity.NotificationSettings;
import com.ixririx.ipjh.fcm.NotificationUtils;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Every background task below is an inner class, so each one reads and writes this activity's
 * fields (db, session, splashPending, request, response, success) directly rather than getting
 * them passed in.
 */
public class SplashScreenActivity extends Activity
{

    SessionManager session;
    /**
     * Pause, in milliseconds, that the Timer paths in onCreate, GetCountry, GetTimeZone and
     * GetChecksum wait before finishing this screen and opening login.
     */
    long delayMillis = 1000;
    ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    /**
     * Built at field initialisation with this activity as context; background tasks insert through
     * it from worker threads, and onCreate reads through it on the UI thread.
     */
    DatabaseHandler db = new DatabaseHandler(this);
    /**
     * Static, so other classes can read it: routeUser sets it true once a home screen is chosen
     * and false when it forces a logout.
     */
    public static boolean loggedIn = false;

    private SharedPreferences prefs;
    private String languageCode;
    private Locale locale;
    private String userType, companyId, token, profileId;
    private Intent serviceIntent;
    private AccountSettingManager accountSettings;
    private NotificationSettings notificationSettings;
    private Intent homeIntent = null;
    /**
     * Stays 1 unless the session holds "useraccountcount", which routeUser parses into it.
     */
    private int accountCount = 1;

    /**
     * success and response are written by GetAccountSettingTask and Logout on their worker
     * threads; errorMessage is written only by GetChecksum when the server reports failure and
     * read in its onPostExecute.
     */
    Boolean success;
    String errorMessage;
    HashMap<String, Object> response;

    /**
     * Starts true and is set false by whichever path first schedules the delayed login or handles
     * the offline case, so later task completions skip that step.
     */
    private boolean splashPending = true;
    /**
     * One parameter object shared by GetAccountSettingTask and Logout; each only adds keys, so
     * keys put by one stay in the request the other sends, for example sType and iProfileId after
     * a settings fetch.
     */
    RequestParams request = new RequestParams();

    /**
     * Filled in onCreate from values saved by an earlier run and read by readAvailabilityFlags
     * before any fresh fetch, so offline routing uses the last saved settings.
     */
    private HashMap<String, String> settings = new HashMap<>();
    /**
     * The three availability flags start false and readAvailabilityFlags only ever sets them to
     * true; nothing here resets them.
     */
    private boolean doorAvailable = false;
    private boolean liftAvailable = false;
    private boolean gateAvailable = false;

    /**
     * Static reference to this activity, set in onCreate and handed out by getAppContext; it is
     * null until the first onCreate.
     */
    static Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this line has to stay above
        // the layout call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonUtilities.setOrientationByScreenSize(this);
        CommonUtilities.currentActivityName = "SplashScreen";
        appContext = this;

        setContentView(R.layout.splash_screen);
        Log.d("SplashScreen", "content view set");
        session = new SessionManager(getApplicationContext());
        prefs = getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        accountSettings = new AccountSettingManager(getApplicationContext());
        // Base URLs are switched only in offline mode, using the live-or-test choice stored in the
        // account settings.
        if (CommonUtilities.isOfflineMode) {
            if (accountSettings.isLiveServer()) {
                CommonUtilities.useProductionUrls();
            } else {
                CommonUtilities.useTestUrls();
            }
        }

        // Read here so readAvailabilityFlags, called later from routeUser, already has the saved
        // map.
        settings = accountSettings.getAccountSettingsMap();
        Log.d("SplashScreen", "setting: " + settings);

        serviceIntent = new Intent(getApplicationContext(), AppKilledService.class);
        // The AppKilledService is started each time this screen is created, before any routing
        // decision.
        startService(serviceIntent);

        notificationSettings = new NotificationSettings(getApplicationContext());

        // Only a device whose model string matches this exactly (ignoring case) gets the home-key
        // system setting changed.
        if (Build.MODEL.equalsIgnoreCase("Android Handheld Terminal"))
            enableHomeKeyToApp();

        // The database file's presence is the only test for whether lookup data was ever stored;
        // status is only logged at the end.
        File file = getApplicationContext().getDatabasePath("i-PjH");
        String status = file.exists() ? "Found" : "Not Found";

        // No database file: both tables are cleared and refetched. No GetChecksum runs on this
        // path, so routing comes only from GetCountry and GetTimeZone, which finish the screen and
        // open login only for a user who is not logged in.
        if (!file.exists()) {
            clearCountries();
            executeIfOnline(new GetCountry());
            clearTimeZones();
            executeIfOnline(new GetTimeZone());
        } else {
            // Existing database: only a table with no rows is refetched, and no clear is needed
            // because it is already empty.
            if (!hasCountries())
                executeIfOnline(new GetCountry());
            if (!hasTimeZones())
                executeIfOnline(new GetTimeZone());

            // Online, the country checksum task decides routing in its onPostExecute. Offline, a
            // logged-in user is routed at once and anyone else gets the delayed login.
            if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this))
                executeIfOnline(new GetChecksum("country"));
            else
                if (session.isLoggedIn())
                    routeUser();
                else {
                    // Show the splash screen briefly before opening the login screen
                    if(splashPending)
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                finish();
                                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                        }, delayMillis);
                    // Cleared right after scheduling so a later task completion does not schedule
                    // a second login screen.
                    splashPending = false;
                }
        }

        Log.i("Database", status);
    }

    public boolean hasCountries() {
        // True when at least one country row is stored; an empty list makes onCreate fetch
        // countries.
        ArrayList<Country> countries = db.getCountries();
        return countries.size() > 0;
    }

    /**
     * Any exception while reading time zones counts as an empty table, so onCreate then fetches
     * them again.
     */
    public boolean hasTimeZones() {
        ArrayList<CompanyTimeZone> companyTimeZones;
        try {
            companyTimeZones = db.getTimeZones();
            return companyTimeZones.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a Locale from the given language code and writes it into this activity's Resources
     * configuration, so strings loaded afterwards follow that language.
     */
    public void setAppLocale(String localeCode)
    {
        locale = new Locale(localeCode);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Reads the "sys.home_key_to_app" system setting (default 0 when absent) and writes 1 only
     * when it is not already 1, so a repeat launch does not write it again.
     */
    public void enableHomeKeyToApp()
    {
        int home_key_enable = Settings.System.getInt(getContentResolver(), "sys.home_key_to_app", 0);

        if (home_key_enable != 1)
            Settings.System.putInt(getContentResolver(), "sys.home_key_to_app", 1);
    }

    /**
     * Returns the activity saved in onCreate, or null before any SplashScreenActivity has been
     * created.
     */
    public static Context getAppContext()
    {
        return appContext;
    }

    /**
     * Chooses where a logged-in session goes. Sessions that fail the account check are logged out
     * and this screen finishes. Otherwise it sets homeIntent and the locale, marks the user logged
     * in, and after 500 ms fetches settings online or routes from cached flags offline.
     */
    private void routeUser()
    {
        // Values are cast to String below, so the session must store these keys as strings.
        HashMap<String, ?> user = session.getUserDetails();

        userType = (String) user.get("usertype");
        companyId = (String) user.get("companyid");
        token = (String) user.get("token");
        profileId = (String) user.get("profileid");

        Log.d("SplashScreen", "user: " + user.keySet());

        // Example: "useraccountcount" = "3" with no company id forces a logout; "1" with no
        // company id, or "3" with one, continues. A session with no count at all is always logged
        // out.
        if (user.get("useraccountcount") != null) {
            // Integer.parseInt throws NumberFormatException if the stored count is not a plain
            // integer.
            accountCount = Integer.parseInt((String) user.get("useraccountcount"));
            if (accountCount > 1 && companyId == null) {
                // The server logout runs asynchronously; the local clear-down below does not wait
                // for it.
                new Logout(token).execute();
                SplashScreenActivity.loggedIn = false;
                new AccountSettingManager(SplashScreenActivity.this).clearAll();
                new SessionManager(SplashScreenActivity.this).logoutAndRedirect();

                CommonUtilities.isSessionExpired = false;
                // The session timer is cancelled only when one exists, since it may never have
                // been started.
                if (CommonUtilities.sessionTimer != null)
                    CommonUtilities.sessionTimer.cancel();
                NotificationUtils.cancelAllNotifications(SplashScreenActivity.this);
                finish();
                return;
            }
        } else {
            new Logout(token).execute();
            SplashScreenActivity.loggedIn = false;
            new AccountSettingManager(SplashScreenActivity.this).clearAll();
            new SessionManager(SplashScreenActivity.this).logoutAndRedirect();

            CommonUtilities.isSessionExpired = false;
            if (CommonUtilities.sessionTimer != null)
                CommonUtilities.sessionTimer.cancel();
            NotificationUtils.cancelAllNotifications(SplashScreenActivity.this);
            finish();
            return;
        }

        // Uses the settings saved by an earlier run, read in onCreate, not the ones fetched later
        // in this launch.
        readAvailabilityFlags();

        // Security guards have their own home; any other user type leaves homeIntent null.
        switch (userType) {
            case "OWNER":
            case "STAFF":
                // set CommitteeHomeActivityBM.java as home screen
                homeIntent = new Intent(SplashScreenActivity.this, CommitteeHomeActivityBM.class);
                break;

            case "RESIDENT":
            case "RESIDENTOWNER":
                // set ResidenceHomeActivityBM.java as home screen
                homeIntent = new Intent(SplashScreenActivity.this, ResidenceHomeActivityBM.class);
                break;

            case "COMMITTEE":
                // set CommitteeHomeActivityBM.java as home screen
                homeIntent = new Intent(SplashScreenActivity.this, CommitteeHomeActivityBM.class);
                break;

            case "SECGUARD":
            case "SECGUARDHS":
                homeIntent = new Intent(SplashScreenActivity.this, SecurityHomeActivityBM.class);
                break;

            default:
                break;
        }

        // An unset language code becomes "", which is not "EN" and matches none of the codes
        // below, so it falls through to "en".
        languageCode = prefs.getString("languageCode", "");

        // Comparison ignores case; for example a stored "sp" gives setAppLocale("es") and an
        // unknown "FR" gives "en".
        if (!languageCode.equalsIgnoreCase("EN")) {
            if (languageCode.equalsIgnoreCase("SP"))
                setAppLocale("es");
            else if (languageCode.equalsIgnoreCase("IN"))
                setAppLocale("in");
            else if (languageCode.equalsIgnoreCase("MY"))
                setAppLocale("ms");
            else if (languageCode.equalsIgnoreCase("SC"))
                setAppLocale("zh");
            else if (languageCode.equalsIgnoreCase("TC"))
                setAppLocale("za");
            else if (languageCode.equalsIgnoreCase("TH"))
                setAppLocale("th");
            else if (languageCode.equalsIgnoreCase("AR"))
                setAppLocale("ar");
            else if (languageCode.equalsIgnoreCase("VI"))
                setAppLocale("vi");
            else if (languageCode.equalsIgnoreCase("HI"))
                setAppLocale("hi");
            else if (languageCode.equalsIgnoreCase("TK"))
                setAppLocale("tr");
            else if (languageCode.equalsIgnoreCase("NE"))
                setAppLocale("ne");
            else
                setAppLocale("en");
        } else
            setAppLocale("en");

        // Both flags are set before the timer starts, so they already hold when
        // fetchAccountSettings or the offline branch runs.
        SplashScreenActivity.loggedIn = true;
        CommonUtilities.moduleSettingPending = true;

        // Short delay before loading the account settings or opening the next screen
        CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Online, the home screen is opened later by GetAccountSettingTask.onPostExecute
                // rather than here.
                if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this))
                    fetchAccountSettings();
                else
                    if (doorAvailable || gateAvailable || liftAvailable) {
                        // When the module map is non-empty, it has to hold all four keys checked
                        // here, because get on a missing key returns null before isEnabled is
                        // called.
                        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                            // Example: SMART_LOCK, SMART_BARRIER, BLE_LIFT and PANIC_BUTTON all
                            // disabled sends the user to login; any one enabled keeps the home
                            // route.
                            if (!CommonUtilities.moduleSettingManagers.get("SMART_LOCK").isEnabled() &&
                                    !CommonUtilities.moduleSettingManagers.get("SMART_BARRIER").isEnabled() &&
                                    !CommonUtilities.moduleSettingManagers.get("BLE_LIFT").isEnabled() &&
                                    !CommonUtilities.moduleSettingManagers.get("PANIC_BUTTON").isEnabled()) {
                                finish();
                                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(i);
                                return;
                            }
                        }
                        startActivity(homeIntent);
                        finish();
                    } else {
                        // Offline with no availability flag: only RESIDENT and RESIDENTOWNER go to
                        // their home screen; every other type is sent to login.
                        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                            startActivity(homeIntent);
                            finish();
                        } else {
                            finish();
                            Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                            startActivity(i);
                        }
                    }
            }
        }.start();
    }

    /**
     * A flag becomes true only when its value is non-null, non-empty, not the text "null", and
     * equal to "Y" ignoring case. For example "y" sets it, while "N" or "null" leaves it false.
     * smartlock maps to door, blelift to lift and ble2 to gate.
     */
    private void readAvailabilityFlags() {
        if (settings.get("smartlock_availability") != null &&
                !settings.get("smartlock_availability").isEmpty() &&
                !settings.get("smartlock_availability").equalsIgnoreCase("null")) {
            if (settings.get("smartlock_availability").equalsIgnoreCase("Y")) {
                doorAvailable = true;
            }
        }

        if (settings.get("blelift_availability") != null &&
                !settings.get("blelift_availability").isEmpty() &&
                !settings.get("blelift_availability").equalsIgnoreCase("null")) {
            if (settings.get("blelift_availability").equalsIgnoreCase("Y")) {
                liftAvailable = true;
            }
        }

        if (settings.get("ble2_availability") != null &&
                !settings.get("ble2_availability").isEmpty() &&
                !settings.get("ble2_availability").equalsIgnoreCase("null")) {
            if (settings.get("ble2_availability").equalsIgnoreCase("Y")) {
                gateAvailable = true;
            }
        }
        Log.d("SplashScreen", "lift: " + liftAvailable + "; door: " + doorAvailable + "; gate: " + gateAvailable);
    }

    /**
     * Thin wrappers around the database clears; GetChecksum calls clearCountries from its worker
     * thread.
     */
    public void clearCountries() {
        db.clearCountries();
    }

    public void clearTimeZones() {
        db.clearTimeZones();
    }

    /**
     * Runs the same network and device checks as executeIfOnline but passes false to the
     * CommonUtilities dialog, where executeIfOnline passes true.
     */
    public void fetchAccountSettings() {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetAccountSettingTask("getAccountSetting", token, userType, profileId).execute();
                // pendingLogout is cleared as soon as the task is started, not when it completes.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(SplashScreenActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(SplashScreenActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Fetches the account settings for the current token and profile, parses each section on the
     * worker thread, saves them in onPostExecute, then opens homeIntent and finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action, token, profileType, profileId;
        /**
         * Every field starts as "", so a section that is missing, "null", or left unread after a
         * parse error is saved as an empty string.
         */
        private String facilityAvailable = "", facilityRequiresBooking = "", smartLock = "", epiCamera = "", ble2 = "",
                block = "", iadvEnable = "", iadvSuspended = "", iadvSetting = "",
                popupFullscreen = "", bottomBanner = "", scrollerAdv = "", bleLift = "",
                emergencyContact = "", panicEnabled = "", panicLatitude = "", panicLongitude = "", panicRadius = "",
                systemRole = "", blockLevel = "", moduleSetting = "", defectReport = "", keyCollection = "";

        GetAccountSettingTask(String action, String token, String profileType, String profileId)
        {
            this.action = action;
            this.token = token;
            this.profileType = profileType;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes into the activity-wide request and sets the shared response and success
            // fields, which onPostExecute reads afterwards.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sType", profileType);
            request.put("iProfileId", profileId);
            response = webService.invokeProjectService(request);
            // The response must contain "success"; its text parses as true only for "true" in any
            // letter case, and anything else counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // "data" is JSON array text whose first element holds every section; an empty
                    // array makes getJSONObject(0) throw, which the catch below handles.
                    JSONArray accountSettings = new JSONArray(response.get("data").toString());
                    JSONObject obj = accountSettings.getJSONObject(0);

                    // Each section is read as a string and, unless it is the text "null", parsed
                    // again as a JSON array whose first element holds the values. getString on an
                    // absent key throws JSONException, which skips all the sections that follow.
                    if (!obj.getString("FACILITY").equalsIgnoreCase("null")) {
                        String facility = obj.getString("FACILITY");
                        JSONArray facilityList = new JSONArray(facility);
                        JSONObject facilityDetail = facilityList.getJSONObject(0);
                        facilityAvailable = facilityDetail.getString("available");
                        facilityRequiresBooking = facilityDetail.getString("facilityRequireBooking");
                    }

                    if (!obj.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                        String smartLockJson = obj.getString("SMART_LOCK");
                        JSONArray sLock = new JSONArray(smartLockJson);
                        JSONObject sLockDetail = sLock.getJSONObject(0);
                        smartLock = sLockDetail.getString("available");
                    }

                    if (!obj.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                        String epiCameraJson = obj.getString("EPI_CAMERA");
                        JSONArray sLock = new JSONArray(epiCameraJson);
                        JSONObject epiCameraDetail = sLock.getJSONObject(0);
                        epiCamera = epiCameraDetail.getString("available");
                    }

                    if (!obj.getString("BLE2").equalsIgnoreCase("null")) {
                        String ble2Json = obj.getString("BLE2");
                        JSONArray sLock = new JSONArray(ble2Json);
                        JSONObject ble2Detail = sLock.getJSONObject(0);
                        ble2 = ble2Detail.getString("available");
                    }

                    // IADV holds the enable and suspended flags plus a "setting" field that is
                    // itself JSON object text; only its three display flags are stored later.
                    if (!obj.getString("IADV").equalsIgnoreCase("null")) {
                        String iadvJson = obj.getString("IADV");
                        JSONArray sLock = new JSONArray(iadvJson);
                        JSONObject iadvDetail = sLock.getJSONObject(0);
                        iadvEnable = iadvDetail.getString("enable");
                        iadvSuspended = iadvDetail.getString("suspended");
                        if (!iadvDetail.getString("setting").equalsIgnoreCase("null")) {
                            iadvSetting = iadvDetail.getString("setting");
                            JSONObject advSetting = new JSONObject(iadvSetting);
                            popupFullscreen = advSetting.getString("popup_fullscreen");
                            bottomBanner = advSetting.getString("bottom_banner");
                            scrollerAdv = advSetting.getString("scroller_adv");
                        }
                    }

                    if (!obj.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                        String bleLiftJson = obj.getString("BLE_LIFT");
                        JSONArray sLock = new JSONArray(bleLiftJson);
                        JSONObject bleLiftDetail = sLock.getJSONObject(0);
                        bleLift = bleLiftDetail.getString("available");
                    }

                    // Emergency contact and panic sections are read only for resident profile
                    // types; other types keep "" for them.
                    if (profileType.equalsIgnoreCase("RESIDENTOWNER") || profileType.equalsIgnoreCase("RESIDENT")) {
                        if (!obj.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                            emergencyContact = obj.getString("EMERGENCY_CONTACT");
                        }

                        if (!obj.getString("PANIC").equalsIgnoreCase("null")) {
                            String panicJson = obj.getString("PANIC");
                            JSONArray sLock = new JSONArray(panicJson);
                            JSONObject panicDetail = sLock.getJSONObject(0);
                            panicEnabled = panicDetail.getString("enablePanic");
                            panicLatitude = panicDetail.getString("latitude");
                            panicLongitude = panicDetail.getString("longitude");
                            panicRadius = panicDetail.getString("radius");
                        }
                    }

                    // BLOCK, SYSTEM_ROLE and BLOCK_LEVEL are read only for these four types;
                    // COMMITTEE is in neither group, so it keeps "" for these and for the
                    // resident-only fields.
                    if (profileType.equalsIgnoreCase("OWNER") || profileType.equalsIgnoreCase("STAFF") || profileType.equalsIgnoreCase("SECGUARD") || profileType.equalsIgnoreCase("SECGUARDHS")) {
                        if (!obj.getString("BLOCK").equalsIgnoreCase("null")) {
                            block = obj.getString("BLOCK");
                        }

                        if (!obj.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                            systemRole = obj.getString("SYSTEM_ROLE");
                            // Static flags set here on the worker thread are visible to other
                            // screens once the task completes.
                            CommonUtilities.isMenuAvailabilityLoaded = true;
                        }

                        if (!obj.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                            blockLevel = obj.getString("BLOCK_LEVEL");
                        }
                    }

                    if (!obj.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                        moduleSetting = obj.getString("MODULE_SETTING");
                        CommonUtilities.isModuleSettingLoaded = true;
                    }

                    if (!obj.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                        //Defect report setting
                        defectReport = obj.getString("DEFECT_REPORT");
                    }

                    if (!obj.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                        keyCollection = obj.getString("KEY_COLLECTION");
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Advertising is marked enabled whether or not the fetch succeeded.
            CommonUtilities.isAdvertisementEnabled = true;

            if (success) {
                // Arguments are matched by position, so their order must follow
                // saveAccountSettings exactly; the raw iadvSetting text is not passed, only its
                // three parsed flags.
                accountSettings.saveAccountSettings(
                        facilityAvailable,
                        facilityRequiresBooking,
                        smartLock,
                        epiCamera,
                        ble2,
                        block,
                        iadvEnable,
                        iadvSuspended,
                        popupFullscreen,
                        bottomBanner,
                        scrollerAdv,
                        bleLift,
                        emergencyContact,
                        panicEnabled,
                        panicLatitude,
                        panicLongitude,
                        panicRadius,
                        systemRole,
                        blockLevel,
                        moduleSetting,
                        defectReport,
                        keyCollection
                );
                // closeModule is called only after a successful save.
                notificationSettings.closeModule();
            }

            // Home opens whether or not the fetch succeeded, using the intent chosen in routeUser.
            startActivity(homeIntent);
            finish();
        }
    }

    /**
     * Downloads the country list and inserts each row into the local table; onPostExecute may then
     * schedule the delayed login.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetCountry extends AsyncTask<Void, Void, Boolean>
    {
        JSONArray countries;
        WebService webService = new WebService();
        private final String action;
        HashMap<String, Object> response;
        RequestParams param = new RequestParams();
        Boolean success;

        GetCountry()
        {
            // The action goes into param in onPreExecute, on the UI thread, before doInBackground
            // sends it.
            action = "getCountrys";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String countryName, nationality;

            response = webService.invokeProjectService(param);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    countries = new JSONArray(response.get("data").toString());

                    // Each row is inserted with no duplicate check, so callers clear the table
                    // first or fetch only when it is empty.
                    for (int i = 0; i < countries.length(); i++) {
                        JSONObject obj = countries.getJSONObject(i);
                        countryName = obj.getString("CountryName");
                        nationality = obj.getString("Nationality");
                        db.insertCountry(new Country(countryName, nationality));
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }

            // Returns null, so the Boolean passed to onPostExecute carries no result and is not
            // read.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            param.put("sAction", action);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // On a first launch GetCountry and GetTimeZone both reach this point; whichever
            // onPostExecute runs first schedules the timer, and the other sees splashPending false
            // and does nothing.
            if(splashPending) {
                Timer timer = new Timer();
                if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this)) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            finish();
                            // A logged-in user is only finished here, with no screen opened by
                            // this task.
                            if (!session.isLoggedIn()) {
                                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                        }
                    }, delayMillis);
                } else {
                    // Offline by the time the task ends: a dialog is shown and the screen finishes
                    // right away, without the delay.
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(SplashScreenActivity.this, msg, true);
                    finish();
                }
                splashPending = false;
            }
        }
    }

    /**
     * Fills the time zone table from the server. Like GetCountry, it opens login after the delay
     * only for a user who is not logged in.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetTimeZone extends AsyncTask<Void, Void, Boolean>
    {
        JSONArray timeZones;
        WebService webService = new WebService();
        private final String action;
        HashMap<String, Object> response;
        RequestParams param = new RequestParams();
        Boolean success;

        GetTimeZone() {
            action = "getTimezone";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String timezoneName, timezone;

            response = webService.invokeProjectService(param);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    timeZones = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < timeZones.length(); i++) {
                        JSONObject obj = timeZones.getJSONObject(i);
                        // Each row's "name" and "value" become the time zone's display name and
                        // value.
                        timezoneName = obj.getString("name");
                        timezone = obj.getString("value");
                        db.insertTimeZone(new CompanyTimeZone(timezoneName, timezone));
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            param.put("sAction", action);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if(splashPending) {
                Timer timer = new Timer();
                if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this)) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            finish();
                            // As in GetCountry, a logged-in user is not sent to login here.
                            if (!session.isLoggedIn()) {
                                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                        }
                    }, delayMillis);
                } else {
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(SplashScreenActivity.this, msg, true);
                    finish();
                }
                splashPending = false;
            }
        }
    }

    /**
     * Compares the server's hash for a table with the stored one and records the new hash. When
     * "country" changed, it clears and refetches countries; its result then routes the user.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetChecksum extends AsyncTask<Void, Void, Boolean>
    {
        JSONArray checksums;
        WebService webService = new WebService();
        private final String action, tableName;
        HashMap<String, Object> response;
        RequestParams param = new RequestParams();
        Boolean success;

        GetChecksum(String tableName) {
            action = "getChecksum";
            this.tableName = tableName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int id;
            // The local tableName shadows the field, so the loop uses each row's own table name,
            // not the one sent in the request.
            String tableName, hash, existingHash;

            response = webService.invokeProjectService(param);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    checksums = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < checksums.length(); i++) {
                        JSONObject obj = checksums.getJSONObject(i);
                        id = obj.getInt("id");
                        tableName = obj.getString("tablename");
                        hash = obj.getString("hash");
                        // trim is called on the returned hash, so getChecksumHash must return a
                        // string, empty when no hash is stored.
                        existingHash = db.getChecksumHash(tableName);

                        // No stored hash: the new one is inserted with no table refresh. Hash
                        // differs, for example stored "h1" and server "h2": it is updated and
                        // countries are refetched. Equal hashes change nothing.
                        if (existingHash.trim().equals(""))
                            db.insertChecksum(new Checksum(id, tableName, hash));
                        else if (!hash.equals(existingHash)) {
                            db.updateChecksum(new Checksum(id, tableName, hash));

                            // Only the "country" table triggers a refetch; any other table name
                            // just has its stored hash updated.
                            if (tableName.equals("country")) {
                                // Countries are cleared on this worker thread before the refetch
                                // is posted to the UI thread.
                                clearCountries();
                                // executeIfOnline may show a dialog, so it runs on the UI thread,
                                // not on this background thread.
                                runOnUiThread(() -> executeIfOnline(new GetCountry()));
                            }
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
                // The response must carry an "error" value when success is false; otherwise
                // requireNonNull throws NullPointerException.
                errorMessage = Objects.requireNonNull(response.get("error")).toString();
            }

            // Unlike the other lookup tasks, this returns the server's success flag, which
            // onPostExecute uses to choose the route.
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            param.put("sAction", action);
            // The table name given to the constructor, "country" when called from onCreate, goes
            // into the request.
            param.put("sTableName", tableName);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d("SplashScreen", "result: " + result);

            // On success a logged-in session goes through routeUser; anyone else gets the delayed
            // login if no other path has scheduled it yet.
            if (result) {
                if (session.isLoggedIn())
                    routeUser();
                else {
                    // Show the splash screen briefly before opening the login screen
                    if (splashPending)
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                finish();
                                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                        }, delayMillis);
                    splashPending = false;
                }
            } else {
                // "DB_ERROR" shows the maintenance message through this class's dialog, which
                // finishes the screen on OK; any other error goes straight to login.
                if (errorMessage.equals("DB_ERROR")) {
                    String msg = getResources().getString(R.string.txt_server_under_maintenance) + "\n" + getResources().getString(R.string.txt_under_maintenance_msg);
                    SplashScreenActivity.showMessageDialog(SplashScreenActivity.this, msg, true);
                } else {
                    Log.d("SplashScreen", "herereree");
                    finish();
                    Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Runs the task only when the network is up and the device is compatible; otherwise it
     * dismisses any progress dialog and shows the matching message instead.
     */
    private void executeIfOnline(final AsyncTask<Void, Void, Boolean> asyncTask)
    {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                asyncTask.execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(SplashScreenActivity.this, getResources().getString(R.string.lost_connection_to_host), true);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(SplashScreenActivity.this, getResources().getString(R.string.no_internet_connection), true);
        }
    }

    /**
     * Sends the logout request for the given token through the shared request and response fields;
     * a failure is only logged.
     */
    @SuppressLint("StaticFieldLeak")
    public class Logout extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token;

        Logout(String token) {
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            request.put("sAction", "Logout");
            request.put("sToken", token);
            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("CLEAR SESSION TOKEN", "Clear session token fail.");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses any progress dialog once the request ends, whether it succeeded or not.
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Shows the common alert layout in a dialog that cannot be cancelled, so only OK closes it;
     * when namespace is true, OK also finishes the given activity.
     */
    public static void showMessageDialog(final Activity activity, String message, final boolean namespace) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
        final Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) v.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) v.findViewById(R.id.img_icon);

        // The drawable backgrounds are applied only on API 21 (Lollipop) and later; older versions
        // keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure setting the icon or text is logged, and the dialog is still built and shown.
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(message);
        } catch (Exception ex) {
            Log.e("CommonUtilities", ex.getMessage() + "");
        }

        final AlertDialog dialog = builder.create();

        // Set dialog transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The click listener is attached after show; that is enough because a click can only
        // arrive once the dialog is displayed.
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Uses the activity passed in, not this one, so a caller can close whichever
                // screen it showed the dialog on.
                if (namespace)
                    activity.finish();
            }
        });
    }
}
