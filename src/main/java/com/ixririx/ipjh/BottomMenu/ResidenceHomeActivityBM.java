package com.ixririx.ipjh.BottomMenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.NoInternetConnectionActivity;
import com.ixririx.ipjh.entity.NotificationSettings;
import com.ixririx.ipjh.fragment.DefectReportListingFragment;
import com.ixririx.ipjh.fragment.MoreUserMenuFragment;
import com.ixririx.ipjh.fragment.NotificationFragment;
import com.ixririx.ipjh.fragment.PreRegistration2Fragment;
import com.ixririx.ipjh.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.ipjh.fragment.SettingFragment;
import com.ixririx.ipjh.helper.LocaleHelper;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CheckSession;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom-menu home of residents (RESIDENT, RESIDENTOWNER): Home, Report, Notifications and More.
 * Like CommitteeHomeActivityBM it checks the session, shows the unread badge and routes the
 * "caller" extra of the intent that opened it. Its static flags are read by the door, lift,
 * boom-gate and no-internet screens.
 */
public class ResidenceHomeActivityBM extends AppCompatActivity {
    /** Set while the home runs on cached data with no network (after "GO_OFFLINE_MODE"). */
    public static boolean offlineMode = false;
    /** The door list is taken from the cached copy instead of the server. */
    public static boolean isFlagI = false;
    /** Set by BLEBoomGateService while its scan timer runs. */
    public static boolean isFlagM = false;
    /** Index of the Home tab, the one the home opens on. */
    public static int defaultTabIndex = 0;
    /** Keeps BoomGateNearbyActivity from starting voice input by itself. */
    public static boolean voiceInputBlocked = false;
    /** NoInternetConnectionActivity is open for this home; it clears the flag when it closes. */
    public static boolean isNoInternetActivityShown = false;

    private static long lastBackPressTime = 0;

    private String logTag = "ResidenceHomeActivityBM";
    private String userType, token, profileId;
    private String fromSource = "", notificationId = "", notificationTitle = "", notificationBody = "";
    private int selectedTabIndex, currentTabIndex = -1, notificationCount;
    private boolean isPaused = false;
    private boolean isDefectReportAllowed = true;
    private AccountSettingManager accountSettingManager;
    private NotificationSettings notificationSettings;

