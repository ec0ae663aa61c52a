package com.ixririx.ipjh.fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Admin.ReportAdminRemarkFragment;

/**
 * The progress updates of one incident report (the "progress" entries of getFeedbackReport), with
 * a box to add one; the remark screen's work on the report's other list.
 */
public class ReportAddProgressUpdateFragment extends ReportAdminRemarkFragment {
    public ReportAddProgressUpdateFragment() {
        listKey = "progress";
        addAction = "addReportProgress";
        titleId = R.string.txt_progress_update;
    }
}
