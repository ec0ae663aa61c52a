/*
 * Hosts the resident's main screen: a toolbar, a navigation drawer whose expandable list maps
 * group and child positions to fragments, and one frame container whose content each selection
 * replaces. onCreate reads the logged-in user from the session, registers for GCM push messages
 * outside emulators, builds the drawer's groups and children in static collections held by
 * CommonUtilities, and picks the first fragment from the launching intent or falls back to Home.
 * Click listeners attached in onResume send drawer taps to showGroupFragment and
 * showChildFragment, which empty the back stack before swapping the content. Background tasks
 * fetch notification and announcement counts, write them into those same static drawer items and
 * refresh the adapter on the UI thread. Back handling combines back-stack pops, fixed fallback
 * screens, a double-press exit from Home and a lock on the panic button screens.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.ixririx.ipjh.Tab_PageViewer.TabResidentSecurityInfoFragment;
import com.ixririx.ipjh.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.ipjh.fragment.Admin.PollListingFragment;
import com.ixririx.ipjh.fragment.Admin.PollResultFragment;
import com.ixririx.ipjh.fragment.Admin.SharedPollFragment;
import com.ixririx.ipjh.fragment.CommitteeMemberFragment;
import com.ixririx.ipjh.fragment.EmergencyAddNeighbourFragment;
import com.ixririx.ipjh.fragment.EmergencyContactCreateNewFragment;
import com.ixririx.ipjh.fragment.EmergencyContactDetailFragment;
import com.ixririx.ipjh.fragment.EmergencyContactEditFragment;
import com.ixririx.ipjh.fragment.EmergencyContactFragment;
import com.ixririx.ipjh.fragment.EmergencyHistoryFragment;
import com.ixririx.ipjh.fragment.FacilitiesFragment;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.fragment.NeighbourhoodInformationFragment;
import com.ixririx.ipjh.fragment.NotificationFragment;
import com.ixririx.ipjh.fragment.PreRegistration2Fragment;
import com.ixririx.ipjh.fragment.Residence.HomeFragment;
import com.ixririx.ipjh.fragment.Residence.InformationFragment;
import com.ixririx.ipjh.fragment.Residence.InvitationFragment;
import com.ixririx.ipjh.fragment.Residence.MyBookingFragment;
import com.ixririx.ipjh.fragment.Residence.MyPaymentAddFragment;
import com.ixririx.ipjh.fragment.Residence.MyPaymentFragment;
import com.ixririx.ipjh.fragment.Residence.MyUnitResidentsListFragment;
import com.ixririx.ipjh.fragment.Residence.PanicButtonFragment;
import com.ixririx.ipjh.fragment.Residence.PanicButtonNewFragment;
import com.ixririx.ipjh.fragment.Residence.PanicButtonTestFragment;
import com.ixririx.ipjh.fragment.Residence.ProfileFragment;
import com.ixririx.ipjh.fragment.Residence.ResidentMenuFragment;
import com.ixririx.ipjh.fragment.TabReportFragment;
import com.ixririx.ipjh.fragment.ViewAnnouncementFragment;
import com.ixririx.ipjh.gcm.ServerUtilities;
import com.ixririx.ipjh.gcm.WakeLocker;
import com.ixririx.ipjh.merchant.ExploreFragment;
import com.ixririx.ipjh.merchant.FavouriteFragment;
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

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The group indices in the switch statements below follow the order in which onCreate adds items
 * to CommonUtilities.drawerItems. If that list is reordered without updating both switches, taps
 * open the wrong screen.
 */
public class ResidenceHomeActivityNew extends AppCompatActivity {

    /**
     * Static, so other classes can read it without an instance. It is set true at the end of each
     * onResume and false in onDestroy, and onPause leaves it unchanged.
     */
    public static boolean isVisible;

    private DrawerLayout drawerLayout;
    private LinearLayout navDrawerView;
    private ExpandableListView navLeftDrawer;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Both start as the activity title in onCreate; after that, currentTitle follows every
     * setTitle call.
     */
    private CharSequence originalTitle;
    private CharSequence currentTitle;

    /**
     * Filled once in onCreate from SessionManager.getUserDetails. token and profileId go into the
     * web service calls, userId into the push registration, and username, userPhoto and userGender
     * into the drawer header.
     */
    private String username, companyName, userType, companyLogo, userId, token, userPhoto, userGender, profileId;
    private TextView headerUsernameView;
    private ImageView photoView;
    private ProgressBar photoProgressBar;

