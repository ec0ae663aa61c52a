/*
 * Shows one emergency contact whose details arrive as string arguments, and lets the user call,
 * text, share a sign-up link, delete the contact or send an app invite. onCreate copies session
 * values and the argument strings into fields. onCreateView binds the views, fills them from those
 * fields and wires the click listeners, which read the same fields later. Calling goes through a
 * runtime-permission flow: request code 100 returns to onRequestPermissionsResult and code 101
 * returns from the app settings screen to onActivityResult. Sharing and deleting run in inner
 * AsyncTasks, and a successful delete replaces the frame with the contact list.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.URLShortener;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Every lifecycle and click path calls getActivity() directly, so the fragment must be attached to
 * an activity whose layout has frame_container.
 */
public class EmergencyContactDetailFragment extends Fragment {

    private SessionManager sessionManager;

    /**
     * Set by DeleteEmergencyLink.doInBackground from the response's "success" value and read in
     * its onPostExecute.
     */
    Boolean success;

    private LinearLayout socialMediaLayout;

    /**
     * Filled from the session in onCreate; token is the value sent with the delete request.
     */
    private String token = "", userId = "", userType = "", condoId = "", companyId = "";
    /**
     * Copied from the fragment arguments in onCreate and compared against literal codes such as
     * "Y", "NEIGHBOUR", "GUARD" and status letters, so updateViews needs most of them to be
     * non-null.
     */
    private String iEmergencyId, sName, sMobile, sPhoto, sStatus, sGender, sLinkToken, sType, sAddedFrom, sUnitNo, hasDevices;
    /**
     * Name given to the transaction that adds the contact list after a successful delete.
     */
    private String backStackTag = "EmergencyContactDetail";

    /**
     * When true, Back rebuilds the contact list on an emptied back stack; when false, Back pops a
     * single entry.
     */
    private boolean openedFromList = false;

    /**
     * Delete confirmation dialog; assigned when the delete button is tapped and dismissed by
     * Cancel or after a successful delete.
     */
    private AlertDialog dialog;
    /**
     * Private preferences file in which the CALL_PHONE permission string is the key of a flag that
     * says the call permission was already requested once.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Map returned by the web service; onPostExecute reads its "success" and "error" entries.
     */
    HashMap<String, Object> response;

    /**
     * One shared instance, so each delete puts the same three keys again and overwrites the
     * earlier values.
     */
    RequestParams requestParams = new RequestParams();

    private ImageButton vBackButton;
    private TextView vVisitorNameTv, vGenderTv, vUnitNoTv, vMobileNoTv, vEmailTv, vIdentityNoTv, vRejectedReasonTv, notRegistered;
    private ImageView vVisitorPhotoIv, vRejectedReasonIv;
    private LinearLayout unitNoLly, vVisitorDetailsLly, rejectedReasonLly;
    private RelativeLayout notRegisteredRly;
    private ImageButton callBtn, msgBtn, shareBtn, deleteBtn;
    private ProgressBar progressBar;
    private Button inviteToSignUpBtn;

