package com.ixririx.ipjh.fragment.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.entity.PreVp.PreVpProgressUpdate;
import com.ixririx.ipjh.fragment.DefectScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PreVpInspectionTest extends DefectScreens {

    @Test
    public void theMoreMenuListsThePendingReports() throws Exception {
        Activity home = moreItem(R.string.txt_pre_vp_inspection);
        List<String> texts = StartFlow.texts(home);
        assertTrue(texts.toString(), texts.contains("A-01-02"));
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.txt_total_pending_report) + " 1"));
    }

    @Test
    public void aReportsAdminRemarkIsStoredAndListed() throws Exception {
        Activity home = moreItem(R.string.txt_pre_vp_inspection);
        List<String> details = openFirstRow(home, R.id.lv_pre_vp_report);
        assertTrue(details.toString(), details.contains(home.getString(R.string.txt_cases)));
        // the details cover the list of reports and take the touches
        View root = ((FragmentActivity) home).getSupportFragmentManager().getFragments().stream().filter(s -> s instanceof PreVpReportDetailsFragment).findFirst().get().getView();
        assertEquals(PixelFormat.OPAQUE, root.getBackground().getOpacity());
        assertTrue(root.isClickable());
        List<String> texts = sendAdminRemark(home, "Keys returned to the office");
        assertEquals("Keys returned to the office", app.server.store().table("preVpRemark").get(0).optString("remark"));
        assertTrue(texts.toString(), texts.contains("Keys returned to the office"));
    }

    /** The admin's pending report of A-01-02, open. */
    private Activity pendingReport() throws Exception {
        Activity home = moreItem(R.string.txt_pre_vp_inspection);
        openFirstRow(home, R.id.lv_pre_vp_report);
        return home;
    }

    /** The rectification photo and remark screen of the pending report's first case, open. */
    private Activity rectificationUpdateOfTheFirstCase() throws Exception {
        Activity home = pendingReport();
        tap(home, R.string.txt_cases);
        openFirstRow(home, R.id.lv_cases);
        tap(home, R.string.txt_update_the_rectification_photo);
        return home;
    }

    private static void choose(Spinner spinner, String text) {
        for (int i = spinner.getCount() - 1; i >= 0; i--) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
            }
        }
    }

    private Activity addReportFor(String unit) throws Exception {
        Activity home = moreItem(R.string.txt_pre_vp_inspection);
        press(home, R.id.toolbar_icon);
        choose(home.findViewById(R.id.spin_block_street), "Block A");
        app.settle(1500);
        choose(home.findViewById(R.id.spin_unit_no), unit);
        app.settle(300);
        press(home, R.id.btn_next);
        return home;
    }

    private void confirm(int button) throws Exception {
        app.tap(ShadowDialog.getLatestDialog().findViewById(button));
        app.settle(2000);
    }

    @Test
    public void theProgressLogTellsTheReportsSteps() throws Exception {
        Activity home = pendingReport();
        List<String> texts = tap(home, R.string.txt_progress_update);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("LIVING ROOM - Item 1 added by Chandra Kumar")));
        // the progress log shows alone, not over the list of reports
        assertTrue(StartFlow.screenShownAlone(home) instanceof PreVpProgressUpdateFragment);
    }

    @Test
    public void theProgressLogScrolledToItsEndShowsTheNextPageOnce() throws Exception {
        JSONObject log = app.server.store().find("preVpLog", "logId", "1");
        for (int i = 2; i <= 40; i++) { // 40 steps: two full pages
            app.server.store().insert("preVpLog", "logId", new JSONObject(log.toString()).put("logId", String.valueOf(i)).put("item", String.valueOf(i)));
        }
        Activity home = pendingReport();
        tap(home, R.string.txt_progress_update);
        ListView list = (ListView) shown(home.getWindow().getDecorView(), R.id.lv_inquiry_progress);
        list.setSelection(list.getCount() - 1); // scrolled to the end
        StartFlow.tappable(list);
        app.settle(2000);
        Set<String> items = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(((PreVpProgressUpdate) list.getAdapter().getItem(i)).getItem());
        }
        assertEquals("40 40", list.getAdapter().getCount() + " " + items.size());
    }

    @Test
    public void theAdminRecommendsTheReport() throws Exception {
        Activity home = pendingReport();
        tap(home, R.string.txt_recommendation);
        app.tap(shown(home.getWindow().getDecorView(), R.id.cb_yes));
        ((EditText) home.findViewById(R.id.edt_comment)).setText("All items rectified");
        press(home, R.id.btn_submit);
        JSONObject report = app.server.store().find("preVpReport", "prevpId", "1");
        assertEquals("Y", report.optString("recommendVp"));
        assertEquals("All items rectified", report.optString("comment"));
        assertEquals("PREVP_RECOMEND_YES_VP", app.server.store().table("preVpLog").get(1).optString("type"));
        // the list of reports shows alone, not over the More menu
        assertTrue(StartFlow.screenShownAlone(home) instanceof PreVPInspectionFragment);
    }

    @Test
    public void anItemsRectificationPhotoAndRemarkAreUploaded() throws Exception {
        Activity home = rectificationUpdateOfTheFirstCase();
        // the upload screen shows alone, not over the list of reports
        StartFlow.screenShownAlone(home);
        press(home, R.id.btn_update);
        assertTrue(app.dialogText(home.getString(R.string.txt_attach_rectification_photo)) != null);
        ShadowDialog.getLatestDialog().dismiss();
        attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path_rectification_progress");
        ((EditText) home.findViewById(R.id.edt_txt_remark)).setText("Tile replaced");
        press(home, R.id.btn_update);
        confirm(R.id.btn_positive);
        assertEquals("Tile replaced", app.server.store().find("preVpCase", "caseId", "1").optString("remark"));
        JSONObject photo = app.server.store().table("attachment").get(0);
        assertEquals("PJH_PREVP_REPORT_AFTER", photo.optString("sType"));
        assertEquals("1", photo.optString("typeId"));
    }

    @Test
    public void aNewItemWithItsPhotoCompletesTheReport() throws Exception {
        Activity home = addReportFor("A-01-02");
        choose(home.findViewById(R.id.spin_location), "Living room");
        ((Spinner) home.findViewById(R.id.spin_priority)).setSelection(1);
        ((Spinner) home.findViewById(R.id.spin_status)).setSelection(1);
        app.settle(300);
        press(home, R.id.btn_next);
        assertTrue(app.dialogText(home.getString(R.string.txt_photo_mandatory)) != null);
        ShadowDialog.getLatestDialog().dismiss();
        attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path");
        ((EditText) home.findViewById(R.id.edt_remark)).setText("Grout missing by the door");
        press(home, R.id.btn_next);
        confirm(R.id.btn_positive);
        app.settle(3000);
        app.show(home);
        JSONObject item = app.server.store().table("preVpCase").get(1);
        assertEquals("LIVING ROOM", item.optString("location"));
        assertEquals("Grout missing by the door", item.optString("description"));
        assertEquals("PJH_PREVP_REPORT_BEFORE", app.server.store().table("attachment").get(0).optString("sType"));
        assertEquals("C", app.server.store().find("preVpReport", "prevpId", "1").optString("prevpStatus"));
        // the list of reports shows alone, not over the More menu and the item's form
        assertTrue(StartFlow.screenShownAlone(home) instanceof PreVPInspectionFragment);
    }

    @Test
    public void aRecommendedReportIsReopenedWithAComment() throws Exception {
        Activity home = addReportFor("A-02-01");
        confirm(R.id.btn_positive);
        confirm(R.id.btn_positive);
        assertEquals(home.getString(R.string.error_field_required), ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_input)).getError());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_input)).setText("Owner found a leak");
        confirm(R.id.btn_positive);
        app.show(home);
        JSONObject report = app.server.store().find("preVpReport", "prevpId", "2");
        assertEquals("P", report.optString("prevpStatus"));
        assertEquals("Owner found a leak", report.optString("comment"));
        Spinner locations = home.findViewById(R.id.spin_location);
        assertEquals("Master bedroom", locations.getItemAtPosition(2));
    }

    @Test
    public void aReopenedReportIsCompletedWithThreeItems() throws Exception {
        Activity home = addReportFor("A-02-01");
        confirm(R.id.btn_positive);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_input)).setText("Owner found a leak");
        confirm(R.id.btn_positive);
        app.show(home);
        for (int button : new int[] {R.id.btn_add_new_case, R.id.btn_add_new_case, R.id.btn_submit}) {
            choose((Spinner) shown(home.getWindow().getDecorView(), R.id.spin_location), "Master bedroom");
            ((Spinner) shown(home.getWindow().getDecorView(), R.id.spin_priority)).setSelection(1);
            ((Spinner) shown(home.getWindow().getDecorView(), R.id.spin_status)).setSelection(1);
            app.settle(300);
            attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path");
            press(home, button);
            if (button == R.id.btn_add_new_case) {
                // after Add new case (from the defect item form, then from the new form) the new form shows alone
                assertTrue(StartFlow.screenShownAlone(home) instanceof PreVpAddMoreItemFragment);
            }
        }
        confirm(R.id.btn_ok);
        app.show(home);
        // the list of reports shows alone, not over the More menu and the item's form
        assertTrue(StartFlow.screenShownAlone(home) instanceof PreVPInspectionFragment);
    }

    @Test
    public void aRemarkShowsItsAuthorsName() throws Exception {
        Activity home = pendingReport();
        app.server.store().insert("preVpRemark", "remarkId", new JSONObject().put("prevpId", "1").put("type", "ADMIN_REMARK")
                .put("userName", "Diana Wong").put("remark", "Paint touched up").put("createdTime", "2026-11-02 10:00:00"));
        List<String> texts = tap(home, R.string.txt_admin_remark);
        assertTrue(texts.toString(), texts.contains("Paint touched up") && texts.contains("Diana Wong") && !texts.contains("Chandra Kumar"));
    }

    @Test
    public void theGalleryOpensForANewItemsPhotoWithoutTheCamera() throws Exception {
        Activity home = addReportFor("A-01-02");
        press(home, R.id.ib_add_attachment);
        app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(1));
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    }

    @Test
    public void aUnitWithoutLocationsIsToldItHasNoInspectionForm() throws Exception {
        app.server.store().table("preVpLocation").clear();
        Activity home = addReportFor("A-01-02");
        String shown = app.dialogText(home.getString(R.string.txt_unit_not_assign_inspection_form_error));
        assertTrue(shown, shown != null && shown.contains(home.getString(R.string.txt_unit_not_assign_inspection_form_error)));
    }

    @Test
    public void theGalleryOpensForARectificationPhotoWithoutTheCamera() throws Exception {
        Activity home = rectificationUpdateOfTheFirstCase();
        press(home, R.id.img_rectification_photo);
        app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(1));
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    }

}