    /**
     * regId holds the GCM registration id read in onCreate. It stays null on an emulator because
     * that whole block is skipped there.
     */
    private String logTag = "ResidenceHomeActivityNew", androidId, regId;
    /**
     * Kept as a field so that onDestroy can cancel it.
     */
    AsyncTask<Void, Void, Boolean> registrationTask;
    /**
     * Static, so the time of the last Back press on Home outlives this activity instance. Its
     * start value of 0 makes the first press always fall outside the two-second window.
     */
    private static long lastBackPressTime = 0;
    /**
     * Lets onResume tell a return from the background apart from the first resume after onCreate,
     * which has already started CheckSession.
     */
    private boolean isPaused = false;

    /**
     * Pops every entry down to and including the oldest one, leaving the back stack empty, and
     * does nothing when the stack is already empty. The pop is asynchronous and is queued ahead of
     * any transaction committed right after it.
     */
    private void clearBackStack() {
        FragmentManager fragMgr = getSupportFragmentManager();
        if (fragMgr.getBackStackEntryCount() > 0) {
            // Passing the id of entry 0 with POP_BACK_STACK_INCLUSIVE removes that entry as well
            // as every entry above it.
            fragMgr.popBackStack(fragMgr.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Handles a tap on a child row. groupPosition follows the drawer group order and childPosition
     * the order of that group's child list in onCreate; for example, group 8 with child 1 opens
     * PanicButtonTestFragment. Groups without children have empty cases here and leave newContent
     * null, so nothing changes.
     */
    private void showChildFragment(int groupPosition, int childPosition) {
        Fragment newContent = null;
        // One bundle is shared by the branches that pass arguments, and only the fragments that
        // call setArguments receive it.
        Bundle args = new Bundle();
        args.putString("caller", "ResidentHomeActivity");

        switch (groupPosition) {
            case 0: // Home
                break;
            case 1: // Visitors
                /**
                 * 0 - Resident's Visitors
                 * 1 - Invite Visitor
                 **/
                switch (childPosition) {
                    case 0:
                        newContent = new TabResidentVisitorsFragment();
                        break;
                    case 1:
                        newContent = new InvitationFragment();
                        break;
                    default:
                        break;
                }
                break;
            case 2: // My Visit
                /**
                 * 0 - Search Neighbourhood
                 * 1 - My Visits
                 **/
                switch (childPosition) {
                    case 0:
                        newContent = new SearchNeighbourhoodFragmentNew();
                        break;
                    case 1:
                        newContent = new TabMyVisitsInfoFragment();
                        break;
                    default:
                        break;
                }
                break;
            case 3: // My Payment
                break;
            case 4: // Facility Booking
                break;
            case 5: // Imerchant
                /**
                 * 0 - Explore
                 * 1 - Favourite
                 **/
                switch (childPosition) {
                    case 0:
                        newContent = new ExploreFragment();
                        break;
                    case 1:
                        newContent = new FavouriteFragment();
                        break;
                    default:
                        break;
                }
                break;
            case 6: // Notifications
                break;
            case 7: // Important Info
                /**
                 * 0 - Announcements
                 * 1 - Documents
                 * 2 - Contacts
                 **/
                switch (childPosition) {
                    // The three Info Zone children open the same tabbed fragment and differ only
                    // in selectedTab: Announcements is 0, Documents 1 and Contacts 2.
                    case 0:
                        newContent = new TabImportantResourceFragment();
                        args.putInt("selectedTab", 0);
                        newContent.setArguments(args);
                        break;
                    case 1:
                        newContent = new TabImportantResourceFragment();
                        args.putInt("selectedTab", 1);
                        newContent.setArguments(args);
                        break;
                    case 2:
                        newContent = new TabImportantResourceFragment();
                        args.putInt("selectedTab", 2);
                        break;
                    default:
                        break;
                }

                // Applies the bundle, including selectedTab, to whichever tab fragment the inner
                // switch created. A child position outside 0 to 2 leaves newContent null, so this
                // step is skipped.
                if (newContent != null) {
                    newContent.setArguments(args);
                }
                break;
            case 8: // Emergency
                /**
                 * 0 - History
                 * 1 - Testing Mode
                 * 2 - Emergency Contact
                 **/
                switch (childPosition) {
                    case 0:
                        newContent = new EmergencyHistoryFragment();
                        break;
                    case 1:
                        newContent = new PanicButtonTestFragment();
                        break;
                    case 2:
                        newContent = new EmergencyContactFragment();
                        break;
                    default:
                        break;
                }
                break;
            case 9: // Report
                break;
            case 10: // E-Polling
                break;
            case 11: // Security
                break;
            case 12: // Neighbourhood
                /**
                 * 0 - Neighbourhood Profile
                 * 1 - Facilities
                 * 2 - Committees Member
                 **/
                switch (childPosition) {
                    case 0:
                        newContent = new NeighbourhoodInformationFragment();
                        args.putString("caller", "ResidentHomeActivity");
                        newContent.setArguments(args);
                        break;
                    case 1:
                        newContent = new FacilitiesFragment();
                        break;
                    case 2:
                        newContent = new CommitteeMemberFragment();
                        break;
                    default:
                        break;
                }
                break;
            case 13: // Logout
                break;
            default:
                break;
        }


        // Only an actual selection swaps the screen. The back stack is emptied first, the
        // container is replaced without a back-stack entry, and then the drawer closes and the
        // toolbar is set up again.
        if (newContent != null) {
            clearBackStack();
            getSupportFragmentManager().beginTransaction()
                    .replace(com.ixririx.ipjh.R.id.frame_container, newContent)
                    .commit();

            drawerLayout.closeDrawer(navDrawerView);
            setupToolbar();
        }
    }

    /**
     * Handles a tap on a group row. Leaf groups map straight to a fragment. Groups with children
     * (Visitors, My Visit, Imerchant, Info Zone, Emergency and Neighbourhood) create nothing here,
     * and because the click listener returns false, the list's own expand or collapse takes over.
     */
    private void showGroupFragment(int position) {
        Fragment newContent = null;

        switch (position) {
            case 0: // Home
                newContent = new HomeFragment();
                break;
            case 1: // Visitors
                break;
            case 2: // My Visit
                break;
            case 3: // My Payment
                newContent = new MyPaymentFragment();
                break;
            case 4: // Facility Booking
                newContent = new MyBookingFragment();
                break;
            case 5: // Imerchant
                break;
            case 6: // Notifications
                newContent = new NotificationFragment();
                break;
            case 7: // Important Info
                break;
            case 8: // Emergency
                break;
            case 9: // Report
                newContent = new TabReportFragment();
                break;
            case 10: // E-Polling
                // The FRAGMENT_FROM argument names this activity as the opener.
                newContent = new PollListingFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "ResidentHomeActivity");
                newContent.setArguments(args);
                break;
            case 11: // Security
                newContent = new TabResidentSecurityInfoFragment();
                break;
            case 12: // Neighbourhood
                break;
            case 13: // Logout
                // Logout swaps no fragment: the dialog receives the session token and newContent
                // stays null, so the drawer is not closed by the code below.
                new AlertDialogManager().showLogoutDialog(ResidenceHomeActivityNew.this, token);
                break;
            default:
                break;
        }

        // Uses the same swap sequence as showChildFragment: empty the back stack, replace the
        // container, close the drawer and set up the toolbar again.
        if (newContent != null) {
            clearBackStack();
            getSupportFragmentManager().beginTransaction()
                    .replace(com.ixririx.ipjh.R.id.frame_container, newContent)
                    .commit();

            drawerLayout.closeDrawer(navDrawerView);
            setupToolbar();
        }
    }

    /**
     * Registered in onCreate for the DISPLAY_MESSAGE action, but only when not on an emulator, and
     * unregistered in onDestroy. On each broadcast it takes a wake lock through WakeLocker and
     * releases it at once.
     */
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());

            // Releasing wake lock
            WakeLocker.release();
        }
    };

    /**
     * Starts two independent background requests, one for the notification count and one for the
     * announcement count, and returns immediately. Each task parses its reply, writes a positive
     * count into the shared drawer model and posts notifyDataSetChanged to the UI thread. A zero,
     * malformed or missing reply leaves the drawer as it was.
     */
    private void fetchNotificationCounts() {
        /**
         * Fetch Notification counts
         */
        AsyncTask<Void, Void, Boolean> asyncGetNotificationCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a worker thread, so the web call may block here without freezing the
                // screen.
                WebService ws = new WebService();
                RequestParams rp = new RequestParams();

                // Web Service to obtain the notification count
                rp.put("sAction", "getNotificationCount2");
                rp.put("sToken", token);
                // The notification count is per profile, so profileId is sent along with the
                // session token.
                rp.put("iProfileId", profileId);

                // Expects a map whose "data" value is a JSON object such as {"count":3}. A missing
                // map or key calls toString on null, which is caught below as a
                // NullPointerException.
                HashMap<String, Object> jsonResult = ws.invokeProjectService(rp);

                int count = 0;
                boolean hasData = false;
                try {
                    JSONObject mainObj = new JSONObject(jsonResult.get("data")
                            .toString());
                    // For {"count":3}, count becomes 3 and hasData becomes true. For {"count":0},
                    // hasData stays false and the badge is left untouched.
                    count = mainObj.getInt("count");

                    if (count > 0) {
                        hasData = true;
                    }
                } catch (JSONException e) {
                    Log.e(logTag,
                            "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:"
                                    + e);
                } catch (NullPointerException e) {
                    Log.e(logTag,
                            "Webservice getNotificationCount2 returns null. Error: "
                                    + e);
                }

                // The drawer item is found by matching the localized Notifications title, the same
                // string used when onCreate created it, so the two must stay identical.
                if (hasData) {
                    // Update drawer item's counter
                    for (NavDrawerItemNew ndin : CommonUtilities.drawerItems) {
                        String name = ndin.getTitle();
                        if (name.equals(getString(com.ixririx.ipjh.R.string.txt_notifications))) {
                            // Changes the shared static item from the worker thread; the list
                            // shows the new value only after the refresh posted next.
                            ndin.setBadgeCount(count);
                        }
                    }

                    // Refresh view
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // notifyDataSetChanged has to run on the UI thread, which is why it is
                            // posted through runOnUiThread.
                            CommonUtilities.drawerExpandAdapter
                                    .notifyDataSetChanged();
                        }
                    });

                }
                return null;
            }
        };

        /**
         * Fetch Announcement counts
         */
        AsyncTask<Void, Void, Boolean> asyncGetAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                WebService ws = new WebService();
                RequestParams rp = new RequestParams();

                // Web Service to obtain the announcement count
                rp.put("sAction", "getAnnouncementCount2");
                // Unlike the notification request, this one sends only the token.
                rp.put("sToken", token);

                HashMap<String, Object> jsonResult = ws.invokeProjectService(rp);

                int count = 0;
                boolean hasData = false;
                try {
                    // Here "data" is a JSON array and the count is in its first element, so
                    // [{"count":2}] gives 2. An empty array makes getJSONObject(0) throw a
                    // JSONException, which is logged below.
                    JSONArray mainArray = new JSONArray(jsonResult.get("data")
                            .toString());
                    JSONObject obj = mainArray.getJSONObject(0);
                    count = obj.getInt("count");

                    if (count > 0) {
                        hasData = true;
                    }
                } catch (JSONException e) {
                    Log.e(logTag,
                            "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:"
                                    + e);
                } catch (NullPointerException e) {
                    Log.e(logTag,
                            "Webservice getAnnouncementCount returns null. Error: "
                                    + e);
                }

                if (hasData) {
                    // Update drawer item's counter
                    for (Map.Entry<String, List<NavDrawerItemChildNew>> entry : CommonUtilities.drawerChildItems
                            .entrySet()) {
                        String groupName = entry.getKey();
                        List<NavDrawerItemChildNew> childItems = entry
                                .getValue();

                        // The Announcements child sits under the Info Zone group. Its key in
                        // drawerChildItems is the same localized title onCreate used, and the
                        // child itself is then matched by its own title.
                        if (groupName.equals(getString(com.ixririx.ipjh.R.string.txt_info_zone))) {
                            for (NavDrawerItemChildNew ndicn : childItems) {
                                if (ndicn.getTitle().equals(getString(com.ixririx.ipjh.R.string.txt_announcements))) {
                                    // Written from the worker thread and shown only after the
                                    // refresh posted below.
                                    ndicn.setCount(count);
                                }
                            }
                        }
                    }

                    // Refresh view
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            CommonUtilities.drawerExpandAdapter
                                    .notifyDataSetChanged();
                        }
                    });

                }
                return null;
            }
        };

        // The two tasks are independent and may finish in either order; each one refreshes the
        // adapter by itself.
        CommonUtilities.executeAsyncTask(asyncGetNotificationCount);
        CommonUtilities.executeAsyncTask(asyncGetAnnouncementCount);
    }

    /**
     * Installs the layout's toolbar as the action bar again and re-applies the hamburger
     * indicator, the Up button and the hidden title. It is called after every drawer navigation
     * and when Back leaves ProfileFragment, so these settings are restored after those screen
     * changes.
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(com.ixririx.ipjh.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(com.ixririx.ipjh.R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Handles Back in this order: close an open drawer; otherwise pop the back stack if it has
     * entries, with fallback screens for some single-entry cases; otherwise exit on a double press
     * from Home, ignore Back on panic button screens, or return to Home from any other screen.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fragManager = getSupportFragmentManager();
            // The fragment currently in the container is read before any pop, so the checks below
            // see the screen being left.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

            Log.d(logTag, "count: " + fragManager.getBackStackEntryCount());

            if (fragManager.getBackStackEntryCount() > 0) {
                // With exactly one entry, the pop returns to the root of the stack. For the first
                // three classes listed, ProfileFragment is placed in the container and the action
                // bar is hidden. For the five classes in the second list, ResidentMenuFragment is
                // placed there. In both cases the replace is committed before the pop below.
                if (fragManager.getBackStackEntryCount() == 1) {
                    // The action bar is shown for every single-entry pop; only the ProfileFragment
                    // branch hides it again.
                    getSupportActionBar().show();

                    if (fragment instanceof EmergencyContactFragment || fragment instanceof MyUnitResidentsListFragment || fragment instanceof InformationFragment) {
                        Fragment newFragment = new ProfileFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, newFragment).commit();
                        getSupportActionBar().hide();
                    } else if (fragment instanceof MyPaymentFragment || fragment instanceof FacilitiesFragment || fragment instanceof TabImportantResourceFragment || fragment instanceof SharedPollFragment || fragment instanceof ExploreFragment) {
                        Fragment newFragment = new ResidentMenuFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, newFragment).commit();
                    }
                } else if (fragManager.getBackStackEntryCount() == 2) {
                    // With two entries, popping from any of these screens shows the action bar
                    // again. Any other screen leaves its visibility unchanged.
                    if (fragment instanceof PollResultFragment || fragment instanceof MyPaymentAddFragment || fragment instanceof EmergencyContactDetailFragment || fragment instanceof ViewAnnouncementFragment || fragment instanceof EmergencyContactCreateNewFragment ||
                            fragment instanceof EmergencyAddNeighbourFragment || fragment instanceof EmergencyContactEditFragment) {
                        getSupportActionBar().show();
                    }
                }
                // Show previous fragment
                fragManager.popBackStack();
            } else if (fragment instanceof HomeFragment) {
                // Double-press exit works from the stored time. If the last press was at 10000 ms,
                // a press at 11500 ms exits because 10000 + 2000 > 11500, while a press at 12500
                // ms only shows the toast. The time is stored after either branch, so every press
                // restarts the window.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                    finish();
                    // During a logout, finishAffinity also finishes the activities below this one
                    // in the task, and the flag is then reset for the next session.
                    if (CommonUtilities.isLoggingOut) {
                        finishAffinity();
                        CommonUtilities.isLoggingOut = false;
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(com.ixririx.ipjh.R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                }
                lastBackPressTime = System.currentTimeMillis();
            } else if (fragment instanceof PanicButtonFragment || fragment instanceof PanicButtonNewFragment || fragment instanceof PanicButtonTestFragment) {
                // Back is ignored on the panic button screens. onKeyDown also consumes the volume
                // keys on these same screens.
                Log.d(logTag, "Cannot be close because is panic button");
            } else {
                // Leaving ProfileFragment sets up the toolbar again before Home is shown. Any
                // other screen with an empty back stack goes straight to Home.
                if (fragment instanceof ProfileFragment) {
                    setupToolbar();
                }
                Fragment newFragment = new HomeFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, newFragment).commit();
            }
        }
    }

    /**
     * Keeps the drawer toggle's indicator in step with the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the session data, push registration, drawer model and toggle, then the first screen,
     * and finally starts the count requests. The order matters: drawerItems, drawerChildItems and
     * the adapter must be ready before fetchNotificationCounts runs, because its tasks search
     * those lists and refresh that adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session check runs in the background, and onCreate continues without waiting for its
        // result.
        CommonUtilities.executeAsyncTask(new CheckSession(this));
        setContentView(com.ixririx.ipjh.R.layout.activity_home);
        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar toolbar = findViewById(com.ixririx.ipjh.R.id.toolbar);
        setSupportActionBar(toolbar);

        originalTitle = currentTitle = getTitle();
        navDrawerView = (LinearLayout) findViewById(com.ixririx.ipjh.R.id.navDrawerView);
        drawerLayout = (DrawerLayout) findViewById(com.ixririx.ipjh.R.id.drawer_layout);
        navLeftDrawer = (ExpandableListView) findViewById(com.ixririx.ipjh.R.id.nav_left_drawer);

        // Get user data from session
        SessionManager session = new SessionManager(getApplicationContext());
        // Each field below is read by key from the session map and is null if that key is absent.
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        profileId = user.get("profileid");

        // The device's ANDROID_ID is later passed to the push registration, both as its own
        // argument and through CommonUtilities.appBaseUrl.
        androidId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID);

        /**
         * Register with GCM only when not running on an emulator
         **/

        if (!CommonUtilities.isEmulator()) {
            // GCM setup, receiver registration, registration id lookup and status bar colouring
            // all run only when isEmulator returns false.
            GCMRegistrar.checkDevice(this);

            GCMRegistrar.checkManifest(this);

            try {
                // From Android 13 a runtime receiver can declare whether it is exported;
                // ContextCompat passes RECEIVER_EXPORTED there, and older versions use the plain
                // call. A failure is printed and ignored, so the screen still opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.registerReceiver(this,
                            displayMessageReceiver,
                            new IntentFilter("com.ixririx.ipjh.DISPLAY_MESSAGE"),
                            RECEIVER_EXPORTED);
                } else {
                    registerReceiver(displayMessageReceiver, new IntentFilter("com.ixririx.ipjh.DISPLAY_MESSAGE"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty string means no registration is stored yet, so register asks GCM for one.
            // The local regId stays empty for the rest of this run, so the server registration
            // below is skipped.
            regId = GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Registration is not present, register now with GCM
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }

            // Logs the id read above, which is still empty right after a new register call.
            Log.i(logTag, "Device registered: regId = " + regId);

            // From Lollipop on, the window draws the system bar background itself so the status
            // bar can take the action bar colour. Translucent status is cleared so that the colour
            // shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(com.ixririx.ipjh.R.color.actionbar_background));
            }
        }

        /*
         * Connect the device certificate and token to the Notification Server for
         * PUSH message
         */
        final ResidenceHomeActivityNew activity = this;
        // Runs off the main thread and sends the device details to the notification server through
        // ServerUtilities.registerDevice, but only when a registration id is known. Before that,
        // the static CommonUtilities fields are set to "android", "EPIC_" plus the user id, "Y",
        // the device model and the ANDROID_ID, and then passed on.
        registrationTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                CommonUtilities.apiUrl = "android";
                CommonUtilities.reportUrl = "EPIC_" + userId;
                CommonUtilities.clientCode = "Y";
                CommonUtilities.imageUrl = android.os.Build.MODEL;
                CommonUtilities.appBaseUrl = androidId;

                try {
                    // register
                    if (!regId.equals("")) {
                        ServerUtilities.registerDevice(activity, token, CommonUtilities.apiUrl,
                                CommonUtilities.reportUrl,
                                CommonUtilities.clientCode,
                                CommonUtilities.imageUrl, regId, androidId);
                    }

                } catch (NullPointerException e) {
                    // On an emulator regId is null, so regId.equals throws; that case is logged as
                    // informational, and any other NullPointerException is logged as an error.
                    if (regId == null) {
                        Log.i(logTag, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(logTag, "Please check this error:" + e);
                    }
                }
                return null;
            }
        };

        CommonUtilities.executeAsyncTask(registrationTask);

        // View group of navigation drawer header
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(com.ixririx.ipjh.R.layout.drawer_header, navLeftDrawer, false);
        navLeftDrawer.addHeaderView(header, null, false);

        headerUsernameView = (TextView) findViewById(com.ixririx.ipjh.R.id.tv_header_username);
        headerUsernameView.setText(username);

        photoView = (ImageView) findViewById(com.ixririx.ipjh.R.id.img_photo);
        photoProgressBar = (ProgressBar) findViewById(com.ixririx.ipjh.R.id.pBar);

        // Task to download profile photo and display it in drawer header
        DownloadProfilePhoto asyncDownload = new DownloadProfilePhoto(userPhoto,
                userGender, photoProgressBar, photoView);
        // Loads the profile photo into photoView asynchronously; the task also receives the gender
        // and the progress bar.
        asyncDownload.execute();

        RelativeLayout drawerHeader = (RelativeLayout) findViewById(com.ixririx.ipjh.R.id.drawer_header);
        drawerHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The back stack is cleared before the profile screen is shown, as a drawer
                // selection does, so Back from the profile goes to Home rather than popping older
                // entries, and no pop is applied over the profile.
                clearBackStack();
                Fragment newFragment = new ProfileFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, newFragment).commit();

                drawerLayout.closeDrawer(navDrawerView);
                // Moves the drawer list back to its first row, which is the header.
                navLeftDrawer.setSelection(0);
            }
        });

        // The drawer lists are static and outlive this activity. Clearing them first stops a
        // recreated activity from appending a second copy of every item.
        CommonUtilities.drawerItems.clear();
        CommonUtilities.drawerChildItems.clear();

        // Group item
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_home), com.ixririx.ipjh.R.drawable.navi_icon_home));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_visitors), com.ixririx.ipjh.R.drawable.navi_icon_visitors));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_my_payment), R.drawable.sidemenu_payment));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_facility_booking), com.ixririx.ipjh.R.drawable.navi_icon_facility_booking));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_imerchant), com.ixririx.ipjh.R.drawable.navi_icon_imerchant));
        // Notifications is the only group built with a third argument, 0; its value is later
        // overwritten through setBadgeCount by fetchNotificationCounts.
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_notifications), com.ixririx.ipjh.R.drawable.icn_notification, 0));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_info_zone), R.drawable.navi_icon_important_resources));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_emergency), com.ixririx.ipjh.R.drawable.icn_panicbutton_side));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_report), com.ixririx.ipjh.R.drawable.icn_report2));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_epolling), com.ixririx.ipjh.R.drawable.navi_icon_epolling));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_security), com.ixririx.ipjh.R.drawable.navi_icon_security));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_neighbourhood), com.ixririx.ipjh.R.drawable.neigbourhood));
        CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(com.ixririx.ipjh.R.string.txt_logout), com.ixririx.ipjh.R.drawable.navi_icon_logout));

        // Child item
        List<NavDrawerItemChildNew> childItemVisitor = new ArrayList<NavDrawerItemChildNew>();
        childItemVisitor.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_visitors)));
        childItemVisitor.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_invite_visitor)));

        List<NavDrawerItemChildNew> childItemMyVisit = new ArrayList<NavDrawerItemChildNew>();
        childItemMyVisit.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_pre_registration)));
        childItemMyVisit.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_my_visit)));

        List<NavDrawerItemChildNew> childItemImpInfo = new ArrayList<NavDrawerItemChildNew>();
        // Announcements is likewise the only child built with a count argument; its value is later
        // overwritten through setCount.
        childItemImpInfo.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements), 0));
        childItemImpInfo.add(new NavDrawerItemChildNew(getResources()
                .getString(R.string.txt_documents)));
        childItemImpInfo.add(new NavDrawerItemChildNew(getResources()
                .getString(R.string.txt_contacts)));

        List<NavDrawerItemChildNew> childItemEmergency = new ArrayList<NavDrawerItemChildNew>();
        childItemEmergency.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_history)));
        childItemEmergency.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_testing_mode)));
        childItemEmergency.add(new NavDrawerItemChildNew(getString(R.string.txt_emergency_contact)));

        List<NavDrawerItemChildNew> childItemNeighbourhood = new ArrayList<NavDrawerItemChildNew>();
        childItemNeighbourhood.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_neighbourhood_profile)));
        childItemNeighbourhood.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_facilities)));
        childItemNeighbourhood.add(new NavDrawerItemChildNew(getString(R.string.txt_committee_members)));

        List<NavDrawerItemChildNew> childItemImerchant = new ArrayList<NavDrawerItemChildNew>();
        childItemImerchant.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_explore)));
        childItemImerchant.add(new NavDrawerItemChildNew(getString(com.ixririx.ipjh.R.string.txt_favourite)));

        // Every group gets an entry keyed by its localized title, with an empty list for groups
        // without children. The keys must match the titles used for drawerItems, because
        // fetchNotificationCounts finds the Info Zone list by that same string.
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_visitors),
                childItemVisitor);
        CommonUtilities.drawerChildItems.put(getString(R.string.txt_my_visit),
                childItemMyVisit);
        CommonUtilities.drawerChildItems.put(getString(R.string.txt_my_payment), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_facility_booking),
                new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_imerchant), childItemImerchant);
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.drawerChildItems.put(getString(R.string.txt_info_zone), childItemImpInfo);
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_emergency), childItemEmergency);
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_report), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_epolling), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_security), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_neighbourhood), childItemNeighbourhood);
        CommonUtilities.drawerChildItems.put(getString(com.ixririx.ipjh.R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

        // Setup navigation drawer object and adapter
        CommonUtilities.drawerExpandAdapter = new CustomExpandAdapter(this, CommonUtilities.drawerItems,
                CommonUtilities.drawerChildItems);
        navLeftDrawer.setAdapter(CommonUtilities.drawerExpandAdapter);

        // Choice mode for List view
        navLeftDrawer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Show the Up button in the action bar
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        /* ActionBarDrawerToggle ties together the proper interactions */
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                com.ixririx.ipjh.R.string.app_name, com.ixririx.ipjh.R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        // Registers the toggle as the drawer listener so that it receives open and close events.
        drawerLayout.setDrawerListener(drawerToggle);

        // On recreation the fragment manager restores the previous content, so a first screen is
        // chosen only on a fresh start.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();

            // Without extras, showGroupFragment(0) opens Home through the same path as a drawer
            // tap.
            if (bundle != null) {
                // The caller extra selects the first screen. A visit registration opens
                // PreRegistration2Fragment with the ten VISIT_ extras copied into its arguments,
                // both profile callers open ProfileFragment, and any other caller adds nothing to
                // the container.
                String caller = bundle.getString("caller"); // Get caller fragment
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                    String companyID = bundle.getString("VISIT_COMPANY_ID");
                    String companyName = bundle.getString("VISIT_COMPANY_NAME");
                    String personID = bundle.getString("VISIT_PERSON_ID");
                    String personName = bundle.getString("VISIT_PERSON_NAME");
                    String personEmail = bundle.getString("VISIT_PERSON_EMAIL");
                    String unitID = bundle.getString("VISIT_UNIT_ID");
                    String unitNo = bundle.getString("VISIT_UNIT_NO");
                    String block = bundle.getString("VISIT_BLOCK");
                    String level = bundle.getString("VISIT_LEVEL");
                    String street = bundle.getString("VISIT_STREET");

                    PreRegistration2Fragment fragment = new PreRegistration2Fragment();
                    Bundle args = new Bundle();
                    args.putString("VISIT_COMPANY_ID", companyID);
                    args.putString("VISIT_COMPANY_NAME", companyName);
                    args.putString("VISIT_PERSON_ID", personID);
                    args.putString("VISIT_PERSON_NAME", personName);
                    args.putString("VISIT_PERSON_EMAIL", personEmail);
                    args.putString("VISIT_UNIT_ID", unitID);
                    args.putString("VISIT_UNIT_NO", unitNo);
                    args.putString("VISIT_BLOCK", block);
                    args.putString("VISIT_LEVEL", level);
                    args.putString("VISIT_STREET", street);
                    fragment.setArguments(args);

                    // Replaced without a back-stack entry, so Back from this screen takes the
                    // empty-stack path in onBackPressed.
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                    Log.d(logTag, "Redirected login from ----->" + caller);
                } else if (caller.equalsIgnoreCase("ProfileFragment")) {
                    Fragment fragment = new ProfileFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                    Fragment fragment = new ProfileFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
            } else {
                // Default display HomeFragment
                showGroupFragment(0);
            }
        }

        /**
         * Fetch notification count and announcement count
         */
        fetchNotificationCounts();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Marks the activity as not visible, cancels the push registration task if it is still
     * running, then unregisters the receiver and calls GCMRegistrar.onDestroy. The try block
     * covers the emulator case, where the receiver was never registered and unregisterReceiver
     * throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        isVisible = false;
        if (registrationTask != null) {
            registrationTask.cancel(true);
        }
        try {
            unregisterReceiver(displayMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * On panic button screens the volume keys are consumed and do nothing. Every other key there,
     * and every key on other screens, gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        if (fragment instanceof PanicButtonFragment || fragment instanceof PanicButtonNewFragment || fragment instanceof PanicButtonTestFragment) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The toggle handles the home button by opening or closing the drawer; any other item gets the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the pause so that the next onResume runs the session check again.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Syncs the toggle's indicator with the drawer state once onCreate, and any state restore, has
     * finished.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the session check again only when returning from a pause, then attaches the drawer
     * listeners, replacing the ones set on the previous resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isPaused) {
            isPaused = false;
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }
        isVisible = true;

        navLeftDrawer.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                showGroupFragment(groupPosition);
                // Returning false leaves the click unconsumed, so the list still expands or
                // collapses groups that have children.
                return false;
            }
        });

        navLeftDrawer.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showChildFragment(groupPosition, childPosition);
                // Also returns false, leaving the list's default child click handling in place.
                return false;
            }
        });
    }

    /**
     * Keeps currentTitle and the action bar title in step with each other.
     */
    @Override
    public void setTitle(CharSequence title) {
        currentTitle = title;
        getSupportActionBar().setTitle(currentTitle);
    }
}
