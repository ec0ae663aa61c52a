/*
 * Hosts the security-staff home screen: a navigation drawer with expandable groups next to one
 * fragment container. The drawer, the drawer header, the back button and the launching intent all
 * fill that container. onCreate reads the signed-in user from SessionManager, registers for GCM
 * push and with the server, fills the shared drawer lists in CommonUtilities, stores the adapter
 * there and then opens a start fragment. fetchBadgeCounts later writes counts into those same
 * shared lists from background threads and refreshes the stored adapter on the UI thread. Group
 * and child taps, wired in onResume, go through openGroupFragment and openChildFragment, whose
 * index cases follow the order in which onCreate adds the drawer items, so a change to that order
 * must be mirrored in both switches.
 */
package com.ixririx.ipjh.DrawerNew;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.ipjh.fragment.MyAccount.UserProfileFragment;
import com.ixririx.ipjh.fragment.NotificationFragment;
import com.ixririx.ipjh.fragment.PreRegistration2Fragment;
import com.ixririx.ipjh.fragment.Security.DirectoryStreetBlockFragment;
import com.ixririx.ipjh.fragment.Security.EditVisitor2Fragment;
import com.ixririx.ipjh.fragment.Security.NeighbourhoodDirectoryFragment;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitor1;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew2;
import com.ixririx.ipjh.fragment.Security.SearchDirectoryFragment;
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

public class SecurityHomeActivityNew extends AppCompatActivity {

	/**
	 * Root layout whose drawer is closed after each navigation and by onBackPressed when it is
	 * open.
	 */
	private DrawerLayout drawerLayout;
	private ExpandableListView navDrawerList;
	/**
	 * Drawer panel view passed to closeDrawer once a fragment has been swapped in, so the drawer
	 * shuts after a successful navigation.
	 */
	private LinearLayout navDrawerView;
	/**
	 * Created in onCreate and used by onPostCreate, onConfigurationChanged and
	 * onOptionsItemSelected, so it must exist before any of those run.
	 */
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Initial activity label captured in onCreate; currentTitle is the one that setTitle later
	 * changes.
	 */
	private CharSequence title;
	private CharSequence currentTitle;
	private String logTag = "SecurityHomeActivityNew";
	/**
	 * Set in onPause and cleared in onResume, so the session check runs again only on a return
	 * from a pause and not on the first resume after onCreate, which has already started one.
	 */
	private boolean wasPaused = false;
	// On back press, keeps the action bar shown for the directory fragments
	public static Boolean hideDrawerOnBack = true;
	// Added for double press the back button to quit application
	private static long lastBackPressTime = 0;
	// User details
	private String username;
	private String companyName;
	private String userType;
	private String companyLogo;
	private String userId;
	/**
	 * Session token sent with every server call from this screen and handed to the logout dialog.
	 */
	private String token;
	private String userPhoto;
	/**
	 * Checked in onCreate, where null, empty or the text "null" brings up a dialog that logs the
	 * user out.
	 */
	private String condoId;
	private String userGender;
	/**
	 * Sent as iProfileId with the notification count request.
	 */
	private String profileId;
	// Drawer header
	private TextView headerUsernameView;
	private ImageView photoView;
	private ProgressBar photoProgressBar;
	// GCM
	private String androidId;
	/**
	 * Stays null on an emulator because the GCM block in onCreate is skipped; the server register
	 * task then catches the NullPointerException this causes.
	 */
	private String regId;
	/**
	 * Kept so that onDestroy can cancel the background server registration.
	 */
	AsyncTask<Void, Void, Boolean> serverRegisterTask;
	/**
	 * Static flag set true in each onResume and false in onDestroy; onPause leaves it unchanged.
	 */
	public static boolean isActive = false;

