package com.ixririx.ipjh.utils;

import android.app.Activity;

/**
 * A screen's own handle on the shared progress dialog.
 */
public class ProgressOverlay {

    public void show(Activity activity) {
        CommonUtilities.showLoadingDialog(activity, "Loading...");
    }

    public void dismiss() {
        CommonUtilities.dismissProgressDialog();
    }
}
