package com.ixririx.ipjh.fragment;

import static com.ixririx.ipjh.activity.StartFlow.seeded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class KeyCollectionTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("staff@example.com", CommitteeHomeActivityBM.class);
    }

    /** More › Key collection. */
    private KeyCollectionMainFragment hub() throws Exception {
        screens.more(R.string.txt_key_collection);
        return (KeyCollectionMainFragment) screens.top();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private String bookingStatus() {
        return screens.app.server.store().find("kcBooking", "bookingId", "1").optString("status");
    }

    /** More › Key collection, then its calendar and the calendar's pending list. */
    private KeyCollectionPendingFragment openPending() throws Exception {
        KeyCollectionMainFragment hub = hub();
        assertTrue(Screens.texts(hub.getView()).contains("Pending: 1"));
        // A second pending booking: the list offers its selection mode from two bookings on.
        screens.app.server.store().table("kcBooking").add(new JSONObject().put("bookingId", "10").put("companyId", "101").put("userId", "2")
                .put("unitId", "1002").put("date", seeded("2026-12-19", "yyyy-MM-dd")).put("slotId", "1").put("status", "PENDING").put("adminName", ""));
        screens.app.tap(hub.getView().findViewById(R.id.tv_kc_calendar));
        screens.app.settle(2500);
        Fragment calendar = screens.top();
        screens.app.tap(calendar.getView().findViewById(R.id.pending_view));
        screens.app.settle(2500);
        KeyCollectionPendingFragment pending = (KeyCollectionPendingFragment) screens.top();
        return pending;
    }

    @Test
    public void staffApprovesAPendingBookingFromTheCalendar() throws Exception {
        KeyCollectionPendingFragment pending = openPending();
        assertTrue(Screens.texts(pending.getView()).contains("A-01-01"));
        screens.app.tap(pending.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(500);
        ListView rows = pending.getView().findViewById(R.id.lv_kc_history);
        screens.app.tap(rows.getChildAt(0).findViewById(R.id.cb_select));
        screens.app.tap(pending.getView().findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals("APPROVED", bookingStatus());
    }

    @Test
    public void aRejectedBookingKeepsTheReasonTyped() throws Exception {
        KeyCollectionPendingFragment pending = openPending();
        screens.app.tap(pending.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(500);
        ListView rows = pending.getView().findViewById(R.id.lv_kc_history);
        screens.app.tap(rows.getChildAt(0).findViewById(R.id.cb_select));
        screens.app.tap(pending.getView().findViewById(R.id.btn_negative));
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.edt_txt_dialog)).setText("Documents missing");
        screens.app.tap(reason.findViewById(R.id.btn_check_in_cancel));
        screens.app.settle(2500);
        assertEquals("DECLINED", bookingStatus());
        assertEquals("Documents missing", screens.app.server.store().find("kcBooking", "bookingId", "1").optString("remark"));
    }

    @Test
    public void approvingWithNothingSelectedSendsNothing() throws Exception {
        KeyCollectionPendingFragment pending = openPending();
        screens.app.tap(pending.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(500);
        screens.app.tap(pending.getView().findViewById(R.id.btn_positive));
        screens.app.settle(1000);
        assertEquals("Please select at least one checkbox to proceed", ShadowToast.getTextOfLatestToast());
        assertEquals("PENDING", bookingStatus());
    }

    /** A working day the seeded schedule covers: the fourth Wednesday of next month, past the seeded holidays. */
    private static String nextMonthsDay() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 22);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) day.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime());
    }

    /** More › Key collection › calendar, moved to next month, with the day tapped. */
    private Fragment calendarAt(String date) throws Exception {
        KeyCollectionMainFragment hub = hub();
        screens.app.tap(hub.getView().findViewById(R.id.tv_kc_calendar));
        screens.app.settle(2500);
        Fragment calendar = screens.top();
        screens.app.tap(calendar.getView().findViewById(R.id.nextMonth));
        screens.app.settle(2500);
        GridView grid = calendar.getView().findViewById(R.id.gridview_calendar);
        int at = KeyCollectionCalendarFragment.KcCalendarAdapter.days.indexOf(date);
        screens.app.tap(grid.getChildAt(at - grid.getFirstVisiblePosition()));
        screens.app.settle(500);
        return calendar;
    }

    /** The walk-in form of the calendar's day for the unit at the given place of Block A, its slot 2 picked and submitted. */
    private List<JSONObject> bookWalkIn(String date, int unit) throws Exception {
        screens.app.tap(calendarAt(date).getView().findViewById(R.id.walkInBookBtn));
        screens.app.settle(2500);
        View book = screens.top().getView();
        ((Spinner) book.findViewById(R.id.spin_unit_no)).setSelection(unit);
        screens.app.settle(500);
        screens.app.tap(((ViewGroup) book.findViewById(R.id.groupradio)).getChildAt(1));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the form ignores a tap within 1 s of the clock's start
        screens.app.tap(book.findViewById(R.id.btnSubmit));
        screens.app.settle(2500);
        return screens.app.server.store().where("kcBooking", "date", date);
    }

    @Test
    public void staffBooksAWalkInAppointmentForAUnit() throws Exception {
        String date = nextMonthsDay();
        List<JSONObject> booked = bookWalkIn(date, 2);
        assertEquals(1, booked.size());
        assertEquals("2 1002 2 APPROVED Siti Aminah", booked.get(0).optString("userId") + " " + booked.get(0).optString("unitId") + " "
                + booked.get(0).optString("slotId") + " " + booked.get(0).optString("status") + " " + booked.get(0).optString("adminName"));
    }

    @Test
    public void aWalkInForAUnitWithAnOpenBookingIsRefused() throws Exception {
        assertEquals(0, bookWalkIn(nextMonthsDay(), 1).size());
        assertEquals("The resident owner already have pending booking", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staffSeesTheApprovedSlotsOfADay() throws Exception {
        String date = nextMonthsDay();
        screens.app.server.store().table("kcBooking").add(new JSONObject().put("bookingId", "9").put("companyId", "101").put("userId", "2")
                .put("unitId", "1002").put("date", date).put("slotId", "2").put("status", "APPROVED").put("adminName", "Siti Aminah"));
        screens.app.tap(calendarAt(date).getView().findViewById(R.id.approve_view));
        screens.app.settle(2500);
        List<String> shown = Screens.texts(screens.top().getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(date, "Benjamin Lee", "A-01-02")));
    }

    /** More › Key collection › search for the keyword, then the booking opened. */
    private Fragment searchAndOpen(String keyword, String bookingId) throws Exception {
        KeyCollectionMainFragment hub = hub();
        screens.app.tap(hub.getView().findViewById(R.id.tv_kc_search));
        screens.app.settle(2500);
        Fragment search = screens.top();
        EditText input = search.getView().findViewById(R.id.edt_input_search);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        screens.app.settle(2500);
        return openResult(search, bookingId);
    }

    /** Taps the search result of the booking. */
    private Fragment openResult(Fragment search, String bookingId) throws Exception {
        ListView rows = search.getView().findViewById(R.id.lv_collection);
        for (int i = 0; i < rows.getCount(); i++) {
            if (bookingId.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("bookingId"))) {
                screens.app.tap(rows.getChildAt(i - rows.getFirstVisiblePosition()));
                break;
            }
        }
        screens.app.settle(2500);
        return screens.top();
    }

    @Test
    public void staffFindsABookingAndEditsItsRemark() throws Exception {
        Fragment detail = searchAndOpen("aisha", "1");
        List<String> shown = Screens.texts(detail.getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Aisha Rahman", "09:00 - 11:00", "Pending approval", seeded("2026-12-18", "yyyy-MM-dd"), "A-01-01")));
        // A pending booking shows no remark; the collected one of the same search is the one whose remark staff edit.
        screens.app.tap(detail.getView().findViewById(R.id.toolbar_back_btn));
        screens.app.settle(1000);
        detail = openResult(screens.top(), "2");
        screens.app.tap(detail.getView().findViewById(R.id.iv_edit_remark));
        android.app.Dialog remark = ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.edt_input)).setText("Keys at the guard house");
        screens.app.tap(remark.findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals("Keys at the guard house", screens.app.server.store().find("kcBooking", "bookingId", "2").optString("remark"));
        assertTrue(Screens.texts(detail.getView()).contains("Keys at the guard house"));
    }

    @Test
    public void staffSeesTheHistoryOfTheBookingsUnit() throws Exception {
        Fragment detail = searchAndOpen("A-01-01", "1");
        screens.app.tap(detail.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(2500);
        List<String> shown = Screens.texts(screens.top().getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(seeded("2026-12-18", "yyyy-MM-dd"), "Collected", seeded("2026-06-10", "yyyy-MM-dd"))));
    }

    /** A unit with more than a page (20) of bookings: its history, its last row in view, shows the next page too. */
    @Test
    public void aUnitsHistoryShowsTheBookingsPastItsFirstPage() throws Exception {
        Fragment detail = searchAndOpen("A-01-01", "1");
        for (int i = 11; i <= 35; i++) { // with the seeded two, 27 bookings
            screens.app.server.store().table("kcBooking").add(new JSONObject().put("bookingId", String.valueOf(i)).put("companyId", "101").put("userId", "1")
                    .put("unitId", "1001").put("date", seeded("2026-06-10", "yyyy-MM-dd")).put("slotId", "2").put("status", "COLLECTED").put("adminName", "Siti Aminah"));
        }
        screens.app.tap(detail.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(2500);
        assertEquals(27, ((ListView) screens.top().getView().findViewById(R.id.lv_kc_history)).getCount());
    }

    /** A slot picked on one day is not sent once staff move the walk-in to another day and pick none there. */
    @Test
    public void aWalkInMovedToAnotherDayIsNotSentWithTheOldSlot() throws Exception {
        String date = nextMonthsDay();
        screens.app.tap(calendarAt(date).getView().findViewById(R.id.walkInBookBtn));
        screens.app.settle(2500);
        View book = screens.top().getView();
        ((Spinner) book.findViewById(R.id.spin_unit_no)).setSelection(2);
        screens.app.settle(500);
        screens.app.tap(((ViewGroup) book.findViewById(R.id.groupradio)).getChildAt(1));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar later = Calendar.getInstance();
        later.setTime(format.parse(date));
        later.add(Calendar.DATE, 7);
        screens.app.tap(book.findViewById(R.id.edt_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        screens.app.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        screens.app.settle(2500);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the form ignores a tap within 1 s of the clock's start
        screens.app.tap(book.findViewById(R.id.btnSubmit));
        screens.app.settle(2500);
        assertEquals(0, screens.app.server.store().where("kcBooking", "date", format.format(later.getTime())).size());
        assertEquals("Please select required fill before proceeding", ShadowToast.getTextOfLatestToast());
    }

    /** Select-all takes in every pending booking, those below the screen too, and approves them all. */
    @Test
    public void selectAllApprovesBookingsBelowTheScreenToo() throws Exception {
        for (int i = 11; i <= 40; i++) {
            screens.app.server.store().table("kcBooking").add(new JSONObject().put("bookingId", String.valueOf(i)).put("companyId", "101").put("userId", "2")
                    .put("unitId", "1002").put("date", seeded("2026-12-19", "yyyy-MM-dd")).put("slotId", "1").put("status", "PENDING").put("adminName", ""));
        }
        screens.app.tap(hub().getView().findViewById(R.id.tv_kc_calendar));
        screens.app.settle(2500);
        screens.app.tap(screens.top().getView().findViewById(R.id.pending_view));
        screens.app.settle(2500);
        KeyCollectionPendingFragment pending = (KeyCollectionPendingFragment) screens.top();
        screens.app.tap(pending.getView().findViewById(R.id.toolbar_icon));
        screens.app.settle(500);
        ListView rows = pending.getView().findViewById(R.id.lv_kc_history);
        assertTrue(rows.getChildCount() < rows.getCount());
        screens.app.tap(pending.getView().findViewById(R.id.cb_select_all));
        screens.app.settle(500);
        screens.app.tap(pending.getView().findViewById(R.id.btn_positive));
        screens.app.settle(2500);
        assertEquals(0, screens.app.server.store().where("kcBooking", "status", "PENDING").size());
    }
}
