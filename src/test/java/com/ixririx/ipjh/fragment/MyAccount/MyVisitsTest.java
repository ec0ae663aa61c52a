package com.ixririx.ipjh.fragment.MyAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.fragment.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.backend.StandInServer;

/**
 * A visitor member's own visits: the seed's visitor member (two@example.com, Farah) on her
 * resident profile, from the resident home's More tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVisitsTest {

    private Screens screens;
    private StandInServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        server = screens.app.server;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs Farah in on her resident profile and opens the More tab's item of the given name. */
    private Fragment more(int item) throws Exception {
        screens.logIn("two@example.com", ChooseLoginProfileActivityNew.class);
        RecyclerView profiles = screens.home.findViewById(R.id.rv_profiles);
        profiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        profiles.layout(0, 0, 1080, 1920);
        screens.app.tap(profiles.getChildAt(0).findViewById(R.id.cl_profile));
        activity = screens.home = (FragmentActivity) screens.app.nextOf(ResidenceHomeActivityBM.class);
        screens.app.settle(1000);
        screens.more(item);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void open(Fragment fragment, BooleanSupplier shown) throws Exception {
        if (fragment != null) activity.getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).commitNow();
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The list of the My visit tab's page of the given type. */
    private static ListView page(TabMyVisitsInfoFragment tabs, Class<? extends Fragment> type) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView().findViewById(R.id.listView);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void upcomingListsTheVisitorsInvitation() throws Exception {
        ListView upcoming = page((TabMyVisitsInfoFragment) more(R.string.txt_my_visit), MyVisitUpcomingFragment.class);
        open(null, () -> upcoming.getAdapter() != null && upcoming.getAdapter().getCount() > 0);
        assertEquals(1, upcoming.getAdapter().getCount());
    }

    @Test
    public void aVisitsDetailShowsTheHostAndUnit() throws Exception {
        ListView upcoming = page((TabMyVisitsInfoFragment) more(R.string.txt_my_visit), MyVisitUpcomingFragment.class);
        open(null, () -> upcoming.getAdapter() != null && upcoming.getAdapter().getCount() > 0);
        StartFlow.tappable(upcoming);
        screens.app.tap(upcoming.getChildAt(0));
        TextView[] host = new TextView[1];
        open(null, () -> (host[0] = activity.findViewById(R.id.textMyVisitHost)) != null && host[0].getText().length() > 0);
        assertEquals("Aisha Rahman", host[0].getText().toString());
        assertEquals("A-01-01", ((TextView) activity.findViewById(R.id.textMyVisitUnit)).getText().toString());
        assertEquals(activity.getString(R.string.txt_status_accept), ((TextView) activity.findViewById(R.id.textMyVisitStatus)).getText().toString());
    }

    @Test
    public void aCheckedOutVisitIsInTheHistoryTabNotTheCheckedInOne() throws Exception {
        server.store().find("visitor", "visitorId", "1").put("status", "O").put("checkIn", "15 Jan 2030 07:35 PM").put("checkOut", "15 Jan 2030 09:50 PM");
        TabMyVisitsInfoFragment tabs = (TabMyVisitsInfoFragment) more(R.string.txt_my_visit);
        open(null, () -> false);
        int[] counts = new int[2];
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            ListView list = f.getView().findViewById(R.id.listView);
            int n = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            if (f instanceof MyVisitCheckedInFragment) counts[0] = n;
            if (f instanceof MyVisitHistoryFragment) counts[1] = n;
        }
        assertEquals("0 1", counts[0] + " " + counts[1]);
    }

    @Test
    public void preRegisterOnTheUpcomingTabOpensTheNeighbourhoodSearchOverTheTabs() throws Exception {
        server.store().find("visitor", "visitorId", "1").put("status", "O"); // no upcoming visit: the tab offers to pre-register
        TabMyVisitsInfoFragment tabs = (TabMyVisitsInfoFragment) more(R.string.txt_my_visit);
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof MyVisitUpcomingFragment) screens.app.tap(f.getView().findViewById(R.id.btn_pre_register));
        }
        open(null, () -> tabs.isHidden());
        assertTrue(tabs.isHidden());
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SearchNeighbourhoodFragmentNew));
    }

    @Test
    public void aVisitorSearchesTheirVisitsOnceTheDaysAreGiven() throws Exception {
        // No tap opens the advanced search: the My visit tab's search button is left hidden.
        more(R.string.txt_my_visit);
        AdvanceSearchMyVisitFragment search = new AdvanceSearchMyVisitFragment();
        open(search, () -> true);
        ((EditText) activity.findViewById(R.id.edt_input_search)).setText("Aisha");
        screens.app.tap(activity.findViewById(R.id.btn_search));
        EditText first = activity.findViewById(R.id.edt_first_date);
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(first.getError()));
        first.setText("01 Jan 2030 ");
        ((EditText) activity.findViewById(R.id.edt_last_date)).setText("31 Jan 2030 ");
        screens.app.tap(activity.findViewById(R.id.btn_search));
        ListView list = activity.findViewById(R.id.listview);
        open(null, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        TextView host = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_visitor_name);
        assertEquals("Aisha Rahman", host.getText().toString());
    }

    /**
     * Pre-registers a visit to Aisha (Block A, A-01-01) as the steps ask, from More › Pre
     * registration, where Farah (here living in Taman Melati Indah: no one visits their own
     * neighbourhood) picks Seri Kenanga Residences: the unit and resident,
     * the visit (the details given, a purpose and the vehicle), then the visitor, whose details the
     * form fills in, submitted once without the company's extra field and once with it.
     */
    private JSONObject preRegister(Runnable visitDetails) throws Exception {
        server.store().find("profile", "profileId", "506").put("companyId", "102");
        Fragment search = more(R.string.txt_pre_registration);
        EditText name = search.getView().findViewById(R.id.edt_input_search);
        name.setText("Seri Kenanga");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView found = search.getView().findViewById(R.id.lv_neighbourhood);
        open(null, () -> found.getCount() > 0);
        screens.app.tap(found.getChildAt(0));
        open(null, () -> activity.findViewById(R.id.spin_block_street) != null && ((Spinner) activity.findViewById(R.id.spin_block_street)).getCount() > 1);
        ((Spinner) activity.findViewById(R.id.spin_block_street)).setSelection(1);
        open(null, () -> activity.findViewById(R.id.spin_unit_no).isEnabled());
        ((Spinner) activity.findViewById(R.id.spin_unit_no)).setSelection(1);
        open(null, () -> activity.findViewById(R.id.img_search).isEnabled());
        ((EditText) activity.findViewById(R.id.edt_resident_name)).setText("Aisha");
        screens.app.tap(activity.findViewById(R.id.img_search));
        ListView residents = activity.findViewById(R.id.lv_pre_registration);
        open(null, () -> residents.getAdapter() != null);
        StartFlow.tappable(residents);
        screens.app.tap(residents.getChildAt(0));
        open(null, () -> activity.findViewById(R.id.spin_check_in_type) != null);
        ((Spinner) activity.findViewById(R.id.spin_check_in_type)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spin_purpose_of_visit)).setSelection(1);
        ((EditText) activity.findViewById(R.id.edt_vehicle_no)).setText("WXY 1234");
        visitDetails.run();
        screens.app.tap(activity.findViewById(R.id.btn_next));
        open(null, () -> activity.findViewById(0) != null && ((EditText) activity.findViewById(R.id.edt_name)).length() > 0);
        screens.app.tap(activity.findViewById(R.id.btn_submit));
        EditText company = activity.findViewById(0);
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(company.getError()));
        company.setText("Ismail Trading");
        int before = server.store().table("visitor").size();
        screens.app.tap(activity.findViewById(R.id.btn_submit));
        open(null, () -> false);
        return server.store().table("visitor").get(before);
    }

    @Test
    public void aVisitorPreRegistersAVisitInThreeSteps() throws Exception {
        JSONObject visit = preRegister(() -> {
            ((EditText) activity.findViewById(R.id.edt_visit_date)).setText("15-Feb-2030 ");
            ((EditText) activity.findViewById(R.id.edt_visit_time)).setText("07:30:00 PM");
        });
        assertEquals("1 P 2030-02-15", visit.optString("hostUserId") + " " + visit.optString("status") + " " + visit.optString("visitDate"));
    }

    @Test
    public void aVisitorPreRegistersARecurringVisit() throws Exception {
        JSONObject visit = preRegister(() -> {
            ((Spinner) activity.findViewById(R.id.spin_visit_type)).setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) activity.findViewById(R.id.edt_start_date)).setText("01-Feb-2030");
            ((EditText) activity.findViewById(R.id.edt_end_date)).setText("28-Feb-2030");
            ((CheckBox) activity.findViewById(R.id.chkMonday)).setChecked(true);
        });
        JSONObject schedule = visit.optJSONObject("RECURRING");
        assertEquals("REGULAR Y N 2030-02-01", visit.optString("visitType") + " " + schedule.optString("Monday") + " " + schedule.optString("Tuesday") + " " + schedule.optString("StartDate"));
    }

    @Test
    public void aStatusFilterOnTheHistoryTabKeepsToThatStatusPastTheFirstPage() throws Exception {
        JSONObject visit = server.store().find("visitor", "visitorId", "1").put("status", "O").put("checkIn", "15 Jan 2030 07:35 PM").put("checkOut", "15 Jan 2030 09:50 PM");
        for (int i = 0; i < 25; i++) { // 21 checked-out visits in all, then 5 cancelled ones
            JSONObject copy = new JSONObject(visit.toString());
            copy.remove("visitorId");
            if (i >= 20) copy.put("status", "C").put("visitDate", "2026-01-10").put("departDate", "2026-01-10");
            server.store().insert("visitor", "visitorId", copy);
        }
        TabMyVisitsInfoFragment tabs = (TabMyVisitsInfoFragment) more(R.string.txt_my_visit);
        View shown = tabs.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof MyVisitHistoryFragment).findFirst().get().getView();
        ListView history = shown.findViewById(R.id.listView);
        open(null, () -> history.getAdapter() != null && history.getAdapter().getCount() > 0);
        screens.app.tap(shown.findViewById(R.id.img_filter));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_chk_all));
        open(null, () -> history.getAdapter().getCount() == 20);
        history.setSelection(19); // scrolled to the end of the first page
        StartFlow.tappable(history);
        open(null, () -> history.getAdapter().getCount() > 20);
        int cancelled = 0;
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            if ("C".equals(((Map<?, ?>) history.getAdapter().getItem(i)).get("status"))) cancelled++;
        }
        assertEquals("21 0", history.getAdapter().getCount() + " " + cancelled);
    }

    @Test
    public void theCheckedInTabLoadsVisitsThatCheckInAfterItsLastPageWasReached() throws Exception {
        JSONObject visit = server.store().find("visitor", "visitorId", "1").put("status", "I").put("checkIn", "15 Jan 2030 07:35 PM");
        for (int i = 0; i < 19; i++) { // one full page of 20 checked-in visits
            server.store().insert("visitor", "visitorId", new JSONObject(visit.toString()).put("visitorId", String.valueOf(100 + i)));
        }
        TabMyVisitsInfoFragment tabs = (TabMyVisitsInfoFragment) more(R.string.txt_my_visit);
        View shown = tabs.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof MyVisitCheckedInFragment).findFirst().get().getView();
        ListView checkedIn = shown.findViewById(R.id.listView);
        open(null, () -> checkedIn.getAdapter() != null && checkedIn.getAdapter().getCount() == 20);
        checkedIn.setSelection(19); // scrolled to the end: no further page yet
        StartFlow.tappable(checkedIn);
        open(null, () -> activity.getString(R.string.txt_no_more_visit).equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 0; i < 5; i++) { // five more visitors check in meanwhile
            server.store().insert("visitor", "visitorId", new JSONObject(visit.toString()).put("visitorId", String.valueOf(200 + i)));
        }
        checkedIn.setSelection(18); // scrolled to the end once more
        checkedIn.setSelection(19);
        StartFlow.tappable(checkedIn);
        open(null, () -> checkedIn.getAdapter().getCount() > 20);
        assertEquals(25, checkedIn.getAdapter().getCount());
    }
}
