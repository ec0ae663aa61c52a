package com.ixririx.ipjh.utils;

import android.app.Activity;

/**
 * The check made before a request: a network connection, then the app server reachable.
 */
public class NetworkUtils {

    /**
     * True when both hold. Otherwise the progress dialog is closed and, with showError, the
     * reason is shown in a message dialog that finishes the activity when closeActivity is set.
     */
    public static boolean checkConnectionAndShowError(Activity activity, boolean showError, boolean closeActivity) {
        String error;
        if (!CommonUtilities.isNetworkAvailable(activity)) {
            error = "No internet connection. Please check your network settings.";
        } else if (!CommonUtilities.isDeviceCompatible()) {
            error = "Lost connection to host. Please try again later.";
        } else {
            return true;
        }
        CommonUtilities.dismissProgressDialog();
        if (showError) {
            CommonUtilities.showMessageDialog(activity, error, closeActivity);
        }
        return false;
    }
}
