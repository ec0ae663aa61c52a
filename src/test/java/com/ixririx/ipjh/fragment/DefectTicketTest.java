package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PhotoEditorActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The jobs on an open ticket: inquiries and replies, joint inspection, closing, reopening, rating, linked tickets. */
@RunWith(RobolectricTestRunner.class)
public class DefectTicketTest extends DefectScreens {

    /** The owner's home, with their ticket DR00002 open. */
    private Activity ownersTicket() throws Exception {
        Activity home = homeTab("owner@example.com", ResidenceHomeActivityBM.class, 1);
        openFirstRow(home, R.id.lv_defect_report);
        return home;
    }

    /** The admin's home, with ticket DR00002 (the second row) open. */
    private Activity adminsTicket() throws Exception {
        Activity home = adminTab(1);
        ListView rows = home.findViewById(R.id.lv_defect_report);
        app.tap(rows.getChildAt(1));
        app.settle(1500);
        app.show(home);
        return home;
    }


    @Test
    public void anOwnerSendsAnInquiryOnTheirTicket() throws Exception {
        Activity home = ownersTicket();
        List<String> texts = tap(home, R.string.txt_inquiry_or_progress_update);
        assertTrue(texts.toString(), texts.contains("When will the plumber come?"));
        ((EditText) home.findViewById(R.id.edt_inquiry)).setText("Is the leak fixed for good?");
        texts = press(home, R.id.ib_send_inquiry);
        JSONObject inquiry = app.server.store().table("defectLog").get(1);
        assertEquals("ENQUIRY", inquiry.optString("type"));
        assertEquals("Is the leak fixed for good?", inquiry.optString("message"));
        assertTrue(texts.toString(), texts.contains("Is the leak fixed for good?"));
    }

    @Test
    public void theAdminRepliesToAnInquiry() throws Exception {
        Activity home = adminsTicket();
        tap(home, R.string.txt_inquiry_or_progress_update);
        ListView rows = home.findViewById(R.id.lv_inquiry_progress);
        app.tap(rows.getChildAt(0));
        app.settle(1500);
        ((EditText) home.findViewById(R.id.edt_reply)).setText("Plumber comes on Friday");
        List<String> texts = press(home, R.id.ib_send_reply);
        assertEquals("1", app.server.store().table("defectReply").get(0).optString("enquiryId"));
        assertTrue(texts.toString(), texts.contains("Plumber comes on Friday"));
    }

