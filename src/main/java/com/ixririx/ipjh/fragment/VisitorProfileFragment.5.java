package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;

/**
 * Visitor profile screen. It hosts the check-out/remark, check-in remark, blacklist,
 * decline-pending and whitelist confirmation dialogs, and handles the phone-permission result for
 * request code 100.
 */
public class VisitorProfileFragment extends Fragment {

    private String logTag = "VisitorProfileFragment";

    private LinearLayout  approveRejectLayout;
    private ImageButton backButton3;

    private TextView profileTitleText, profileSubtitleText, profileStatusText, profileDetailText;
    private ImageView profileImage;

    private AlertDialog dialog;
    BroadcastReceiver receiver;

    private String action,  checkInRemark, checkOutRemark, targetDeviceType, callNumber,blacklistReason;
    /**
     * adminDecision starts empty. Only the decline-pending and whitelist confirmations set it to
     * adminRejectBlacklist, and nothing here resets it, so once set it stays set for every later
     * submit from this instance.
     */
    private String checkInAction = "checkInVisitor2",adminRejectBlacklist="ADMIN_REJECT_BLACKLIST",adminDecision="";
    /**
     * When both flags are true, the gate is treated as still open, and the unlock button in the
     * checked-out dialog refuses to act.
     */
    private boolean isGattReceiverRegistered = false, isServiceBound = false;

