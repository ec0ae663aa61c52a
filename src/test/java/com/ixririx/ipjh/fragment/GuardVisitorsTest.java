package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The guard's visitor jobs, from the guard home's tiles. */
@RunWith(RobolectricTestRunner.class)
public class GuardVisitorsTest {

    private StartFlow app;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    private void logIn(String user, Class<?> type) throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), user, "estate123");
        home = app.nextOf(type);
        assertNotNull(home);
        app.settle(1000);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void checkedInTileListsTheVisitorsInside() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Hafiz Osman"));
        assertFalse(StartFlow.texts(home).contains("Joseph Raj"));
    }

    private void openCheckedInProfile() throws Exception {
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        ListView list = home.findViewById(R.id.list_visitor);
        list.performItemClick(list.getChildAt(0), 0, 0);
        app.settle(2000);
        app.show(home);
    }

    @Test
    public void aCheckedInRowOpensTheVisitorsProfile() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openCheckedInProfile();
        assertEquals("Hafiz Osman", ((TextView) home.findViewById(R.id.tv_visitor_name)).getText().toString());
    }

    @Test
    public void theGuardBlacklistsAVisitorWithAReason() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        openCheckedInProfile();
        app.click(home, home.getString(R.string.txt_blacklist));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_check_in1).performClick();
        EditText reason = dialog.findViewById(R.id.edt_txt_dialog);
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(reason.getError()));
        assertTrue(dialog.isShowing());
        reason.setText("Rude to the guard");
        dialog.findViewById(R.id.btn_check_in1).performClick();
        app.settle(1500);
        JSONObject visit = app.server.store().find("visitor", "visitorId", "101");
        assertEquals("PB", visit.getString("status"));
        assertEquals("Rude to the guard", visit.getString("blacklistRemark"));
    }

    @Test
    public void theCheckOutIconChecksTheVisitorOut() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_checked_in_visitor));
        app.settle(1500);
        ListView list = home.findViewById(R.id.list_visitor);
        list.getChildAt(0).findViewById(R.id.img_security_checkout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        String expected = home.getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", "Hafiz Osman");
        assertTrue(app.dialogText(expected).contains(expected));
        assertEquals("O", app.server.store().find("visitor", "visitorId", "101").getString("status"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        app.settle(1500);
        app.show(home);
        assertFalse(StartFlow.texts(home).contains("Hafiz Osman"));
    }

    @Test
    public void theIntercomTabListsTheDirectorysBlocksAndStreets() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        CommonUtilities.bottomNavigation.setCurrentItem(1);
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).containsAll(Arrays.asList("Block A", "Jalan Kenanga 1")));
    }

    @Test
    public void blacklistedTileListsTheBlacklist() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_blacklisted_visitor));
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Joseph Raj"));
    }

    @Test
    public void aGuardRegistersAWalkInAfterTheSystemUpdate() throws Exception {
        logIn("guard@example.com", SecurityHomeActivityBM.class);
        app.click(home, home.getString(R.string.txt_walk_in_registration));
        home.findViewById(R.id.btn_next).performClick();
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(((EditText) home.findViewById(R.id.edt_car_plate_no)).getError()));
        ((FragmentActivity) home).getSupportFragmentManager().popBackStackImmediate();
        app.click(home, home.getString(R.string.txt_ble_card_sync));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        app.click(home, "System update");
        app.settle(4000);
        app.show(home);
        ((FragmentActivity) home).getSupportFragmentManager().popBackStackImmediate();
        app.click(home, home.getString(R.string.txt_walk_in_registration));
        ((EditText) home.findViewById(R.id.edt_car_plate_no)).setText("WKN 1001");
        home.findViewById(R.id.btn_next).performClick();
        app.settle(1500);
        app.show(home);
        app.click(home, "Next");
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).contains("Aisha Rahman"));
        app.click(home, "Approve");
        ((EditText) home.findViewById(R.id.et_walkin_visitor_name)).setText("Lee Chong");
        home.findViewById(R.id.btn_walkin_submit).performClick();
        app.settle(3000);
        app.show(home);
        assertNotNull(app.server.store().find("visitor", "vehicleNo", "WKN 1001"));
    }

    @Test
    public void anAdminApprovesAGuardsBlacklisting() throws Exception {
        app.server.store().find("visitor", "visitorId", "103").put("status", "PB");
        logIn("admin@example.com", CommitteeHomeActivityBM.class);
        ((FragmentActivity) home).getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, new VisitorBlacklistedNewFragment()).addToBackStack(null).commit();
        app.settle(1500);
        ListView list = home.findViewById(R.id.list_visitor);
        list.performItemClick(list.getChildAt(0), 0, 0);
        app.settle(2000);
        app.show(home);
        app.click(home, home.getString(R.string.txt_blacklist));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        app.settle(1500);
        assertEquals("B", app.server.store().find("visitor", "visitorId", "103").getString("status"));
    }
}
