package com.ixririx.ipjh.entity.DefectReport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Who may close a defect ticket, as the ticket screen asks before offering "Close ticket". */
@RunWith(RobolectricTestRunner.class)
public class ReportDetailsTest {

    private static ReportDetails ticket(String requireJointInspection, String allowOwnerClose, String inspection) throws Exception {
        return new ReportDetails(ticketJson(requireJointInspection, allowOwnerClose, inspection));
    }

    private static JSONObject ticketJson(String requireJointInspection, String allowOwnerClose, String inspection) throws Exception {
        return new JSONObject().put("ticketNo", "DR00001").put("lotNo", "PT 1001").put("unitId", "1001")
                .put("unit", "A-01-01").put("name", "Aisha Rahman").put("relationship", "OWNER").put("dayTaken", "3")
                .put("status", "PS").put("isKeyReceived", "N").put("requireJointInspection", requireJointInspection)
                .put("allowOwnerClose", allowOwnerClose).put("createdTime", "2026-11-02 10:15:00").put("hadLinkedDefect", "N")
                .put("reopened", "N").put("dueDate", "").put("attempt", "1").put("CASE", "null")
                .put("JOINT_INSPECTION", inspection).put("SIGNATURE", "null");
    }

    @Test
    public void residentClosesOnlyWhenTheEstateAllowsOwnersToClose() throws Exception {
        ReportDetails allowed = ticket("N", "Y", "null");
        allowed.checkCanClose(false, false, "", false, false);
        assertTrue(allowed.isCanClose());

        ReportDetails refused = ticket("N", "N", "null");
        refused.checkCanClose(false, false, "", false, false);
        assertFalse(refused.isCanClose());
    }

    @Test
    public void withAJointInspectionNotYetScheduledOnlyTheStaffCloserMayClose() throws Exception {
        String unscheduled = new JSONObject().put("hadScheduled", "N").put("DETAIL", "null").toString();
        ReportDetails closer = ticket("Y", "Y", unscheduled);
        closer.checkCanClose(true, false, "", false, true);
        assertTrue(closer.isCanClose());

        ReportDetails otherStaff = ticket("Y", "Y", unscheduled);
        otherStaff.checkCanClose(true, false, "", false, false);
        assertFalse(otherStaff.isCanClose());
    }

    /** A ticket whose pending joint inspection has no attempt count yet (JSON null) is checked as 0 attempts. */
    @Test
    public void aPendingInspectionWithoutAnAttemptCountStillChecksTheClose() throws Exception {
        String pending = new JSONObject().put("hadScheduled", "Y").put("DETAIL", new JSONObject().put("inspectionId", "1")
                .put("suggestedBy", "OWNER").put("status", "P").put("remark", "").put("name", "Aisha Rahman").put("gender", "F")
                .put("photo", "").put("createdTime", "2026-11-03 09:00:00").put("SCHEDULE", "null")).toString();
        ReportDetails resident = new ReportDetails(ticketJson("Y", "Y", pending).put("attempt", JSONObject.NULL));
        resident.checkCanClose(false, false, "", false, false);
        assertTrue(resident.isCanClose());
    }
}
