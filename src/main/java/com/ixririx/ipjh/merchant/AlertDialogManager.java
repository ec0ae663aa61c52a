/*
 * Builds an alert dialog with the given title and message and shows it at once.
 */
package com.ixririx.ipjh.merchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {
    public void showDialog(Context context, String title, String message,
                           Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Only whether status is null matters: any non-null value, true or false, adds an OK
        // button whose click does nothing beyond the dialog's default dismissal.
        if (status != null) {
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                private void doNothing() {};
                @Override
                public void onClick(DialogInterface dialog, int witch) {
                    doNothing();
                }
            });
        }

        // Showing Alert Message
        alertDialog.show();
    }
}