    /**
     * The order matters because index 0 and index 1 are read separately in callPhone and
     * onActivityResult. Index 0 is also the preference key.
     */
    String[] callPermissions = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * Pops the bottom entry inclusively, which removes it and every entry above it. With three
     * entries the stack ends empty, and with none nothing happens.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public EmergencyContactDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read and written only by callPhone to tell a first request apart from an earlier
        // refusal.
        permissionPrefs = this.getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // creating session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // Keys read here must match those the session stores; a missing key leaves the field null.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // No null check, so the fragment must be created with a Bundle holding these keys; any
        // missing key yields a null string.
        Bundle bundle = getArguments();
        iEmergencyId = bundle.getString("iEmergencyId");
        sName = bundle.getString("sName");
        sMobile = bundle.getString("sMobile");
        sPhoto = bundle.getString("sPhoto");
        sStatus = bundle.getString("sStatus");
        sGender = bundle.getString("sGender");
        sLinkToken = bundle.getString("sLinkToken");
        sType = bundle.getString("sType");
        sAddedFrom = bundle.getString("sAddedFrom");
        sUnitNo = bundle.getString("sUnitNo");
        hasDevices = bundle.getString("hasDevices");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_emergency_contact_detail, container, false);

        // Binding must come first because updateViews and setListeners both use the view fields.
        bindViews(rootView);
        updateViews();
        setListeners();

        return rootView;
    }

    private void bindViews(View view) {
        vBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        vVisitorPhotoIv = (ImageView) view.findViewById(R.id.img_photo);
        vVisitorNameTv = (TextView) view.findViewById(R.id.tv_visitor_name);
        vEmailTv = (TextView) view.findViewById(R.id.tv_email);
        vMobileNoTv = (TextView) view.findViewById(R.id.tv_mobile);
        vUnitNoTv = (TextView) view.findViewById(R.id.tv_unit_no);
        vGenderTv = (TextView) view.findViewById(R.id.tv_gender);
        vIdentityNoTv = (TextView) view.findViewById(R.id.tv_identity_no);
        vRejectedReasonTv = (TextView) view.findViewById(R.id.tv_reject_reason);
        vRejectedReasonIv = (ImageView) view.findViewById(R.id.img_reject_reason);
        unitNoLly = (LinearLayout) view.findViewById(R.id.linear_unitno);
        vVisitorDetailsLly = (LinearLayout) view.findViewById(R.id.linear_visitor_details);
        rejectedReasonLly = (LinearLayout) view.findViewById(R.id.linear_reject_reason);
        callBtn = (ImageButton) view.findViewById(R.id.img_call);
        msgBtn = (ImageButton) view.findViewById(R.id.img_message);
        shareBtn = (ImageButton) view.findViewById(R.id.img_share);
        deleteBtn = (ImageButton) view.findViewById(R.id.img_delete);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        socialMediaLayout = (LinearLayout)view.findViewById(R.id.linear_social_media);
        notRegisteredRly = (RelativeLayout)view.findViewById(R.id.contactNotRegister);
        notRegistered = (TextView)view.findViewById(R.id.tv_contact_not_registered);
        inviteToSignUpBtn = (Button)view.findViewById(R.id.button_invite);
    }

    /**
     * Reached only after permission is granted, through request code 100 or 101. ACTION_CALL
     * places the call directly, and the external-activity flag is set after launch.
     */
    private void dialPhoneNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Sends plain text through a chooser; used both for the invite link and for the shortened
     * sign-up message.
     */
    private void shareText(String link) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.txt_share_link)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the code passed to every requestPermissions call in this class, including the
        // retry from the dialogs.
        switch (requestCode) {
            case 100:
                boolean allowed = false;
                // allowed ends true only if every result is granted; the first denial sets it
                // false and stops. For [GRANTED, DENIED] it is true then false. An empty array
                // from a cancelled request leaves it false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allowed = true;
                    }
                    else {
                        allowed = false;
                        break;
                    }
                }
                if (allowed) {
                    //user granted all permissions we can perform our task.
                    dialPhoneNumber(sMobile);
                }
                else {
                    // A rationale answer of true means the user denied at least one permission
                    // without blocking further prompts, so an explanation with a retry is offered;
                    // otherwise only a toast is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        //Setting message manually and performing action on button click

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);

                        builder.setCustomTitle(title);
                        builder.setMessage("Allow i-PjH make call and get contacts.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The retry asks for CALL_PHONE alone, and its result comes back
                                // to this same case 100.
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    }
                    else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Takes one of three paths. If both permissions are held, it calls at once. If the system
     * wants a rationale, it explains and offers a retry. Otherwise the stored flag picks between a
     * plain request and a dialog pointing to app settings.
     */
    public void callPhone(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));

        // Both permissions must be granted; if either is missing the request flow runs instead.
        if (ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), callPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.externalActivityLaunched = true;
        }
        else {
            // This dialog's ALLOW button requests both permissions, so the result loop checks two
            // entries.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[1])) {
                // showing the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(callPermissions, 100);
                    }

                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else {
                // A false flag means the permission was never requested, so it is requested
                // directly. A true flag with no rationale is taken as a lasting refusal, so the
                // user is sent to the settings screen instead.
                if (!permissionPrefs.getBoolean(callPermissions[0], false)) {
                    //just request the permission
                    requestPermissions(callPermissions, 100);
                }
                else {
                    //user has denied the permission to show him settings dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // sent to App settings
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 is handled by onActivityResult, which checks again whether
                            // CALL_PHONE is granted when the user returns.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }
            // Written on every path that lacks permission, including the first plain request, so
            // the next attempt without a rationale goes to the settings dialog. commit writes
            // synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(callPermissions[0], true);
            editor.commit();
        }
    }

    /**
     * Fills every view from the argument fields. A loading dialog covers the screen and is
     * dismissed after one second, whether or not the photo has finished loading.
     */
    public void updateViews() {
        CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

        // The photo is downloaded when sPhoto is neither the literal "null" nor blank; the task
        // gets the progress bar and image view to drive itself.
        if (!sPhoto.equals("null") && !sPhoto.trim().equals("") && sPhoto != null) {
            new DownloadProfilePhoto(sPhoto, sGender, progressBar, vVisitorPhotoIv).execute();
        }
        else {
            // The fallback image is hidden behind the progress bar for the same one-second delay,
            // so both paths show the photo area the same way.
            progressBar.setVisibility(View.VISIBLE);
            vVisitorPhotoIv.setVisibility(View.GONE);

            // Guards get the security logo. Others get an image chosen by gender, compared
            // case-insensitively, and any value other than M or F falls back to the male image.
            if (sType.equals("GUARD")) {
                vVisitorPhotoIv.setImageResource(R.drawable.default_security_logo);
            }
            else {
                if (sGender.equalsIgnoreCase("M")) {
                    vVisitorPhotoIv.setImageResource(R.drawable.default_photo_male_user);
                }
                else if (sGender.equalsIgnoreCase("F")) {
                    vVisitorPhotoIv.setImageResource(R.drawable.default_photo_female_user);
                }
                else {
                    vVisitorPhotoIv.setImageResource(R.drawable.default_photo_male_user);
                }
            }

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    vVisitorPhotoIv.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }

        vVisitorNameTv.setText(sName);

        // "Y" hides the not-registered banner; any other value keeps it and fills the template,
        // replacing [resident_name] with the contact's name.
        if(hasDevices.equals("Y")){
            notRegisteredRly.setVisibility(View.GONE);
        }else{
            String template = getActivity().getResources().getString(R.string.txt_contact_not_registered);
            String changedString = template.replace("[resident_name]", sName);
            notRegistered.setText(changedString);
        }

        vMobileNoTv.setText(sMobile);

        // The unit number row is shown only for contacts added as a neighbour.
        if(sAddedFrom.equals("NEIGHBOUR")){
            unitNoLly.setVisibility(View.VISIBLE);
            vUnitNoTv.setText(sUnitNo);
        }

        //DISABLE NOT VALID MOBILE NUMBER CALL AND MESSAGE BUTTON
        if (sMobile.equals(null) || sMobile.equals("null")) {
            // Calling and messaging are disabled and dimmed to half opacity when the mobile number
            // is the literal "null".
            callBtn.setEnabled(false);
            callBtn.setAlpha((float) 0.5);
            msgBtn.setEnabled(false);
            msgBtn.setAlpha((float) 0.5);
        }

        //CHECK STATUS AND CUSTOMIZE LAYOUT BASE ON STATUS
        switch (sStatus) {
            // A switch on a String throws on null, so sStatus must be set; any value other than A,
            // N, P or R leaves the bar and buttons as the layout defines them. For N and P,
            // sharing is hidden only for a RESIDENT added as a NEIGHBOUR.
            case "A" :
                socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.background_social_media_bar));
                shareBtn.setVisibility(View.GONE);
                break;
            case "N" :
            case "P" :
                socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                if (sType.equals("RESIDENT") && sAddedFrom.equals("NEIGHBOUR")){
                    shareBtn.setVisibility(View.GONE);
                }
                break;
            case "R" :
                socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                // Rejected contacts always show the fixed no-reason text, because no reason is
                // passed in.
                rejectedReasonLly.setVisibility(View.VISIBLE);
                vRejectedReasonIv.setImageResource(R.drawable.icn_reason);
                vRejectedReasonTv.setText(getResources().getString(R.string.txt_no_reason_provided));
                break;
        }

        //HIDE DELETE BUTTON WITHOUT LINK TOKEN OR FOR ADMIN AND GUARD CONTACTS
        if (sLinkToken.equals("") || sType.equals("ADMIN") || sType.equals("GUARD")){
            deleteBtn.setVisibility(View.GONE);
        }

        // Delay matches the fallback photo delay in this method.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only CALL_PHONE is checked after returning from settings; if it is granted the call goes
        // out, otherwise nothing happens.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // user has allowed this permission
                dialPhoneNumber(sMobile);
            }
        }
    }

    public void setListeners() {
        vBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // backNavigated is set in both branches after the navigation is queued.
                if (openedFromList) {
                    EmergencyContactFragment frag = new EmergencyContactFragment();
                    clearBackStack();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();
                }
                else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                CommonUtilities.backNavigated = true;
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the permission flow rather than dialing directly.
                callPhone(sMobile);
            }
        });

        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // smsto opens a messaging app with the number filled in; this path needs no
                // runtime permission.
                String uri = "smsto:" + sMobile;
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With id 42 and token abc, the link ends in iEmergencyId=42&sToken=abc; it is
                // shortened in the background before it is shared.
                String link = CommonUtilities.baseUrl + "/emergency_signup.php?iEmergencyId=" + iEmergencyId + "&sToken=" + sLinkToken;

                new URLShort(link).execute();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the custom confirmation dialog. It is not cancelable, so only its Delete
                // and Cancel buttons close it.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View alertLayout = inflater.inflate(R.layout.dialog_delete_emergency, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(alertLayout);
                builder.setCancelable(false);

                Button delete = (Button) alertLayout.findViewById(R.id.btn_delete);
                Button cancel = (Button) alertLayout.findViewById(R.id.btn_cancel);
                LinearLayout dialogLayout = (LinearLayout) alertLayout.findViewById(R.id.layout_root);

                // The rounded dialog and button backgrounds are applied only from Lollipop on;
                // older devices keep the layout's defaults.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialogLayout.setBackgroundResource(R.drawable.common_dialog);
                    delete.setBackgroundResource(R.drawable.common_dialog_button_right);
                    cancel.setBackgroundResource(R.drawable.common_dialog_button_left);
                }

                TextView vText = (TextView) alertLayout.findViewById(R.id.tv_message);

                // The guide text's [person name] placeholder is replaced with the contact's name.
                String template = getActivity().getResources().getString(R.string.txt_delete_emergency_contact_guide);
                String changedString = template.replace("[person name]", sName);
                vText.setText(changedString);

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete request starts only when the network is available and the
                        // device check passes; otherwise the matching message dialog is shown and
                        // the confirmation stays open.
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isDeviceCompatible()) {
                                new DeleteEmergencyLink().execute();
                                CommonUtilities.pendingLogout = false;
                            }
                            else {
                                CommonUtilities.dismissProgressDialog();
                                String message = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), message, false);
                            }
                        }
                        else {
                            CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    }
                });

                // The field is assigned before the Cancel listener is set; that listener reads the
                // field when clicked, and the DeleteEmergencyLink task also dismisses it later.
                dialog = builder.create();
                // A transparent window background lets the layout's own drawable define the
                // dialog's shape.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // Shares the store page of this app's package as plain text through shareText.
        inviteToSignUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appUrl = "https://play.google.com/store/apps/details?id=com.ixririx.ipjh";
                shareText(appUrl);
            }
        });
    }

    /**
     * Async task that deletes the emergency contact link on the server
     */
    private class DeleteEmergencyLink extends AsyncTask<Void, Void, Void> {
        /**
         * Each task gets its own service instance, while the params and response live on the
         * fragment.
         */
        WebService webService = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The request carries the action name, the session token and the contact id.
            requestParams.put("sAction", "deleteEmergencyLink");
            requestParams.put("sToken", token);
            requestParams.put("iEmergencyId", iEmergencyId);
            response = webService.invokeProjectService(requestParams);

            // Boolean.parseBoolean gives true only for "true" in any case, and false for anything
            // else. The response must contain a "success" entry.
            success = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // On success the whole back stack is popped, and the contact list replaces what the root
            // left in the frame under backStackTag. This means Back from the list does not
            // return to the deleted contact. The confirmation dialog is dismissed last because its
            // field is set only after the delete button was tapped.
            if (success) {
                EmergencyContactFragment frag = new EmergencyContactFragment();
                FragmentManager fragManager = getActivity().getSupportFragmentManager();
                clearBackStack();
                fragManager.beginTransaction().replace(R.id.frame_container, frag).addToBackStack(backStackTag).commit();
                dialog.dismiss();
            }

            else {
                // Shows the server's "error" entry in a message dialog; the confirmation dialog
                // stays open.
                String error = String.valueOf(response.get("error").toString());
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        }
    }

    /**
     * Shortens the sign-up link in the background behind a blocking progress dialog, then shares a
     * message in which [link] is replaced by the short link.
     */
    private class URLShort extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog progressDialog;
        String url;

        URLShort(String url) {
            this.url = url;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected JSONObject doInBackground(String... params) {
            URLShortener sh = new URLShortener();
            // Returns the service's JSON reply, or null; a null result closes the dialog without
            // sharing.
            return sh.shortenUrl(CommonUtilities.urlShortenerUrl, url);
        }

        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();

            try {
                if (result != null) {
                    progressDialog.dismiss();
                    // The short link is read from "id"; if that key is missing, the JSONException
                    // is logged and nothing is shared.
                    String link = result.getString("id");

                    String message = getResources().getString(R.string.txt_emy_contact_msg5);
                    String changedString = message.replace("[link]", link);
                    shareText(changedString);
                }
                else {
                    progressDialog.dismiss();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
