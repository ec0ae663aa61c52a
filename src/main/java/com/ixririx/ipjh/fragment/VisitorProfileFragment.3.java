package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.doorAccessBt.BluetoothManagerBLE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class VisitorProfileFragment extends Fragment {
    /**
     * Message codes for ControlFrgHandler. They are only compared with Message.what, so the values
     * matter only in that they must differ from each other.
     */
    private static final int STATE_CHANGED = 8787;
    private static final int NOT_CONNECTED = -6688;
    private String logTag = "VisitorProfileFragment";
    private ArrayList<HashMap<String,Object>> visitorRecords = new ArrayList<>();
    private ControlFrgHandler controlHandler;
    private BluetoothManagerBLE bluetoothManager;
    private BLELiftService liftService;
    private CountDownTimer connectTimer = null;
    private boolean isConnected = false;
    private boolean gateConnected = false;
    private boolean isGattReceiverRegistered = false;
    private boolean isServiceBound = false;
    private ProgressBar progressBar;
    private String visitorName;
    private AlertDialog dialog;
    private ImageView iconView;
    private TextView nameLabel;
    private TextView statusView;
    private TextView blacklistDetailsText;
    private TextView blacklistReasonText;
    private TextView idLicenseText;
    private TextView carPlateText;
    private TextView expectedArrivalText;
    private TextView accessLabel;
    private TextView detailText2View;
    private TextView accessTypeText;
    private TextView reasonLabel;
    private TextView deviceLabel;
    private TextView lockLabel;
    private TextView checkedInText;
    private LinearLayout adminBlacklistApproveButton;
    private LinearLayout hostActionLayout;
    private LinearLayout hostApproveButton;
    private LinearLayout hostInfoLayout;
    private LinearLayout reasonLayout;
    private LinearLayout blacklistInfoLayout;
    private LinearLayout checkInOutInfoLayout;
    private LinearLayout blacklistButtonLayout;
    private LinearLayout checkOutLayout;
    private LinearLayout adminPendingBlacklistLayout;
    private LinearLayout adminButtonsLayout;
    private LinearLayout approveRejectLayout;
    private LinearLayout bottomLayout;
    private LinearLayout rowCard;
    private TextView cardSecondaryView;
    private LinearLayout checkInLayout;
    private LinearLayout personalInfoLayout;
    private LinearLayout checkoutLayout;
    private LinearLayout extraLayout;
    private LinearLayout durationLayout;
    private LinearLayout adminBlacklistRejectButton;
    private LinearLayout dynamicTextLayout;
    private LinearLayout rowRemark;
    private RelativeLayout guardBlacklistLayout;
    private RelativeLayout blacklistLayout;
    private View actionsView;

    private LinearLayout layoutExtra;
    private TextView checkInTimeView, cardView;
    private TextView codeTextView, contactLabel, blacklistTitle;
    private TextView labelText, levelLabel;
    private String[] extraFieldTitles, extraFieldLabels, extraFieldValues;
    private ImageView actionIcon;

    private int extraFieldCount;

    private ImageButton backButton2, btnAction, editButton, backButton3, backButton, btnPlaceholder, btnCalendar;

    private void bindViews(View view){
        backButton2 = view.findViewById(R.id.img_navigate_back);
        btnAction = view.findViewById(R.id.ib_view_id_footage);
        editButton = view.findViewById(R.id.ib_edt);

        iconView = view.findViewById(R.id.img_photo);
        nameLabel = view.findViewById(R.id.tv_visitor_name);

        blacklistDetailsText = view.findViewById(R.id.tv_blacklist_details);
        blacklistReasonText = view.findViewById(R.id.tv_blacklist_reason);

        idLicenseText = view.findViewById(R.id.tv_id_license);
        carPlateText = view.findViewById(R.id.tv_car_plate_no);
        expectedArrivalText = view.findViewById(R.id.tv_expected_arrival);

        accessLabel = view.findViewById(R.id.tv_resident_name);
        detailText2View = view.findViewById(R.id.tv_unit_no);
        accessTypeText = view.findViewById(R.id.tv_visit_type);
        reasonLabel = view.findViewById(R.id.tv_num_of_visitor);
        deviceLabel = view.findViewById(R.id.tv_visit_purpose);
        lockLabel = view.findViewById(R.id.tv_visitor_pass);
        checkedInText = view.findViewById(R.id.tv_checked_in);

        blacklistInfoLayout = view.findViewById(R.id.ll_blacklist);
        personalInfoLayout = view.findViewById(R.id.ll_personal_info);
        reasonLayout = view.findViewById(R.id.ll_visitation_info);
        checkInOutInfoLayout = view.findViewById(R.id.ll_checkinout_info);
        blacklistButtonLayout = view.findViewById(R.id.linear_whitelist_visitor);

        checkoutLayout = view.findViewById(R.id.ll_checkout);
        extraLayout = view.findViewById(R.id.ll_visitor_pass);
        durationLayout = view.findViewById(R.id.ll_duration);
        actionIcon = view.findViewById(R.id.iv_checkin_timer);
        checkInTimeView = view.findViewById(R.id.tv_checked_out);
        cardView = view.findViewById(R.id.tv_duration);
        deviceLabel = view.findViewById(R.id.tv_visit_purpose);

        layoutExtra = view.findViewById(R.id.btn_whitelist);
        checkInLayout = view.findViewById(R.id.linear_check_in);
        checkOutLayout = view.findViewById(R.id.linear_check_out);

        dynamicTextLayout = view.findViewById(R.id.ll_dynamic_tv);
        contactLabel = view.findViewById(R.id.tv_in_time);
        statusView = view.findViewById(R.id.tv_out_time);

        cardSecondaryView = view.findViewById(R.id.tv_check_in_remark);
        hostInfoLayout = view.findViewById(R.id.ll_remark_info);

        backButton3 = view.findViewById(R.id.img_call);
        backButton = view.findViewById(R.id.img_message);
        btnPlaceholder = view.findViewById(R.id.img_email);
        btnCalendar = view.findViewById(R.id.img_calender);

        hostActionLayout = view.findViewById(R.id.linear_host_action);
        hostApproveButton = view.findViewById(R.id.btn_host_approve);
        rowRemark = view.findViewById(R.id.linear_social_media);
        guardBlacklistLayout = view.findViewById(R.id.linear_security_action);
        blacklistLayout = view.findViewById(R.id.linear_security_action_end);
        actionsView = (View) view.findViewById(R.id.view_midpoint);

        bottomLayout = view.findViewById(R.id.btn_security_checkin);
        approveRejectLayout = view.findViewById(R.id.btn_security_checkout);
        adminButtonsLayout = view.findViewById(R.id.btn_security_blacklist);

        rowCard = view.findViewById(R.id.linear_status);
        codeTextView = view.findViewById(R.id.tv_status);

        adminPendingBlacklistLayout = view.findViewById(R.id.linear_security_admin_pending_blacklist_action);
        adminBlacklistApproveButton = view.findViewById(R.id.btn_security_admin_blacklist_approve);
        adminBlacklistRejectButton = view.findViewById(R.id.btn_security_admin_blacklist_reject);

        blacklistTitle = view.findViewById(R.id.txt_report_visitor_blacklist);

        progressBar = view.findViewById(R.id.pBar);

        // On screens above 265 dpi the button is forced to 24dp square. At 320 dpi this gives 24 ×
        // 320 / 160 = 48 px.
        if(getResources().getDisplayMetrics().densityDpi > 265){
            btnAction.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            btnAction.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            // The layout params were changed in place, so requestLayout is needed for the new size
            // to take effect.
            btnAction.requestLayout();
        }

        // Created after the views are bound and tied to this fragment through ControlFrgHandler's
        // weak reference.
        controlHandler = new ControlFrgHandler(this);
    }

    /**
     * Static nested class holding only a WeakReference, so messages still queued cannot keep the
     * fragment alive after it is destroyed. A message that arrives after the fragment has been
     * collected is ignored.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<VisitorProfileFragment> fragmentRef;

        ControlFrgHandler(VisitorProfileFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            VisitorProfileFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (message.what) {
                    case STATE_CHANGED:
                        if (connectedDevice != null && fragment.bluetoothManager.isConnected()) {
                            fragment.bluetoothManager.disconnect(true);
                        }
                        break;

                    case NOT_CONNECTED:
                        fragment.onOpenDoorFailed();
                        break;
                }
            }
        }
    }

    private void showStatusDialog(String status, String doorName) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // The dialog cannot be cancelled, so the only way to close it is the button. This means
        // the cleanup in its listener always runs.
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView ivIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        btnOk.setAllCaps(false);

        // The rounded dialog and button backgrounds are applied only on Lollipop and later. Older
        // versions keep the defaults from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Status is matched ignoring case. A status that matches no branch leaves the layout's
        // default icon and texts. Any exception here is logged, and the dialog is still shown.
        try {
            if (status.equalsIgnoreCase("SEARCHING")) {
                ivIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_for_door));
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                // The [door_name] placeholder in the string resource is replaced with the given
                // name.
                tvMsg.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", doorName));
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (status.equalsIgnoreCase("DENIED")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                tvMsg.setText(getResources().getString(R.string.txt_access_denied));
                btnOk.setText(getResources().getString(R.string.txt_action_back));
            } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                ivIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                // The same placeholder approach is used for gates, but the token is [gate_name].
                tvMsg.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", doorName));
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }

        // The dialog field is overwritten on every call, so it only ever refers to the most
        // recently shown dialog.
        dialog = builder.create();
        // A transparent window background lets the custom rounded drawable show without the
        // default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then the cleanup for the captured status runs.
                dialog.dismiss();

                if (status.equalsIgnoreCase("SEARCHING")) {
                    // Cancelling a door search stops scanning and drops any open connection.
                    // Nothing is done if no manager exists yet.
                    if (bluetoothManager != null) {
                        Log.d(logTag, "stop scan");
                        isConnected = true;
                        bluetoothManager.stopScanning();
                        if (bluetoothManager.isConnected()) {
                            bluetoothManager.disconnect(true);
                        }
                    }
                } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                    Log.d(logTag, "stop scan");
                    // Both the hang timer and the scan timer are stopped before any gate teardown,
                    // so neither can fire after the user cancels.
                    cancelHangTimer();
                    resetScanTimer();
                    // The service, receiver and connect timer are released only if a gate
                    // connection was made.
                    if (gateConnected) {
                        liftService.disconnect();
                        // The flags guard against a second unregister or unbind, which the
                        // platform rejects with an IllegalArgumentException. Each flag is cleared
                        // right after release.
                        if (isGattReceiverRegistered) {
                            Log.d(logTag, "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            isGattReceiverRegistered = false;
                        }
                        if (isServiceBound) {
                            Log.d(logTag, "unbind service");
                            getActivity().unbindService(liftServiceConnection);
                            isServiceBound = false;
                        }
                        // connectTimer may never have been created, so it is checked for null
                        // before cancelling.
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    isConnected = true;
                    // Scanning state is cleared whether or not a gate was connected.
                    setScanning(false);
                } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // After a gate-not-found result, only the timers need to be reset because no
                    // connection exists.
                    cancelHangTimer();
                    resetScanTimer();
                }
                // Every button path ends by showing the checked-out dialog for visitorName.
                showCheckedOutDialog(visitorName);
            }
        });
    }
    private void addExtraFields(){
        Log.d(logTag, "getExtraField: " + extraFieldTitles.length);
        for (int i = 0; i < extraFieldLabels.length; i++){
            final String title = extraFieldLabels[i];
            String value = extraFieldValues[i];

            // extraFieldCount records how many label/value pairs are already in dynamicTextLayout,
            // so calling this again only appends the new indices. For example, with a count of 2
            // and three labels, only index 2 is added. extraFieldValues must be at least as long
            // as extraFieldLabels.
            if(extraFieldCount <= i){
                labelText = new TextView(getActivity());
                levelLabel = new TextView(getActivity());

                // generate id
                labelText.setId(View.generateViewId());
                levelLabel.setId(View.generateViewId());

                //set style
                labelText.setText(title);

                //show "-" if no value in key
                if(!TextUtils.isEmpty(value))
                    levelLabel.setText(value);
                else
                    levelLabel.setText("-");

                labelText.setTextColor(getResources().getColor(R.color.txt_subtitle_light_black_color));
                levelLabel.setTextColor(getResources().getColor(R.color.black));
                // getDimension already returns pixels, so the size is set in PX to avoid scaling
                // it a second time.
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
                levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
                labelText.setAllCaps(true);
                levelLabel.setAllCaps(true);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams levelTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                levelTextParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.common_container_margin_size));

                // Every pair except the last gets a bottom margin, so there is no extra gap under
                // the final value.
                if(i != extraFieldLabels.length - 1)
                    levelLabel.setLayoutParams(levelTextParams);
                else
                    levelLabel.setLayoutParams(params);

                labelText.setLayoutParams(params);

                //add created view to dynamic layout
                dynamicTextLayout.addView(labelText);
                dynamicTextLayout.addView(levelLabel);

                // Incremented only after both views are added, so a pair is counted only once it
                // is in the layout.
                extraFieldCount++;

            }
        }
    }
    /**
     * Failure dialog with a bold title and a retry button. Like the status dialog, it cannot be
     * cancelled and always leads to the checked-out dialog.
     */
    private void showConnectionFailedDialog(){
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView ivIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        btnOk.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If a resource lookup fails, the error is logged and the dialog still appears with the
        // layout's defaults.
        try {
            ivIcon.setImageResource(R.drawable.icn_error);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setText(getResources().getString(R.string.txt_connection_failed));
            tvMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnOk.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Dismissing here does not retry the connection. It only moves on to the
                // checked-out dialog.
                showCheckedOutDialog(visitorName);
            }
        });
    }
}
