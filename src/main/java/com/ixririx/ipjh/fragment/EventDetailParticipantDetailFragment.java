/*
 * Shows one event participant's details and lets the user call, text or email them, or enlarge
 * their photo. onCreate copies session values and the argument bundle into fields. onCreateView
 * then inflates the layout, bindViews fills the views from those fields, and setClickListeners
 * wires the buttons, so the fields must be set before the view is built. Calling goes through
 * makeCall, which either starts the call at once or runs the runtime permission flow. The result
 * returns through onRequestPermissionsResult (request code 100), or through onActivityResult
 * (request code 101) after the app settings screen, and both can end in callNumber.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class EventDetailParticipantDetailFragment extends Fragment{

    private CircleImageView photoImage;
    private TextView hostNameText, unitNoText, mobileText, emailText;
    private ImageButton callButton, emailButton, messageButton;
    private ImageButton navigateBackButton;
    private LinearLayout unitNoLayout, mobileLayout, emailLayout, socialMediaLayout;

    /**
     * Session values copied from the user details map in onCreate; they hold empty strings until
     * then.
     */
    private String token = "", userId = "", userType = "";
    RequestParams helper = new RequestParams();

    private ProgressBar progressBar;
    private SessionManager sessionManager;
    /**
     * Read from the FRAGMENT_FROM argument and only stored here.
     */
    private String fragmentFrom = "";

    ImageLoader sharedHelper = ImageLoader.getInstance();

    /**
     * Filled from the argument bundle in onCreate and read by bindViews and the click listeners,
     * so onCreate must run before the view is created.
     */
    private String participantName, unitNo, mobile, email, photoUrl, gender;

    /**
     * Stores one boolean per permission name, set to true once makeCall has started a request or
     * dialog. This lets later taps tell a first request from a repeat one.
     */
    private SharedPreferences permissionPrefs;
    /**
     * The pair that makeCall checks and requests together. Index 0 is also the key written to
     * permissionPrefs and the only permission onActivityResult rechecks.
     */
    String[] permissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Android needs an empty public constructor to recreate the fragment, so all data comes
     * through the arguments bundle instead.
     */
    public EventDetailParticipantDetailFragment() {
    }

    /**
     * Looks up every view in the inflated layout, then fills the views from the argument fields
     * and starts the photo download with the gender and progress bar passed along. Unit, mobile
     * and email each treat an empty string, or the text "null" in any case, as missing and show
     * "-". A missing mobile also hides the call and message buttons, and a missing email hides the
     * email button, so those actions only show when a value exists.
     */
    private void bindViews(View container) {
        unitNoText = (TextView) container.findViewById(R.id.tv_unit_no);
        emailText = (TextView) container.findViewById(R.id.tv_email);
        mobileText = (TextView) container.findViewById(R.id.tv_mobile);

        photoImage = (CircleImageView) container.findViewById(R.id.img_photo);
        navigateBackButton = (ImageButton) container.findViewById(R.id.img_navigate_back);
        callButton = (ImageButton) container.findViewById(R.id.img_call);
        messageButton = (ImageButton) container.findViewById(R.id.img_message);
        emailButton = (ImageButton) container.findViewById(R.id.img_email);
        hostNameText = (TextView) container.findViewById(R.id.tv_host_name);

        progressBar = (ProgressBar) container.findViewById(R.id.pBar);

        unitNoLayout = (LinearLayout) container.findViewById(R.id.ll_unit_no);
        mobileLayout = (LinearLayout) container.findViewById(R.id.ll_mobile);
        emailLayout = (LinearLayout) container.findViewById(R.id.ll_email);
        socialMediaLayout = (LinearLayout) container.findViewById(R.id.linear_social_media);

        hostNameText.setText(participantName);

        DownloadProfilePhoto downloadPhoto = new DownloadProfilePhoto(photoUrl, gender, progressBar, photoImage);
        downloadPhoto.execute();

        // For example, a unit of "NULL" or "" shows "-", while "B-204" is shown as given.
        if( unitNo.isEmpty() || unitNo.equalsIgnoreCase("null")) {
            unitNoText.setText("-");
        } else {
            unitNoText.setText(unitNo);
        }

        if( mobile.isEmpty() || mobile.equalsIgnoreCase("null")) {
            callButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            mobileText.setText("-");
        } else {
            callButton.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.VISIBLE);
            mobileText.setText(mobile);
        }

        if( email.isEmpty() || email.equalsIgnoreCase("null")) {
            emailButton.setVisibility(View.GONE);
            emailText.setText("-");
        } else {
            emailButton.setVisibility(View.VISIBLE);
            emailText.setText(email);
        }
    }

    // call Number
    private void callNumber(String number) {
        // Starts the call with no permission check of its own, so it relies on its callers having
        // seen a grant. The externalActivityLaunched flag is set only after startActivity returns,
        // so it stays unset if the launch throws.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));

        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Reads the session and argument values before any view exists. getArguments() is used
     * directly, so the fragment must be created with an arguments bundle. If that bundle is empty,
     * the participant fields stay unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //shared for permission
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);


        // Init SessionManager
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // Check Login
        sessionManager.requireLogin();

        // Get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Get Values
        token = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");

        // Get argument values
        Bundle bundle = getArguments();
        // getString returns null for any of the keys FRAGMENT_FROM, name, gender, mobile, email,
        // photo or unit that the caller did not put in.
        if (!bundle.isEmpty()) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            participantName = bundle.getString("name");
            gender = bundle.getString("gender");
            mobile = bundle.getString("mobile");
            email = bundle.getString("email");
            photoUrl = bundle.getString("photo");
            unitNo = bundle.getString("unit");
            Log.d("EventDetailParticipantDetailFragment", "bundle: "+bundle);
        }
    }

    /**
     * Inflates without attaching to the container, because the fragment manager attaches the
     * returned view itself.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_event_detail_participant_detail,container, false);

        // On API levels above Gingerbread, replaces the thread policy with one that permits all
        // operations, including disk and network access on the main thread.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Order matters: setClickListeners dereferences the button fields that bindViews assigns.
        bindViews(rootView);
        setClickListeners();

        return rootView;
    }

    /**
     * Handles request code 100 from makeCall and from the dialogs below. allowed ends true only if
     * every entry in grantResults is granted, and the loop stops at the first denial. For example,
     * {GRANTED, DENIED} gives false, {GRANTED, GRANTED} gives true, and an empty array leaves it
     * false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                boolean allowed = false;
                for (int results : grantResults) {
                    if (results == PackageManager.PERMISSION_GRANTED) {
                        allowed = true;
                    } else {
                        allowed = false;
                        break;
                    }
                }

                // On a grant, the call starts straight away with the participant's stored mobile.
                if (allowed) {
                    // permission granted
                    callNumber(mobile);
                } else {
                    // deny permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        // Reached when the system wants a rationale for either permission. The
                        // ALLOW button requests CALL_PHONE alone under code 100, which routes the
                        // answer back into this method.
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        TextView myMsg = new TextView(getActivity());
                        myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                        myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                        myMsg.setTypeface(null, Typeface.BOLD);
                        myMsg.setTextSize(18);
                        myMsg.setPadding(60, 50, 0, 0);
                        alertDialog.setCustomTitle(myMsg);

                        alertDialog.setMessage("Allow i-PjH make call and get contacts.");
                        alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);

                            }
                        });
                        alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.show();

                    } else {
                        // Neither permission wants a rationale here, so only a short toast is
                        // shown.
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
        }

    }

    /**
     * Entry point from the call button. With both permissions granted, it launches the call
     * directly. Otherwise it takes one of three paths. With no rationale wanted and the stored
     * flag false, it requests both permissions. With no rationale wanted but the flag true, it
     * offers the app settings screen. When a rationale is wanted, it explains first and then
     * requests both. For example, on the first tap the flag is false, so requestPermissions runs.
     * After a permanent denial, the next tap finds the flag true and shows the settings dialog.
     */
    public void makeCall(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PermissionChecker.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PermissionChecker.PERMISSION_GRANTED) {
            //already allowed
            startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.externalActivityLaunched = true;
        } else {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, so the stored flag is what tells those two cases apart.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                //first time ask permission
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 100);
                } else {
                    //- no choice - go to activity settings
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(myMsg);

                    alertDialog.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            //go to settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 101 brings control back to onActivityResult, which
                            // checks the permission again when the user returns.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            //close the dialog
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
            } else {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(myMsg);

                alertDialog.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //close this dialog and ask for permission
                        requestPermissions(permissions, 100);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //close the dialog
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();

                    }
                });
                alertDialog.show();
            }

            // Runs on every pass through the not-granted branch, after the request or dialog above
            // has started, to record that permission has been asked. commit writes synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }

    }


    /**
     * Must run after bindViews, since every listener is attached to a field assigned there.
     */
    public void setClickListeners() {

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the activity's fragment back stack to return to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through makeCall's permission checks rather than calling callNumber
                // directly.
                makeCall(mobile);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the mobile,
                // so this app itself needs no SMS permission.
                Uri uri = Uri.parse("smsto:" + mobile);
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email_failed = getResources().getString(R.string.txt_no_email);
                String[] TO = {email};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to email-capable apps. The address
                // goes into EXTRA_EMAIL as a one-element array, which is the form that extra
                // takes.
                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);

                // If no activity can handle the chooser, the txt_no_email text is shown as a toast
                // instead.
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), email_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the bitmap already shown in the circle view rather than downloading
                // again, which relies on that drawable being a BitmapDrawable.
                Drawable drawable = photoImage.getDrawable();
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

                // A translucent, untitled dialog shows the enlarged photo. Back, a touch outside
                // the content, or the close button all dismiss it.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);

                Button button = (Button) dialog.findViewById(R.id.btnIvClose);
                ImageView popupImage = (ImageView) dialog.findViewById(R.id.iv_preview_image);
                popupImage.setImageBitmap(bitmap);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Handles the return from the app details settings opened by makeCall with code 101. Only
     * CALL_PHONE is checked again here. If granted, the call starts without further prompts;
     * otherwise nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101: {
                if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PermissionChecker.PERMISSION_GRANTED) {
                    callNumber(mobile);
                }
            }
        }
    }
}
