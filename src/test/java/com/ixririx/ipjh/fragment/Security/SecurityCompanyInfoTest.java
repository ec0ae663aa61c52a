package com.ixririx.ipjh.fragment.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.ipjh.fragment.Screens;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.json.JSONObject;

import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SecurityCompanyInfoTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aGuardSeesTheSecurityCompany() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "guard@example.com", "estate123");
        Activity home = app.nextOf(SecurityHomeActivityBM.class);
        assertNotNull(home);
        app.settle(1000);
        // Switching neighbourhood is the head of security's tile, not a guard's.
        assertFalse(StartFlow.texts(home).contains(home.getString(R.string.txt_switch_neighbourhood)));
        app.click(home, home.getString(R.string.txt_security_company_profile));
        app.settle(3000);
        app.show(home);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("Perisai Guard Services Sdn Bhd"));
    }

    @Test
    public void aGuardSeesTheGuards() throws Exception {
        Screens screens = screens("guard@example.com", SecurityHomeActivityBM.class);
        screens.tap(R.string.txt_security_guards);
        View guards = top(screens);
        assertTrue(Screens.texts(guards).toString(), Screens.texts(guards).contains("Eddie Tan"));
        ListView list = guards.findViewById(R.id.common_listview);
        app.tap(list.getChildAt(0));
        app.settle(2000);
        assertTrue(Screens.texts(top(screens)).toString(), Screens.texts(top(screens)).contains("guard@example.com"));
        app.tap(top(screens).findViewById(R.id.toolbar_back_btn));
        app.settle(500);
        assertTrue("back on the list, a guard opens again", CommonUtilities.clickEnabled);
    }

    private Screens screens(String user, Class<?> home) throws Exception {
        app.stop();
        Screens screens = new Screens();
        app = screens.app;
        screens.logIn(user, home);
        return screens;
    }

    private static View top(Screens screens) {
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    @Test
    public void anAdminEditsTheSecurityCompanyAndAGuard() throws Exception {
        Screens screens = screens("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_security);
        TabSecurityCompanyInfoFragment company = (TabSecurityCompanyInfoFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        app.tap(company.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.toolbar_icon));
        app.settle(1500);
        EditText name = top(screens).findViewById(R.id.edt_company_name);
        assertEquals("Perisai Guard Services Sdn Bhd", name.getText().toString());
        name.setText("");
        app.tap(top(screens).findViewById(R.id.btn_save));
        assertNotNull("an empty name is asked for", name.getError());
        name.setText("Perisai Security Sdn Bhd");
        app.tap(top(screens).findViewById(R.id.btn_save));
        app.settle(2000);
        assertEquals("Perisai Security Sdn Bhd", app.server.store().find("securityCompany", "companyId", "101").optString("companyName"));

        screens.tab(0);
        screens.more(R.string.txt_security);
        TabSecurityCompanyInfoFragment tabs = (TabSecurityCompanyInfoFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        app.tap(((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).view);
        app.settle(2000);
        ListView guards = tabs.getView().findViewById(R.id.lv_guards);
        app.tap(guards.getChildAt(0));
        app.settle(2000);
        ((EditText) top(screens).findViewById(R.id.edt_position)).setText("Supervisor");
        ((EditText) top(screens).findViewById(R.id.edt_email)).setText("eddie@example.com");
        app.tap(top(screens).findViewById(R.id.btn_save));
        app.settle(2000);
        JSONObject guard = app.server.store().find("user", "userId", "5");
        assertEquals("Supervisor", guard.optString("position"));
        assertEquals("eddie@example.com", guard.optString("email"));
        assertEquals("M", guard.optString("userGender"));
    }

    /** Saving the company with only its name changed keeps its numbers (the picker spaces their digits out). */
    @Test
    public void savingTheCompanyKeepsItsNumbers() throws Exception {
        Screens screens = screens("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_security);
        TabSecurityCompanyInfoFragment company = (TabSecurityCompanyInfoFragment) screens.top();
        screens.tap(company.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.toolbar_icon));
        ((EditText) top(screens).findViewById(R.id.edt_company_name)).setText("Perisai Security Sdn Bhd");
        screens.tap(top(screens).findViewById(R.id.btn_save));
        JSONObject saved = app.server.store().find("securityCompany", "companyId", "101");
        assertEquals("Perisai Security Sdn Bhd +60320001234 +60320009001 +60320009002", saved.optString("companyName") + " "
                + (saved.optString("companyTelephone") + " " + saved.optString("guardHouseTel") + " " + saved.optString("guardHouseTel2")).replaceAll("[- ](?!\\+)", ""));
    }

    /** Having declined the camera at login, an admin allows it in the app settings, and the guard photo then taken is saved. */
    @Test
    public void aGuardPhotoTakenRightAfterAllowingTheCameraIsSaved() throws Exception {
        Screens screens = screens("admin@example.com", CommitteeHomeActivityBM.class);
        screens.more(R.string.txt_security);
        TabSecurityCompanyInfoFragment tabs = (TabSecurityCompanyInfoFragment) screens.top();
        app.tap(((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).view);
        app.settle(2000);
        app.tap(((ListView) tabs.getView().findViewById(R.id.lv_guards)).getChildAt(0));
        app.settle(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the photo shows a second later
        app.tap(top(screens).findViewById(R.id.img_photo));
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        StartFlow.tappable(options);
        app.tap(options.getChildAt(0)); // take a photo
        app.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // app settings
        ShadowActivity home = shadowOf(screens.home);
        ShadowActivity.IntentForResult settings = started(home, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        shadowOf(screens.home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        app.settle(500);
        ShadowActivity.IntentForResult camera = started(home, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the photo where it was asked to
        BufferedImage photo = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(photo, "jpg", new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()));
        home.receiveResult(camera.intent, Activity.RESULT_OK, null);
        app.settle(500);
        ((EditText) top(screens).findViewById(R.id.edt_position)).setText("Supervisor");
        app.tap(top(screens).findViewById(R.id.btn_save));
        app.settle(2000);
        assertTrue(app.server.store().find("user", "userId", "5").optString("userPhoto").contains("uploads"));
    }

    /** The next activity the home started with the given action. */
    private static ShadowActivity.IntentForResult started(ShadowActivity home, String action) {
        for (ShadowActivity.IntentForResult next; (next = home.getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) return next;
        }
        throw new AssertionError("nothing started for " + action);
    }
}
