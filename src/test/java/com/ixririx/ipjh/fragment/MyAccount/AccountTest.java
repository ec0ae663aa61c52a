package com.ixririx.ipjh.fragment.MyAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.Tab_PageViewer.TabMyProfileFragment;
import com.ixririx.ipjh.fragment.Residence.MyPaymentAddFragment;
import com.ixririx.ipjh.fragment.Residence.ProfileFragment;
import com.ixririx.ipjh.fragment.Screens;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The user's account: password, profile edit, language, photo, account deletion and the profile tabs. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private JSONObject user(String email) {
        return screens.app.server.store().find("user", "email", email);
    }

    /** The view of the fragment shown last in the home's frame. */
    private android.view.View top() {
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    private ProfileFragment residentProfile() throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        // The resident closes the first login's pop-ups (member card, greeting); the More tab's
        // header (their photo) opens their profile.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            shown.dismiss();
        }
        screens.app.settle(500);
        screens.tab(3);
        screens.app.tap(screens.home.findViewById(R.id.img_profile_photo));
        screens.app.settle(2500);
        return (ProfileFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private Dialog changePasswordDialog(ProfileFragment profile) throws Exception {
        screens.app.tap(profile.getView().findViewById(R.id.toolbar_profile_icon));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_password));
        screens.app.settle(300);
        return ShadowDialog.getLatestDialog();
    }

    private void fill(Dialog d, String current, String next, String again) throws InterruptedException {
        ((EditText) d.findViewById(R.id.edt_cur_password)).setText(current);
        ((EditText) d.findViewById(R.id.edt_new_password)).setText(next);
        ((EditText) d.findViewById(R.id.edt_retype_password)).setText(again);
        screens.app.tap(d.findViewById(R.id.btn_save));
    }

    @Test
    public void aResidentChangesTheirPassword() throws Exception {
        Dialog d = changePasswordDialog(residentProfile());
        fill(d, "estate123", "Newpass123", "Newpass123");
        assertTrue(screens.app.dialogText(screens.home.getString(R.string.txt_password_changed_success)),
                screens.app.dialogText(screens.home.getString(R.string.txt_password_changed_success)).contains(screens.home.getString(R.string.txt_password_changed_success)));
        assertEquals(CommonUtilities.md5Hex("Newpass123"), user("resident@example.com").optString("password"));
    }

    @Test
    public void aWrongOrEmptyCurrentPasswordChangesNothing() throws Exception {
        Dialog d = changePasswordDialog(residentProfile());
        fill(d, "", "Newpass123", "Newpass123");
        assertEquals(screens.home.getString(R.string.error_field_required), String.valueOf(((EditText) d.findViewById(R.id.edt_cur_password)).getError()));
        fill(d, "wrong-one", "Newpass123", "Newpass123");
        assertTrue(screens.app.dialogText("Invalid current password.").contains("Invalid current password."));
        assertEquals(CommonUtilities.md5Hex("estate123"), user("resident@example.com").optString("password"));
    }

    @Test
    public void aResidentEditsTheirProfile() throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.tab(3);
        screens.app.tap(screens.home.findViewById(R.id.img_profile_photo));
        screens.app.settle(2500);
        screens.app.tap(top().findViewById(R.id.toolbar_profile_icon));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit_profile));
        screens.app.settle(2000);
        ((EditText) top().findViewById(R.id.edt_name)).setText("Aisha Binti Rahman");
        ((EditText) top().findViewById(R.id.edt_mobile)).setText("123456789");
        // Delete stands beside Save, each half the row.
        StartFlow.tappable(top().findViewById(R.id.btn_acc_deletion));
        screens.app.tap(top().findViewById(R.id.btn_save));
        screens.app.settle(2500);
        assertEquals("Aisha Binti Rahman", user("resident@example.com").optString("userName"));
        String mobile = user("resident@example.com").optString("mobile");
        assertTrue("saved with the estate's country code: " + mobile, mobile.startsWith("+6012"));
    }

    @Test
    public void aResidentSwitchesTheLanguage() throws Exception {
        ProfileFragment profile = residentProfile();
        screens.app.tap(profile.getView().findViewById(R.id.btn_language));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_melayu));
        screens.app.settle(2000);
        assertEquals("MY", user("resident@example.com").optString("userLanguage"));
    }

    @Test
    public void aResidentReadsTheAppInformation() throws Exception {
        screens.app.tap(residentProfile().getView().findViewById(R.id.btn_information));
        screens.app.settle(500);
        String version = ((android.widget.TextView) top().findViewById(R.id.tv_application_version)).getText().toString();
        assertTrue(version, version.startsWith(screens.home.getString(R.string.txt_app_version) + ": V"));
    }

    /** The admin's profile, opened by a tap on their name in the More tab's header. */
    private UserProfileFragment adminProfile(String user, String name) throws Exception {
        screens.logIn(user, CommitteeHomeActivityBM.class);
        screens.tab(3);
        screens.app.click(screens.home, name);
        screens.app.settle(2500);
        return (UserProfileFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void theCommitteesMoreHeaderOpensTheirProfile() throws Exception {
        assertTrue(Screens.texts(adminProfile("committee@example.com", "Diana Wong").getView()).contains("committee@example.com"));
    }

    /** The same steps and password as the resident's change. */
    @Test
    public void anAdminChangesTheirPassword() throws Exception {
        screens.app.tap(adminProfile("admin@example.com", "Chandra Kumar").getView().findViewById(R.id.btn_change_password));
        fill(ShadowDialog.getLatestDialog(), "estate123", "Newpass123", "Newpass123");
        assertTrue(screens.app.dialogText(screens.home.getString(R.string.txt_password_changed_success)),
                screens.app.dialogText(screens.home.getString(R.string.txt_password_changed_success)).contains(screens.home.getString(R.string.txt_password_changed_success)));
        assertEquals(CommonUtilities.md5Hex("Newpass123"), user("admin@example.com").optString("password"));
    }

    @Test
    public void anAdminTakesANewPhoto() throws Exception {
        UserProfileFragment profile = adminProfile("admin@example.com", "Chandra Kumar");
        File pictures = screens.home.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "temp.jpg"))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.onActivityResult(1, Activity.RESULT_OK, null);
        screens.app.settle(2500);
        String photo = user("admin@example.com").optString("userPhoto");
        assertTrue(photo, photo.startsWith("/uploads/Users/3") && photo.endsWith(".jpg"));
        assertNotNull("the photo was uploaded", screens.app.server.store().file(photo.substring(photo.lastIndexOf('/') + 1)));
    }

    @Test
    public void anAdminAsksForTheAccountToBeDeleted() throws Exception {
        UserProfileFragment profile = adminProfile("admin@example.com", "Chandra Kumar");
        screens.app.tap(profile.getView().findViewById(R.id.btn_acc_deletion));
        screens.app.settle(500);
        screens.app.tap(top().findViewById(R.id.btn_acc_deletion));
        assertEquals(screens.home.getString(R.string.txt_reason_field_mandatory), ShadowToast.getTextOfLatestToast());
        ((EditText) top().findViewById(R.id.edt_reason)).setText("Moving out");
        screens.app.tap(top().findViewById(R.id.btn_acc_deletion));
        Intent chooser = shadowOf(screens.home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Moving out") && body.contains("Chandra Kumar") && body.contains("Master Admin"));
    }

    /** The profile tabs open once a payment of My payment's form has gone through. */
    @Test
    public void anOwnersProfileTabsShowTheProfileAndTheUnit() throws Exception {
        screens.logIn("owner@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_my_payment);
        screens.tap(top().findViewById(R.id.btn_add_payment));
        ((EditText) top().findViewById(R.id.edt_amount)).setText("80.00");
        screens.tap(top().findViewById(R.id.cb_description1));
        screens.tap(top().findViewById(R.id.btn_next));
        ((EditText) top().findViewById(R.id.edt_email)).setText("owner@example.com");
        screens.tap(top().findViewById(R.id.btn_submit));
        assertEquals("Maintenance fee", screens.app.server.store().find("payment", "paidType", "MANUAL").optString("description"));
        shadowOf(screens.home).receiveResult(shadowOf(screens.home).getNextStartedActivityForResult().intent, 0, new Intent());
        screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        TabMyProfileFragment tabs = (TabMyProfileFragment) screens.top();
        java.util.List<String> shown = Screens.texts(tabs.getView());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("owner@example.com", "A-01-02", "Benjamin Lee")));
        // The payment page's add opens the form alone, the tabs hidden.
        screens.tap(tabs.getView().findViewById(R.id.fab_add_payment));
        assertTrue(screens.top().toString(), tabs.isHidden() && screens.top() instanceof MyPaymentAddFragment);
    }

    /** The admin's edit button opens the profile form, whose Save stores the new name; the number, formatted by the picker, keeps its digits. */
    @Test
    public void anAdminEditsTheirProfile() throws Exception {
        screens.app.tap(adminProfile("admin@example.com", "Chandra Kumar").getView().findViewById(R.id.btn_edit_profile));
        screens.app.settle(2000);
        ((EditText) top().findViewById(R.id.edt_name)).setText("Chandra Kumar Pillai");
        screens.app.tap(top().findViewById(R.id.btn_save));
        screens.app.settle(2500);
        assertEquals("Chandra Kumar Pillai", user("admin@example.com").optString("userName"));
        assertEquals("+60123000003", user("admin@example.com").optString("mobile"));
    }

    /** The phone turns to its dark theme while the guard's new password is being saved: the app carries on and the password is saved. */
    @Test
    public void aGuardsPasswordIsSavedWhenTheThemeTurnsDarkMeanwhile() throws Exception {
        screens.logIn("guard@example.com", com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM.class);
        screens.tab(3);
        screens.app.click(screens.home, "Eddie Tan");
        screens.app.settle(2500);
        screens.app.tap(top().findViewById(R.id.ib_change_password));
        synchronized (screens.app.server.store()) { // the server is slow to answer
            fill(ShadowDialog.getLatestDialog(), "estate123", "Newpass123", "Newpass123");
            Configuration dark = new Configuration(screens.home.getResources().getConfiguration());
            dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
            screens.app.controller.configurationChange(dark);
        }
        screens.app.settle(2500);
        assertEquals(CommonUtilities.md5Hex("Newpass123"), user("guard@example.com").optString("password"));
    }

    /** The guard's profile, from the More tab's header, opens the same form from its edit button. */
    @Test
    public void aGuardEditsTheirProfile() throws Exception {
        screens.logIn("guard@example.com", com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM.class);
        screens.tab(3);
        screens.app.click(screens.home, "Eddie Tan");
        screens.app.settle(2500);
        screens.app.tap(top().findViewById(R.id.ib_edit_profile));
        screens.app.settle(2000);
        ((EditText) top().findViewById(R.id.edt_name)).setText("Eddie Tan Wei");
        screens.app.tap(top().findViewById(R.id.btn_save));
        screens.app.settle(2500);
        assertEquals("Eddie Tan Wei", user("guard@example.com").optString("userName"));
    }
}