    @Test
    public void theAdminReschedulesTheJointInspection() throws Exception {
        Activity home = adminsTicket();
        List<String> texts = tap(home, R.string.txt_joint_inspection);
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.txt_reschedule)));
        press(home, R.id.btn_submit);
        assertEquals(home.getString(R.string.txt_please_select_date_and_time), ShadowToast.getTextOfLatestToast());
        ((EditText) home.findViewById(R.id.edt_date_time_1)).setText("20 Dec 2030, 10:00 AM");
        ((EditText) home.findViewById(R.id.edt_remark)).setText("Owner asked for a morning");
        press(home, R.id.btn_submit);
        JSONObject inspection = app.server.store().table("defectInspection").get(1);
        assertEquals("Owner asked for a morning", inspection.optString("remark"));
        assertEquals("2030-12-20 10:00", inspection.getJSONArray("SCHEDULE").getJSONObject(0).optString("date").substring(0, 16));
    }

    @Test
    public void theAdminClosesOneItemAndTheOtherIsReopened() throws Exception {
        Activity home = adminsTicket();
        tap(home, R.string.txt_close_ticket);
        ListView items = home.findViewById(R.id.lv_defect_item);
        app.tap(items.getChildAt(0).findViewById(R.id.cb_select));
        press(home, R.id.btn_close_items);
        ((EditText) home.findViewById(R.id.et_name)).setText("Chandra Kumar");
        press(home, R.id.btn_close_ticket);
        JSONObject ticket = app.server.store().find("defectTicket", "ticketId", "2");
        assertEquals("IP", ticket.optString("status"));
        assertEquals("Y", ticket.optString("reopened"));
        assertEquals("A", app.server.store().find("defectCase", "id", "2").optString("status"));
        assertEquals("RO", app.server.store().find("defectCase", "id", "3").optString("status"));
        assertEquals("Chandra Kumar", app.server.store().find("defectSignature", "ticketId", "2").optString("name"));
    }

    @Test
    public void anOwnerClosesTheirTicketAndRatesIt() throws Exception {
        Activity home = ownersTicket();
        tap(home, R.string.txt_close_ticket);
        app.tap(shown(home.getWindow().getDecorView(), R.id.ll_select_all));
        press(home, R.id.btn_close_items);
        press(home, R.id.btn_submit);
        assertEquals(home.getString(R.string.txt_please_mark_disclaimer_message), ShadowToast.getTextOfLatestToast());
        app.tap(shown(home.getWindow().getDecorView(), R.id.cb_disclaimer));
        press(home, R.id.btn_submit);
        JSONObject ticket = app.server.store().find("defectTicket", "ticketId", "2");
        assertEquals("TC", ticket.optString("status"));
        assertEquals("Benjamin Lee", app.server.store().find("defectSignature", "ticketId", "2").optString("name"));
        app.dialogText(home.getString(R.string.txt_ticket_has_been_successfully_closed));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        app.settle(1500);
        app.rate(home.findViewById(R.id.rb_feebback), 4);
        ((EditText) home.findViewById(R.id.edt_suggestion)).setText("Quick & tidy");
        press(home, R.id.btn_submit);
        assertEquals("4", ticket.getJSONObject("RATING").optString("rating"));
        assertEquals("Quick &amp; tidy", ticket.getJSONObject("RATING").optString("remark"));
    }

    @Test
    public void anOwnerSeesTheLinkedTicketsOfTheUnit() throws Exception {
        Activity home = ownersTicket();
        List<String> texts = tap(home, R.string.txt_linked_tickets);
        assertTrue(texts.toString(), texts.contains("DR00003"));
    }

    /** The admin's home, with the rectification photos of ticket DR00001's first item open. */
    private Activity adminsRectification() throws Exception {
        Activity home = adminTab(1);
        openFirstRow(home, R.id.lv_defect_report);
        tap(home, R.string.txt_defect_item);
        openFirstRow(home, R.id.lv_defect_item);
        tap(home, R.string.txt_update_the_rectification_photo);
        return home;
    }

    @Test
    public void theAdminUploadsAnItemsRectificationPhoto() throws Exception {
        Activity home = adminsRectification();
        press(home, R.id.btn_update);
        assertTrue(app.dialogText(home.getString(R.string.txt_attach_rectification_photo)) != null);
        ShadowDialog.getLatestDialog().dismiss();
        attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path");
        press(home, R.id.btn_update);
        assertTrue(app.dialogText(home.getString(R.string.txt_succes_update_rectification_and_remark)) != null);
        JSONObject photo = app.server.store().table("attachment").get(0);
        assertEquals("DEFECT_CASE_RECTIFY", photo.optString("sType"));
        assertEquals("1", photo.optString("typeId"));
    }

    @Test
    public void theAdminUploadsTwoRectificationPhotosAtOnce() throws Exception {
        Activity home = adminsRectification();
        attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path");
        attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path");
        press(home, R.id.btn_update);
        assertTrue(app.dialogText(home.getString(R.string.txt_succes_update_rectification_and_remark)) != null);
        assertEquals(2, app.server.store().table("attachment").size());
        // Each upload's JPEG copy is deleted once that upload is done.
        assertEquals(0, home.getCacheDir().list((dir, name) -> name.startsWith("converted_")).length);
    }

    /** Photos of ticket DR00001's first item, which its rectification screen lists, on the server. */
    private void itemPhotos(String... names) throws Exception {
        for (String name : names) {
            app.server.store().insert("attachment", "attachmentId", new JSONObject().put("sType", "DEFECT_CASE").put("typeId", "1")
                    .put("attachmentName", name).put("attachmentLink", "/uploads/event/potluck.jpg").put("attachmentFormat", "jpg")
                    .put("attachmentType", "IMAGE").put("attachmentRemark", ""));
        }
    }

    @Test
    public void theAdminRemovesTheFirstOfTwoPhotosAndWritesTheOthersRemark() throws Exception {
        itemPhotos("crack.jpg", "corner.jpg");
        Activity home = adminsRectification();
        RecyclerView rows = (RecyclerView) shown(home.getWindow().getDecorView(), R.id.rv_attachment_rectification);
        app.tap(rows.getChildAt(0).findViewById(R.id.img_remove));
        app.settle(500);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edt_remark)).setText("Crack filled");
        press(home, R.id.btn_update);
        assertTrue(app.dialogText(home.getString(R.string.txt_succes_update_rectification_and_remark)) != null);
        assertEquals("Crack filled", app.server.store().find("attachment", "attachmentId", "2").optString("attachmentRemark"));
    }

    @Test
    public void theAdminTypesAPhotosRemarkKeyByKey() throws Exception {
        itemPhotos("crack.jpg");
        Activity home = adminsRectification();
        EditText remark = (EditText) shown(home.getWindow().getDecorView(), R.id.edt_remark);
        for (char key : "Filled".toCharArray()) {
            remark.append(String.valueOf(key));
        }
        press(home, R.id.btn_update);
        assertEquals("Filled", app.server.store().find("attachment", "attachmentId", "1").optString("attachmentRemark"));
    }

    @Test
    public void theAdminRemovesAPhotoAddedBeforeUpdating() throws Exception {
        Activity home = adminsRectification();
        attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path");
        RecyclerView rows = (RecyclerView) shown(home.getWindow().getDecorView(), R.id.rv_attachment_rectification);
        app.tap(rows.getChildAt(0).findViewById(R.id.img_remove));
        press(home, R.id.btn_update);
        String said = home.getString(R.string.txt_attach_rectification_photo);
        assertTrue(String.valueOf(app.dialogText(said)).contains(said));
        assertEquals(0, app.server.store().table("attachment").size());
    }

    /** The photo of the first row, opened in the photo editor and saved. */
    private void editFirstPhoto(Activity home) throws Exception {
        RecyclerView rows = (RecyclerView) shown(home.getWindow().getDecorView(), R.id.rv_attachment_rectification);
        app.tap(rows.getChildAt(0).findViewById(R.id.img_photo));
        app.tap(app.nextOf(PhotoEditorActivity.class).findViewById(R.id.btn_done));
        app.settle(500);
    }

    @Test
    public void theAdminEditsAPhotoAddedBeforeUpdating() throws Exception {
        Activity home = adminsRectification();
        attachPhoto(home, "com.ixririx.ipjh.defect_report.get_attachment_path");
        editFirstPhoto(home);
        press(home, R.id.btn_update);
        String said = home.getString(R.string.txt_succes_update_rectification_and_remark);
        assertTrue(String.valueOf(app.dialogText(said)).contains(said));
        assertEquals(1, app.server.store().table("attachment").size());
    }

    @Test
    public void theAdminWritesAPhotosRemarkThenEditsThePhoto() throws Exception {
        itemPhotos("crack.jpg");
        Activity home = adminsRectification();
        ((EditText) shown(home.getWindow().getDecorView(), R.id.edt_remark)).setText("Filled");
        editFirstPhoto(home);
        press(home, R.id.btn_update);
        String said = home.getString(R.string.txt_succes_update_rectification_and_remark);
        assertTrue(String.valueOf(app.dialogText(said)).contains(said));
        assertEquals("Filled", app.server.store().table("attachment").get(0).optString("attachmentRemark"));
    }

    @Test
    public void theAdminEditsAPhotoThenRemovesIt() throws Exception {
        itemPhotos("crack.jpg");
        Activity home = adminsRectification();
        editFirstPhoto(home);
        RecyclerView rows = (RecyclerView) shown(home.getWindow().getDecorView(), R.id.rv_attachment_rectification);
        app.tap(rows.getChildAt(0).findViewById(R.id.img_remove));
        press(home, R.id.btn_update);
        String said = home.getString(R.string.txt_succes_update_rectification_and_remark);
        assertTrue(String.valueOf(app.dialogText(said)).contains(said));
        assertEquals(0, app.server.store().table("attachment").size());
    }

    @Test
    public void theAdminWritesAPhotosRemarkThenRemovesIt() throws Exception {
        itemPhotos("crack.jpg");
        Activity home = adminsRectification();
        RecyclerView rows = (RecyclerView) shown(home.getWindow().getDecorView(), R.id.rv_attachment_rectification);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edt_remark)).setText("Filled");
        app.tap(rows.getChildAt(0).findViewById(R.id.img_remove));
        press(home, R.id.btn_update);
        String said = home.getString(R.string.txt_succes_update_rectification_and_remark);
        assertTrue(String.valueOf(app.dialogText(said)).contains(said));
        assertEquals(0, app.server.store().table("attachment").size());
    }

    @Test
    public void theAdminRemovesAPhotoAlreadyDeletedElsewhere() throws Exception {
        itemPhotos("crack.jpg");
        Activity home = adminsRectification();
        // Another admin deletes the photo while this screen is open, so the server refuses the delete.
        app.server.store().table("attachment").clear();
        RecyclerView rows = (RecyclerView) shown(home.getWindow().getDecorView(), R.id.rv_attachment_rectification);
        app.tap(rows.getChildAt(0).findViewById(R.id.img_remove));
        press(home, R.id.btn_update);
        assertFalse(CommonUtilities.isProgressDialogShowing());
    }

    @Test
    public void theAdminRemovesAPhotoWhileTheServerIsOutOfReach() throws Exception {
        itemPhotos("crack.jpg");
        Activity home = adminsRectification();
        RecyclerView rows = (RecyclerView) shown(home.getWindow().getDecorView(), R.id.rv_attachment_rectification);
        app.tap(rows.getChildAt(0).findViewById(R.id.img_remove));
        app.server.stop();
        press(home, R.id.btn_update);
        assertFalse(CommonUtilities.isProgressDialogShowing());
    }

    @Test
    public void theAdminMarksTheRepairsCompleted() throws Exception {
        Activity home = adminTab(1);
        openFirstRow(home, R.id.lv_defect_report);
        List<String> texts = tap(home, R.string.txt_repairs_completed);
        assertTrue(texts.toString(), texts.contains("Wall crack"));
        press(home, R.id.btn_submit);
        assertTrue(app.dialogText(home.getString(R.string.txt_repairs_completed_success_msg)) != null);
        assertEquals("PS", app.server.store().find("defectTicket", "ticketId", "1").optString("status"));
    }

    @Test
    public void anOwnerReopensAnItemOfTheirClosedTicket() throws Exception {
        Activity home = homeTab("owner@example.com", ResidenceHomeActivityBM.class, 1);
        ListView rows = home.findViewById(R.id.lv_defect_report);
        app.tap(rows.getChildAt(1));
        app.settle(1500);
        tap(home, R.string.txt_reopen_defect_items);
        press(home, R.id.btn_submit);
        assertEquals(home.getString(R.string.txt_please_select_at_least_one_item), ShadowToast.getTextOfLatestToast());
        ListView items = (ListView) shown(home.getWindow().getDecorView(), R.id.lv_defect_item);
        app.tap(items.getChildAt(0).findViewById(R.id.cb_select));
        press(home, R.id.btn_submit);
        assertEquals("RO", app.server.store().find("defectCase", "id", "4").optString("status"));
        JSONObject ticket = app.server.store().find("defectTicket", "ticketId", "3");
        assertEquals("IP", ticket.optString("status"));
        assertEquals("Y", ticket.optString("reopened"));
    }

    @Test
    public void anOwnerReadsTheScheduleHistory() throws Exception {
        Activity home = ownersTicket();
        List<String> texts = tap(home, R.string.txt_schedule_history);
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.txt_proposed_date)));
    }

    @Test
    public void anOwnerTapsTheButtonsOfATicketWhoseDetailsFailedToLoad() throws Exception {
        Activity home = homeTab("owner@example.com", ResidenceHomeActivityBM.class, 1);
        // The ticket is gone from the server by the time its details are asked for.
        app.server.store().table("defectTicket").remove(app.server.store().find("defectTicket", "ticketId", "2"));
        openFirstRow(home, R.id.lv_defect_report);
        ShadowDialog.getLatestDialog().dismiss();
        // The buttons do nothing rather than crash the app.
        tap(home, R.string.txt_defect_item);
        tap(home, R.string.txt_linked_tickets);
        List<String> texts = tap(home, R.string.txt_close_ticket);
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.txt_defect_item)));
    }
}
