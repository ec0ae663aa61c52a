package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefectReportTest extends DefectScreens {

    @Test
    public void theReportTabListsTheTicketsAndOpensOne() throws Exception {
        Activity home = adminTab(1);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("DR00001"));
        List<String> texts = openFirstRow(home, R.id.lv_defect_report);
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.txt_admin_remark)));
        assertFalse("the list is hidden", texts.contains(home.getString(R.string.txt_add_defect)));
    }

    @Test
    public void aResidentOpensTheItemsOfTheirTicket() throws Exception {
        Activity home = homeTab("resident@example.com", ResidenceHomeActivityBM.class, 1);
        openFirstRow(home, R.id.lv_defect_report);
        app.click(home, home.getString(R.string.txt_defect_item));
        app.settle(1500);
        app.show(home);
        List<String> texts = StartFlow.texts(home);
        assertTrue(texts.toString(), texts.contains("Wall crack"));
    }

    @Test
    public void theFilterKeepsTheTicketsOfTheChosenStatus() throws Exception {
        Activity home = adminTab(1);
        filterBy(home, home.getString(R.string.txt_in_progress_dash));
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("DR00001"));
        filterBy(home, home.getString(R.string.txt_closed));
        List<String> texts = StartFlow.texts(home);
        assertFalse(texts.toString(), texts.contains("DR00001"));
        assertTrue(texts.toString(), texts.contains("DR00003"));
    }

    private void filterBy(Activity home, String status) throws Exception {
        app.click(home, home.getString(R.string.txt_filter));
        app.settle(500);
        Spinner statuses = home.findViewById(R.id.spin_status);
        for (int i = 0; i < statuses.getCount(); i++) {
            if (status.equals(statuses.getItemAtPosition(i))) {
                statuses.setSelection(i);
            }
        }
        app.settle(200);
        app.tap(shown(home.getWindow().getDecorView(), R.id.btn_search));
        app.settle(1500);
        app.show(home);
    }

    /** The owner's Defect tab › Add defect, past both Next taps: the new ticket's item form. */
    private Activity ownersNewTicketsItemForm() throws Exception {
        Activity home = homeTab("owner@example.com", ResidenceHomeActivityBM.class, 1);
        app.click(home, home.getString(R.string.txt_add_defect));
        app.settle(1500);
        app.click(home, home.getString(R.string.txt_next));
        app.click(home, home.getString(R.string.txt_next));
        app.settle(2000);
        return home;
    }

    @Test
    public void anOwnerReportsANewDefectOfTheirUnit() throws Exception {
        Activity home = homeTab("owner@example.com", ResidenceHomeActivityBM.class, 1);
        app.click(home, home.getString(R.string.txt_add_defect));
        app.settle(1500);
        app.show(home);
        app.click(home, home.getString(R.string.txt_next));
        app.click(home, home.getString(R.string.txt_next));
        app.settle(2000);
        app.show(home);
        JSONObject ticket = app.server.store().table("defectTicket").get(3);
        assertEquals("1002", ticket.optString("unitId"));
        assertEquals("MYUNIT", ticket.optString("reportLocation"));
        ((Spinner) home.findViewById(R.id.spin_defect_type)).setSelection(1);
        app.settle(300);
        ((Spinner) home.findViewById(R.id.spin_defect_item)).setSelection(1);
        ((EditText) home.findViewById(R.id.edt_location)).setText("Kitchen");
        ((EditText) home.findViewById(R.id.edt_remark)).setText("Cracked tile by the sink");
        attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path");
        app.tap(shown(home.getWindow().getDecorView(), R.id.btn_submit));
        app.settle(3000);
        app.show(home);
        JSONObject item = app.server.store().table("defectCase").get(4);
        assertEquals(ticket.optString("ticketId"), item.optString("ticketId"));
        assertEquals("Wall crack", item.optString("item"));
        assertEquals("Cracked tile by the sink", item.optString("remark"));
        JSONObject photo = app.server.store().table("attachment").get(0);
        assertEquals("DEFECT_CASE", photo.optString("sType"));
        assertEquals(item.optString("id"), photo.optString("typeId"));
    }

    @Test
    public void theItemFormOpensWhenTheEstateSetsNoItemLimit() throws Exception {
        app.server.store().find("company", "companyId", "101").getJSONObject("defectReport").put("maximumItemPerTicket", "");
        Activity home = ownersNewTicketsItemForm();
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains(home.getString(R.string.txt_item) + " 1"));
    }

    @Test
    public void aNewReportAsksForTheBlockFirst() throws Exception {
        Activity home = adminTab(1);
        app.click(home, home.getString(R.string.txt_add_defect));
        app.settle(1500);
        app.tap(shown(home.getWindow().getDecorView(), R.id.btn_next));
        assertEquals(home.getString(R.string.txt_please_select_block_street), ShadowToast.getTextOfLatestToast());
        assertEquals(3, app.server.store().table("defectTicket").size());
    }

    @Test
    public void anAdminRemarkIsStoredAndListed() throws Exception {
        Activity home = adminTab(1);
        openFirstRow(home, R.id.lv_defect_report);
        List<String> texts = sendAdminRemark(home, "Contractor booked for Monday");
        assertEquals("Contractor booked for Monday", app.server.store().table("defectRemark").get(0).optString("remark"));
        assertTrue(texts.toString(), texts.contains("Contractor booked for Monday"));
    }

    @Test
    public void aDefectItemTheServerRefusesIsToldAndFreesTheScreen() throws Exception {
        Activity home = ownersNewTicketsItemForm();
        // The new ticket is gone from the server by the time its first item is saved.
        app.server.store().table("defectTicket").remove(3);
        ((Spinner) home.findViewById(R.id.spin_defect_type)).setSelection(1);
        app.settle(300);
        ((Spinner) home.findViewById(R.id.spin_defect_item)).setSelection(1);
        ((EditText) home.findViewById(R.id.edt_location)).setText("Kitchen");
        ((EditText) home.findViewById(R.id.edt_remark)).setText("Cracked tile by the sink");
        app.tap(shown(home.getWindow().getDecorView(), R.id.btn_submit));
        app.settle(3000);
        String again = home.getString(R.string.txt_please_try_again);
        String shown = app.dialogText(again);
        assertTrue(shown, shown != null && shown.contains(again));
    }
}