    /**
     * The message depends on action and the remarks. The right button unlocks, labelled for a door
     * or a lock reader by targetDeviceType. The left button closes the dialog.
     */
    public void showCheckedOutDialog(final String visitorName) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        ImageView img_icon = (ImageView)promptsView.findViewById(R.id.img_icon);
        Button btn_left = (Button) promptsView.findViewById(R.id.btn_negative);
        Button btn_right = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);


        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btn_right.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_left.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{
            String message="";
            // A null targetDeviceType or action throws inside this try. The error is only logged,
            // so the buttons and message keep their layout defaults while the dialog still shows.
            if (targetDeviceType.equals("DOOR"))
                btn_right.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            else
                btn_right.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            btn_left.setText(getResources().getString(R.string.txt_close));
            // "checkRemark" means the dialog was opened to show a remark. A non-empty check-out
            // remark takes priority over the check-in remark text.
            if ( action.equals("checkRemark")) {
                if ( checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark))
                    message = getActivity().getResources().getString(R.string.txt_checkOut_remark);
                else
                    message = getActivity().getResources().getString(R.string.txt_checkIn_remark);
            } else {
                 // The placeholder is replaced literally. For example, "[visitor_name] has checked
                 // out" with visitorName "X" becomes "X has checked out".
                 message = getActivity().getResources().getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", visitorName);
            }
            tv_msg.setText(message);
            img_icon.setImageResource(R.drawable.dialog_icon_thick);
        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        // The shared dialog field is overwritten on every show. The listeners dismiss whatever
        // dialog was created last.
        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Together with setCancelable(false), this means only the two buttons can close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);

        btn_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Unlocking is blocked, and the dialog stays open, while the receiver is
                // registered and the service is bound.
                if (isGattReceiverRegistered && isServiceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    processVisitorActions();
                }
            }
        });

        btn_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                // Outside remark mode, closing leaves the profile and opens the checked-in list
                // with tab 1 and this fragment's tag as the source.
                if ( !action.equals("checkRemark") ){
                    VisitorCheckedInNewFragment checkInFragment = new VisitorCheckedInNewFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", logTag);
                    args.putInt("PERVIOUS_TAB", 1);
                    checkInFragment.setArguments(args);
                    getActivity().getSupportFragmentManager().popBackStack();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, checkInFragment).hide(VisitorProfileFragment.this).commit();
                } else {
                    // In remark mode, closing stays on this screen and reloads the profile
                    // instead.
                    loadVisitorProfile();
                }
            }
        });
    }

    /**
     * Check-in remark prompt, limited to 100 characters. The button names are crossed: cancel_btn
     * is labelled Continue and submits, while checkIn_btn is labelled Cancel and only closes.
     */
    public void showRemarkDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_prompt_two_btn, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.ll_visitor_pass);
        Button cancel_btn = (Button) promptsView.findViewById(R.id.btn_check_in_cancel);
        Button checkIn_btn = (Button) promptsView.findViewById(R.id.btn_check_in1);
        final EditText edt_remark = (EditText) promptsView.findViewById(R.id.edt_txt_dialog);
        edt_remark.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});

        TextView tv_title_remark = (TextView) promptsView.findViewById(R.id.tv_title_dialog);
        ImageView img_alert = (ImageView) promptsView.findViewById(R.id.img_exit2);
        LinearLayout ll_wordCount = (LinearLayout) promptsView.findViewById(R.id.ll_wordCount);
        final TextView tv_WordCount = (TextView) promptsView.findViewById(R.id.tvWordCount);

        // The alert icon is made a square whose side is rv_menu_img_height, centred horizontally,
        // with a top margin of common_margin_size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) getActivity().getResources().getDimension(R.dimen.rv_menu_img_height),
                (int) getActivity().getResources().getDimension(R.dimen.rv_menu_img_height));

        // Passing 0 clears ALIGN_PARENT_END so it cannot compete with the centring rule below.
        params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.common_margin_size), 0, 0);

        img_alert.setLayoutParams(params);
        img_alert.requestLayout();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_title_remark.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv_title_remark.setLayoutParams(layoutParams);


        // From API 21, custom rounded backgrounds are applied. Older versions keep the layout's
        // own backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            checkIn_btn.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancel_btn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try{
            // This repeats the 100-character limit set above. Both places must change together or
            // the tighter limit applies.
            edt_remark.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(100) } );
            ll_wordCount.setVisibility(View.VISIBLE);
            cancel_btn.setText(getActivity().getResources().getString(R.string.txt_continue));
            img_alert.setBackground(getActivity().getResources().getDrawable(R.drawable.icon_alert));
            checkIn_btn.setText( getResources().getString(R.string.txt_action_cancel) );
            tv_title_remark.setText( getResources().getString(R.string.txt_action_check_in_remark) );
        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Unlike the other dialogs, this one can be dismissed by touching outside it. Any typed
        // remark is then lost without submitting.
        dialog.setCanceledOnTouchOutside(true);

        img_alert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The dialog closes only after a submit is started. With no network or an incompatible
        // device it stays open, so the typed remark is kept for a retry.
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty field yields "", not null, so submitCheckInOut always receives a
                // string.
                checkInRemark = String.valueOf(edt_remark.getText());

                Boolean isNeedDismiss = Boolean.FALSE;

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        submitCheckInOut(checkInRemark);
                        isNeedDismiss = Boolean.TRUE;
                    } else {
                        // Any progress dialog is cleared before the message so the two do not
                        // stack.
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }

                if (isNeedDismiss)
                    dialog.dismiss();
            }
        });

        checkIn_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        edt_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This counts characters, not words. Because of the length filter, the count stays
                // between 0 and 100.
                int wordCount = editable.toString().length();
                tv_WordCount.setText(String.valueOf(wordCount));
            }
        });
    }

    /**
     * Blacklist confirmation. Yes submits, closes, and opens the blacklisted list. This
     * transaction is recorded under logTag, so Back returns here.
     */
    public void showBlacklistDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button negative_btn = (Button) promptsView.findViewById(R.id.btn_negative);
        Button positive_btn = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) promptsView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            positive_btn.setBackgroundResource(R.drawable.common_dialog_button_right);
            negative_btn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{

            positive_btn.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_blacklist_warning));

        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positive_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The submit starts before the dialog closes and the screen changes. adminDecision
                // is not touched on this path, so it keeps any value set earlier.
                submitBlacklistVisitor();
                dialog.dismiss();
                VisitorBlacklistedNewFragment blacklistedFAtNewragment = new VisitorBlacklistedNewFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putInt("PERVIOUS_TAB", 1);
                blacklistedFAtNewragment.setArguments(args);
                fragmentManager.beginTransaction().add(R.id.frame_container, blacklistedFAtNewragment).hide(VisitorProfileFragment.this).addToBackStack(logTag).commit();

            }
        });

        negative_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Decline-pending confirmation. It behaves like the blacklist dialog but marks the decision as
     * adminRejectBlacklist first.
     */
    public void showDeclinePendingDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button negative_btn = (Button) promptsView.findViewById(R.id.btn_negative);
        Button positive_btn = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) promptsView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            positive_btn.setBackgroundResource(R.drawable.common_dialog_button_right);
            negative_btn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{

            positive_btn.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_decline_pending_blacklist));

        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positive_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This must be set before submitBlacklistVisitor so the submit carries the reject
                // decision.
                adminDecision = adminRejectBlacklist;
                submitBlacklistVisitor();
                dialog.dismiss();
                VisitorBlacklistedNewFragment blacklistedFAtNewragment = new VisitorBlacklistedNewFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putInt("PERVIOUS_TAB", 1);
                blacklistedFAtNewragment.setArguments(args);
                fragmentManager.beginTransaction().add(R.id.frame_container, blacklistedFAtNewragment).hide(VisitorProfileFragment.this).addToBackStack(logTag).commit();

            }
        });

        negative_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Whitelist confirmation. Yes marks the decision as adminRejectBlacklist, submits, and opens
     * the blacklisted list. Unlike the other two dialogs, this transaction is not recorded under
     * logTag.
     */
    public void showWhitelistDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage( getActivity().getResources().getString(R.string.txt_remove_blacklist) )
                .setCancelable(false)
                .setPositiveButton( getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setNegativeButton( getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptsView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        Button negative_btn = (Button) promptsView.findViewById(R.id.btn_negative);
        Button positive_btn = (Button) promptsView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) promptsView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            positive_btn.setBackgroundResource(R.drawable.common_dialog_button_right);
            negative_btn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{

            positive_btn.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_whitelist_warning));

        } catch ( Exception e ) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positive_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This must be set before submitBlacklistVisitor so the submit carries the reject
                // decision.
                adminDecision = adminRejectBlacklist;
                submitBlacklistVisitor();
                dialog.dismiss();
                VisitorBlacklistedNewFragment blacklistedFAtNewragment = new VisitorBlacklistedNewFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putInt("PERVIOUS_TAB", 1);
                blacklistedFAtNewragment.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.frame_container, blacklistedFAtNewragment).hide(VisitorProfileFragment.this).commit();

            }
        });

        negative_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The receiver is unregistered when this lifecycle callback runs. An IllegalArgumentException
     * means it was not registered, and it is caught so teardown continues.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {  if (receiver != null) getActivity().unregisterReceiver(receiver); } catch (IllegalArgumentException e) { e.printStackTrace(); }
    }

    /**
     * Request code 100 is the phone-permission request. The re-request below uses the same code,
     * so its result comes back here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                // true only when there is at least one result and every permission was granted
                boolean states = false;

                // An empty grantResults, such as when the request was interrupted, leaves states
                // false and falls into the denied branch.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        states = false;
                        break;
                    } else {
                        states = true;
                    }
                }

                if (states) {
                    // callNumber must already hold the number to dial when the permission request
                    // is made.
                    callPhoneNumber(callNumber);
                } else {
                    // When neither permission needs a rationale, for example after a permanent
                    // denial, asking again is pointless, so only a toast is shown. Otherwise the
                    // user gets an explanation and a retry.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    } else {
                        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());

                        TextView textViewTitle = new TextView(getActivity());
                        textViewTitle.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                        textViewTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                        textViewTitle.setTypeface(null, Typeface.BOLD);
                        textViewTitle.setTextSize(18f);
                        // These padding values are raw pixels, so the visible spacing varies with
                        // screen density.
                        textViewTitle.setPadding(60, 50, 0, 0);
                        alert.setCustomTitle(textViewTitle);

                        alert.setMessage("Allow i-PjH make call and get contacts.");
                        alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Only CALL_PHONE is re-requested here, even though the rationale
                                // check above also looks at READ_PHONE_STATE.
                                requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 100);
                            }
                        });
                        alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alert.show();
                    }
                }
                break;

            default:
                break;
        }
    }

}
