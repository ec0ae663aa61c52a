package com.ixririx.ipjh.fragment.Neighbourhood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** A visitor's neighbourhood search (recent and nearby, by name, filtered) and what follows it. */
@RunWith(RobolectricTestRunner.class)
public class NeighbourhoodSearchTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private View top() {
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /** More › Pre registration, as the resident opens the search. */
    private SearchNeighbourhoodFragmentNew search() throws Exception {
        screens.more(R.string.txt_pre_registration);
        screens.app.settle(1000);
        return (SearchNeighbourhoodFragmentNew) screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void searchFor(SearchNeighbourhoodFragmentNew search, String name) throws Exception {
        EditText input = search.getView().findViewById(R.id.edt_input_search);
        input.setText(name);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screens.app.settle(2000);
    }

    /** The search's no-result panel, with its add, invite and sign-up buttons, after a name nobody has. */
    private View noResult() throws Exception {
        SearchNeighbourhoodFragmentNew search = search();
        searchFor(search, "Atlantis");
        return search.getView();
    }

    /** The geocoder of a device in Kuala Lumpur (Robolectric's answers no address to a Geocoder the app makes). */
    @Implements(Geocoder.class)
    public static class InKualaLumpur {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address area = new Address(Locale.getDefault());
            area.setAdminArea("Kuala Lumpur");
            return Collections.singletonList(area);
        }
    }

