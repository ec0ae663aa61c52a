/*
 * Hosts the drawer-based home screen for a security-admin user. It swaps fragments into one
 * container as the user taps drawer entries or the profile header, or as intent extras and the
 * back key decide. onCreate reads the session's user details and registers the device for GCM push
 * messages. It then registers the device with the server on a background task, fills the shared
 * drawer lists in CommonUtilities and picks the first screen. Drawer taps reach
 * navigateToGroupItem or navigateToChildItem, which clear the back stack before each replace;
 * onResume attaches those listeners. loadNavigationCounts fetches notification and announcement
 * counts on background tasks, writes them into the shared drawer items and refreshes the adapter
 * on the main thread.
 */
package com.ixririx.ipjh.DrawerNew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gcm.GCMRegistrar;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabImportantResourceFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.activity.SplashScreenActivity;
import com.ixririx.ipjh.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.ipjh.fragment.MyAccount.UserProfileFragment;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.fragment.NotificationFragment;
import com.ixririx.ipjh.fragment.PreRegistration2Fragment;
import com.ixririx.ipjh.fragment.Security.EditVisitor2Fragment;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitor1;
import com.ixririx.ipjh.fragment.Security.SecurityAssignedNeighbourhoodFragment;
import com.ixririx.ipjh.fragment.Security.SecurityHomeFragment;
import com.ixririx.ipjh.fragment.Security.SecurityViewSecurityCompanyInfoTabFragment;
import com.ixririx.ipjh.fragment.Security.SecurityViewSecurityGuardsFragment;
import com.ixririx.ipjh.fragment.SettingFragment;
import com.ixririx.ipjh.gcm.ServerUtilities;
import com.ixririx.ipjh.gcm.WakeLocker;
import com.ixririx.ipjh.utils.AlertDialogManager;
import com.ixririx.ipjh.utils.CheckSession;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class SecurityAdminHomeActivityNew extends AppCompatActivity {

    /**
     * Log tag used by every Log call in this class except the one in onDestroy, which passes its
     * own tag.
     */
    private String TAG = "SecurityAdminHomeActivity";

    // Logged-in user details
    private String username,companyName,userType,companyLogo,userId,token,userPhoto,userGender,profileId;

    /**
     * regId holds the GCM registration id and stays null on an emulator, because it is only
     * assigned inside the non-emulator branch of onCreate; androidId is the Settings.Secure
     * ANDROID_ID sent along when the device is registered with the server.
     */
    private String regId,androidId;

    /**
     * Static flag set to true in every onResume and to false in onDestroy, so a pause does not
     * clear it; it reads true from the first resume until the activity is destroyed.
     */
    public static boolean isRunning = false;
    /**
     * drawerLayout holds both the content container and navDrawerView; navigation code closes the
     * drawer by passing navDrawerView, while onBackPressed closes it by GravityCompat.START.
     */
    private DrawerLayout drawerLayout;
    private ExpandableListView navDrawerList;
    private ActionBarDrawerToggle drawerToggle;
    private LinearLayout navDrawerView;
    /**
     * progressBar and profileImageView are handed to DownloadProfilePhoto in onCreate, which fills
     * the photo in the drawer header.
     */
    private ProgressBar progressBar;
    private ImageView profileImageView;
    private TextView headerUsername;

    // used to store app title
    private CharSequence title;
    /**
     * title follows the latest value given to setTitle, while originalTitle keeps the activity
     * title read in onCreate and is not changed again in this class.
     */
    private CharSequence originalTitle;
    // For indicate double back to exit the apps
    private static long lastBackPressTime = 0;
    // Check if the activity is being pause
    private boolean wasPaused = false;

    /**
     * Kept in a field only so onDestroy can cancel the server registration if the activity goes
     * away while it is still running.
     */
    AsyncTask<Void, Void, Boolean> registerTask;

    /*****************************Activity LifeCycle Functions ********************************************************/

    @Override
    public void onBackPressed() {

        // An open drawer consumes the back press: it is only closed, and no fragment is popped or
        // replaced.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);

        }
        else {
            FragmentManager fm = getSupportFragmentManager();
            // With back stack entries present, back pops one. When exactly one entry is left, the
            // action bar is first set from the fragment now in frame_container: hidden for
            // EditVisitor2Fragment and shown for any other.
            if (fm.getBackStackEntryCount() > 0) {
                if(fm.getBackStackEntryCount() == 1){
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                    if(currentFragment instanceof EditVisitor2Fragment){
                        getSupportActionBar().hide();
                    }
                    else {
                        getSupportActionBar().show();
                    }
                }
                fm.popBackStack();
            }
            else {

                // With an empty back stack, the root fragment decides the outcome. The home screen
                // needs a double press to leave, and two screens map back to a parent screen. The
                // neighbourhood picker cannot be left, and any other screen returns to
                // SecurityHomeFragment.
                Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                SecurityHomeFragment secFragment = null;

                if(currentFrag instanceof SecurityHomeFragment) {
                    // A second press within 2000 ms exits. Example: a press at 10000 ms shows the
                    // toast and stores 10000; a press at 11500 ms passes 10000 + 2000 > 11500 and
                    // finishes. A press at 12500 ms would only show the toast again. Because the
                    // field is static, the window is shared by every instance of this activity.
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        super.onBackPressed();
                        finish();
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }
                    // The time is updated on every root press on the home screen, including the
                    // exiting one, so the window always counts from the latest press.
                    lastBackPressTime = System.currentTimeMillis();
                }
                else if(currentFrag instanceof RegisterWalkInVisitor1) {
                    // From walk-in registration at the root, back replaces it with
                    // TabVisitorFragment without adding a back stack entry, and the action bar is
                    // made visible first.
                    getSupportActionBar().show();
                    TabVisitorFragment visitorFragment = new TabVisitorFragment();

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, visitorFragment)
                            .commit();
                }
                else if(currentFrag instanceof EditSecurityCompanyFragment){
                    // Editing the security company likewise returns to the company info tab
                    // screen, with the action bar shown again.
                    getSupportActionBar().show();

                    SecurityViewSecurityCompanyInfoTabFragment currFragment = new SecurityViewSecurityCompanyInfoTabFragment();

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, currFragment)
                            .commit();
                }
                else if(currentFrag instanceof SecurityAssignedNeighbourhoodFragment){
                    // On the neighbourhood picker at the root, back only shows a reminder to
                    // choose one, so the activity stays open until a neighbourhood is picked.
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_choose_neighbourhood), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Any other root screen falls back to the home fragment, from which further
                    // presses follow the double-press rule.
                    secFragment = new SecurityHomeFragment();

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, secFragment)
                            .commit();
                }

            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwarded so ActionBarDrawerToggle can update its indicator for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check whether token is valid or not
        CommonUtilities.executeAsyncTask(new CheckSession(this));

        setContentView(R.layout.activity_home);
        CommonUtilities.setOrientationByScreenSize(this);

        // Set a Toolbar to replace the ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout's Toolbar becomes the support action bar, so every getSupportActionBar call
        // in this class acts on it.
        setSupportActionBar(toolbar);

        // initialize for activity title
        title = originalTitle = getTitle();

        // Navigation Drawer LinearLayout
        navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
        // Drawer Layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Expandable ListView
        navDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

        // Get User Login details from SessionManager
        SessionManager session = new SessionManager(getApplicationContext());
        // The session's details are read once here into fields. The token and profile id are later
        // sent to the server, and the name, photo and gender fill the drawer header. A key missing
        // from the map leaves its field null.
        HashMap<String, String> user = session.getUserDetails();
        // Initialize User Information
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        profileId = user.get("profileid");

        /**************************GCM START***************************/

        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Android emulator is not supported.
        if(!CommonUtilities.isEmulator()) {
            // Both GCM checks run before the receiver is registered and before any registration id
            // is read.
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            // A failure while registering the receiver is only printed, so reading the GCM
            // registration id below still happens.
            try {
                // Register custom Broadcast receiver to show messages on activity
                // From Android 13 (SDK 33) on, the export flag is passed explicitly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ContextCompat.registerReceiver(this,  displayMessageReceiver, new IntentFilter(
                            "com.ixririx.ipjh.DISPLAY_MESSAGE"), ContextCompat.RECEIVER_EXPORTED);
                // Below Android 13 no export flag is given
                else
                    registerReceiver(displayMessageReceiver, new IntentFilter(
                            "com.ixririx.ipjh.DISPLAY_MESSAGE"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Get GCM registration id
            regId = GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Register with GCM
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }
            // The register call does not update regId, so when no id was stored it stays empty for
            // this run, and the server registration below skips its call.
            Log.i(TAG, "Device registered");
        }

        // The anonymous task needs the activity as the first argument of
        // ServerUtilities.registerDevice, so it is captured here in a final local.
        final SecurityAdminHomeActivityNew activity = this;

        // Register this device on our server
        CommonUtilities.executeAsyncTask(registerTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                // These static CommonUtilities fields are overwritten on the background thread and
                // then passed to registerDevice; reportUrl joins "EPIC" and the user id with an
                // underscore, so user id 42 gives "EPIC_42".
                CommonUtilities.apiUrl = "android";
                CommonUtilities.reportUrl = "EPIC" + "_" + userId;      // init as userId
                CommonUtilities.clientCode = "Y";
                CommonUtilities.imageUrl = Build.MODEL;
                CommonUtilities.appBaseUrl = androidId;

                // There are three outcomes. A non-empty regId registers the device, and an empty
                // one (no id stored yet) skips the call. A null one (emulator, where the GCM
                // branch never ran) throws NullPointerException at equals and ends in the catch
                // below.
                try {
                    // regId is null when running on an emulator
                    if(!regId.equals("")) {
                        ServerUtilities.registerDevice(
                                activity,
                                token,
                                CommonUtilities.apiUrl,
                                CommonUtilities.reportUrl,
                                CommonUtilities.clientCode,
                                CommonUtilities.imageUrl,
                                regId,
                                androidId
                        );
                    }
                } catch (NullPointerException e) {
                    // A null regId separates the emulator case from a NullPointerException raised
                    // inside registerDevice, which is logged as an error instead.
                    if (regId == null) {
                        Log.i(TAG, "No need to worry, regId is null because it's in emulator");
                    } else
                        Log.e(TAG, "Please check this error:" + e);
                }
                // The Boolean result is always null and nothing in this class reads it.
                return null;
            }
        });

        /**************************GCM END***************************/

        View header = getLayoutInflater().inflate(R.layout.drawer_header, navDrawerList, false);
        // The header is added as a non-selectable header view before the adapter is set, so
        // tapping it does not act as a list item; its clicks go to the drawer_header listener
        // below.
        navDrawerList.addHeaderView(header, null, false);

        // Header
        headerUsername = (TextView) findViewById(R.id.tv_header_username);

        headerUsername.setText(username);
        profileImageView = (ImageView) findViewById(R.id.img_photo);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        // The photo is fetched using the session's photo and gender values, with the progress bar
        // passed in alongside the target image view.
        new DownloadProfilePhoto(userPhoto, userGender, progressBar, profileImageView).execute();

        RelativeLayout drawerHeader = (RelativeLayout) findViewById(R.id.drawer_header);
        drawerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back stack is cleared before the replace, as the drawer item handlers do, so
                // the queued pops are not applied over the profile screen.
                popTopFragment();
                UserProfileFragment fragment = new UserProfileFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .commit();

                // Close Drawer
                drawerLayout.closeDrawer(navDrawerView);
                // Scroll the list back to the top
                navDrawerList.setSelection(0);
            }
        });

        // The drawer lists live in static CommonUtilities fields, so they are cleared first;
        // without this, a recreated activity would append a second copy of every entry.
        CommonUtilities.navDrawerItems.clear();
        CommonUtilities.navDrawerChildItems.clear();

        // Adding Nav Drawer Group Items
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        // Together with Home above, the add order fixes the group positions that both navigate
        // methods switch on: 0 Home, 1 Visitors, 2 Security, 3 Info zone, 4 Notifications, 5 My
        // visit, 6 Settings, 7 Switch neighbourhood, 8 Logout.
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_visitors), R.drawable.navi_icon_visitors));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_security), R.drawable.navi_icon_security));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_info_zone), R.drawable.navi_icon_important_resources));
        // Notifications is the only group built with an extra 0 argument, and loadNavigationCounts
        // later finds it by this same title string to set its badge count.
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification,0));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_switch_neighbourhood), R.drawable.navi_icon_switch_neighbourhood));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));
        // Adding Child Items
        List<NavDrawerItemChildNew> myvisit = new ArrayList<>();
        // Child order matters as well: under My visit, position 0 is pre-registration and 1 is the
        // visit list, matching the inner switch in navigateToChildItem.
        myvisit.add(new NavDrawerItemChildNew(getString(R.string.txt_pre_registration)));
        myvisit.add(new NavDrawerItemChildNew(getString(R.string.txt_my_visit)));

        List<NavDrawerItemChildNew> securitySections = new ArrayList<>();
        // Under Security, child 0 is the company profile and child 1 the guards list, which
        // navigateToChildItem maps to their fragments.
        securitySections.add(new NavDrawerItemChildNew(getString(R.string.txt_security_company_profile)));
        securitySections.add(new NavDrawerItemChildNew(getString(R.string.txt_security_guards)));

        List<NavDrawerItemChildNew> informationZone = new ArrayList<>();
        // Announcements is the only child given an extra 0, and loadNavigationCounts matches it by
        // the txt_announcements title; the Documents and Contacts titles are literal text rather
        // than string resources.
        informationZone.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements), 0));
        informationZone.add(new NavDrawerItemChildNew("Documents"));
        informationZone.add(new NavDrawerItemChildNew("Contacts"));

        // Header, Child Data
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_home), new ArrayList<>());
        // Every group title gets an entry, even those without children, keyed by the same resource
        // strings as the group titles, so the announcement count loop can find the Info zone
        // children by title.
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_visitors), new ArrayList<>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_security),securitySections);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_info_zone), informationZone);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_notifications), new ArrayList<>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_my_visit), myvisit);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_settings), new ArrayList<>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_switch_neighbourhood), new ArrayList<>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_logout), new ArrayList<>());

        // Send data to Navigation Drawer Adapter
        CommonUtilities.navDrawerAdapter = new CustomExpandAdapter(this, CommonUtilities.navDrawerItems, CommonUtilities.navDrawerChildItems);
        // Drawer: Attaching data adapter to expandable list view
        navDrawerList.setAdapter(CommonUtilities.navDrawerAdapter);
        navDrawerList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // The home-as-up slot shows the hamburger icon, and the toolbar title is not displayed.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //noinspection deprecation
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                R.string.app_name,
                R.string.app_name
        ) {

            // Both drawer callbacks only invalidate the options menu so onPrepareOptionsMenu runs
            // again. The toggle is built without a toolbar, so its taps reach it through
            // onOptionsItemSelected.
            @Override
            public void onDrawerClosed(View view) {

                // Call onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                // Call onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // With a saved state, the FragmentManager restores the previous fragments itself, so an
        // opening screen is chosen only on a fresh start.
        if (savedInstanceState == null) {
            // On first time display view for first nav item
            Bundle fromCallingPage = getIntent().getExtras();
            if(fromCallingPage != null){
                // The caller extra picks the opening screen; any caller value other than the three
                // matched below adds no fragment here.
                String caller = fromCallingPage.getString("caller");
                // When opened from the visit registration form, the visitor and unit details are
                // copied one by one into PreRegistration2Fragment's arguments under the same key
                // names.
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {

                    // Visitor's Info
                    String selectedCompanyId = fromCallingPage.getString("VISIT_COMPANY_ID");
                    String selectedCompanyName = fromCallingPage.getString("VISIT_COMPANY_NAME");
                    String selectedPersonId = fromCallingPage.getString("VISIT_PERSON_ID");
                    String selectedPersonName = fromCallingPage.getString("VISIT_PERSON_NAME");
                    String selectedEmail = fromCallingPage.getString("VISIT_PERSON_EMAIL");

                    // Unit Info
                    String selectedUnitId = fromCallingPage.getString("VISIT_UNIT_ID");
                    String selectedUnitNo = fromCallingPage.getString("VISIT_UNIT_NO");
                    String selectedBlock = fromCallingPage.getString("VISIT_BLOCK");
                    String selectedLevel = fromCallingPage.getString("VISIT_LEVEL");
                    String selectedStreet = fromCallingPage.getString("VISIT_STREET");

                    PreRegistration2Fragment fragment = new PreRegistration2Fragment();
                    Bundle args = new Bundle();

                    args.putString("VISIT_COMPANY_ID", selectedCompanyId);
                    args.putString("VISIT_COMPANY_NAME", selectedCompanyName);
                    args.putString("VISIT_PERSON_ID", selectedPersonId);
                    args.putString("VISIT_PERSON_NAME", selectedPersonName);
                    args.putString("VISIT_PERSON_EMAIL", selectedEmail);

                    args.putString("VISIT_UNIT_ID", selectedUnitId);
                    args.putString("VISIT_UNIT_NO", selectedUnitNo);
                    args.putString("VISIT_BLOCK", selectedBlock);
                    args.putString("VISIT_LEVEL", selectedLevel);
                    args.putString("VISIT_STREET", selectedStreet);

                    fragment.setArguments(args);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();

                    Log.d(TAG,"Redirected login from ----->"+caller);
                }
                else if (caller.equalsIgnoreCase("SettingFragment")) {
                    // The settings and profile callers open their screens without any arguments.
                    SettingFragment settingFragment = new SettingFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, settingFragment)
                            .commit();
                }
                else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                    UserProfileFragment editProFragment = new UserProfileFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, editProFragment)
                            .commit();
                }
            }
            else {
                // Without extras, SplashScreenActivity.loggedIn decides the start. True opens
                // group 0 (home) through the same path as a drawer tap. False opens the
                // neighbourhood picker, which onBackPressed will not leave.
                if(SplashScreenActivity.loggedIn) {
                    navigateToGroupItem(0);
                }
                else{
                    SecurityAssignedNeighbourhoodFragment fragment = new SecurityAssignedNeighbourhoodFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Bundle args = new Bundle();
                    // Here the picker gets caller "SecurityAdminHomeActivity", while the drawer's
                    // Switch neighbourhood entry passes "SecurityAdminHomeFragment".
                    args.putString("caller", "SecurityAdminHomeActivity");
                    fragment.setArguments(args);
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();
                }
            }
        }

        // Load navigation badge counts
        loadNavigationCounts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // Cleared before the cleanup below, so the flag is false even if that cleanup throws.
        isRunning = false;

        if (registerTask != null) {
            // cancel(true) may interrupt the registration thread if it is still running; a task
            // that has already finished is unaffected.
            registerTask.cancel(true);
        }
        // Unregistering throws if the receiver was never registered, as on an emulator; the catch
        // only logs, so super.onDestroy below is still reached.
        try {
            // Unregister Broadcast Receiver
            unregisterReceiver(displayMessageReceiver);

            // Let GCMRegistrar clean up
            GCMRegistrar.onDestroy(this);

        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage()); }
            super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            // For the home item the toggle opens or closes the drawer itself and returns true; any
            // other item goes to the default handling.
            return true;
        }

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){

        super.onPause();
        // Marks the pause so the next onResume runs the session check again; the first onResume
        // after onCreate skips it because onCreate already started one.
        wasPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        super.onResume();

        if(wasPaused) {
            wasPaused = false;
            // Check whether token is valid or not
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }

        // The drawer listeners are set again on each resume, and each set call replaces the
        // previous listener, so they do not accumulate.
        isRunning = true;

        // Listview Group click listener
        navDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                navigateToGroupItem(groupPosition);

                // Returning false also lets ExpandableListView handle the tap, so the groups with
                // children (Security, Info zone, My visit) still expand or collapse, while
                // navigateToGroupItem ignores those positions.
                return false;
            }
        });
        // Listview on child click listener
        navDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                navigateToChildItem(groupPosition, childPosition);

                // Returning false leaves the tap to the default handling too; the fragment has
                // already been replaced by then.
                return false;
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {

        this.title = title;

        // The value is stored in the title field and shown on the support action bar.
        getSupportActionBar().setTitle(this.title);
    }

    /*****************************User Defined Functions ********************************************************/

    // Create a broadcast receiver to get message and show on screen
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {

        // Acquires and at once releases a wake lock through WakeLocker; the received intent's
        // extras are not read.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    /**
     * Pops up to and including the first back stack entry, emptying the whole stack; with an empty
     * stack it does nothing. The pop is queued, so callers commit their replace right after it.
     */
    private void popTopFragment(){
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            // Below will clear all back stack.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Navigate to new fragment when user click on nav drawer child item
     * @param iGroupPosition
     * @param iChildPosition
     */
    private void navigateToChildItem(int iGroupPosition, int iChildPosition){

        // fragment stays null for any group or child not matched below; then nothing is replaced
        // and the drawer stays open.
        Fragment fragment = null;

        Bundle args;

        switch (iGroupPosition){

            // Positions follow the add order in onCreate; for example, group 2 child 1 is the
            // Security guards entry.
            case 2: // Security
                switch (iChildPosition){
                    case 0: //Security company profile
                        SecurityViewSecurityCompanyInfoTabFragment secFragment = new SecurityViewSecurityCompanyInfoTabFragment();

                        fragment = secFragment;
                        break;

                    case 1: //Security guards
                        SecurityViewSecurityGuardsFragment SecGuardsFragment = new SecurityViewSecurityGuardsFragment();

                        fragment = SecGuardsFragment;
                        break;
                }
                break;

            case 3: //Infozone
                // All three Info zone children open the same tab fragment with one shared args
                // bundle carrying the caller, and differ only in selectedTab 0, 1 or 2.
                args = new Bundle();
                args.putString("caller", "SecurityAdminHomeActivity");
                switch (iChildPosition){
                    case 0: // Announcements
                        fragment  = new TabImportantResourceFragment();
                        args.putInt("selectedTab", 0);
                        fragment.setArguments(args);

                        break;
                    case 1: //Document
                        fragment  = new TabImportantResourceFragment();
                        args.putInt("selectedTab", 1);
                        fragment.setArguments(args);
                        break;
                    case 2: //Contact
                        fragment  = new TabImportantResourceFragment();
                        args.putInt("selectedTab", 2);
                        // The Contacts case sets no arguments inside the switch; it gets them from
                        // the setArguments call after the inner switch.
                        break;
                }
                if(fragment!=null)
                    fragment.setArguments(args);
                break;

            // Under My visit, child 0 opens the neighbourhood search and child 1 the visit list.
            case 5: // my visit
                switch (iChildPosition){
                    case 0: // search neighbour
                        fragment = new SearchNeighbourhoodFragmentNew();
                        break;
                    case 1:
                        fragment = new TabMyVisitsInfoFragment();
                        break;
                }
                break;
        }

        // Clearing the back stack first makes each drawer choice the new root, so a later back
        // press follows the empty-stack rules in onBackPressed.
        if (fragment != null) {
            // Popping back to root fragment
            popTopFragment();

            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();

            // Close Drawer
            drawerLayout.closeDrawer(navDrawerView);
        }

    }

    /**
     * Only groups without children map to a screen here: 0, 1, 4, 6 and 7. Positions 2, 3 and 5
     * leave fragment null, so the tap only expands or collapses the group.
     */
    private void navigateToGroupItem(int iGroupPosition){
        Fragment fragment = null;

        switch (iGroupPosition){
            case 0: // Home screen
                fragment = new SecurityHomeFragment();
                break;

            case 1: //Visitor Fragment
                fragment = new TabVisitorFragment();
                break;

            case 4: // Notification Fragment
                fragment = new NotificationFragment();
                break;

            case 6: // Settings
                fragment = new SettingFragment();
                break;

            case 7: // Switch neighbourhouse
                fragment = new SecurityAssignedNeighbourhoodFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("caller", "SecurityAdminHomeFragment");
                fragment.setArguments(args);
                break;

            case 8: // Logout
                // Logout shows a dialog with the token and leaves fragment null, so the current
                // screen and the open drawer stay as they are.
                new AlertDialogManager().showLogoutDialog(this,token);
                break;
        }

        if (fragment != null) {
            // Popping back to root fragment
            popTopFragment();

            // Open selected Nav Item Fragment
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();

            // Close Drawer
            drawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Starts two independent background requests. Each parses its own count and, only when it is
     * above zero, stores it on the matching shared drawer item and refreshes the adapter. A zero
     * count or a failed request changes nothing, so a count set earlier stays.
     */
    private void loadNavigationCounts() {
        // Get Notification Count from the server

        AsyncTask<Void, Void, Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                WebService webService = new WebService();
                RequestParams requestParams = new RequestParams();

                // Notification counts are asked for per profile, with both the token and the
                // profile id; the announcement request below sends only the token.
                requestParams.put("sAction", "getNotificationCount2");
                requestParams.put("sToken", token);
                requestParams.put("iProfileId", profileId);

                int notificationCount = 0;
                boolean hasNotification = false;

                // A null response or a missing "data" entry raises NullPointerException, which the
                // second catch turns into a zero count.
                HashMap response = webService.invokeProjectService(requestParams);
                try {
                    // Read the notification count from the response
                    JSONObject jsonObject = new JSONObject(response.get("data").toString());
                    // Here data must be a JSON object with an integer "count"; for example,
                    // {"count":3} gives a badge of 3.
                    notificationCount = jsonObject.getInt("count");

                    if (notificationCount > 0)
                        hasNotification = true;

                } catch (JSONException e) {
                    Log.e(TAG, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                    notificationCount = 0;
                    hasNotification = false;
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice getNotificationCount2 returns null. Error: " + e);
                    notificationCount = 0;
                    hasNotification = false;
                }

                if (hasNotification) {
                    // The shared items are changed on the background thread, matched by the
                    // localized Notifications title, and only notifyDataSetChanged is posted to
                    // the main thread.
                    for (NavDrawerItemNew item : CommonUtilities.navDrawerItems) {
                        if (item.getTitle().equals(getString(R.string.txt_notifications))) {
                            item.setBadgeCount(notificationCount);
                        }
                    }
                    // Only the main thread may update the UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the adapter stored in CommonUtilities, which onCreate set on
                            // navDrawerList.
                            CommonUtilities.navDrawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return null;
            }
        };

        // Get Announcements Count from the server
        AsyncTask<Void, Void, Boolean> getAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                WebService webService = new WebService();
                RequestParams requestParams = new RequestParams();

                requestParams.put("sAction", "getAnnouncementCount2");
                requestParams.put("sToken", token);

                int announcementCount = 0;
                boolean hasAnnouncement = false;

                HashMap response = webService.invokeProjectService(requestParams);
                try {
                    // Read the announcement count from the first entry of the JSONArray response
                    JSONArray jsonArray = new JSONArray(response.get("data").toString());
                    // Here data must be a JSON array whose first object holds the count; for
                    // example, [{"count":2}] gives 2. An empty array makes getJSONObject(0) throw
                    // JSONException, which counts as zero.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    announcementCount = jsonObject.getInt("count");

                    if (announcementCount > 0)
                        hasAnnouncement = true;
                }
                catch (JSONException e) {
                    Log.e(TAG, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                    announcementCount = 0;
                    hasAnnouncement = false;
                }
                catch (NullPointerException e) {
                    Log.e(TAG, "Webservice getAnnouncementCount returns null. Error: " + e);
                    announcementCount = 0;
                    hasAnnouncement = false;
                }

                if (hasAnnouncement) {
                    // Getting Single Child Data from Header/Group Data as Map
                    for (Map.Entry<String, List<NavDrawerItemChildNew>> entry : CommonUtilities.navDrawerChildItems.entrySet()) {
                        // Only the entry keyed by the Info zone title is searched, and within it
                        // the child titled Announcements receives the count.
                        String key = entry.getKey();
                        List<NavDrawerItemChildNew> values = entry.getValue();

                        // Set the count on the announcements child of the info zone group
                        if (key.equals(getString(R.string.txt_info_zone))) {
                            for (NavDrawerItemChildNew item : values) {
                                if (item.getTitle().equals(getString(R.string.txt_announcements))) {
                                    item.setCount(announcementCount);
                                }
                            }
                        }
                    }
                    // Only the main thread may update the UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtilities.navDrawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return null;
            }
        };

        // Both tasks are started through CommonUtilities.executeAsyncTask with no ordering between
        // them, so either may refresh the adapter first.
        CommonUtilities.executeAsyncTask(getNotificationCount);
        CommonUtilities.executeAsyncTask(getAnnouncementCount);
    }
}
