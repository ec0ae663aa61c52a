/*
 * Builds a non-cancelable two-button alert from the dialog_common_two_button layout, with an icon,
 * an optional title, a message and positive and negative buttons. The constructor inflates the
 * layout, looks up its views and creates the AlertDialog once. The setters then write straight
 * into those views, so they work before or after show(). Both buttons start out sharing one
 * listener that only dismisses the dialog, until a caller supplies its own. Failures during setup
 * or in a setter are logged and swallowed, and show() and dismiss() do nothing when the dialog was
 * never created.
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

public class AppDialog {

    private static final String TAG = AppDialog.class.getSimpleName();

    /**
     * Always false when initDialog reads it, so the built dialog is not cancelled by back press or
     * outside touches; changing it afterwards has no effect because the dialog already exists.
     */
    private boolean cancelable;
    /**
     * Stays null if initDialog threw before create(), which is why show() and dismiss() check it
     * first.
     */
    private AlertDialog dialog;
    private Context context;

    private LinearLayout rootLayout;
    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;

    private Button positiveButton;
    private String title;
    private String message;
    private int iconResource;

    /**
     * The whole dialog is built here, so the context must already be able to inflate layouts.
     */
    public AppDialog(Context context) {
        this.context = context;
        this.cancelable = false;
        initDialog();
    }

    private void initDialog() {
        try {
            // Inflated without a parent because the builder attaches the view itself through
            // setView.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_common_two_button, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            builder.setCancelable(this.cancelable);

            rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
            iconView = (ImageView) view.findViewById(R.id.img_icon);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            messageView = (TextView) view.findViewById(R.id.tv_msg);
            positiveButton = (Button) view.findViewById(R.id.btn_positive);
            negativeButton = (Button) view.findViewById(R.id.btn_negative);

            // The drawable backgrounds are applied only on API 21 and above; older devices keep
            // whatever the layout itself declares.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rootLayout.setBackgroundResource(R.drawable.common_dialog);
                positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
                negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            }

            dialog = builder.create();
            // A transparent window background removes the default dialog frame, so only the root
            // layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color
                    .TRANSPARENT));

            // Default icon, which setIconResource replaces.
            iconView.setImageResource(R.drawable.icn_pjh_logo);

            // One listener instance serves both buttons and ignores which one was tapped, so
            // either tap closes the dialog.
            View.OnClickListener ON_CLICK_LISTENER = (v) -> onButtonClicked(v);
            positiveButton.setOnClickListener(ON_CLICK_LISTENER);
            negativeButton.setOnClickListener(ON_CLICK_LISTENER);
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }
    }

    private void onButtonClicked(View view) {
        // Calls dialog.dismiss() directly; it runs only from a button listener that was attached
        // after create(), so dialog is set by then.
        dialog.dismiss();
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
     * A non-empty text relabels the button, otherwise the layout's label stays. A non-null
     * listener replaces the default dismiss listener, so that listener must call dismiss() itself
     * if the dialog should close; for example, setNegativeButton("", l) keeps the label but
     * changes what a tap does.
     */
    public void setNegativeButton(String text, View.OnClickListener listener) {
        try {
            if (!TextUtils.isEmpty(text))
                negativeButton.setText(text);

            if (listener != null)
                negativeButton.setOnClickListener(listener);
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }
    }

    /**
     * Follows the same rules as setNegativeButton, applied to the positive button.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        try {
            if (!TextUtils.isEmpty(text))
                positiveButton.setText(text);

            if (listener != null)
                positiveButton.setOnClickListener(listener);
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }
    }

    public void setTitle(String title) {
        this.title = title;

        try {
            // TextUtils.isEmpty treats null and "" alike: setTitle(null) or setTitle("") sets the
            // title to GONE so it takes no space, while setTitle("Notice") shows it.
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
        // The showing check makes repeated show() calls on a visible dialog do nothing.
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

}
