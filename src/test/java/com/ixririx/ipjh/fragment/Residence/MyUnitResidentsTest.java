package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;


import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import android.widget.EditText;
import android.widget.Spinner;


import com.ixririx.ipjh.Tab_PageViewer.TabResidentSecurityInfoFragment;
import com.ixririx.ipjh.fragment.Screens;
import com.ixririx.ipjh.fragment.SecurityUserProfileFragment;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class MyUnitResidentsTest {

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
    public void anOwnerSeesTheUnitsResidentsAndVehicles() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "owner@example.com", "estate123");
        Activity home = app.nextOf(ResidenceHomeActivityBM.class);
        assertNotNull(home);
        app.settle(1000);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(1500);
        app.click(home, home.getString(R.string.txt_my_unit));
        app.settle(2500);
        app.show(home);
        List<String> shown = StartFlow.texts(home);
        assertTrue(shown.toString(), shown.contains("Benjamin Lee"));
        ExpandableListView list = home.findViewById(R.id.lv_my_unit_residents);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        int carPark = groups.getGroupCount() - 1;
        assertTrue(groups.getGroup(carPark).toString().contains(home.getString(R.string.txt_car_park_access)));
        assertTrue(groups.getChild(carPark, 0).toString(), groups.getChild(carPark, 0).toString().contains("WXY 1234"));
    }

    private Screens ownerHome() throws Exception {
        app.stop();
        Screens screens = new Screens();
        app = screens.app;
        screens.logIn("owner@example.com", ResidenceHomeActivityBM.class);
        return screens;
    }

    private static android.view.View top(Screens screens) {
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    @Test
    public void anOwnerAddsAResidentWhoThenShowsAsPending() throws Exception {
        Screens screens = ownerHome();
        screens.more(R.string.txt_my_unit);
        app.tap(screens.home.findViewById(R.id.iv_add_resident));
        app.settle(1500);
        assertTrue("the estate's approval rule shows", Screens.texts(top(screens)).contains(screens.home.getString(R.string.txt_new_resident_approval)));
        app.tap(top(screens).findViewById(R.id.btn_send));
        assertTrue("no relationship, no name: nothing is sent", app.server.store().where("activationCode", "unitId", "1002").size() == 1);
        ((Spinner) top(screens).findViewById(R.id.spin_relationship)).setSelection(1);
        ((EditText) top(screens).findViewById(R.id.edt_name)).setText("Chloe Lee");
        ((EditText) top(screens).findViewById(R.id.edt_email)).setText("chloe@example.com");
        app.tap(top(screens).findViewById(R.id.btn_send));
        app.settle(2000);
        JSONObject code = app.server.store().find("activationCode", "name", "Chloe Lee");
        assertTrue(String.valueOf(code), code != null && "1002".equals(code.optString("unitId")) && "FAMILY".equals(code.optString("occupancy"))
                && "chloe@example.com".equals(code.optString("email")));
        // The added dialog's OK (Done when there is a link to share) goes back to the list.
        Dialog added = ShadowDialog.getLatestDialog();
        app.tap(added.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE
                ? added.findViewById(R.id.btn_ok) : added.findViewById(R.id.btn_done));
        app.settle(2500);
        ExpandableListAdapter groups = ((ExpandableListView) top(screens).findViewById(R.id.lv_my_unit_residents)).getExpandableListAdapter();
        String pending = groups.getChild(0, groups.getChildrenCount(0) - 1).toString();
        assertTrue(pending, pending.contains("Name=Chloe Lee") && pending.contains("Status=PA"));
    }

    @Test
    public void anOwnerLetsTheUnitOut() throws Exception {
        Screens screens = ownerHome();
        screens.more(R.string.txt_my_unit);
        ((Spinner) top(screens).findViewById(R.id.spin_occupancy)).setSelection(1);
        app.settle(2000);
        assertEquals("R", app.server.store().find("unit", "unitId", "1002").optString("status"));
    }

    /** More › My unit, then the first vehicle of the car park group, the list's last. */
    private void openTheCarParksFirstVehicle(Screens screens) throws Exception {
        screens.more(R.string.txt_my_unit);
        ExpandableListView list = top(screens).findViewById(R.id.lv_my_unit_residents);
        int carPark = list.getExpandableListAdapter().getGroupCount() - 1;
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(carPark, 0));
        list.setSelection(row);
        app.settle(200);
        app.tap(list.getChildAt(row - list.getFirstVisiblePosition()));
        app.settle(2000);
    }

    @Test
    public void anOwnerSwitchesOffTheCarParkAccess() throws Exception {
        Screens screens = ownerHome();
        openTheCarParksFirstVehicle(screens);
        VehicleDetailsFragment details = (VehicleDetailsFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(Screens.texts(details.getView()).toString(), Screens.texts(details.getView()).contains("WXY 1234"));
        app.tap(details.getView().findViewById(R.id.img_edit));
        app.settle(2000);
        app.tap(top(screens).findViewById(R.id.sw_enable));
        app.tap(top(screens).findViewById(R.id.btn_save));
        app.settle(2000);
        assertEquals("N", app.server.store().find("vehicle", "vehicleId", "1").optString("enable"));
    }

    @Test
    public void aResidentSeesTheGuardHouseAndTheGuards() throws Exception {
        Screens screens = ownerHome();
        screens.more(R.string.txt_security);
        TabResidentSecurityInfoFragment tabs = (TabResidentSecurityInfoFragment) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        List<String> shown = Screens.texts(tabs.getView());
        assertTrue(shown.toString(), shown.contains("Eddie Tan") && shown.contains(screens.home.getString(R.string.txt_guard_house)));
        // A guard's row opens his info alone, the tabs hidden.
        screens.tap(R.string.txt_security_guards);
        screens.app.click(screens.home, "Eddie Tan");
        screens.app.settle(2000);
        assertTrue(StartFlow.screenShownAlone(screens.home) instanceof SecurityUserProfileFragment);
    }

    @Test
    public void aUserTickedOffAndOnAgainThenCancelledStaysOnTheVehicle() throws Exception {
        Screens screens = ownerHome();
        openTheCarParksFirstVehicle(screens);
        app.tap(top(screens).findViewById(R.id.img_edit));
        app.settle(2000);
        app.tap(top(screens).findViewById(R.id.img_add_user));
        Dialog users = ShadowDialog.getLatestDialog();
        app.tap(users.findViewById(R.id.chk_user));
        app.tap(users.findViewById(R.id.chk_user));
        app.tap(users.findViewById(R.id.btn_cancel));
        app.tap(top(screens).findViewById(R.id.btn_save));
        app.settle(2000);
        assertEquals("502", app.server.store().find("vehicle", "vehicleId", "1").optString("mobileUser"));
    }
}
