package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew4;
import com.ixririx.ipjh.utils.CommonUtilities;

/**
 * Screen showing one visitor's profile. The actions offered depend on userRole: guard roles
 * (SECGUARDHS, SECADMIN, SECGUARD) and resident roles (OWNER, STAFF, COMMITTEE) each get their own
 * branch for the action and blacklist buttons. Any other role gets no response from those buttons.
 */
public class VisitorProfileFragment extends Fragment {
    private ImageButton smsButton;
    private ImageButton btnPlaceholder;
    private ImageButton btnCalendar;
    private ImageButton editButton;
    private String accessType2;
    private LinearLayout checkInLayout;
    private LinearLayout checkOutLayout;
    private LinearLayout blacklistLayout;
    private AlertDialog dialog;
    private ImageButton backButton;
    private LinearLayout approveBlacklistLayout;
    private ImageButton btnAction;
    private LinearLayout declineBlacklistLayout;
    private String visitorPhoto;
    BroadcastReceiver receiver;
    private TextView headerText;
    private TextView infoText;
    private String companyName;
    private String[] optionItems;
    private String caller;
    private TextView detailText;
    private String dialogAction;
    private String visitorEmail;
    private String visitorId;
    private String visitorName;
    private String gender;
    private String callNumber;
    private String carPlate;
    private ImageView photoView;
    private String idPhoto;
    private String idNumber;
    private int previousTab;
    private LinearLayout whitelistLayout;
    private SharedPreferences prefs;
    private String extraField;
    private ImageButton callButton;
    private String logTag = "VisitorProfileFragment";
    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    private String userRole = "";
    private String adminDecision = "";
    private String checkInFootage = "";
    /**
     * Index 0 (CALL_PHONE) is also used as the SharedPreferences key recording that the permission
     * has been asked for before. Reordering this array changes which key is read and written.
     */
    String[] phonePermissions = {"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"};

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The catch covers an unregister of a receiver that is no longer registered. That would
        // otherwise throw IllegalArgumentException while the view is being torn down.
        try {
            if (this.receiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.receiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void hideKeyboard(View v) {
        // getActivity() must be non-null here, so this may only be called while the fragment is
        // attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void onOpenDoorFailed() {
        Log.d(this.logTag, "open door failed");
        // A dialog that is already open is closed first, so the connection-failed dialog does not
        // stack on top of it.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        showConnectionFailedDialog();
    }

    public void callPhone(String number) {
        // Built before the permission check, but started only when both permissions are granted.
        // An empty or "null" number still produces a "tel:" URI.
        Intent i = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
        // Both CALL_PHONE and READ_PHONE_STATE must be granted; a result of 0 means
        // PERMISSION_GRANTED. If either is missing, execution falls through to the request or
        // explanation paths below.
        if (ContextCompat.checkSelfPermission(getActivity(), this.phonePermissions[0]) == 0 && ContextCompat.checkSelfPermission(getActivity(), this.phonePermissions[1]) == 0) {
            startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.x = true;
            // This early return skips the pref write at the end, so the "asked before" flag is set
            // only on the paths that prompt the user.
            return;
        }
        // The system offers no rationale both on the first request and after a permanent denial.
        // The pref flag is what tells these two cases apart.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), this.phonePermissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), this.phonePermissions[1])) {
            // Flag not yet set means this is the first request, so the system dialog is shown
            // directly.
            if (!this.prefs.getBoolean(this.phonePermissions[0], false)) {
                requestPermissions(this.phonePermissions, 100);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView alertDialogTitle = new TextView(getActivity());
                alertDialogTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                alertDialogTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                alertDialogTitle.setTypeface(null, 1);
                alertDialogTitle.setTextSize(18.0f);
                alertDialogTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(alertDialogTitle);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                        Intent i2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", VisitorProfileFragment.this.getActivity().getPackageName(), null);
                        i2.setData(uri);
                        // Request code 101 is matched in onActivityResult, which places the call
                        // once CALL_PHONE is granted after returning from settings.
                        VisitorProfileFragment.this.startActivityForResult(i2, 101);
                        Toast.makeText(VisitorProfileFragment.this.getActivity(), "Go to Permissions to Grant Phone", 0).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                        Toast.makeText(VisitorProfileFragment.this.getActivity(), "You denied phone access", 0).show();
                    }
                });
                builder.show();
            }
        } else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            TextView alertDialogTitle2 = new TextView(getActivity());
            alertDialogTitle2.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
            alertDialogTitle2.setTextColor(getResources().getColor(R.color.common_text_color));
            alertDialogTitle2.setTypeface(null, 1);
            alertDialogTitle2.setTextSize(18.0f);
            alertDialogTitle2.setPadding(60, 50, 0, 0);
            builder2.setCustomTitle(alertDialogTitle2);
            builder2.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));
            builder2.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    VisitorProfileFragment.this.requestPermissions(VisitorProfileFragment.this.phonePermissions, 100);
                }
            });
            builder2.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    Toast.makeText(VisitorProfileFragment.this.getActivity(), "You denied phone access", 0).show();
                }
            });
            builder2.show();
        }
        // Reached on every path except a call that was already permitted. It marks the permission
        // as requested so the next no-rationale case goes to app settings. commit() writes
        // synchronously.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(this.phonePermissions[0], true);
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only CALL_PHONE is rechecked here, not READ_PHONE_STATE. The number used is the one
        // stored on the fragment, not one passed with the result.
        if (requestCode == 101 && ContextCompat.checkSelfPermission(getActivity(), this.phonePermissions[0]) == 0) {
            callPhoneNumber(this.callNumber);
        }
    }

    public void setClickListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving back to a QRcodeDetail caller pops the back stack once, between two n0()
                // calls. The VisitorHistoryFragment caller and all other callers pop once; only
                // the default path also sets the shared CommonUtilities.X flag.
                if (VisitorProfileFragment.this.caller.equals("QRcodeDetail")) {
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount();
                } else if (VisitorProfileFragment.this.caller.equalsIgnoreCase("VisitorHistoryFragment")) {
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.X = true;
                }
            }
        });
        this.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.callPhone(VisitorProfileFragment.this.callNumber);
            }
        });
        this.smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SMS target is the same callNumber used for calling. A chooser is shown so
                // the user can pick an app that handles "smsto:".
                Uri uri = Uri.parse("smsto:" + VisitorProfileFragment.this.callNumber);
                Intent smsIntent = new Intent("android.intent.action.SENDTO", uri);
                VisitorProfileFragment visitorProfileFragment = VisitorProfileFragment.this;
                visitorProfileFragment.startActivity(Intent.createChooser(smsIntent, visitorProfileFragment.getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });
        this.btnPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent launchCalendarIntent = new Intent("android.intent.action.VIEW").setData(builder.build());
                VisitorProfileFragment.this.startActivity(launchCalendarIntent);
            }
        });
        this.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean images = false;
                boolean footage = false;
                String str = VisitorProfileFragment.this.userRole;
                // A null userRole would throw in this string switch. The field starts as "", which
                // matches no case and does nothing.
                switch (str) {
                    case "SECGUARDHS":
                    case "SECADMIN":
                    case "SECGUARD":
                        VisitorProfileFragment.this.showVisitorOptionsDialog();
                        break;
                    case "OWNER":
                    case "STAFF":
                    case "COMMITTEE":
                        // The literal string "null" is treated the same as empty, because values
                        // may arrive as text converted from a null.
                        if (!TextUtils.isEmpty(VisitorProfileFragment.this.idPhoto) && !VisitorProfileFragment.this.idPhoto.equalsIgnoreCase("null")) {
                            images = true;
                        }
                        if (!TextUtils.isEmpty(VisitorProfileFragment.this.checkInFootage) && !VisitorProfileFragment.this.checkInFootage.equalsIgnoreCase("null")) {
                            footage = true;
                        }
                        // Both media kinds present gives a chooser; exactly one opens that viewer
                        // directly; neither shows the no-footage dialog.
                        if (images && footage) {
                            VisitorProfileFragment.this.showFootageOptionsDialog();
                        } else if (images) {
                            VisitorProfileFragment.this.openImageViewer();
                        } else if (footage) {
                            VisitorProfileFragment.this.showFootageDialog();
                        } else {
                            VisitorProfileFragment.this.showNoFootageDialog();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new RegisterWalkInVisitorNew4();
                FragmentManager fragmentManager = VisitorProfileFragment.this.getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                // Optional values are passed on only when they are non-empty and not "null", so
                // the edit screen can tell a missing value from a real one. visitorId is always
                // passed, even if null.
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.visitorName) && !VisitorProfileFragment.this.visitorName.equals("null")) {
                    args.putString("visitorName", VisitorProfileFragment.this.visitorName);
                }
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.idNumber) && !VisitorProfileFragment.this.idNumber.equals("null")) {
                    args.putString("visitorIdNumber", VisitorProfileFragment.this.idNumber);
                }
                args.putString("FRAGMENT_FROM_ROOT", "vstPrfFrg");
                args.putString("visitorId", VisitorProfileFragment.this.visitorId);
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.callNumber) && !VisitorProfileFragment.this.callNumber.equals("null")) {
                    args.putString("visitorMobile", VisitorProfileFragment.this.callNumber);
                }
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.gender) && !VisitorProfileFragment.this.gender.equals("null")) {
                    args.putString("visitorGender", VisitorProfileFragment.this.gender);
                }
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.carPlate) && !VisitorProfileFragment.this.carPlate.equals("null")) {
                    args.putString("visitorCarPlate", VisitorProfileFragment.this.carPlate);
                }
                if (!TextUtils.isEmpty(VisitorProfileFragment.this.idPhoto) && !VisitorProfileFragment.this.idPhoto.equals("null")) {
                    args.putString("visitorIdPhoto", VisitorProfileFragment.this.idPhoto);
                }
                // Unlike the other fields, visitorPhoto is tested only for null and "null", so an
                // empty string is still passed on.
                if (VisitorProfileFragment.this.visitorPhoto != null && !VisitorProfileFragment.this.visitorPhoto.equals("null")) {
                    args.putString("visitorPhoto", VisitorProfileFragment.this.visitorPhoto);
                }
                if (VisitorProfileFragment.this.extraField != null && !VisitorProfileFragment.this.extraField.equals("null") && !VisitorProfileFragment.this.extraField.equals("")) {
                    args.putString("visitorExtraField", VisitorProfileFragment.this.extraField);
                }
                fragment.setArguments(args);
                // The edit form is added and this fragment is removed in one transaction. It is
                // recorded under logTag so that back returns to this profile.
                fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(VisitorProfileFragment.this).addToBackStack(VisitorProfileFragment.this.logTag).commit();
            }
        });
        this.checkInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showCheckInDialog();
            }
        });
        this.checkOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showCheckOutDialog();
            }
        });
        this.blacklistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = VisitorProfileFragment.this.userRole;
                switch (str) {
                    case "OWNER":
                    case "STAFF":
                    case "COMMITTEE":
                        // For resident roles on a visitor whose accessType2 is "PB", the
                        // admin-approve decision is set before the blacklist dialog opens.
                        // accessType2 must be non-null for resident roles.
                        if (VisitorProfileFragment.this.accessType2.equals("PB")) {
                            VisitorProfileFragment.this.adminDecision = VisitorProfileFragment.this.adminApproveBlacklistAction;
                            VisitorProfileFragment.this.showBlacklistDialog();
                            break;
                        }
                        // not pending blacklist: continue with the guard flow
                    case "SECGUARDHS":
                    case "SECADMIN":
                    case "SECGUARD":
                        VisitorProfileFragment.this.showBlacklistDialog2();
                        break;
                    default:
                        break;
                }
            }
        });
        this.whitelistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showWhitelistDialog();
            }
        });
        this.approveBlacklistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showBlacklistDialog();
            }
        });
        this.declineBlacklistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.showDeclinePendingDialog();
            }
        });
    }

    public void showCommonDialog(String msg) {
        View dialoglayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder commondialog = new AlertDialog.Builder(getActivity());
        commondialog.setView(dialoglayout);
        // Not cancelable, so the only way out is the OK button, and the follow-up action for
        // dialogAction always runs through it.
        commondialog.setCancelable(false);
        LinearLayout layout_root = (LinearLayout) dialoglayout.findViewById(R.id.layout_root);
        Button btn_ok = (Button) dialoglayout.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialoglayout.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dialoglayout.findViewById(R.id.img_icon);
        // The rounded background drawables are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            img_icon.setImageResource(R.drawable.dialog_icon_thick);
            tv_msg.setText(msg);
        } catch (Exception e) {
            Log.e(this.logTag, "" + e.getMessage());
        }
        // This replaces the dialog field, so onOpenDoorFailed and the OK handler act on the most
        // recently shown dialog.
        this.dialog = commondialog.create();
        // A transparent window background, so only the rounded layout background is visible.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorProfileFragment.this.dialog.dismiss();
                // A null dialogAction would throw in this switch. Any unknown value just closes
                // the dialog.
                String action = VisitorProfileFragment.this.dialogAction;
                Fragment fragment;
                switch (action) {
                    case "remark":
                        VisitorProfileFragment.this.onRemarkUpdated();
                        VisitorProfileFragment.this.dialog.dismiss();
                        return;
                    case "checkIn": {
                        Fragment checkedInFragment = new VisitorCheckedInNewFragment();
                        FragmentManager checkedInManager = VisitorProfileFragment.this.getActivity().getSupportFragmentManager();
                        Bundle checkedInArgs = new Bundle();
                        checkedInArgs.putString("FRAGMENT_FROM", VisitorProfileFragment.this.logTag);
                        // "PERVIOUS_TAB" is spelled this way as the argument key; the receiving
                        // fragment reads that exact spelling.
                        checkedInArgs.putInt("PERVIOUS_TAB", 1);
                        checkedInFragment.setArguments(checkedInArgs);
                        // The back stack is popped before the new screen goes in. checkIn uses add
                        // (b) while blacklist and checkOut use replace (t); none of them is added
                        // to the back stack.
                        VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                        checkedInManager.beginTransaction().add(R.id.frame_container, checkedInFragment).hide(VisitorProfileFragment.this).commit();
                        return;
                    }
                    case "blacklist":
                        fragment = new VisitorBlacklistedNewFragment();
                        break;
                    case "checkOut":
                        // checkOut lands on the same checked-in list screen as checkIn, with the
                        // same arguments.
                        fragment = new VisitorCheckedInNewFragment();
                        break;
                    default:
                        return;
                }
                FragmentManager fragmentManager = VisitorProfileFragment.this.getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", VisitorProfileFragment.this.logTag);
                args.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(args);
                VisitorProfileFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).hide(VisitorProfileFragment.this).commit();
            }
        });
    }
}
