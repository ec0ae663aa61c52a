package com.ixririx.ipjh.fragment.Residence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.ipjh.activity.FavouriteContactAddNewActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.fragment.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The resident's visitor screens, reached from the resident home's More tab. */
@RunWith(RobolectricTestRunner.class)
public class ResidentVisitorsTest {

    private Screens screens;
    private StartFlow app;
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        app = screens.app;
        home = (FragmentActivity) screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        assertNotNull(home);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Taps the More tab's item of the given name, and answers the screen it opened. */
    private Fragment open(int item) throws Exception {
        screens.more(item);
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The view of the given id on the screen shown in the home's frame. */
    private <V extends View> V view(int id) {
        return screens.top().getView().findViewById(id);
    }

    /** The names the list of the visitor tab's page of the given type shows. */
    private List<String> tabNames(Class<? extends Fragment> page) throws Exception {
        TabResidentVisitorsFragment tabs = (TabResidentVisitorsFragment) open(R.string.txt_visitors);
        List<String> names = new ArrayList<>();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                ListView list = f.getView().findViewById(R.id.listView);
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_visitor_name)).getText().toString());
                }
            }
        }
        return names;
    }

    @Test
    public void theCheckedInTabListsTheVisitorInside() throws Exception {
        app.server.store().find("visitor", "visitorId", "1").put("status", "I").put("checkIn", "15 Jan 2030 07:35 PM");
        assertTrue(tabNames(VisitorCheckedInFragment.class).contains("Farah Ismail"));
    }

    @Test
    public void theHistoryTabListsThePastVisit() throws Exception {
        List<String> names = tabNames(VisitorHistoryFragment.class);
        assertTrue(names.contains("Gopal Nair") && !names.contains("Farah Ismail"));
    }

    /** An approved visit whose day has passed is listed in the history with no notes button, as the list carries no note. */
    @Test
    public void theHistoryListsAnExpiredInvitationWithoutANotesButton() throws Exception {
        String past = StartFlow.seeded("2026-01-11", "yyyy-MM-dd");
        app.server.store().find("visitor", "visitorId", "1").put("visitDate", past).put("departDate", past);
        TabResidentVisitorsFragment tabs = (TabResidentVisitorsFragment) open(R.string.txt_visitors);
        View farah = null;
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof VisitorHistoryFragment) {
                ListView list = f.getView().findViewById(R.id.listView);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if ("Farah Ismail".equals(((TextView) row.findViewById(R.id.tv_visitor_name)).getText().toString())) farah = row;
                }
            }
        }
        assertNotNull("the expired invitation is in the history", farah);
        assertEquals(View.GONE, farah.findViewById(R.id.img_notes).getVisibility());
    }

    /** Moves the open calendar on to the seeded invitation's month and taps its day. */
    private void tapTheSeededInvitationsDay() throws Exception {
        TextView title = view(R.id.title);
        for (int i = 0; i < 120 && !title.getText().toString().equals(StartFlow.seeded("2030-01-15", "MMMM yyyy")); i++) {
            app.tap(view(R.id.next));
        }
        app.settle(1000);
        GridView grid = view(R.id.gridview);
        for (int day = 0; day < grid.getCount(); day++) {
            if (StartFlow.seeded("2030-01-15", "yyyy-MM-dd").equals(grid.getAdapter().getItem(day))) {
                app.tap(grid.getChildAt(day - grid.getFirstVisiblePosition()));
            }
        }
        app.settle(1500);
    }

    /** An invitation's pass, closed, leaves the resident on their calendar. */
    @Test
    public void theCalendarShowsTheInvitationInItsMonthAndItsDay() throws Exception {
        guestForm("16-Jan-2030, 07:30 PM");
        ((EditText) home.findViewById(R.id.edt_name)).setText("Kenny Wong");
        app.tap(view(R.id.btn_save));
        app.dialogText(home.getString(R.string.txt_success_invitation_share_qr2));
        // Invite opens the share sheet; backed out of, the pass shows its close button.
        Dialog pass = ShadowDialog.getLatestDialog();
        app.tap(pass.findViewById(R.id.btn_ok));
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        app.tap(pass.findViewById(R.id.img_exit2));
        app.settle(1500);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof MyCalendarFragment);
        tapTheSeededInvitationsDay();
        assertTrue(MyCalendarFragment.eventDates.contains(StartFlow.seeded("2030-01-15", "yyyy-MM-dd")));
        ExpandableListView events = home.findViewById(R.id.elv_event);
        assertTrue(Screens.texts(events.getExpandableListAdapter().getChildView(0, 0, true, null, events)).contains("Farah Ismail"));
    }

    @Test
    public void theInvitationCalendarListsTheVisitorsOfADay() throws Exception {
        open(R.string.txt_invite_visitor);
        tapTheSeededInvitationsDay();
        ListView day = home.findViewById(R.id.listView);
        assertEquals("Farah Ismail", ((TextView) day.getAdapter().getView(0, null, day).findViewById(R.id.tv_child_name)).getText().toString());
    }

    @Test
    public void anInvitedNeighboursDetailsShowTheirUnitAndNotifyThemAgain() throws Exception {
        app.server.store().find("visitor", "visitorId", "1").put("visitorType", "NEIGHBOUR").put("neighbourUnitId", "1003").put("status", "P");
        open(R.string.txt_invite_visitor);
        tapTheSeededInvitationsDay();
        screens.tap(((ListView) view(R.id.listView)).getChildAt(0));
        assertEquals("A-02-01", ((TextView) view(R.id.tv_unit_no)).getText().toString());
        app.tap(view(R.id.btn_notify));
        app.settle(1500);
        assertEquals("Y", app.server.store().find("visitor", "visitorId", "1").optString("notified"));
    }

    @Test
    public void aResidentInvitesAGuestForSeveralDaysDepartingAfterArrival() throws Exception {
        open(R.string.txt_invite_visitor);
        app.tap(view(R.id.btn_invitation));
        app.settle(800);
        ((Spinner) view(R.id.spin_visit_type)).setSelection(1);
        ((EditText) view(R.id.edt_arrival)).setText("15-Jan-2030, 07:30 PM");
        app.tap(view(R.id.btn_invite_guest));
        assertEquals(home.getString(R.string.txt_request_time_invalid), ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.edt_departure)).setText("17-Jan-2030, 10:00 PM");
        app.tap(view(R.id.btn_invite_guest));
        app.settle(800);
        ((EditText) view(R.id.edt_name)).setText("Kenny Wong");
        app.tap(view(R.id.btn_save));
        app.settle(1500);
        JSONObject visit = app.server.store().find("visitor", "name", "Kenny Wong");
        assertEquals("MULTIPLE " + "2030-01-17", visit.optString("visitType") + " " + visit.optString("departDate"));
    }

    @Test
    public void aResidentInvitesANeighbourByUnitAndName() throws Exception {
        open(R.string.txt_invite_visitor);
        app.tap(view(R.id.btn_invitation));
        app.settle(800);
        ((EditText) view(R.id.edt_arrival)).setText("15-Jan-2030, 07:30 PM");
        app.tap(view(R.id.btn_invite_neighbour));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spin_street_name)).setSelection(1);
        app.settle(300);
        ((Spinner) dialog.findViewById(R.id.spin_unit_no)).setSelection(1);
        app.settle(300);
        EditText name = dialog.findViewById(R.id.edt_residence_name);
        name.setText("Diana Wong");
        app.tap(dialog.findViewById(R.id.btn_submit));
        app.settle(1500);
        assertEquals(home.getString(R.string.txt_unit_resident_not_match), ((TextView) dialog.findViewById(R.id.tv_error_not_match)).getText().toString());
        name.setText("Benjamin Lee");
        app.tap(dialog.findViewById(R.id.btn_submit));
        app.settle(1500);
        assertEquals("NEIGHBOUR", app.server.store().find("visitor", "name", "Benjamin Lee").optString("visitorType"));
    }

    /** The screen the favourites' add menu opens for the option at the given place (0: a new one, 2: from the past visitors). */
    private Activity addFavourite(int option) throws Exception {
        open(R.string.txt_favourite_contact);
        app.tap(view(R.id.toolbar_icon));
        app.tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_root)).getChildAt(option));
        return app.nextOf(FavouriteContactAddNewActivity.class);
    }

    /** A favourite added by name alone (no photo, no vehicle) is saved and listed after the seeded one. */
    @Test
    public void aResidentAddsANewFavouriteOnceItIsNamedAndItIsListed() throws Exception {
        Activity add = addFavourite(0);
        EditText name = add.findViewById(R.id.edt_name);
        app.tap(add.findViewById(R.id.btn_save));
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(name.getError()));
        name.setText("Lim Mei Ling");
        app.tap(add.findViewById(R.id.btn_save));
        app.settle(1500);
        assertEquals("1", app.server.store().find("favouriteVisitor", "name", "Lim Mei Ling").optString("userId"));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        shadowOf(home).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        app.settle(1500);
        ListView favourites = home.findViewById(R.id.lv_favourite);
        assertEquals(2, favourites.getAdapter().getCount());
        assertTrue(Screens.texts(favourites.getAdapter().getView(1, null, favourites)).contains("Lim Mei Ling"));
    }

    @Test
    public void aResidentEditsAFavouritesName() throws Exception {
        open(R.string.txt_favourite_contact);
        ListView favourites = view(R.id.lv_favourite);
        screens.tap(favourites.getChildAt(0));
        assertEquals("Farah Ismail", ((TextView) view(R.id.textFavouriteName)).getText().toString());
        app.tap(view(R.id.buttonFavouriteEdit));
        app.settle(800);
        ((EditText) view(R.id.edt_name)).setText("Farah binti Ismail");
        app.tap(view(R.id.btn_save));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        app.settle(1500);
        assertEquals("Farah binti Ismail", app.server.store().find("favouriteVisitor", "favouriteId", "1").optString("name"));
    }

    @Test
    public void aResidentDeletesAFavourite() throws Exception {
        open(R.string.txt_favourite_contact);
        View row = ((ListView) view(R.id.lv_favourite)).getChildAt(0);
        screens.app.swipeLeft(row);
        app.tap(row.findViewById(R.id.ib_trash));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        app.settle(1500);
        assertTrue(app.server.store().table("favouriteVisitor").isEmpty());
    }

    /** From the favourites' add menu to the list of past visitors, and taps the one named, whose options then show. */
    private Activity pickPastVisitor(String name) throws Exception {
        Activity add = addFavourite(2);
        app.settle(1500);
        ListView visitors = add.findViewById(R.id.lv_visitor);
        for (int i = 0; i < visitors.getAdapter().getCount(); i++) {
            if (name.equals(((Map<?, ?>) visitors.getAdapter().getItem(i)).get("name"))) {
                visitors.setSelection(i);
                StartFlow.tappable(visitors);
                app.tap(visitors.getChildAt(i - visitors.getFirstVisiblePosition()));
            }
        }
        return add;
    }

    @Test
    public void aResidentAddsAPastVisitorToTheFavourites() throws Exception {
        pickPastVisitor("Gopal Nair");
        app.tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_root)).getChildAt(0));
        app.settle(1500);
        assertEquals("1", app.server.store().find("favouriteVisitor", "name", "Gopal Nair").optString("userId"));
    }

    @Test
    public void aPastVisitorTakesThePlaceOfAFavourite() throws Exception {
        Activity add = pickPastVisitor("Gopal Nair");
        app.tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_root)).getChildAt(2));
        app.settle(1500);
        View update = ((FragmentActivity) add).getSupportFragmentManager().findFragmentById(R.id.frame_container_add_fav_contact).getView();
        assertTrue(update.getBackground().getOpacity() == PixelFormat.OPAQUE && update.isClickable());
        app.tap(((ListView) add.findViewById(R.id.lv_favourite)).getChildAt(0));
        app.settle(1500);
        assertEquals("Gopal Nair", app.server.store().find("favouriteVisitor", "favouriteId", "1").optString("name"));
    }

    @Test
    public void aResidentInvitesAFavourite() throws Exception {
        guestForm();
        screens.tap(view(R.id.rl_select_favourite));
        screens.tap(((ListView) view(R.id.lv_favourite)).getChildAt(0));
        assertEquals(2, app.server.store().where("visitor", "name", "Farah Ismail").size());
        // the pass, its share sheet backed out of, closes onto the calendar
        Dialog pass = ShadowDialog.getLatestDialog();
        app.tap(pass.findViewById(R.id.btn_ok));
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        app.tap(pass.findViewById(R.id.img_exit2));
        app.settle(1500);
        assertTrue(screens.top() instanceof MyCalendarFragment);
    }

    @Test
    public void visitorsTabsListTheUpcomingInvitation() throws Exception {
        open(R.string.txt_visitors);
        ListView upcoming = home.findViewById(R.id.listView);
        assertEquals(1, upcoming.getAdapter().getCount());
        TextView name = upcoming.getAdapter().getView(0, null, upcoming).findViewById(R.id.tv_visitor_name);
        assertEquals("Farah Ismail", name.getText().toString());
    }

    @Test
    public void favouritesListTheSavedVisitor() throws Exception {
        open(R.string.txt_favourite_contact);
        ListView favourites = home.findViewById(R.id.lv_favourite);
        assertEquals(1, favourites.getAdapter().getCount());
    }

    /** From the invitation screen's button to the guest form, with the arrival typed in. */
    private void guestForm() throws Exception {
        guestForm("15-Jan-2030, 07:30 PM");
    }

    private void guestForm(String arrival) throws Exception {
        open(R.string.txt_invite_visitor);
        app.tap(view(R.id.btn_invitation));
        app.settle(800);
        ((EditText) view(R.id.edt_arrival)).setText(arrival);
        app.tap(view(R.id.btn_invite_guest));
        app.settle(800);
    }

    @Test
    public void aResidentInvitesAGuestAndGetsThePass() throws Exception {
        guestForm();
        ((EditText) view(R.id.edt_name)).setText("Kenny Wong");
        app.tap(view(R.id.btn_save));
        String shown = home.getString(R.string.txt_success_invitation_share_qr2);
        assertTrue(app.dialogText(shown).contains(shown));
        assertNotNull(app.server.store().find("visitor", "name", "Kenny Wong"));
        // Invite shares the message; its link opens the pass page, which shows the visit's code.
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        Intent share = shadowOf(home).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        String page = new String(new URL(text.substring(text.lastIndexOf(' ') + 1)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains(app.server.store().find("visitor", "name", "Kenny Wong").optString("trackingNo")));
    }

    @Test
    public void aGuestWithoutANameIsNotInvited() throws Exception {
        guestForm();
        int before = app.server.store().table("visitor").size();
        app.tap(view(R.id.btn_save));
        app.settle(800);
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(((EditText) view(R.id.edt_name)).getError()));
        assertEquals(before, app.server.store().table("visitor").size());
    }

    /** The details of the seeded visit, opened from the upcoming list. */
    private void openVisitDetails() throws Exception {
        open(R.string.txt_visitors);
        screens.tap(((ListView) home.findViewById(R.id.listView)).getChildAt(0));
    }

    @Test
    public void aVisitsDetailsShowTheVisitorAndTheNote() throws Exception {
        openVisitDetails();
        assertEquals("Farah Ismail", ((TextView) home.findViewById(R.id.tv_visitor_name)).getText().toString());
        assertEquals("Dinner", ((TextView) home.findViewById(R.id.tv_notes)).getText().toString());
    }

    @Test
    public void aResidentRewritesTheVisitsNote() throws Exception {
        openVisitDetails();
        app.tap(view(R.id.img_notes_edit));
        ((EditText) view(R.id.edt_personal_notes)).setText("Dinner at eight");
        app.tap(view(R.id.btn_add_notes));
        app.settle(1500);
        assertEquals("Dinner at eight", app.server.store().find("visitor", "visitorId", "1").optString("personalNote"));
    }

    @Test
    public void theVisitorOfAVisitTakesThePlaceOfAFavourite() throws Exception {
        app.server.store().find("favouriteVisitor", "favouriteId", "1").put("name", "Old name");
        openVisitDetails();
        app.tap(view(R.id.img_favourite));
        screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_update_existing));
        app.tap(((ListView) view(R.id.lv_favourite)).getChildAt(0));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
        app.settle(1500);
        assertEquals("Farah Ismail", app.server.store().find("favouriteVisitor", "favouriteId", "1").optString("name"));
    }
}
