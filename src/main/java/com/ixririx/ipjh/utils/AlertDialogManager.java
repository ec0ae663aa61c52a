package com.ixririx.ipjh.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.ixririx.ipjh.R;

/**
 * The alert dialogs of the app's screens: the merchant screens' titled alert (showDialog), and
 * the logout question of the drawers and the More menu.
 */
public class AlertDialogManager extends com.ixririx.ipjh.merchant.AlertDialogManager {

    /** Asks before logging out; on yes the session ends and the login screen opens. */
    public void showLogoutDialog(final Activity activity, final String token) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.txt_logout_confirm)
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(android.R.string.yes, (dialog, which) -> CommonUtilities.logout(token, activity))
                .show();
    }
}