    /** The search screen's visits, with the location allowed and the device at the estate. */
    private ExpandableListAdapter visitsSearchedFromTheEstate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.2);
        here.setLongitude(101.72);
        LocationManager locations = (LocationManager) screens.home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        ExpandableListAdapter groups = ((ExpandableListView) search().getView().findViewById(R.id.lv_visits)).getExpandableListAdapter();
        return groups;
    }

    @Test
    @Config(shadows = InKualaLumpur.class)
    public void theVisitorSeesRecentAndNearbyNeighbourhoods() throws Exception {
        ExpandableListAdapter groups = visitsSearchedFromTheEstate();
        assertEquals(2, groups.getGroupCount());
        assertTrue(groups.getChild(0, 0).toString(), groups.getChild(0, 0).toString().contains("Seri Kenanga Residences"));
        assertTrue(groups.getChild(1, 0).toString(), groups.getChild(1, 0).toString().contains("Taman Melati Indah"));
    }

    @Test
    public void aNeighbourhoodThatIsNotReadyOffersTheInviteOrTheBuzz() throws Exception {
        SearchNeighbourhoodFragmentNew search = search();
        searchFor(search, "melati");
        ListView found = search.getView().findViewById(R.id.lv_neighbourhood);
        assertEquals(1, found.getCount());
        screens.app.tap(found.getChildAt(0));
        screens.app.settle(1000);
        assertEquals("no master admin yet: invite one", View.VISIBLE, top().findViewById(R.id.rl_not_ready).getVisibility());
        screens.app.server.store().insert("profile", "profileId", new JSONObject().put("userId", "4").put("type", "OWNER").put("companyId", "102"));
        screens.app.tap(top().findViewById(R.id.img_navigate_back));
        searchFor(search, "melati");
        screens.app.tap(found.getChildAt(0));
        screens.app.settle(1000);
        assertEquals("with a master admin: buzz the management", View.VISIBLE, top().findViewById(R.id.rl_buzz).getVisibility());
        screens.app.tap(top().findViewById(R.id.btn_buzz));
        screens.app.settle(2000);
        assertNotNull(screens.app.server.store().find("managementBuzz", "companyId", "102"));
    }

    @Test
    public void aNameNobodyHasShowsNoResult() throws Exception {
        SearchNeighbourhoodFragmentNew search = search();
        searchFor(search, "Atlantis");
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.rl_no_result).getVisibility());
    }

    @Test
    public void theFilterKeepsOnlyTheChosenType() throws Exception {
        SearchNeighbourhoodFragmentNew search = search();
        screens.app.tap(search.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(1500);
        ((Spinner) top().findViewById(R.id.spin_neighbourhood_type)).setSelection(3);
        screens.app.tap(top().findViewById(R.id.btn_select));
        screens.app.settle(2500);
        List<String> shown = Screens.texts(top());
        assertTrue(shown.toString(), shown.contains("Taman Melati Indah") && !shown.contains("Seri Kenanga Residences"));
    }

    @Test
    public void aVisitorAddsANeighbourhood() throws Exception {
        screens.app.tap(noResult().findViewById(R.id.btn_add_neighbourhood));
        screens.app.settle(1500);
        ((EditText) top().findViewById(R.id.edt_neighbourhood_name)).setText("");
        screens.app.tap(top().findViewById(R.id.btn_create));
        assertEquals(screens.home.getString(R.string.error_field_required), String.valueOf(((EditText) top().findViewById(R.id.edt_neighbourhood_name)).getError()));
        ((EditText) top().findViewById(R.id.edt_neighbourhood_name)).setText("Bukit Indah Villas");
        ((Spinner) top().findViewById(R.id.spin_neighbourhood_type)).setSelection(2);
        ((EditText) top().findViewById(R.id.edt_address)).setText("1 Jalan Bukit");
        ((EditText) top().findViewById(R.id.edt_city)).setText("Ampang");
        ((EditText) top().findViewById(R.id.edt_state)).setText("Selangor");
        screens.app.tap(top().findViewById(R.id.btn_create));
        screens.app.settle(2500);
        JSONObject added = screens.app.server.store().find("company", "companyName", "Bukit Indah Villas");
        assertNotNull(added);
        assertEquals("Ampang Selangor", added.optString("area") + " " + added.optString("state"));
    }

    @Test
    public void aVisitorInvitesTheManagement() throws Exception {
        screens.app.tap(noResult().findViewById(R.id.btn_invite));
        screens.app.settle(1500);
        ((EditText) top().findViewById(R.id.edt_name)).setText("Aisha");
        ((EditText) top().findViewById(R.id.edt_neighbourhood_name)).setText("Bukit Indah Villas");
        ((EditText) top().findViewById(R.id.edt_management_email)).setText("office@bukitindah.example.com");
        screens.app.tap(top().findViewById(R.id.btn_send));
        screens.app.settle(2000);
        JSONObject invite = screens.app.server.store().find("neighbourhoodInvite", "email", "office@bukitindah.example.com");
        assertEquals("Bukit Indah Villas", invite.optString("neighbourhood"));
    }

    @Test
    public void aVisitorSignsUpANeighbourhoodAsItsMasterAdmin() throws Exception {
        screens.app.tap(noResult().findViewById(R.id.btn_signup));
        screens.app.settle(1500);
        ((EditText) top().findViewById(R.id.edt_neighbourhood_name)).setText("Bukit Indah Villas");
        ((EditText) top().findViewById(R.id.edt_login_email)).setText("resident@example.com");
        ((EditText) top().findViewById(R.id.edt_confirm_email)).setText("resident@example.com");
        ((EditText) top().findViewById(R.id.edt_password)).setText("Secret123");
        ((EditText) top().findViewById(R.id.edt_confirm_password)).setText("Secret123");
        ((Spinner) top().findViewById(R.id.spin_country)).setSelection(1);
        screens.app.tap(top().findViewById(R.id.btn_submit));
        screens.app.settle(2000);
        assertEquals("Email already exist.", String.valueOf(((EditText) top().findViewById(R.id.edt_login_email)).getError()));
        ((EditText) top().findViewById(R.id.edt_login_email)).setText("admin@bukitindah.example.com");
        ((EditText) top().findViewById(R.id.edt_confirm_email)).setText("admin@bukitindah.example.com");
        screens.app.tap(top().findViewById(R.id.btn_submit));
        screens.app.settle(2000);
        assertEquals(View.VISIBLE, top().findViewById(R.id.rl_signup_success).getVisibility());
        JSONObject company = screens.app.server.store().find("company", "companyName", "Bukit Indah Villas");
        JSONObject admin = screens.app.server.store().find("user", "email", "admin@bukitindah.example.com");
        assertEquals(company.optString("companyId"), screens.app.server.store().find("profile", "userId", admin.optString("userId")).optString("companyId"));
    }

    /** A device whose geocoder finds no address for where it is still lists the recent visits. */
    @Test
    public void aPlaceWithNoAddressStillListsTheRecentVisits() throws Exception {
        ExpandableListAdapter groups = visitsSearchedFromTheEstate();
        assertNotNull("no list shown", groups);
        assertEquals(1, groups.getGroupCount());
        assertTrue(groups.getChild(0, 0).toString(), groups.getChild(0, 0).toString().contains("Seri Kenanga Residences"));
    }
}
