/*
 * Builds a non-cancelable single-button alert from the dialog_common layout, with an icon, an
 * optional title, a message and one OK button. The constructor inflates the views and creates the
 * AlertDialog once, and the setters then write into those views directly. By default the OK button
 * closes the dialog through the guarded dismiss(), unless setOkButton installs another listener.
 * Setup and setter failures are logged at debug level and swallowed, which leaves show() and
 * dismiss() as no-ops if the dialog was never created.
 */
package com.ixririx.ipjh.utils.CustomWidget.CustomDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;

public class SimpleAppDialog {

    private static final String TAG = SimpleAppDialog.class.getSimpleName();

    /**
     * Always false when initDialog builds the dialog, so back press and outside touches do not
     * close it.
     */
    private boolean cancelable;
    /**
     * Null if initDialog failed before create(); show() and dismiss() test for that.
     */
    private AlertDialog dialog;
    private Context context;

    private LinearLayout rootLayout;
    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private Button okButton;

    private String title;
    private String message;
    private int iconResource;

    public SimpleAppDialog(Context context) {
        this.context = context;
        this.cancelable = false;
        initDialog();
    }

    private void initDialog() {
        try {
            // The layout is inflated without a parent because the builder attaches it through
            // setView.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            builder.setCancelable(this.cancelable);

            rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
            iconView = (ImageView) view.findViewById(R.id.img_icon);
            messageView = (TextView) view.findViewById(R.id.tv_msg);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            okButton = (Button) view.findViewById(R.id.btn_ok);

            // Custom backgrounds are set only on API 21 and above; on older versions the layout's
            // own backgrounds remain.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rootLayout.setBackgroundResource(R.drawable.common_dialog);
                okButton.setBackgroundResource(R.drawable.common_dialog_button);
            }

            dialog = builder.create();
            // A transparent window hides the default dialog frame, so only the root layout's
            // background is seen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color
                    .TRANSPARENT));

            iconView.setImageResource(R.drawable.icn_pjh_logo);
            // The default listener goes through dismiss(), so it checks that the dialog exists and
            // is showing before closing it.
            okButton.setOnClickListener((v) -> onOkClicked(v));
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }
    }

    private void onOkClicked(View view) {
        dismiss();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
        try {
            iconView.setImageResource(this.iconResource);
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }
    }

    public void setMessage(String message) {
        this.message = message;
        try {
            messageView.setText(this.message);
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }
    }

    /**
     * Empty or null text keeps the layout's label. A non-null listener replaces the default one,
     * so the dialog no longer closes on tap unless that listener calls dismiss().
     */
    public void setOkButton(String text, View.OnClickListener listener) {
        try {
            if (!TextUtils.isEmpty(text))
                okButton.setText(text);
            if (listener != null)
                okButton.setOnClickListener(listener);
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        try {
            // Both null and "" hide the title with GONE; any other text is shown and the view is
            // made visible again.
            if (!TextUtils.isEmpty(this.title)) {
                titleView.setText(this.title);
                titleView.setVisibility(View.VISIBLE);
            } else
                titleView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }
    }

    public void show() {
        // Skips the call when the dialog is missing or already visible.
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

}
