package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The guard's first visitor tab: the visitors pre-registered for today, and the search in them. */
@RunWith(RobolectricTestRunner.class)
public class VisitorPreRegisterTest {

    private Screens screens;

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void theGuardSeesTodaysPreRegisteredVisitorsAndSearchesThem() throws Exception {
        screens = new Screens();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        screens.app.server.store().find("visitor", "visitorId", "1").put("visitDate", today).put("status", "P");
        screens.logIn("guard@example.com", SecurityHomeActivityBM.class);
        screens.tap(R.string.txt_visitors); // its first tab, Upcoming
        GridView grid = screens.home.findViewById(R.id.grid_visitor);
        assertTrue(names(grid).contains("Farah Ismail"));
        EditText search = screens.home.findViewById(R.id.edt_input_search);
        search.setText("Gopal");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screens.app.settle(1500);
        assertEquals(0, grid.getAdapter().getCount());
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(Screens.texts(grid.getAdapter().getView(i, null, grid)).get(0));
        }
        return names;
    }

    /** The resident's More › Pre registration: Cempaka Heights, its first block and unit, and Hafiz Osman chosen; the visit's step 2. */
    private android.view.View visitToHafizInCempaka() throws Exception {
        screens = new Screens();
        screens.logIn("resident@example.com", com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_pre_registration);
        EditText search = screens.top().getView().findViewById(R.id.edt_input_search);
        search.setText("Cempaka");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screens.app.settle(2000);
        screens.app.click(screens.home, "Cempaka Heights");
        screens.app.settle(2000);
        android.view.View step1 = screens.top().getView();
        ((android.widget.Spinner) step1.findViewById(R.id.spin_block_street)).setSelection(1);
        screens.app.settle(1000);
        ((android.widget.Spinner) step1.findViewById(R.id.spin_unit_no)).setSelection(1);
        screens.app.settle(1000);
        ((EditText) step1.findViewById(R.id.edt_resident_name)).setText("Hafiz");
        screens.tap(step1.findViewById(R.id.img_search));
        screens.app.click(screens.home, "Hafiz Osman");
        screens.app.settle(2000);
        android.view.View step2 = screens.top().getView();
        return step2;
    }

    /** A resident pre-registers a visit to Hafiz, in the other ready estate (More › Pre registration), and Hafiz is mailed. */
    @Test
    public void aResidentPreRegistersAVisitToAnotherEstate() throws Exception {
        android.view.View step2 = visitToHafizInCempaka();
        ((android.widget.Spinner) step2.findViewById(R.id.spin_check_in_type)).setSelection(1);
        ((android.widget.Spinner) step2.findViewById(R.id.spin_purpose_of_visit)).setSelection(1);
        ((EditText) step2.findViewById(R.id.edt_vehicle_no)).setText("WXY 1234");
        ((EditText) step2.findViewById(R.id.edt_visit_date)).setText("15-Feb-2030 ");
        ((EditText) step2.findViewById(R.id.edt_visit_time)).setText("07:30:00 PM");
        screens.tap(step2.findViewById(R.id.btn_next));
        for (int i = 0; i < 50 && ((EditText) screens.top().getView().findViewById(R.id.edt_name)).length() == 0; i++) screens.app.settle(200);
        ((EditText) screens.top().getView().findViewById(0)).setText("Osman Trading");
        screens.tap(screens.top().getView().findViewById(R.id.btn_submit));
        assertTrue(screens.app.dialogText(screens.home.getString(R.string.txt_pre_registration_success)).contains(screens.home.getString(R.string.txt_pre_registration_success)));
        org.json.JSONObject visit = screens.app.server.store().find("visitor", "companyId", "103");
        assertEquals("8 1", visit.optString("hostUserId") + " " + visit.optString("visitorMemberId"));
        for (int i = 0; i < 50 && screens.app.server.store().find("outbox", "sTrackNo", visit.optString("trackingNo")) == null; i++) screens.app.settle(100);
        assertEquals("cempaka@example.com", screens.app.server.store().find("outbox", "sTrackNo", visit.optString("trackingNo")).optString("sEmail"));
    }

    /** A visitor expected today at half past noon is listed at 12:30 PM on the guard's Upcoming tab. */
    @Test
    public void theGuardSeesANoonVisitorAtPm() throws Exception {
        screens = new Screens();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        screens.app.server.store().find("visitor", "visitorId", "1").put("visitDate", today).put("status", "P").put("visitTime", "12:30 PM");
        screens.logIn("guard@example.com", SecurityHomeActivityBM.class);
        screens.tap(R.string.txt_visitors);
        GridView grid = screens.home.findViewById(R.id.grid_visitor);
        List<String> farah = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            List<String> texts = Screens.texts(grid.getAdapter().getView(i, null, grid));
            if (texts.contains("Farah Ismail")) farah = texts;
        }
        assertTrue(String.valueOf(farah), farah != null && farah.contains("12:30 PM"));
    }

    /** A visit with several entries, pre-registered for 7:30 PM, is stored at 19:30 like its departure. */
    @Test
    public void aMultipleEntryVisitKeepsItsArrivalTimeConverted() throws Exception {
        android.view.View step2 = visitToHafizInCempaka();
        ((android.widget.Spinner) step2.findViewById(R.id.spin_visit_type)).setSelection(1);
        screens.app.settle(500);
        ((android.widget.Spinner) step2.findViewById(R.id.spin_purpose_of_visit)).setSelection(1);
        ((EditText) step2.findViewById(R.id.edt_vehicle_no)).setText("WXY 1234");
        ((EditText) step2.findViewById(R.id.edt_visit_date)).setText("15-Feb-2030 ");
        ((EditText) step2.findViewById(R.id.edt_visit_time)).setText("07:30:00 PM");
        ((EditText) step2.findViewById(R.id.edt_departure_date)).setText("16-Feb-2030 ");
        ((EditText) step2.findViewById(R.id.edt_departure_time)).setText("08:00:00 PM");
        screens.tap(step2.findViewById(R.id.btn_next));
        for (int i = 0; i < 50 && ((EditText) screens.top().getView().findViewById(R.id.edt_name)).length() == 0; i++) screens.app.settle(200);
        ((EditText) screens.top().getView().findViewById(0)).setText("Osman Trading");
        screens.tap(screens.top().getView().findViewById(R.id.btn_submit));
        org.json.JSONObject visit = screens.app.server.store().find("visitor", "companyId", "103");
        assertEquals("MULTIPLE 19:30:00 20:00:00", visit.optString("visitType") + " " + visit.optString("visitTime") + " " + visit.optString("departTime"));
    }
}