	/**
	 * Registered in onCreate for the DISPLAY_MESSAGE action and unregistered in onDestroy; on each
	 * broadcast it takes the wake lock and releases it straight away, without reading the intent.
	 */
	final private BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Wake the device briefly when a message arrives
			WakeLocker.acquire(getApplicationContext());
			WakeLocker.release();
		}
	};

	// Pops every entry off the back stack
	private void clearBackStack() {
		FragmentManager manager = getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			// Popping the bottom entry by id with POP_BACK_STACK_INCLUSIVE removes it and every
			// entry above it, which empties the stack in one call; with no entries nothing is
			// popped.
			manager.popBackStack(manager.getBackStackEntryAt(0).getId(), androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Maps a tapped child row to a fragment. Group 2 children open the company info and guard list
	 * screens. Group 4 children all open TabImportantResourceFragment with selectedTab equal to
	 * the child index, so tapping child 1 opens it on tab 1. An unmatched pair leaves fragment
	 * null, so nothing is replaced and the drawer stays open.
	 */
	private void openChildFragment(int group, int child) {
		Fragment fragment = null;
		Bundle bundle;
		switch (group) {
			case 2: {
				switch (child) {
					case 0: {
						fragment = new SecurityViewSecurityCompanyInfoTabFragment();
						break;
					}
					case 1: {
						fragment = new SecurityViewSecurityGuardsFragment();
						break;
					}
				}
				break;
			}
			case 4: {
				bundle = new Bundle();
				bundle.putString("caller", "SecurityHomeActivity");
				switch (child) {
					case 0: {
						fragment = new TabImportantResourceFragment();
						bundle.putInt("selectedTab", 0);
						fragment.setArguments(bundle);
						break;
					}
					case 1: {
						fragment = new TabImportantResourceFragment();
						bundle.putInt("selectedTab", 1);
						fragment.setArguments(bundle);
						break;
					}
					case 2: {
						fragment = new TabImportantResourceFragment();
						bundle.putInt("selectedTab", 2);
						break;
					}
				}
				// Gives child 2 its arguments, since its case only fills the bundle; for children
				// 0 and 1 the same bundle is set a second time.
				if (fragment != null) {
					fragment.setArguments(bundle);
				}
				break;
			}
		}

		if (fragment != null) {
			// The back stack is emptied before the replace, so that onBackPressed then takes its
			// empty-stack branch and returns toward the home page instead of to pages opened
			// earlier.
			clearBackStack();
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
			drawerLayout.closeDrawer(navDrawerView);
		}
	}

	/**
	 * Maps a tapped group to a top-level fragment. Groups 2 and 4 have children and produce no
	 * fragment, so a tap only expands or collapses them. Group 7 shows the logout dialog instead
	 * of a fragment, so the drawer is not closed for it.
	 */
	private void openGroupFragment(int group) {
		Fragment fragment = null;
		switch (group) {
			case 0:
				fragment = new SecurityHomeFragment();
				break;
			case 1:
				fragment = new TabVisitorFragment();
				break;
			case 2:
				break;
			case 3:
				fragment = new NeighbourhoodDirectoryFragment();
				break;
			case 4:
				break;
			case 5:
				fragment = new NotificationFragment();
				break;
			case 6:
				fragment = new SettingFragment();
				break;
			case 7:
				// Logout alert dialog message
				AlertDialogManager amLogout = new AlertDialogManager();
				amLogout.showLogoutDialog(this, token);
				break;
		}

		if (fragment != null) {
			clearBackStack();
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
			drawerLayout.closeDrawer(navDrawerView);
		}
	}

	/**
	 * Starts two background requests that set drawer badge counts. Each one parses the service
	 * reply, and only a count above zero changes the shared drawer data. A count of zero, a parse
	 * error or a missing reply leaves the current badge as it is.
	 */
	private void fetchBadgeCounts() {
		AsyncTask<Void, Void, Boolean> getNotificationCountTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				WebService ws = new WebService();
				RequestParams params = new RequestParams();
				params.put("sAction", "getNotificationCount2");
				params.put("sToken", token);
				params.put("iProfileId", profileId);

				boolean needUpdate = false;
				int count = 0;

				// res.get("data") throws NullPointerException when the reply or its data entry is
				// missing; the catch below turns that into a log line.
				HashMap res = ws.invokeProjectService(params);
				try {
					// The notification reply is a JSON object read as {"count": n}.
					JSONObject jsonObj = new JSONObject(res.get("data").toString());
					count = jsonObj.getInt("count");
					if (count > 0) {
						needUpdate = true;
					}
				} catch (JSONException e) {
					Log.e(logTag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
				} catch (NullPointerException e) {
					Log.e(logTag, "Webservice getNotificationCount2 returns null. Error: " + e);
				}

				if (needUpdate) {
					// Rows are matched by their localized title, so this relies on the same string
					// resource that onCreate used when it built the list.
					List<NavDrawerItemNew> items = CommonUtilities.drawerItems;

					for (NavDrawerItemNew item : items) {
						if (item.getTitle().equals(getString(R.string.txt_notifications))) {
							item.setBadgeCount(count);
						}
					}

					// The item is changed on the worker thread, but the adapter is notified on the
					// UI thread, where the drawer redraws.
					runOnUiThread(new Runnable() {
						public void run() {
							CommonUtilities.drawerExpandAdapter.notifyDataSetChanged();
						}
					});
				}
				return null;
			}
		};

		AsyncTask<Void, Void, Boolean> getAnnouncementCountTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				WebService ws = new WebService();
				RequestParams params = new RequestParams();
				params.put("sAction", "getAnnouncementCount2");
				params.put("sToken", token);

				boolean needUpdate = false;
				int count = 0;
				HashMap res = ws.invokeProjectService(params);

				try {
					// Unlike the notification reply, this one is a JSON array and the count comes
					// from its first element, so [{"count": 3}] gives 3.
					JSONArray jsonArr = new JSONArray(res.get("data").toString());
					JSONObject jsonObj = jsonArr.getJSONObject(0);
					count = jsonObj.getInt("count");
					if (count > 0) {
						needUpdate = true;
					}
				} catch (JSONException e) {
					Log.e(logTag, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
				} catch (NullPointerException e) {
					Log.e(logTag, "Webservice getAnnouncementCount returns null. Error: " + e);
				}

				if (needUpdate) {
					// The announcement badge sits on a child row, so the search walks the child
					// map to the Info Zone key and then to its Announcements child.
					Map<String, List<NavDrawerItemChildNew>> map = CommonUtilities.drawerChildItems;

					for (Map.Entry<String, List<NavDrawerItemChildNew>> entry : map.entrySet()) {
						String assignedGroup = entry.getKey();
						List<NavDrawerItemChildNew> childList = entry.getValue();
						if (assignedGroup.equals(getString(R.string.txt_info_zone))) {
							for (NavDrawerItemChildNew child : childList) {
								if (child.getTitle().equals(getString(R.string.txt_announcements))) {
									child.setCount(count);
								}
							}
						}
					}

					runOnUiThread(new Runnable() {
						public void run() {
							CommonUtilities.drawerExpandAdapter.notifyDataSetChanged();
						}
					});
				}
				return null;
			}
		};
		// Each task refreshes the adapter on its own when its count is positive.
		CommonUtilities.executeAsyncTask(getNotificationCountTask);
		CommonUtilities.executeAsyncTask(getAnnouncementCountTask);
	}

	/**
	 * Back handling works in layers. An open drawer is closed first. Otherwise a non-empty back
	 * stack is popped, with the action bar adjusted when one entry is left. With an empty stack,
	 * the home fragment needs two presses to exit, and any other fragment is replaced by a parent
	 * page or by home.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			FragmentManager manager = getSupportFragmentManager();
			if (manager.getBackStackEntryCount() > 0) {
				// Last entry on the back stack
				if (manager.getBackStackEntryCount() == 1) {
					// With exactly one entry left, this pop returns to the root fragment, so the
					// action bar state is chosen from the fragment shown now.
					Fragment currFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
					Log.d(logTag, "frag: " + currFrag);
					// Visitor edit and walk-in screens get the bar hidden. The two directory
					// screens get it shown only while the static flag hideDrawerOnBack is true,
					// and hidden otherwise.
					if ((currFrag instanceof EditVisitor2Fragment) || (currFrag instanceof RegisterWalkInVisitorNew2) ||
							(currFrag instanceof DirectoryStreetBlockFragment) || (currFrag instanceof SearchDirectoryFragment)) {
						// Fragments from the visitor and neighbourhood directory modules
						if (((currFrag instanceof DirectoryStreetBlockFragment) || (currFrag instanceof SearchDirectoryFragment)) &&
								hideDrawerOnBack) {
							getSupportActionBar().show();
						}
						else {
							getSupportActionBar().hide();
						}
						Log.d(logTag, "here hide");
					}
					else {
						// Fragment from another module
						getSupportActionBar().show();
						Log.d(logTag, "here show");
					}
				}

				manager.popBackStack();
			} else {
				Fragment currFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
				if (currFrag instanceof SecurityHomeFragment) {
					// The app closes when the second press comes within 2000 ms of the first. A
					// press at 10000 ms shows the toast; one at 11500 ms exits since 12000 >
					// 11500; one at 12500 ms only shows the toast again.
					if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
						super.onBackPressed();
						finish();
					} else {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
					}
					// Updated on every press, so each press that does not exit starts a new 2000
					// ms window.
					lastBackPressTime = System.currentTimeMillis();
				} else {
					// Go back to the parent page of the current fragment, or to the home page
					Fragment frag;
					// The replacement is committed without addToBackStack, so the stack stays
					// empty and a further press runs this branch again from the new fragment.
					if (currFrag instanceof RegisterWalkInVisitor1) {
						getSupportActionBar().show();
						frag = new TabVisitorFragment();
					}
					else if (currFrag instanceof EditSecurityCompanyFragment) {
						getSupportActionBar().show();
						frag = new SecurityViewSecurityCompanyInfoTabFragment();
					}
					else {
						frag = new SecurityHomeFragment();
					}
					getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the screen in this order: session check, layout and toolbar, user details, GCM and
	 * server registration, condo check, drawer header, drawer data and adapter, toggle, start
	 * fragment and badge counts. The adapter must be stored in CommonUtilities before
	 * fetchBadgeCounts runs, because its tasks refresh it from there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start the session check
		AsyncTask<Void, Void, Boolean> task = new CheckSession(this);
		// Runs in the background while the rest of onCreate continues.
		CommonUtilities.executeAsyncTask(task);

		setContentView(R.layout.activity_home);
		CommonUtilities.setOrientationByScreenSize(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Both title fields start from the activity label.
		title = currentTitle = getTitle();

		/*
		 * View views
		 */

		navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

		// Session class instance
		SessionManager session = new SessionManager(getApplicationContext());

		// Get user data from session
		HashMap<String, String> user = session.getUserDetails();

		// name
		username = user.get("username");
		// company name
		companyName = user.get("companyname");
		// Get user type
		userType = user.get("usertype");
		// Company logo
		companyLogo = user.get("companylogo");
		// User ID
		userId = user.get("userid");
		// Condo ID
		condoId = user.get("condoid");
		// Token
		token = user.get("token");
		// User photo
		userPhoto = user.get("userphoto");
		// Gender
		userGender = user.get("usergender");
		// Profile ID
		profileId = user.get("profileid");

		/*
		 * Register device to receive GCM messages
		 */

		androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		// On an emulator all GCM setup and receiver registration are skipped, leaving regId null.
		if (!CommonUtilities.isEmulator()) {
			// Make sure the device has the proper dependencies for GCM.
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set
			GCMRegistrar.checkManifest(this);
			// Register custom Broadcast receiver
			try {
				// From TIRAMISU onward the receiver is registered through ContextCompat with an
				// explicit RECEIVER_EXPORTED flag; older versions use the plain call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					ContextCompat.registerReceiver(
							this,
							displayMessageReceiver,
							new IntentFilter("com.ixririx.ipjh.DISPLAY_MESSAGE"),
							ContextCompat.RECEIVER_EXPORTED);
				} else {
					registerReceiver(displayMessageReceiver, new IntentFilter("com.ixririx.ipjh.DISPLAY_MESSAGE"));
				}
			} catch (Exception e) {
				// A registration failure is only printed; the unregister in onDestroy then throws,
				// and that throw is caught there.
				e.printStackTrace();
			}

			// Get GCM registration id
			regId = GCMRegistrar.getRegistrationId(this);
			// An empty id means no registration is stored yet. register starts one without
			// updating regId, so regId stays empty for this run and the server step below is
			// skipped.
			if (regId.equals("")) {
				// Registration is not present, register now with GCM
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}

			Log.i(logTag, "Device registered: regId = " + regId);
		}

		// Register the device with the server in the background

		AsyncTask<Void, Void, Boolean> registerTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				// The task first writes device details into shared CommonUtilities fields: a
				// platform tag, a tag built from the user id, a flag, the device model and the
				// Android ID.
				CommonUtilities.apiUrl = "android";
				CommonUtilities.reportUrl = "EPIC_" + userId;
				CommonUtilities.clientCode = "Y";
				CommonUtilities.imageUrl = Build.MODEL;
				CommonUtilities.appBaseUrl = androidId;

				try {
					// The server call is made only with a non-empty GCM id. On an emulator regId
					// is null, so this test throws NullPointerException and the catch below logs
					// it.
					if (!regId.equals("")) {
						ServerUtilities.registerDevice(
								SecurityHomeActivityNew.this,
								token,
								CommonUtilities.apiUrl,
								CommonUtilities.reportUrl,
								CommonUtilities.clientCode,
								CommonUtilities.imageUrl,
								regId,
								androidId);
					}
				} catch(NullPointerException e) {
					if (regId == null) {
						Log.i(logTag, "No need to worry, regId is null because it's in emulator");
					} else {
						Log.e(logTag, "Please check this error:" + e);
					}
				}
				return null;
			}
		};
		// Stored in the field so that onDestroy can cancel it.
		serverRegisterTask = registerTask;
		// Execute it on background
		CommonUtilities.executeAsyncTask(serverRegisterTask);

		/*
		 * Navigation Drawer
		 */

		// Validate if condo ID exist
		if (condoId == null || condoId.equals("null") || condoId.equals("")) {
			// The session may hold the text "null", so that is tested along with null and empty.
			// The dialog cannot be cancelled, and the rest of onCreate still runs behind it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.txt_no_neighbourhood_contact_supervisor))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.txt_action_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Redirect to log out
									finish();
									// finish is called before the session is cleared and
									// LoginActivity is started, so this screen does not stay on
									// the task stack.
									session.logoutAndRedirect();
									Intent intent = new Intent(SecurityHomeActivityNew.this, LoginActivity.class);
									startActivity(intent);
								}
							}
					);
			AlertDialog alert = builder.create();
			alert.show();
		}

		// Drawer header with user name and photo
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with the list as parent for its layout params but not attached; addHeaderView
		// attaches it, and the false flag makes it unselectable as a list item.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.drawer_header, navDrawerList, false);

		// Add the drawer header to the list
		navDrawerList.addHeaderView(v, null, false);

		// Display the Username
		headerUsernameView = (TextView) findViewById(R.id.tv_header_username);
		headerUsernameView.setText(username);

		// Display photo
		photoView = (ImageView) findViewById(R.id.img_photo);
		photoProgressBar = (ProgressBar) findViewById(R.id.pBar);
		// Loads the user photo in the background and uses the progress bar while it loads.
		DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(userPhoto, userGender, photoProgressBar, photoView, userType);
		downloadProfilePhoto.execute();

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.drawer_header);
		// A tap on the header opens the profile the same way a drawer item opens a page: empty
		// back stack, replace, close the drawer.
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clear all back stack
				clearBackStack();
				// Replace current fragment by this new fragment
				Fragment frag = new UserProfileFragment();
				// Switching fragments
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.frame_container, frag)
						.commit();

				// Close the drawer
				drawerLayout.closeDrawer(navDrawerView);
				// Highlight the first selected group of expandable list view
				navDrawerList.setSelection(0);
			}
		});

		// Construct the data source
		CommonUtilities.drawerItems.clear();
		// The drawer lists are static and shared, so they are cleared before refilling; otherwise
		// a recreated activity would append a second copy of every row.
		CommonUtilities.drawerChildItems.clear();

		// The order of these adds fixes the group indexes that openGroupFragment and
		// openChildFragment switch on, from Home at 0 to Logout at 7.
		CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
		CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_visitors), R.drawable.navi_icon_visitors));
		CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_security), R.drawable.navi_icon_security));
		CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_directory), R.drawable.navi_icon_directory));
		CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_info_zone), R.drawable.navi_icon_important_resources));
		// The extra 0 is the starting badge count of the notifications row, which fetchBadgeCounts
		// may raise.
		CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification, 0));
		CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
		CommonUtilities.drawerItems.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));

		List<NavDrawerItemChildNew> securityChildren = new ArrayList<>();
		securityChildren.add(new NavDrawerItemChildNew(getString(R.string.txt_security_company_profile)));
		securityChildren.add(new NavDrawerItemChildNew(getString(R.string.txt_security_guards)));

		List<NavDrawerItemChildNew> infoZoneChildren = new ArrayList<>();
		// The Announcements child also starts with a count of 0 for its badge.
		infoZoneChildren.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements), 0));
		infoZoneChildren.add(new NavDrawerItemChildNew(getString(R.string.txt_documents)));
		infoZoneChildren.add(new NavDrawerItemChildNew(getString(R.string.txt_contacts)));

		// Keys are the same title strings as the groups, with empty lists for groups without
		// children; fetchBadgeCounts finds the Info Zone children by this key.
		CommonUtilities.drawerChildItems.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.drawerChildItems.put(getString(R.string.txt_visitors), new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.drawerChildItems.put(getString(R.string.txt_security), securityChildren);
		CommonUtilities.drawerChildItems.put(getString(R.string.txt_directory), new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.drawerChildItems.put(getString(R.string.txt_info_zone), infoZoneChildren);
		CommonUtilities.drawerChildItems.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.drawerChildItems.put(getString(R.string.txt_settings), new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.drawerChildItems.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

		// Create the adapter
		CustomExpandAdapter adapter = new CustomExpandAdapter(
				this,
				CommonUtilities.drawerItems,
				CommonUtilities.drawerChildItems);

		// Stored statically so that the badge tasks can call notifyDataSetChanged on it.
		CommonUtilities.drawerExpandAdapter = adapter;

		// Attach to the view once the adapter is created
		navDrawerList.setAdapter(adapter);

		// Set choice mode
		navDrawerList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		// Display icon to open/close drawer
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// ActionBarDrawerToggle ties together the proper interactions between the sliding drawer and the action bar app icon
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.app_name, R.string.app_name) {
			// Both drawer callbacks invalidate the options menu so that it is rebuilt after every
			// open and close.
			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);

		// Only a fresh start places a fragment; on recreation the fragment manager restores the
		// earlier one, which a new replace would discard.
		if (savedInstanceState == null) {
			// Launch the fragment requested by the caller
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String caller = extras.getString("caller");
				// The caller extra picks the first fragment. The visit registration case copies
				// ten VISIT_ extras into the arguments of PreRegistration2Fragment. A caller that
				// matches no branch places no fragment.
				if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
					String sCompanyId = extras.getString("VISIT_COMPANY_ID");
					String sCompanyName = extras.getString("VISIT_COMPANY_NAME");
					String sPersonId = extras.getString("VISIT_PERSON_ID");
					String sPersonName = extras.getString("VISIT_PERSON_NAME");
					String sPersonEmail = extras.getString("VISIT_PERSON_EMAIL");
					String sUnitId = extras.getString("VISIT_UNIT_ID");
					String sUnitNo = extras.getString("VISIT_UNIT_NO");
					String sBlock = extras.getString("VISIT_BLOCK");
					String sLevel = extras.getString("VISIT_LEVEL");
					String sStreet = extras.getString("VISIT_STREET");
					// Open visit registration form
					Fragment fragment = new PreRegistration2Fragment();
					// Pass the visit details
					Bundle args = new Bundle();
					args.putString("VISIT_COMPANY_ID", sCompanyId);
					args.putString("VISIT_COMPANY_NAME", sCompanyName);
					args.putString("VISIT_PERSON_ID", sPersonId);
					args.putString("VISIT_PERSON_NAME", sPersonName);
					args.putString("VISIT_PERSON_EMAIL", sPersonEmail);
					args.putString("VISIT_UNIT_ID", sUnitId);
					args.putString("VISIT_UNIT_NO", sUnitNo);
					args.putString("VISIT_BLOCK", sBlock);
					args.putString("VISIT_LEVEL", sLevel);
					args.putString("VISIT_STREET", sStreet);
					fragment.setArguments(args);
					getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
					Log.d(logTag, "Redirected login from ----->" + caller);
				} else if (caller.equalsIgnoreCase("SettingFragment")) {
					Fragment fragment = new SettingFragment();
					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
				} else if (caller.equalsIgnoreCase("EditProfileFragment")) {
					Fragment fragment = new UserProfileFragment();
					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
				}
			} else {
				// Open the home page
				openGroupFragment(0);
			}
		}

		// Runs on every onCreate, after the adapter has been stored.
		fetchBadgeCounts();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		isActive = false;

		// Stop Task
		if (serverRegisterTask != null) {
			// cancel(true) can interrupt the worker thread if the server registration is still
			// running.
			serverRegisterTask.cancel(true);
		}

		// unregisterReceiver throws if the receiver was never registered, for example on an
		// emulator or after a failed registration. The throw is caught here, and GCMRegistrar.onDestroy is
		// then skipped.
		try {
			// Unregister Broadcast Receiver
			unregisterReceiver(displayMessageReceiver);

			//Clear internal resources
			GCMRegistrar.onDestroy(this);

		} catch (Exception e) {
			Log.e("UnRegister Receiver Err", "> " + e.getMessage());
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) return true;
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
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

		if (wasPaused) {
			wasPaused = false;
			AsyncTask<Void, Void, Boolean> task = new CheckSession(this);
			CommonUtilities.executeAsyncTask(task);
		}

		// The listeners are attached again on every resume, and each call replaces the previous
		// listener.
		isActive = true;

		// Set event handler
		navDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning false lets ExpandableListView expand or collapse groups that have
				// children, such as Security and Info Zone.
				openGroupFragment(groupPosition);
				return false;
			}
		});

		navDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				openChildFragment(groupPosition, childPosition);
				return false;
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stores the title and sets it on the support action bar, on which onCreate has turned off
		// title display.
		currentTitle = title;
		getSupportActionBar().setTitle(currentTitle);
	}
}
