package com.ixririx.ipjh.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Titled alert dialogs.
 */
public class AlertDialogManager {

    /** A title, a message and an OK button; status (may be null) is the outcome it tells of. */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        if (status != null) {
            builder.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
        }
        builder.show();
    }

    /** Asks before logging out; on yes the session ends and the login screen opens. */
    public void showLogoutDialog(final Activity activity, final String token) {
        new AlertDialog.Builder(activity)
                .setMessage("Log out?")
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(android.R.string.yes, (dialog, which) -> CommonUtilities.logout(token, activity))
                .show();
    }
}
