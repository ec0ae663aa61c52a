/*
 * Shows one unit resident's profile from a map passed in the fragment arguments, and lets the
 * admin call, text or email that resident. onCreate reads the session details and the arguments
 * (unit number, user id and the profile map). onCreateView inflates the layout, bindViews looks up
 * the widgets and disables the contact buttons, then bindData fills in the text, loads the photo
 * and enables each button whose contact value exists. Calling goes through callPhone, which checks
 * CALL_PHONE and READ_PHONE_STATE and, when either is missing, shows a rationale dialog, a
 * settings dialog or the system request. Request code 100 is answered in
 * onRequestPermissionsResult and code 101, the return from app settings, in onActivityResult; both
 * end in dialNumber.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class UnitResidentProfileFragment extends Fragment {

    private TextView ownerNameText, titleText,ownerEmailText,ownerGenderText,ownerMobileText,relationshipText;
    private ImageView photoView;
    private ImageButton callButton, messageButton,emailButton,navigateBackButton;
    private ProgressBar progressBar;

    /**
     * Profile values copied out of returnedHashValue by bindData; the click listeners read
     * ownerMobile and ownerEmail at click time, so they always use the values from the last bind.
     */
    private String ownerName, ownerEmail, photo, gender, ownerMobile,relation;

    private String parameters2 = "getUser";
    /**
     * Filled in onCreate from SessionManager.getUserDetails under the keys token, userid and
     * usertype.
     */
    private String uniResidentToken = "",userid="",usertype="";

    private String userId,unitNo;
    RequestParams helper2 = new RequestParams();

    private SessionManager session;
    /**
     * Map taken from the "hashValue" serializable argument; bindData casts the entries under name,
     * gender, photo, mobile, email and relation to String.
     */
    private HashMap<String, Object> returnedHashValue;
    /**
     * Preferences file "permissionStatus"; callPhone stores true under the CALL_PHONE permission
     * name once it has asked, which lets a later attempt tell a first request from a repeat one.
     */
    private SharedPreferences preferences;
    /**
     * Index 0 is CALL_PHONE and index 1 is READ_PHONE_STATE; the checks below address them by
     * index, so the order must stay as it is.
     */
    String[] permissionsRequired = {Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE};

    /**
     * Must run before bindData, which writes into these widgets, and after onCreate, since the
     * title is set from unitNo.
     */
    private void bindViews(View view) {
        ownerNameText = (TextView) view.findViewById(R.id.tv_owner_name);
        titleText = (TextView) view.findViewById(R.id.tv_tittle);
        ownerEmailText = (TextView) view.findViewById(R.id.tv_owner_email);
        ownerGenderText = (TextView) view.findViewById(R.id.tv_owner_gender);
        ownerMobileText = (TextView) view.findViewById(R.id.tv_owner_mobile);
        relationshipText = (TextView) view.findViewById(R.id.tv_relationship);


        photoView = (ImageView) view.findViewById(R.id.img_photo);
        navigateBackButton = (ImageButton)view.findViewById(R.id.img_navigate_back);
        callButton = (ImageButton) view.findViewById(R.id.img_call);
        messageButton = (ImageButton) view.findViewById(R.id.img_message);
        emailButton = (ImageButton) view.findViewById(R.id.img_email);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);

        titleText.setText(unitNo);

        //set default to disable call and message and email button
        callButton.setEnabled(false);
        callButton.setAlpha(.5f);
        messageButton.setEnabled(false);
        messageButton.setAlpha(.5f);
        emailButton.setEnabled(false);
        emailButton.setAlpha(.5f);

        // Listeners are attached while the buttons are still disabled; a disabled button delivers
        // no clicks, so call, message and email only fire after bindData enables them.
        setupClickListeners();
    }

    /**
     * Treats the literal text "null" as a missing value, the same as null or empty, when choosing
     * what to display.
     */
    private void bindData() {

        ownerName = (String) returnedHashValue.get("name");
        gender = (String) returnedHashValue.get("gender");
        photo = (String) returnedHashValue.get("photo");
        ownerMobile = (String) returnedHashValue.get("mobile");
        ownerEmail = (String) returnedHashValue.get("email");
        relation = (String) returnedHashValue.get("relation");


        ownerNameText.setText(ownerName);
        // Codes are compared case-insensitively: "M" or "m" gives the male label, "F" or "f" the
        // female one, and any other code falls back to male.
        if (gender.equalsIgnoreCase("M")) {
            ownerGenderText.setText(getResources().getString(R.string.txt_male));
        } else if (gender.equalsIgnoreCase("F")) {
            ownerGenderText.setText(getResources().getString(R.string.txt_female));
        } else {
            ownerGenderText.setText(getResources().getString(R.string.txt_male));
        }




        // For example null, "" and "null" all show "-", while any other text is shown unchanged.
        if (TextUtils.isEmpty(ownerEmail) || ownerEmail.equals("null")) {
            ownerEmailText.setText("-");
        } else {
            ownerEmailText.setText(ownerEmail);
        }



        if (TextUtils.isEmpty(ownerMobile)|| ownerMobile.equals("null")){
            ownerMobileText.setText("-");
        } else {
            ownerMobileText.setText(ownerMobile);
        }


        if (TextUtils.isEmpty(relation) || relation.equals("null")) {
            relationshipText.setText("-");
        }else {
            // The stored code is replaced by the label from CommonString.toRelationLabel, so
            // relation holds the display text after this.
            relation = CommonString.toRelationLabel(relation);
            relationshipText.setText(relation);
        }


        //Load photo image
        if (photo == null || photo.equals("null") || photo.trim().equals("")) {
            // With no photo, the progress bar is shown and the image hidden for 1000 ms; the
            // default drawable is set right away underneath, so it is what appears when the
            // runnable swaps them back.
            progressBar.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.GONE);
            // Handler() binds to the looper of the current thread; onCreateView runs on the main
            // thread, so the delayed runnable touches the views there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }
            }, 1000);

            //default photo by gender
            if (gender.equalsIgnoreCase("M")) {
                photoView.setImageResource(R.drawable.default_photo_male_user);
            } else if (gender.equalsIgnoreCase("F")) {
                photoView.setImageResource(R.drawable.default_photo_female_user);
            } else {
                photoView.setImageResource(R.drawable.default_photo_male_user);
            }
        } else {
            // A non-blank photo value is handed, with the gender, progress bar and image view, to
            // DownloadProfilePhoto and started with execute().
            new DownloadProfilePhoto(photo, gender, progressBar, photoView).execute();
        }

        // Enabling depends only on null or the text "null"; unlike the display check above, an
        // empty mobile string counts as present here and enables both buttons.
        if(ownerMobile == null ||ownerMobile.equals("null")){
            callButton.setEnabled(false);
            callButton.setAlpha(.5f);
            messageButton.setEnabled(false);
            messageButton.setAlpha(.5f);
        }else {
            callButton.setAlpha(1f);
            callButton.setEnabled(true);
            messageButton.setAlpha(1f);
            messageButton.setEnabled(true);
        }

        // Same rule for the email button: only null or the text "null" keeps it disabled.
        if(ownerEmail == null||ownerEmail.equals("null")){
            emailButton.setEnabled(false);
            emailButton.setAlpha(.5f);
        }else {
            emailButton.setAlpha(1f);
            emailButton.setEnabled(true);
        }
    }


    /**
     * Reads the session and the arguments before any view exists, so onCreateView can rely on
     * unitNo and returnedHashValue.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MODE_PRIVATE is the Context constant reached through the activity instance; the file is
        // private to this app.
        preferences = getActivity().getSharedPreferences("permissionStatus",getActivity().MODE_PRIVATE);

        session = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read, so the session is checked first.
        session.requireLogin();
        HashMap<String,String> user = session.getUserDetails();
       uniResidentToken =user.get("token");
        userid = user.get("userid");//id of user account
        usertype = user.get("usertype");

        Bundle receivedBundle = getArguments();
        // getString's second argument keeps the current field value, null at this point, when a
        // key is absent from the bundle.
        if (!receivedBundle.isEmpty()) {
            userId = receivedBundle.getString("USER_ID", userId);
            unitNo = receivedBundle.getString("UNIT_NO", unitNo);

            // Unchecked cast; the sender must have stored a HashMap of String keys under
            // "hashValue".
            returnedHashValue = (HashMap<String, Object>) receivedBundle.getSerializable("hashValue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_resident_profile, container, false);
        Log.d("UnitResidentProfileFragment","returnedHashValue: " + returnedHashValue);

        // bindViews must come before bindData, because bindData writes into the views that
        // bindViews looks up.
        bindViews(view);
        bindData();



        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts false, becomes true for each granted entry and is reset at the first denial,
        // where the loop stops. An empty grantResults, as after a cancelled request, stays false;
        // for example [GRANTED, DENIED] ends false.
        boolean allgranted = false;
        if (requestCode == 100) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }

            if (allgranted) {
               dialNumber(ownerMobile);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissionsRequired[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissionsRequired[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleTV = new TextView(getActivity());
                titleTV.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                titleTV.setTextColor(getResources().getColor(R.color.common_text_color));
                titleTV.setTypeface(null, Typeface.BOLD);
                titleTV.setTextSize(18);
                titleTV.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleTV);
                builder.setMessage("Allow HomeApp make call and get contacts.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The re-request asks only for CALL_PHONE, with the same code 100, so its
                        // answer comes back into this method.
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
            } else {
                // Reached when no rationale is offered for either permission, so no further
                // request is made.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }



    public void callPhone(String phoneNo) {
        Intent callIntent;
        callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo));

        // Both permissions must already be granted to call at once; ACTION_CALL places the call
        // directly and is wrapped in a chooser titled with txt_action_no_app.
        if (ContextCompat.checkSelfPermission(getActivity(), permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissionsRequired[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            // Sets the shared static flag CommonUtilities.isNotificationEnabled, as dialNumber
            // also does after a call.
            CommonUtilities.isNotificationEnabled = true;
        } else {
            AlertDialog.Builder builder;
            // Three paths when not granted: a rationale is available, so an explanation dialog
            // re-requests both permissions; there is no rationale but the preference says we asked
            // before, so the user is sent to app settings; or it is a first attempt, so the system
            // request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionsRequired[0]) ||ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionsRequired[1])) {
                builder = new AlertDialog.Builder(getActivity());
                TextView titleTV = new TextView(getActivity());
                titleTV.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                titleTV.setTextColor(getResources().getColor(R.color.common_text_color));
                titleTV.setTypeface(null, Typeface.BOLD);
                titleTV.setTextSize(18);
                titleTV.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleTV);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow HomeApp make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                      requestPermissions(permissionsRequired, 100);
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
            } else {
                // The flag is true only after an earlier pass through this branch, so a missing
                // rationale on a repeat attempt is taken as a lasting denial and the settings
                // screen is offered instead of a request.
                if (preferences.getBoolean(permissionsRequired[0], false)) {
                    builder = new AlertDialog.Builder(getActivity());
                    TextView titleTV = new TextView(getActivity());
                    titleTV.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    titleTV.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleTV.setTypeface(null, Typeface.BOLD);
                    titleTV.setTextSize(18);
                    titleTV.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleTV);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow HomeApp make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 comes back to onActivityResult, which dials if CALL_PHONE
                            // has been granted in settings.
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
                } else {
                    requestPermissions(permissionsRequired,100);
                }
            }
            // Written after whichever branch ran, so every attempt without the permissions marks
            // it as asked; commit() writes synchronously before returning.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(permissionsRequired[0], true);
            editor.commit();

        }
    }

    public void setupClickListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's support fragment back stack, then sets the static
                // CommonUtilities.isAdvertisementEnabled flag.
                getActivity().getSupportFragmentManager().popBackStack();
                CommonUtilities.isAdvertisementEnabled = true;
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ownerMobile is read at click time, so the number is whatever bindData stored
                // last.
                callPhone(ownerMobile);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An smsto: URI with ACTION_SENDTO targets messaging apps with the resident's
                // number filled in.
                Uri uri = Uri.parse("smsto:" + ownerMobile);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(it, getResources().getString(R.string.txt_action_no_app)));
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errorMessage = getResources().getString(R.string.txt_no_email);
                String[] recipients = {ownerEmail};
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to email-capable apps, and
                // EXTRA_EMAIL takes an array, here holding the one owner address.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);

                try {

                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Places the call without checking permissions itself; it is only called from
     * onRequestPermissionsResult after every result was granted and from onActivityResult after
     * CALL_PHONE is confirmed.
     */
    private void dialNumber(String ownerMobilee) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_CALL, Uri
                .parse("tel:" + ownerMobilee)), getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isNotificationEnabled = true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 101, the return from the app settings screen, is handled; resultCode is not
        // consulted, and CALL_PHONE's current state alone decides whether to dial.
        if (requestCode == 101){
            if (ContextCompat.checkSelfPermission(getActivity(), permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                dialNumber(ownerMobile);
            }
        }
    }
}
