/*
 * Builds a non-cancelable input dialog from the dialog_single_input_two_button layout, with an
 * icon, an optional title, one text field inside a TextInputLayout, a count label and two buttons.
 * The constructor inflates and wires everything once. Callers then set the hint, the initial text,
 * the length limit and a watcher, and read the typed text back with getInputText. Both buttons
 * dismiss by default, but only the positive one can get a custom label or listener, so the
 * negative button always just closes the dialog. Errors are logged at error level and swallowed,
 * and show() and dismiss() skip a dialog that was never created.
 */
package com.ixririx.ipjh.utils.CustomWidget.CustomDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;

public class SingleInputDialog {

    private static final String TAG = SingleInputDialog.class.getSimpleName();

    private Context context;
    /**
     * False at build time, so back press and outside touches do not cancel the dialog.
     */
    private boolean cancelable;
    private AlertDialog dialog;

    private LinearLayout rootLayout;
    private ImageView iconView;
    private TextView titleView;
    private TextInputLayout inputLayout;
    private TextView countView;
    private Button positiveButton;
    private Button negativeButton;
    private EditText inputEdit;

    public SingleInputDialog(Context context) {
        this.context = context;
        this.cancelable = false;
        initDialog();
    }

    private void initDialog() {
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_single_input_two_button, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            builder.setCancelable(this.cancelable);

            rootLayout = view.findViewById(R.id.ll_root);
            iconView = view.findViewById(R.id.iv_icon);
            titleView = view.findViewById(R.id.tv_title);
            countView = view.findViewById(R.id.tv_count);
            inputLayout = view.findViewById(R.id.til_input);
            inputEdit = view.findViewById(R.id.edt_input);
            positiveButton = view.findViewById(R.id.btn_positive);
            negativeButton = view.findViewById(R.id.btn_negative);

            dialog = builder.create();
            // A transparent window background removes the default frame around the custom layout.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color
                    .TRANSPARENT));

            // Passes the root layout and the context to CommonUtilities.attachHideKeyboardOnTouch.
            CommonUtilities.attachHideKeyboardOnTouch(context, rootLayout);

            // Default positive action only closes the dialog; setPositiveButton with a non-null
            // listener replaces it.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // No setter reaches this button, so this dismiss listener stays for the dialog's
            // lifetime.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Nothing in this class writes to the count view; callers set its text, for example from the
     * watcher given to addInputWatcher.
     */
    public TextView getCountView() {
        return countView;
    }

    public EditText getInputEdit() {
        return inputEdit;
    }

    /**
     * Only a NullPointerException is caught, so when the field was never found the method returns
     * null instead of throwing.
     */
    public String getInputText() {
        String str = null;
        try {
            str = inputEdit.getText().toString();
        } catch (NullPointerException e) {
        }

        return str;
    }

    public void setIconResource(int resId) {
        try {
            iconView.setImageResource(resId);
            // Made visible again in case an earlier failure had hidden it.
            iconView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            // On an exception the icon is hidden rather than left showing a stale image.
            iconView.setVisibility(View.GONE);
        }
    }

    public void setInputText(String str) {
        // Skips null, "" and the literal word "null" in any case, so setInputText("NULL") leaves
        // the field unchanged. Unlike the other setters, this one has no try block.
        if (!TextUtils.isEmpty(str) && !str.equalsIgnoreCase("null"))
            inputEdit.setText(str);
    }

    public void addInputWatcher(int length, TextWatcher watcher) {
        try {
            // Replaces any existing input filters with a single LengthFilter: a length of 20 caps
            // entry at 20 characters, and 0 blocks all typing.
            inputEdit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(length)
            });
            // Each call adds another watcher while earlier ones stay registered, whereas the
            // length filter from the latest call replaces the previous one.
            inputEdit.addTextChangedListener(watcher);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void setInputHint(String str) {
        try {
            // The hint is set on the TextInputLayout, not on the EditText, so the layout manages
            // how it is displayed.
            inputLayout.setHint(str);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Empty text keeps the layout's label. A non-null listener replaces the default dismiss, so it
     * must close the dialog itself if needed.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        try {
            if (!TextUtils.isEmpty(text))
                positiveButton.setText(text);

            if (listener != null)
                positiveButton.setOnClickListener(listener);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void setTitle(String str) {
        try {
            // Null or "" sets the title view to GONE; any other text is shown with the view made
            // visible.
            if (!TextUtils.isEmpty(str)) {
                titleView.setText(str);
                titleView.setVisibility(View.VISIBLE);
            } else
                titleView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void show() {
        // Does nothing when the dialog is missing or already showing.
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

}
