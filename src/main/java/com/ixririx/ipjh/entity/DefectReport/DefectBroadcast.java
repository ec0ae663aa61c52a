/*
 * Names the broadcast actions used by the defect report screens and builds one IntentFilter that
 * matches all of them. A receiver registered with createActionFilter gets all twelve actions and
 * has to branch on the intent's action to tell them apart.
 */
package com.ixririx.ipjh.entity.DefectReport;

import android.content.IntentFilter;

public class DefectBroadcast {
    /**
     * Each constant is the action string of one broadcast. Senders and the filter below must use
     * the same constant, because intent actions match by exact string.
     */
    public static final String DEFECT_REPORT_GET_DEFECT_DETAILS = "com.ixririx.ipjh.defect_report.get_defect_details";
    public static final String DEFECT_REPORT_REFRESH_INQUIRY_PROGRESS = "com.ixririx.ipjh.defect_report.refresh_inquiry_progress";
    public static final String DEFECT_REPORT_REFRESH_REPORT_LISTING = "com.ixririx.ipjh.defect_report.refresh_report_listing";
    public static final String DEFECT_REPORT_REFRESH_DEFECT_ITEM_LISTING = "com.ixririx.ipjh.defect_report.refresh_defect_item_listing";
    public static final String DEFECT_REPORT_REFRESH_PREVP_CASE_LISTING = "com.ixririx.ipjh.defect_report.refresh_pre_vp_case_listing";
    public static final String DEFECT_REPORT_REFRESH_PREVP_REPORT_LISTING = "com.ixririx.ipjh.defect_report.refresh_pre_vp_report_listing";
    public static final String DEFECT_REPORT_GET_ATTACHMENT_PATH = "com.ixririx.ipjh.defect_report.get_attachment_path";
    public static final String DEFECT_REPORT_REFRESH_DEFECT_ITEM_DETAILS = "com.ixririx.ipjh.defect_report.refresh_defect_item_details";
    public static final String DEFECT_REPORT_GET_REJECT_PREVP_ITEM_DETAILS = "com.ixririx.ipjh.defect_report.get_attachment_path_prevp_item_details";
    public static final String DEFECT_REPORT_GET_REJECT_RECTIFICATION_PROGRESS = "com.ixririx.ipjh.defect_report.get_attachment_path_rectification_progress";
    public static final String DEFECT_REPORT_REFRESH_RECTIFICATION_PROGRESS = "com.ixririx.ipjh.defect_report.refresh_rectification_progress";
    public static final String DEFECT_REPORT_GET_EDIT_ATTACHMENT_PATH = "com.ixririx.ipjh.defect_report.get_edit_attachment_path";

    /**
     * Returns a new IntentFilter on each call, with all twelve actions added in declaration order.
     * Any new action constant must also be added here, or receivers registered with this filter
     * will not get it.
     */
    public static IntentFilter createActionFilter() {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(DEFECT_REPORT_GET_DEFECT_DETAILS);
        localIntentFilter.addAction(DEFECT_REPORT_REFRESH_INQUIRY_PROGRESS);
        localIntentFilter.addAction(DEFECT_REPORT_REFRESH_REPORT_LISTING);
        localIntentFilter.addAction(DEFECT_REPORT_REFRESH_DEFECT_ITEM_LISTING);
        localIntentFilter.addAction(DEFECT_REPORT_REFRESH_PREVP_CASE_LISTING);
        localIntentFilter.addAction(DEFECT_REPORT_REFRESH_PREVP_REPORT_LISTING);
        localIntentFilter.addAction(DEFECT_REPORT_GET_ATTACHMENT_PATH);
        localIntentFilter.addAction(DEFECT_REPORT_REFRESH_DEFECT_ITEM_DETAILS);
        localIntentFilter.addAction(DEFECT_REPORT_GET_REJECT_PREVP_ITEM_DETAILS);
        localIntentFilter.addAction(DEFECT_REPORT_GET_REJECT_RECTIFICATION_PROGRESS);
        localIntentFilter.addAction(DEFECT_REPORT_REFRESH_RECTIFICATION_PROGRESS);
        localIntentFilter.addAction(DEFECT_REPORT_GET_EDIT_ATTACHMENT_PATH);

        return localIntentFilter;
    }
}
