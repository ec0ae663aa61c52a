package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FacilityBookingTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The resident's facility list, opened from the More tab. */
    private Activity facilities() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        Activity home = app.nextOf(ResidenceHomeActivityBM.class);
        assertNotNull(home);
        app.settle(1000);
        app.tap(CommonUtilities.bottomNavigation.getChildAt(3));
        app.settle(1500);
        app.click(home, home.getString(R.string.txt_facilities));
        app.settle(2500);
        ListView list = home.findViewById(R.id.lv_facilities);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        app.show(home);
        return home;
    }

    /** The booking form of the first facility, opened from its row's booking icon. */
    private Activity bookingForm() throws Exception {
        Activity home = facilities();
        assertTrue(StartFlow.texts(home).contains("Badminton Court"));
        app.tap(((ListView) home.findViewById(R.id.lv_facilities)).getChildAt(0).findViewById(R.id.img_booking));
        app.settle(2500);
        app.show(home);
        return home;
    }

    /** The day two days from today, or the day after it when that is the seeded close day, Monday. */
    private static Calendar twoDaysAheadOrTheDayAfterIfClosed() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) day.add(Calendar.DAY_OF_MONTH, 1); // the seeded close day
        return day;
    }

    @Test
    public void aResidentBooksASlotOfAFacility() throws Exception {
        Activity home = bookingForm();
        Calendar day = twoDaysAheadOrTheDayAfterIfClosed();
        // The seeded booking, moved to that day, takes its slot: the first slot left is the court's second.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime());
        app.server.store().find("booking", "bookingid", "1").put("bookingdate", date).put("slotIds", "1");
        app.tap(home.findViewById(R.id.edt_booking_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        app.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        app.settle(2500);
        app.show(home);
        int before = app.server.store().table("booking").size();
        app.tap(home.findViewById(R.id.cb_slot));
        app.tap(home.findViewById(R.id.btn_book));
        String dialog = app.dialogText(home.getString(R.string.txt_booking_success));
        assertTrue(dialog, dialog.contains(home.getString(R.string.txt_booking_success)));
        assertEquals(before + 1, app.server.store().table("booking").size());
        JSONObject booked = app.server.store().table("booking").get(before);
        assertEquals(date + " 2", booked.optString("bookingdate") + " " + booked.optString("slotIds"));
    }

    /** A row opens the facility's details: its close day, e-mail, call and document link. */
    @Test
    public void aResidentOpensAFacilityAndContactsItsPersonInCharge() throws Exception {
        app.server.store().find("facility", "id", "1").put("documenttype", "LINK").put("document", app.server.url() + "/uploads/court-rules.pdf");
        Activity home = facilities();
        ListView list = home.findViewById(R.id.lv_facilities);
        app.tap(list.getChildAt(0));
        app.settle(1500);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains(home.getString(R.string.txt_every_monday)));
        app.tap(home.findViewById(R.id.img_email));
        Intent email = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("facility@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        app.tap(home.findViewById(R.id.img_call));
        Intent call = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("tel:60321000002", call.getDataString());
        app.tap(home.findViewById(R.id.btn_view));
        assertEquals(app.server.url() + "/uploads/court-rules.pdf", shadowOf(home).getNextStartedActivity().getDataString());
        app.tap(home.findViewById(R.id.img_gallery));
        assertEquals(View.VISIBLE, home.findViewById(R.id.sv_photo_details).getVisibility());
    }

    @Test
    public void bookingWithoutADateAsksForTheDate() throws Exception {
        Activity home = bookingForm();
        int before = app.server.store().table("booking").size();
        app.tap(home.findViewById(R.id.btn_book));
        app.settle(500);
        assertEquals(home.getString(R.string.error_field_required),
                String.valueOf(((EditText) home.findViewById(R.id.edt_booking_date)).getError()));
        assertEquals(before, app.server.store().table("booking").size());
    }

    /** Picks the day in the booking form's date picker and lets its slots load. */
    private void pickDay(Activity home, Calendar day) throws Exception {
        app.tap(home.findViewById(R.id.edt_booking_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        app.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        app.settle(2500);
    }

    /** A slot checked on one day is not booked once the resident moves to another day and checks a slot there. */
    @Test
    public void aSlotCheckedBeforeTheDateChangesIsNotBooked() throws Exception {
        Activity home = bookingForm();
        Calendar day = twoDaysAheadOrTheDayAfterIfClosed();
        pickDay(home, day);
        app.tap(home.findViewById(R.id.cb_slot));
        day.add(Calendar.DAY_OF_MONTH, 1);
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) day.add(Calendar.DAY_OF_MONTH, 1);
        pickDay(home, day);
        app.show(home);
        int before = app.server.store().table("booking").size();
        app.tap(home.findViewById(R.id.cb_slot));
        app.tap(home.findViewById(R.id.btn_book));
        app.dialogText(home.getString(R.string.txt_booking_success));
        assertEquals(before + 1, app.server.store().table("booking").size());
        JSONObject booked = app.server.store().table("booking").get(before);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime()) + " 1",
                booked.optString("bookingdate") + " " + booked.optString("slotIds"));
    }

    /** Lays the list out again at phone size, as a scroll does; each pass reports the scroll position. */
    private static void layOut(ListView list) {
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Scrolling to the end of a full page of facilities brings the next page; past the last one the list stays. */
    @Test
    public void scrollingToTheEndLoadsTheNextPageOfFacilities() throws Exception {
        JSONObject hall = app.server.store().find("facility", "id", "2");
        for (int i = 3; i <= 60; i++) {
            app.server.store().table("facility").add(new JSONObject(hall.toString()).put("id", String.valueOf(i)).put("name", "Hall " + i));
        }
        Activity home = facilities();
        ListView list = home.findViewById(R.id.lv_facilities);
        assertEquals(30, list.getCount());
        for (int page = 0; page < 2; page++) {
            list.setSelection(list.getCount() - 1);
            layOut(list);
            layOut(list);
            app.settle(2500);
        }
        assertEquals(60, list.getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
