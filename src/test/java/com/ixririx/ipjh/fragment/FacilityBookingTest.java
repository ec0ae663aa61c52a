package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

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

    /** The resident's facility list, opened as the resident menu opens it. */
    private Activity facilities() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "resident@example.com", "estate123");
        Activity home = app.nextOf(ResidenceHomeActivityBM.class);
        assertNotNull(home);
        ((AppCompatActivity) home).getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, new FacilitiesFragment()).addToBackStack(null).commit();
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
        ((ListView) home.findViewById(R.id.lv_facilities)).getChildAt(0).findViewById(R.id.img_booking).performClick();
        app.settle(2500);
        app.show(home);
        return home;
    }

    @Test
    public void aResidentBooksASlotOfAFacility() throws Exception {
        Activity home = bookingForm();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        home.findViewById(R.id.edt_booking_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(2500);
        app.show(home);
        int before = app.server.store().table("booking").size();
        ((CheckBox) home.findViewById(R.id.cb_slot)).setChecked(true);
        home.findViewById(R.id.btn_book).performClick();
        String dialog = app.dialogText(home.getString(R.string.txt_booking_success));
        assertTrue(dialog, dialog.contains(home.getString(R.string.txt_booking_success)));
        assertEquals(before + 1, app.server.store().table("booking").size());
    }

    @Test
    public void bookingWithoutADateAsksForTheDate() throws Exception {
        Activity home = bookingForm();
        int before = app.server.store().table("booking").size();
        home.findViewById(R.id.btn_book).performClick();
        app.settle(500);
        assertEquals(home.getString(R.string.error_field_required),
                String.valueOf(((EditText) home.findViewById(R.id.edt_booking_date)).getError()));
        assertEquals(before, app.server.store().table("booking").size());
    }
}
