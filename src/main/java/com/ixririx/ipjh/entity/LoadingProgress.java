/*
 * Wraps a layout-inflated AlertDialog with a transparent window background, created once in the
 * constructor and then shown or hidden through guarded show and dismiss calls.
 */
package com.ixririx.ipjh.entity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;

public class LoadingProgress {

    private static final String TAG = "LoadingProgress";
    private Context context;
    private AlertDialog dialog;
    /**
     * Never assigned, so it is false when the dialog is built, making the dialog not cancelable.
     */
    private boolean cancelable;

    public LoadingProgress(Context context) {
        this.context = context;
        createDialog();
    }

    private void createDialog() {
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.loading_progress_view, null);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((context));

            alertDialogBuilder.setView(view);
            alertDialogBuilder.setCancelable(cancelable);

            dialog = alertDialogBuilder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ex) {
            CommonUtilities.logException(TAG, ex);
        }
    }

    /**
     * Repeated calls do nothing once the dialog is hidden.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
