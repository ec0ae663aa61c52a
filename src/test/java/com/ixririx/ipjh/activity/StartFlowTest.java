package com.ixririx.ipjh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.bean.Checksum;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Activity login() throws Exception {
        app.launch();
        Activity login = app.nextOf(LoginActivity.class);
        assertNotNull("the splash opens Login", login);
        return login;
    }

    private Activity home(String user, Class<?> home) throws Exception {
        app.logIn(login(), user, "estate123");
        Activity activity = app.nextOf(home);
        assertNotNull(user + " lands on " + home.getSimpleName(), activity);
        return activity;
    }

    /** The profile choice the user with two profiles reaches from Login, with its profiles loaded. */
    private Activity profileChoiceOfTheTwoProfileUser() throws Exception {
        app.logIn(login(), "two@example.com", "estate123");
        Activity choose = app.nextOf(ChooseLoginProfileActivityNew.class);
        assertNotNull(choose);
        app.settle(1500);
        return choose;
    }

    @Test
    public void firstLaunchFillsCountriesAndTimeZonesAndReachesLogin() throws Exception {
        login();
        DatabaseHandler db = new DatabaseHandler(app.current);
        assertEquals(app.server.store().table("country").size(), db.getCountries().size());
        assertEquals(app.server.store().table("timezone").size(), db.getTimeZones().size());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheAppsMessage() throws Exception {
        Activity login = login();
        app.logIn(login, "resident@example.com", "wrong-password");
        String dialog = app.dialogText(login.getString(R.string.error_invalid_username_password));
        assertNotNull(dialog);
        assertTrue(dialog, dialog.contains(login.getString(R.string.error_invalid_username_password)));
        assertTrue(login.getClass() == LoginActivity.class && !login.isFinishing());
    }

    @Test
    public void anEmptyPasswordIsAskedForBeforeAnyLogin() throws Exception {
        Activity login = login();
        app.logIn(login, "resident@example.com", "");
        app.settle(500);
        EditText password = login.findViewById(R.id.txt_password);
        assertEquals(login.getString(R.string.txt_password_error_msg), String.valueOf(password.getError()));
        assertTrue(app.server.store().table("session").isEmpty());
    }

    @Test
    public void theNotificationsTabListsTheUsersInbox() throws Exception {
        Activity home = home("resident@example.com", ResidenceHomeActivityBM.class);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(2));
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).containsAll(java.util.Arrays.asList("Visitor arrived", "Parcel")));
        assertFalse(StartFlow.texts(home).contains("New defect report"));
    }

    @Test
    public void residentLandsOnTheResidentHome() throws Exception {
        home("resident@example.com", ResidenceHomeActivityBM.class);
    }

    @Test
    public void aLaunchWithTheSessionSavedReachesTheHome() throws Exception {
        home("resident@example.com", ResidenceHomeActivityBM.class).finish();
        app.launch();
        app.settle(1500);
        // The splash waits half a second on the main looper's clock, which settle does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull("the second launch opens the resident home", app.nextOf(ResidenceHomeActivityBM.class));
    }

    @Test
    public void aLaunchWithTheTimeZonesEmptiedReachesOnlyTheHome() throws Exception {
        Activity home = home("resident@example.com", ResidenceHomeActivityBM.class);
        new DatabaseHandler(home).clearTimeZones();
        home.finish();
        app.launch();
        app.settle(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        app.settle(1500);
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(ResidenceHomeActivityBM.class.getName()));
        assertFalse(started.toString(), started.contains(LoginActivity.class.getName()));
    }

    @Test
    public void aChangedCountryListWhoseDownloadFindsTheNetworkGoneSaysSo() throws Exception {
        // the phone keeps an older hash of the country list than the server's
        new DatabaseHandler(login()).insertChecksum(new Checksum(1, "country", "older"));
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Activity splash = app.launch();
        // the network drops while the checksum is being fetched
        shadowOf((ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tasks.runAll();
        String dialog = String.valueOf(app.dialogText(splash.getString(R.string.no_internet_connection)));
        assertTrue(dialog, dialog.contains(splash.getString(R.string.no_internet_connection)));
    }

    @Test
    public void aWrongResetCodeIsRefusedAndTheRightOneMailsANewPasswordThatLogsIn() throws Exception {
        Activity login = login();
        app.tap(login.findViewById(R.id.btnFakeLogin));
        app.click(login, "Forgot password");
        ((EditText) login.findViewById(R.id.et_forgot_pw_email)).setText("nobody@example.com");
        ((EditText) login.findViewById(R.id.et_forgot_pw_code)).setText(((TextView) login.findViewById(R.id.tv_forgot_pw_code)).getText());
        app.tap(login.findViewById(R.id.ll_btnresetpassword));
        app.settle(1500);
        assertTrue(StartFlow.texts(login).toString(), StartFlow.texts(login).contains(login.getString(R.string.txt_incorrect_email_address)));
        ((EditText) login.findViewById(R.id.et_forgot_pw_email)).setText("resident@example.com");
        ((EditText) login.findViewById(R.id.et_forgot_pw_code)).setText("WRONG");
        app.tap(login.findViewById(R.id.ll_btnresetpassword));
        assertTrue(StartFlow.texts(login).toString(), StartFlow.texts(login).contains(login.getString(R.string.txt_forgot_password_code_mismatch)));
        ((EditText) login.findViewById(R.id.et_forgot_pw_code)).setText(((TextView) login.findViewById(R.id.tv_forgot_pw_code)).getText());
        app.tap(login.findViewById(R.id.ll_btnresetpassword));
        app.settle(1500);
        JSONObject mail = app.server.store().find("outbox", "sEmail", "resident@example.com");
        assertNotNull("the new password is mailed", mail);
        app.tap(login.findViewById(R.id.tv_emailsent_continue));
        ((EditText) login.findViewById(R.id.txt_email)).setText("resident@example.com");
        ((EditText) login.findViewById(R.id.txt_password)).setText(mail.optString("password"));
        app.tap(login.findViewById(R.id.btnLogin));
        assertNotNull("the mailed password logs in", app.nextOf(ResidenceHomeActivityBM.class));
    }

    @Test
    public void adminLandsOnTheCommitteeHome() throws Exception {
        home("admin@example.com", CommitteeHomeActivityBM.class);
    }

    @Test
    public void guardLandsOnTheSecurityHomeWithItsMoreMenu() throws Exception {
        Activity home = home("guard@example.com", SecurityHomeActivityBM.class);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(500);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains(home.getString(R.string.txt_sign_out)));
    }

    @Test
    public void twoProfileUserChoosesAProfile() throws Exception {
        Activity choose = profileChoiceOfTheTwoProfileUser();
        RecyclerView profiles = choose.findViewById(R.id.rv_profiles);
        StartFlow.tappable(profiles);
        assertEquals(2, profiles.getAdapter().getItemCount());
        app.show(choose);
        app.tap(profiles.getChildAt(1).findViewById(R.id.cl_profile));
        assertNotNull("the admin profile opens the admin home", app.nextOf(CommitteeHomeActivityBM.class));
        assertEquals("507", new SessionManager(app.current).getUserDetails().get("profileid"));
    }

    @Test
    public void signOutReturnsToLogin() throws Exception {
        Activity home = home("resident@example.com", ResidenceHomeActivityBM.class);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(500);
        app.show(home);
        app.click(home, home.getString(R.string.txt_sign_out));
        app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(app.nextOf(LoginActivity.class));
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        home("resident@example.com", ResidenceHomeActivityBM.class);
        for (JSONObject session : app.server.store().table("session")) {
            session.put("status", "Inactive");
        }
        app.controller.pause().resume();
        assertNotNull(app.nextOf(LoginActivity.class));
    }

    @Test
    public void aProfileTappedOfflineCanBeChosenOnceBackOnline() throws Exception {
        Activity choose = profileChoiceOfTheTwoProfileUser();
        RecyclerView profiles = choose.findViewById(R.id.rv_profiles);
        ConnectivityManager network = (ConnectivityManager) choose.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        app.tap(profiles.getChildAt(1).findViewById(R.id.cl_profile));
        String dialog = app.dialogText(choose.getString(R.string.no_internet_connection));
        assertTrue(dialog, dialog.contains(choose.getString(R.string.no_internet_connection)));
        app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(network).setActiveNetworkInfo(online);
        View profile = profiles.getChildAt(1).findViewById(R.id.cl_profile);
        assertTrue("the profile takes a tap again", profile.isEnabled());
        app.tap(profile);
        assertNotNull("the admin profile opens the admin home", app.nextOf(CommitteeHomeActivityBM.class));
    }
}