    /**
     * Opens NoInternetConnectionActivity when the network is lost, and closes it (leaving offline
     * mode) when it comes back.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            boolean isConnected = ni != null && ni.isConnectedOrConnecting();
            Log.d(logTag, "isconnected: " + isConnected);

            if (!isConnected && !isNoInternetActivityShown && !offlineMode) {
                isNoInternetActivityShown = true;
                startActivity(new Intent(ResidenceHomeActivityBM.this, NoInternetConnectionActivity.class));
            } else if (isConnected) {
                offlineMode = false;
                isFlagI = false;
                if (isNoInternetActivityShown) {
                    sendBroadcast(new Intent("FINISH_NO_INTERNET_CONNECTION_ACTIVITY").setPackage(getPackageName()));
                }
            }
        }
    };

    /**
     * "Go offline" on NoInternetConnectionActivity: the door and lift screens use their cached
     * lists until the network is back.
     */
    private final BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            offlineMode = true;
            isFlagI = true;
        }
    };

    /**
     * A pushed settings change (SYSTEM_ROLE_UPDATE or MODULE_SETTING) shows the update dialog,
     * unless it is on hold.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String displayType = intent.getStringExtra("type");
            if (displayType != null && (displayType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE") || displayType.equalsIgnoreCase("MODULE_SETTING"))
                    && notificationSettings.isDialogTriggered() && !notificationSettings.isDialogOnHold()) {
                notificationSettings.clearDialogTriggered();
                CommonUtilities.showUpdateSettingDialog(ResidenceHomeActivityBM.this, displayType, userType);
            }
        }
    };

    /** BLEBoomGateService found a gate nearby: BoomGateNearbyActivity offers to open it. */
    private final BroadcastReceiver gateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(context, com.ixririx.ipjh.activity.BoomGateNearbyActivity.class).putExtras(intent));
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // apply the saved language
        SharedPreferences langPrefs = newBase.getSharedPreferences("iPjHAppPref", MODE_PRIVATE);
        String lang_code = langPrefs.getString("languageCode", "EN");
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang_code));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.currentActivityName = logTag;

        CheckSession task = new CheckSession(ResidenceHomeActivityBM.this);
        CommonUtilities.executeAsyncTask(task);

        setContentView(R.layout.activity_home_bottom_menu);
        CommonUtilities.setOrientationByScreenSize(this);
        // The boom gate opens by itself when the phone comes near it (BLEBoomGateService).
        startService(new Intent(this, com.ixririx.ipjh.BLE_lift.BLEBoomGateService.class));

        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();
        userType = user.get("usertype");
        token = user.get("token");
        profileId = user.get("profileid");

        CommonUtilities.lastFragmentName = "RESIDENT";
        accountSettingManager = new AccountSettingManager(getApplicationContext());
        accountSettingManager.loadMenuAvailability();
        accountSettingManager.loadModuleSettings(getApplicationContext());
        accountSettingManager.loadSystemRoles(getApplicationContext());

        if (CommonUtilities.moduleSettingManagers.containsKey("DEFECT_REPORT")
                && !CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT").isEnabled()) {
            isDefectReportAllowed = false;
        }

        // A settings-update dialog triggered while this screen was closed is shown at startup,
        // unless it is on hold.
        notificationSettings = new NotificationSettings(getApplicationContext());
        notificationSettings.saveActivityName(logTag);
        if (notificationSettings.isModuleOrSystem() && !notificationSettings.isDialogOnHold() && notificationSettings.isDialogTriggered()) {
            notificationSettings.clearDialogTriggered();
            CommonUtilities.showUpdateSettingDialog(this, notificationSettings.findPendingDialogType("MS", userType), userType);
        }

        registerAppReceiver(notificationReceiver, new IntentFilter("com.ixririx.ipjh.DISPLAY_MESSAGE"));
        registerAppReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerAppReceiver(offlineReceiver, new IntentFilter("GO_OFFLINE_MODE"));
        registerAppReceiver(gateReceiver, new IntentFilter("com.ixririx.ipjh.boomgate.gate_found"));

        CommonUtilities.bottomNavigation = (AHBottomNavigation) findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);

        if (CommonUtilities.notificationToggles.isEmpty()) {
            CommonUtilities.initNotificationToggles();
        }
        CommonUtilities.observeKeyboardVisibility(findViewById(R.id.ll_main));

        AHBottomNavigationItem tab1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        AHBottomNavigationItem tab2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_report).toUpperCase(), getResources().getDrawable(R.drawable.tab_defect), getResources().getColor(R.color.white));
        AHBottomNavigationItem tab3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        AHBottomNavigationItem tab4 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        CommonUtilities.bottomNavigation.addItem(tab1);
        CommonUtilities.bottomNavigation.addItem(tab2);
        CommonUtilities.bottomNavigation.addItem(tab3);
        CommonUtilities.bottomNavigation.addItem(tab4);

        CommonUtilities.bottomNavigation.setTitleTextSize(9.0f, 9.0f);
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        setupBottomNavigation();

        if (savedInstanceState == null) {
            routeExtras(getIntent().getExtras());
            // -1 matches no tab, so the first tap on any tab, including Home, loads a fragment.
            currentTabIndex = -1;
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The screen to open for the "caller" extra; with none, the Home tab. A pushed notification
     * ("from" and its fields) opens the Notifications tab when its type is toggled on (an
     * announcement opens on the Home tab), else its message is shown over the home page.
     */
    private void routeExtras(Bundle extras) {
        String from = extras == null ? "" : extras.getString("caller", "");
        Fragment fragment;

        if (extras != null && extras.containsKey("from")) {
            fromSource = extras.getString("from");
            notificationId = extras.getString("notificationid");
            CommonUtilities.pendingNotificationId = extras.getString("typeid");
            CommonUtilities.pendingNotificationType = extras.getString("type");
            notificationTitle = extras.getString("title");
            notificationBody = extras.getString("body");
        }

        if (from.equalsIgnoreCase("VisitRegistrationFormFragment")) {
            fragment = new PreRegistration2Fragment();
            Bundle args = new Bundle();
            for (String key : new String[]{"VISIT_COMPANY_ID", "VISIT_COMPANY_NAME", "VISIT_PERSON_ID", "VISIT_PERSON_NAME", "VISIT_PERSON_EMAIL",
                    "VISIT_UNIT_ID", "VISIT_UNIT_NO", "VISIT_BLOCK", "VISIT_LEVEL", "VISIT_STREET"}) {
                args.putString(key, extras.getString(key));
            }
            fragment.setArguments(args);
        } else if (from.equalsIgnoreCase("SettingFragment")) {
            CommonUtilities.bottomNavigation.setCurrentItem(3);
            fragment = new SettingFragment();
        } else if (from.equalsIgnoreCase("EditProfileFragment")) {
            fragment = new MoreUserMenuFragment();
            Bundle args = new Bundle();
            args.putString("FRAGMENT_FROM", from);
            fragment.setArguments(args);
        } else if (from.equalsIgnoreCase("MyFirebaseMessagingService")
                && "Y".equalsIgnoreCase(CommonUtilities.notificationToggles.get(CommonUtilities.pendingNotificationType))
                && fromSource.equalsIgnoreCase("NOTIFICATION")) {
            notificationSettings.turnOffShowingNotification(notificationId);
            CommonUtilities.isRefreshing = true;
            CommonUtilities.bottomNavigation.setCurrentItem(2);
            return;
        } else {
            if (from.equalsIgnoreCase("UpdateSettingDialog")) {
                notificationSettings.closeModule();
            } else if (from.equalsIgnoreCase("MyFirebaseMessagingService")) {
                notificationSettings.turnOffShowingNotification(notificationId);
                if (!"Y".equalsIgnoreCase(CommonUtilities.notificationToggles.get(CommonUtilities.pendingNotificationType))) {
                    LinearLayout dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);
                    dialogLayout.setVisibility(View.VISIBLE);
                    CommonUtilities.showNotificationDialog(this, notificationTitle, notificationBody, false, dialogLayout);
                } else if (fromSource.equalsIgnoreCase("ANNOUNCEMENT")) {
                    CommonUtilities.isRefreshing = true;
                    CommonUtilities.fromNotification = true;
                    CommonUtilities.notificationModule.add("ANNOUNCEMENT");
                }
            }
            fragment = new ResidenceHomeBottomMenuFragment();
            Bundle args = new Bundle();
            if (from.equalsIgnoreCase("NotificationDialogActivity")) {
                CommonUtilities.isRefreshing = true;
                args.putString("FRAGMENT_FROM", from);
                args.putString("FRAGMENT_FROM_ROOT", logTag);
                args.putString("PanicId", extras.getString("panicid"));
            } else {
                args.putString("FRAGMENT_FROM", logTag);
            }
            fragment.setArguments(args);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commit();
    }

    public void setupBottomNavigation() {
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int itemViewId, boolean selected) {
                Fragment selectedFragment = null;
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);

                switch (itemViewId) {
                    // Menu Home
                    case 0:
                        selectedTabIndex = 0;
                        selectedFragment = new ResidenceHomeBottomMenuFragment();
                        break;

                    // Menu Report
                    case 1:
                        if (isDefectReportAllowed) {
                            selectedTabIndex = 1;
                            selectedFragment = new DefectReportListingFragment();
                            selectedFragment.setArguments(args);
                        } else {
                            CommonUtilities.showAccessDeniedDialog(ResidenceHomeActivityBM.this);
                        }
                        break;

                    // Menu Notification
                    case 2:
                        selectedTabIndex = 2;
                        selectedFragment = new NotificationFragment();
                        selectedFragment.setArguments(args);
                        break;

                    // Menu More
                    case 3:
                        selectedTabIndex = 3;
                        selectedFragment = new MoreUserMenuFragment();
                        break;
                }

                if (currentTabIndex != selectedTabIndex && selectedFragment != null) {
                    currentTabIndex = selectedTabIndex;
                    FragmentManager fm = getSupportFragmentManager();

                    // Clear back stack when bottom navigation page changed
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    fm.beginTransaction()
                            .replace(R.id.frame_container, selectedFragment)
                            .commit();
                }

                return true;
            }
        });
    }

    /**
     * Shows the unread count on tab index 2, the notification tab; a zero count removes the badge.
     */
    private void fetchNotificationCount() {
        AsyncTask<Void, Void, Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                RequestParams request = new RequestParams();
                request.put("sAction", "getNotificationCount2");
                request.put("iProfileId", profileId);
                request.put("sToken", token);

                HashMap<String, Object> response = new WebService().invokeProjectService(request);
                try {
                    notificationCount = new JSONObject(response.get("data").toString()).getInt("count");
                } catch (JSONException | NullPointerException e) {
                    Log.e(logTag, "getNotificationCount2 Error: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                String text = notificationCount > 99 ? "99+" : notificationCount > 0 ? String.valueOf(notificationCount) : "";
                CommonUtilities.bottomNavigation.setNotification(new AHNotification.Builder().setText(text).build(), 2);
            }
        };

        CommonUtilities.executeAsyncTask(getNotificationCount);
    }

    /** The payment SDK answers this activity with request code 321; the payment screens read it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 321) for (Fragment f : getSupportFragmentManager().getFragments()) f.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * With a back stack, one entry is popped. With none, Back returns to the Home tab, and on the
     * home page a second press within 2000 ms leaves the app.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.frame_container);

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else if (currentFragment instanceof ResidenceHomeBottomMenuFragment) {
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
                finish();
                if (CommonUtilities.isLoggingOut) {
                    finishAffinity();
                    CommonUtilities.isLoggingOut = false;
                }
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // -1 makes the Home tab load even when it is the selected tab already.
            currentTabIndex = -1;
            CommonUtilities.bottomNavigation.setCurrentItem(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * The badge is refreshed on every resume; the session is checked again only after a pause,
     * because onCreate already started one check.
     */
    @Override
    public void onResume() {
        super.onResume();

        fetchNotificationCount();

        if (isPaused) {
            isPaused = false;
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(notificationReceiver);
            unregisterReceiver(networkReceiver);
            unregisterReceiver(offlineReceiver);
            unregisterReceiver(gateReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        } finally {
            super.onDestroy();
        }
    }
}
