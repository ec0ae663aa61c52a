/*
 * Runs a resident home screen: when the view is created it shows the session's company name and
 * logo, fetches a greeting once, and wires four action buttons and a toolbar icon. The toolbar
 * icon starts a background request for the latest visit; its results land in shared fields that
 * showQrDialog then reads to draw a QR code of the tracking number and contact shortcuts. The
 * greeting and latest-visit tasks both write the same requestParams, responseData, requestSuccess
 * and responseArray fields on worker threads, and read requestSuccess back on the main thread.
 * Phone calls go through callPhoneNumber, which goes through runtime permission prompts,
 * onRequestPermissionsResult (code 100) and onActivityResult (code 101) before startPhoneCall
 * places the call.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.TabReportFragment;
import com.ixririx.ipjh.qrcode.QRCodeEncoder;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Fragment hosted in a container with id frame_container; other screens are opened by swapping
 * fragments in that same container.
 */
public class HomeFragment extends Fragment {

    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private LinearLayout invitationButton, reportButton, callAssistanceButton, panicButton;
    /**
     * Action names sent as sAction; the tasks compare their stored action against these fields by
     * reference, which matches because each task is constructed with the field itself.
     */
    private String latestVisitAction = "getMyLatestVisit",
            greetingAction = "getGreetingMessage",
            username, companyName, userType, companyLogo, userId, token;
    /**
     * Visit details filled by LatestVisitTask.doInBackground and read later by showQrDialog and
     * its click listeners; they keep the values from the last successful request.
     */
    private String visitCompanyName, companyLatitude, companyLongitude, hostName, visitDate, visitTime, trackingNo, visitType, mobile, email, departDate, departTime, logTag = "HomeFragment";
    private String greetingSubject, greetingDescription;
    /**
     * Response state shared by both background tasks: set in doInBackground and read in
     * onPostExecute, so whichever task wrote last decides what the other sees.
     */
    Boolean requestSuccess;
    JSONArray responseArray;
    ImageLoader imageLoader;
    HashMap<String, Object> responseData;
    /**
     * One params object reused by every request; each request overwrites the sAction and sToken
     * entries.
     */
    RequestParams requestParams = new RequestParams();
    Fragment currentFragment = null;
    /**
     * companyLogoBitmap is filled by the asynchronous logo load; greetingLogo is loaded
     * synchronously on the greeting task's worker thread.
     */
    private Bitmap companyLogoBitmap = null, greetingLogo = null;
    /**
     * Preferences named permissionStatus; callPhoneNumber stores a flag under the CALL_PHONE
     * permission name once it has asked for phone access.
     */
    private SharedPreferences permissionPrefs;
    private ImageView logoImage;
    private String companyPropertyType, companyType;
    /**
     * Kept as fields so the button listeners created inside each show method can dismiss the
     * dialog they belong to.
     */
    private AlertDialog activeDialog, qrDialog, noVisitDialog;

    public HomeFragment() {

        // Takes the process-wide image loader singleton; it is used both for the async company
        // logo and for the synchronous greeting logo.
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Places the call right away through ACTION_CALL, which needs the CALL_PHONE permission, so it
     * is only reached after a permission check or grant has passed.
     */
    private void startPhoneCall(String mobile) {
        Intent callIntent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
        Intent intent = Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app));
        startActivity(intent);

        // Sets a shared static flag in CommonUtilities after the call intent has been started.
        CommonUtilities.isNotificationEnabled = true;
    }

    /**
     * Asks whether to invite one guest or several; both choices open the same invitation fragment
     * and differ only in the invitation_type argument.
     */
    private void showInvitationDialog() {

        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_invitation_type, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(mView);
        dialogBuilder.setCancelable(true);

        Button btnMultipleInvite = mView.findViewById(R.id.btn_multiple_invite);
        Button btnOneInvite = mView.findViewById(R.id.btn_one_invite);
        LinearLayout layoutRoot = mView.findViewById(R.id.layout_root);

        // The rounded dialog backgrounds are only applied on Lollipop and newer; older versions
        // keep the layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOneInvite.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        activeDialog = dialogBuilder.create();
        // A transparent window background lets the rounded drawable of the inflated layout show
        // instead of the default dialog frame.
        activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activeDialog.show();

        btnMultipleInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed before the transaction so it does not stay over the new
                // fragment.
                activeDialog.dismiss();

                Fragment selectedFragment = new MultipleInvitationFragment();
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                Bundle data = new Bundle();
                // FRAGMENT_FROM carries logTag, which is "HomeFragment", so the invitation screen
                // can tell where it was opened from.
                data.putString("FRAGMENT_FROM", logTag);
                data.putString("invitation_type", "Multiple");
                selectedFragment.setArguments(data);

                // Hides this fragment and adds the new one instead of replacing it, so this view
                // and its state survive; the back stack entry lets Back return here.
                fManager.beginTransaction().hide(HomeFragment.this).add(R.id.frame_container, selectedFragment).addToBackStack("HomeFragment").commit();
            }
        });

        btnOneInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                activeDialog.dismiss();

                Fragment selectedFragment = new MultipleInvitationFragment();
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                Bundle data = new Bundle();
                data.putString("FRAGMENT_FROM", logTag);
                // Same path as the multiple-invite button; only the invitation_type value "One"
                // differs.
                data.putString("invitation_type", "One");
                selectedFragment.setArguments(data);

                fManager.beginTransaction().hide(HomeFragment.this).add(R.id.frame_container, selectedFragment).addToBackStack("HomeFragment").commit();
            }
        });

    }

    /**
     * Shows the greeting loaded by GetGreetingMessage; cancelling it (Back or a touch outside,
     * since it is cancelable) is what brings back the action buttons hidden by that task.
     */
    private void showGreetingDialog(final Bitmap logo, final String subject, final String description) {

        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_greeting_message, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(mView);
        dialogBuilder.setCancelable(true);

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                // These four buttons were set to GONE in GetGreetingMessage.onPreExecute; without
                // this listener they would stay hidden after a successful greeting.
                invitationButton.setVisibility(View.VISIBLE);
                reportButton.setVisibility(View.VISIBLE);
                callAssistanceButton.setVisibility(View.VISIBLE);
                panicButton.setVisibility(View.VISIBLE);
            }
        });

        ImageView imgLogo = mView.findViewById(R.id.img_logo);
        TextView txtSubject = mView.findViewById(R.id.tv_subject);
        TextView txtMessage = mView.findViewById(R.id.tv_message);
        LinearLayout layoutRoot = mView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            layoutRoot.setBackgroundResource(R.drawable.common_dialog_greeting);
        }

        imgLogo.setImageBitmap(logo);
        txtSubject.setText(subject);
        // The description is rendered as HTML, so markup sent by the server shows as styled text.
        txtMessage.setText(Html.fromHtml(description));

        activeDialog = dialogBuilder.create();
        activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activeDialog.show();

    }

    /**
     * Reuses the QR dialog layout but hides the QR section and shows the no-visit section; the
     * dialog is not cancelable, so only the btn_ok2 button closes it.
     */
    private void showNoVisitDialog() {

        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_qr_detail, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(mView);
        // Not cancelable: Back and outside touches do not close it.
        dialogBuilder.setCancelable(false);

        Button okButton2 = mView.findViewById(R.id.btn_ok2);
        LinearLayout qrLayout = mView.findViewById(R.id.linearLayoutQrDialog);
        LinearLayout novisitLayout = mView.findViewById(R.id.LinearLayoutNoVisit);
        LinearLayout layoutRoot = mView.findViewById(R.id.layout_root);

        Button okButton1 = mView.findViewById(R.id.btn_ok);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            qrLayout.setBackgroundResource(R.drawable.common_dialog);
            novisitLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton1.setBackgroundResource(R.drawable.common_dialog_button);
            okButton2.setBackgroundResource(R.drawable.common_dialog_button);
        }

        qrLayout.setVisibility(View.GONE);
        novisitLayout.setVisibility(View.VISIBLE);

        noVisitDialog = dialogBuilder.create();
        noVisitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noVisitDialog.show();

        okButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                noVisitDialog.dismiss();
            }
        });
    }

    /**
     * Builds the visit pass from the fields LatestVisitTask filled in: host, place, visit type,
     * arrival and departure text, a QR code of the tracking number, and buttons to call, text,
     * email, open the calendar and open a map.
     */
    private void showQrDialog() {

        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_qr_detail, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(mView);
        dialogBuilder.setCancelable(false);

        Button okButton1 = mView.findViewById(R.id.btn_ok);
        Button okButton2 = mView.findViewById(R.id.btn_ok2);

        ImageButton btnCall = mView.findViewById(R.id.img_call);
        ImageButton btnMessage = mView.findViewById(R.id.img_message);
        ImageButton btnEmail = mView.findViewById(R.id.img_email);
        ImageButton btnCalendar = mView.findViewById(R.id.img_calendar);
        ImageButton btnLocation = mView.findViewById(R.id.img_location);
        ImageView imgQrCode = mView.findViewById(R.id.img_qr_code);

        TextView txtHostName = mView.findViewById(R.id.txt_host_name);
        TextView txtNeighbourhoodName = mView.findViewById(R.id.txt_neighbourhood_name);
        TextView txtInOut = mView.findViewById(R.id.txt_multiple_inout);
        TextView txtVisittype = mView.findViewById(R.id.txt_visit_type);

        LinearLayout qrLayout = mView.findViewById(R.id.linearLayoutQrDialog);
        LinearLayout novisitLayout = mView.findViewById(R.id.LinearLayoutNoVisit);
        LinearLayout layoutRoot = mView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            qrLayout.setBackgroundResource(R.drawable.common_dialog);
            novisitLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton1.setBackgroundResource(R.drawable.common_dialog_button);
            okButton2.setBackgroundResource(R.drawable.common_dialog_button);
        }

        qrLayout.setVisibility(View.VISIBLE);
        novisitLayout.setVisibility(View.GONE);

        // If visitType is null, equalsIgnoreCase throws; the exception is only logged, so host and
        // place are already set while the visit-type and in/out texts stay as in the layout.
        try {

            txtHostName.setText(hostName);
            txtNeighbourhoodName.setText(visitCompanyName);

            String inOutText = "";
            // MULTIPLE shows arrival and departure on two lines, REGULAR shows arrival under the
            // recurring label, and any other value, including an empty string, falls to the
            // one-time label.
            if (visitType.equalsIgnoreCase("MULTIPLE")) {
                txtVisittype.setText(getResources().getString(R.string.txt_multiple_inout));

                // For MULTIPLE the text is the arrival label, a space, visitDate, a comma and a
                // space, visitTime, then a newline, the departure label, a space, departDate, a
                // comma with no space, and departTime.
                inOutText = getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime + "\n" +
                        getResources().getString(R.string.txt_departure) + " " + departDate + "," + departTime;
            } else if (visitType.equalsIgnoreCase("REGULAR")) {
                txtVisittype.setText(getResources().getString(R.string.txt_recurring_visit));

                inOutText = getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime;
            } else {
                txtVisittype.setText(getResources().getString(R.string.txt_one_time_visit));

                inOutText = getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime;
            }

            txtInOut.setText(inOutText);

        } catch (Exception exception) {

            Log.e(logTag, "" + exception.getMessage());
        }

        String trackVal = trackingNo;
        Bitmap bitmap;
        // The QR payload is the tracking number as plain text in QR_CODE format.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(trackVal, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);

        // On an encoding error the stack trace is printed and the image view keeps its layout
        // content, while the rest of the dialog is still shown.
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
            imgQrCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        btnCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Goes through callPhoneNumber rather than startPhoneCall so the runtime
                // permission checks run first.
                callPhoneNumber(mobile);
            }
        });

        btnMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The smsto: scheme opens a messaging app with the recipient already filled in;
                // the chooser lets the user pick one.
                Uri uri = Uri.parse("smsto:" + mobile);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                Intent intent = Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app));
                startActivity(intent);
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String noEmailClientError = getResources().getString(R.string.txt_no_email);
                String[] emailaddress = {email};

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the targets to apps that handle email; the
                // visit's email address goes in EXTRA_EMAIL as a one-element array.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, emailaddress);

                try {

                    // If no app can handle the intent, the ActivityNotFoundException is caught and
                    // a short toast with the no-email text is shown.
                    intent = Intent.createChooser(intent, getResources().getString(R.string.txt_action_no_app));
                    startActivity(intent);

                } catch (ActivityNotFoundException exception) {

                    Toast.makeText(getActivity(), noEmailClientError, Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the calendar app at the current moment, not at the visit date: the URI is
                // CalendarContract.CONTENT_URI plus "/time/" and the current epoch milliseconds.
                long startTime = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startTime);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(intent);
            }
        });

        btnLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Create a Uri from an intent string. Use the result to create an Intent.
                double latitude = Double.parseDouble(companyLatitude);
                // parseDouble throws NumberFormatException on a null or non-numeric coordinate
                // string, and nothing here catches it.
                double longitude = Double.parseDouble(companyLongitude);

                // Locale.ENGLISH forces a dot as decimal separator; with %f, latitude 3.1 and
                // longitude 101.7 give "geo:3.100000,101.700000".
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                getActivity().startActivity(intent);
            }
        });

        // The dialog is created and shown before the OK listeners are attached; the listeners only
        // run on a later tap, so this order works.
        qrDialog = dialogBuilder.create();
        qrDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        qrDialog.show();

        okButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                qrDialog.dismiss();
            }
        });
        // The shared layout has two OK buttons, one per section; both are wired so the pass closes
        // whichever one is visible.
        okButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                qrDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads session data once per fragment instance; onCreateView relies on these values
        // already being set.
        super.onCreate(savedInstanceState);

        // Private preferences that keep the ask-once flag used by callPhoneNumber to tell a first
        // permission request from a later one.
        permissionPrefs = getActivity().getSharedPreferences(
                "permissionStatus", Context.MODE_PRIVATE);

        //Get login details
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Values come straight from the session map; companyLogo and companyPropertyType must be
        // non-null because onCreateView calls equals on them.
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Lifts StrictMode checks on the calling thread, here the main thread, so disk or network
        // work done there is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // title
        toolbarTitle = rootView.findViewById(R.id.toolbar_home_title);
        toolbarTitle.setText(companyName);

        // button
        toolbarIcon = rootView.findViewById(R.id.toolbar_home_icon);
        toolbarIcon.setVisibility(View.VISIBLE);
        // The toolbar icon is the entry point to the latest-visit pass; its click is wired further
        // down.
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.default_no_qr_code_rounded_button));

        invitationButton = rootView.findViewById(R.id.btn_invitation);
        reportButton = rootView.findViewById(R.id.btn_report);
        callAssistanceButton = rootView.findViewById(R.id.btn_call_assistance);
        panicButton = rootView.findViewById(R.id.btn_panic);

        logoImage = rootView.findViewById(R.id.img_logo);

        // The strings "" and "null" both mean no logo; in either case only the default background
        // is shown.
        if (!companyLogo.equals("") && !companyLogo.equals("null")) {

            // Loads the logo asynchronously; the callback runs later and only replaces the image
            // when a bitmap was actually decoded.
            imageLoader.loadImage(companyLogo, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    if (loadedImage != null) {

                        companyLogoBitmap = loadedImage;
                        logoImage.setImageBitmap(companyLogoBitmap);
                    }
                }
            });

            // A null bitmap means no logo has been loaded yet, so the default background is
            // shown until the download completes.
            if (companyLogoBitmap != null) {

                // companyLogoBitmap is only non-null here when an earlier load for this fragment
                // instance has already finished, for example when the view is created again.
                try {

                    logoImage.setImageBitmap(companyLogoBitmap);
                } catch (Exception e) {

                    Log.e(logTag, "image loader Error :" + e.getMessage());
                }

            } else {

                logoImage.setVisibility(View.VISIBLE);

                if (companyPropertyType.equals("HIGHRISE")) {
                    logoImage.setImageResource(R.drawable.default_background);
                }

                logoImage.setImageResource(R.drawable.default_background);

            }

        } else {

            logoImage.setVisibility(View.VISIBLE);

            if (companyPropertyType.equals("HIGHRISE")) {
                logoImage.setImageResource(R.drawable.default_background);
            }

            logoImage.setImageResource(R.drawable.default_background);
        }

        // The greeting loads only while the shared static flag is false, and the flag is set right
        // after, so later view creations skip it while it stays true.
        if (!CommonUtilities.moduleSettingPending) {

            loadGreetingMessage();
            CommonUtilities.moduleSettingPending = true;
        }

        // Same checks as loadGreetingMessage: with a network and a compatible device the
        // latest-visit task starts; otherwise any progress dialog is dismissed and a message
        // explains why.
        toolbarIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String errorMessage;
                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    if (CommonUtilities.isDeviceCompatible()) {

                        // The task shows its own loading dialog and then opens either the QR pass
                        // or the no-visit dialog in onPostExecute.
                        new LatestVisitTask(latestVisitAction, token).execute();
                        CommonUtilities.pendingLogout = Boolean.FALSE;
                        return;

                    } else {

                        CommonUtilities.dismissProgressDialog();

                        errorMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                        return;
                    }
                }

                CommonUtilities.dismissProgressDialog();

                errorMessage = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        });

        invitationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showInvitationDialog();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the invitation flow, this replaces the home fragment and adds nothing to
                // the back stack, so Back does not return here.
                currentFragment = new TabReportFragment();
                if (currentFragment != null) {

                    // Insert the fragment by replacing any existing fragment
                    Bundle args = new Bundle();
                    // The report screen receives the caller argument "HomeActivity".
                    args.putString("caller", "HomeActivity");
                    currentFragment.setArguments(args);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, currentFragment).commit();

                }
            }
        });

        callAssistanceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Replaces the home screen with the guard house info screen, again without a back
                // stack entry.
                currentFragment = new ResidentGuardHouseInfoFragment();
                if (currentFragment != null) {

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, currentFragment).commit();

                }

            }
        });

        // A long press opens the panic screen; returning true consumes the event, so the click
        // listener's toast does not also fire.
        panicButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                currentFragment = new PanicButtonNewFragment();
                if (currentFragment != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, currentFragment).commit();
                }

                return true;
            }
        });

        panicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A short tap only shows a hint; the panic screen is opened only by the long-press
                // listener.
                Toast.makeText(getActivity(), "Tap and Hold for 3 seconds.", Toast.LENGTH_LONG).show();
            }
        });

        return rootView;
    }

    /**
     * Order matters: callPhoneNumber reads index 0 as CALL_PHONE and index 1 as READ_PHONE_STATE,
     * and index 0 is also the preference key for the ask-once flag.
     */
    String[] permissions = new String[]{
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE

    };

    /**
     * Handles the answer to requests made with code 100, both from callPhoneNumber and from the
     * retry in this method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // res ends true only if every entry is granted: {GRANTED, GRANTED} gives true,
            // {GRANTED, DENIED} stops at the second with false, and an empty array leaves it
            // false.
            case 100:
                boolean res = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        res = true;
                    } else {
                        res = false;
                        break;
                    }
                }
                if (res) {
                    // Uses the mobile number from the last latest-visit response, not the number
                    // passed to callPhoneNumber.
                    startPhoneCall(mobile);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.CALL_PHONE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    // Shown when the system still allows explaining why access is needed; ALLOW
                    // asks again for CALL_PHONE alone, which comes back to this method with code
                    // 100.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    String CustomTitle = getResources().getString(R.string.txt_allow_ipjh_access_contacts);
                    title.setText(CustomTitle);
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    String Message = "Allow i-PjH make call and get contacts.";
                    alertDialogBuilder.setMessage(Message);
                    alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            HomeFragment.this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    // Neither granted nor eligible for an explanation, for example after the user
                    // chose not to be asked again; only a toast is shown.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Starts the greeting request only with a network and a compatible device; otherwise any
     * progress dialog is dismissed and an error dialog is shown.
     */
    public void loadGreetingMessage() {

        String errorMessage;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                // The task hides the action buttons at once and shows them again on failure or
                // when the greeting dialog is cancelled.
                new GetGreetingMessage(greetingAction, token).execute();
                CommonUtilities.pendingLogout = Boolean.FALSE;
                return;
            } else {

                CommonUtilities.dismissProgressDialog();

                errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                return;
            }
        }

        CommonUtilities.dismissProgressDialog();

        errorMessage = getResources().getString(R.string.no_internet_connection);
        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
    }

    /**
     * Chooses one of four paths: both permissions granted starts the call at once; an explanation
     * allowed shows an ALLOW/DENY dialog; no explanation and no stored flag asks the system
     * directly; otherwise it points to app settings.
     */
    public void callPhoneNumber(final String number) {

        boolean PermissionStates = false;
        // The call intent is built up front but only used when both permissions are already
        // granted.
        Intent callIntent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + number));

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                == PackageManager.PERMISSION_GRANTED) {
            PermissionStates = true;
            if (PermissionStates) {

                Intent intent = Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app));
                startActivity(intent);

                CommonUtilities.isNotificationEnabled = true;
            }
        } else {
            // True when the user denied before without choosing not to be asked again; ALLOW then
            // requests both permissions with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                String CustomTitle = getResources().getString(R.string.txt_allow_ipjh_permissions);
                title.setText(CustomTitle);
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);
                String Message = "<b>Phone</b><br/>Allow i-PjH make call and get contacts.";
                alertDialogBuilder.setMessage(Html.fromHtml(Message));
                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // The flag is false only before the first request, so the first time with no
                // explanation available goes straight to the system prompt.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 100);
                } else {

                    // Reached when the flag is set and no explanation is allowed, for example
                    // after the user chose not to be asked again; the only remaining route is the
                    // app's settings page.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    String CustomTitle = getResources().getString(R.string.txt_allow_ipjh_permissions);
                    title.setText(CustomTitle);
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    String Message = "<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu.";
                    alertDialogBuilder.setMessage(Html.fromHtml(Message));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 brings the user back to onActivityResult, which checks the
                            // permission again after settings close.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
            // Runs on every call without both permissions, whichever dialog was shown, so each
            // later denial without an explanation goes to the settings path.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only CALL_PHONE is rechecked on return from settings; if it was granted there, the call
        // to the visit's mobile number starts without a further prompt.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                startPhoneCall(mobile);
            }
        }
    }

    /**
     * Background Async Task to load the latest visit by making an HTTP request
     */
    private class LatestVisitTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new WebService per task; both tasks post through invokeProjectService with the shared
         * requestParams.
         */
        WebService webService = new WebService();
        private final String action, token;

        LatestVisitTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The loading dialog stays until onPostExecute dismisses it, whatever the outcome.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        protected Void doInBackground(Void... arg0) {

            // Preparing post params
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            responseData = webService.invokeProjectService(requestParams);

            // The response map must contain a success entry; toString is called on it without a
            // null check.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {

                try {

                    // A reference comparison; it holds because the toolbar click passes the
                    // latestVisitAction field itself into this task.
                    if (action == latestVisitAction) {

                        responseArray = new JSONArray(responseData.get("data").toString());
                        // Only the first element of data is used; an empty array makes
                        // getJSONObject throw a JSONException, which is caught below.
                        JSONObject jsonObject = responseArray.getJSONObject(0);

                        visitCompanyName = jsonObject.getString("CompanyName");
                        companyLatitude = jsonObject.getString("CompanyLatitude");
                        companyLongitude = jsonObject.getString("CompanyLongitude");
                        hostName = jsonObject.getString("OwnerName");
                        visitDate = jsonObject.getString("VisitDate");
                        visitTime = jsonObject.getString("VisitTime");
                        trackingNo = jsonObject.getString("TrackingNo");
                        visitType = jsonObject.getString("VisitType");
                        mobile = jsonObject.getString("Mobile");
                        email = jsonObject.getString("Email");
                        departDate = jsonObject.getString("DepartDate");
                        departTime = jsonObject.getString("DepartTime");

                        // Dates and times are reformatted here, off the main thread, so
                        // showQrDialog can concatenate them directly.
                        visitDate = CommonUtilities.formatDate(visitDate);
                        departDate = CommonUtilities.formatDate(departDate);


                        visitTime = CommonUtilities.formatTime(visitTime);
                        departTime = CommonUtilities.formatTime(departTime);


                    }

                } catch (JSONException e) {
                    // On a parse error requestSuccess keeps the value from the response, and the
                    // visit fields keep whatever they held before.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // dismiss the loading dialog
            CommonUtilities.dismissProgressDialog();
            // Sets a shared static flag in CommonUtilities once the request is over, whatever the
            // result.
            CommonUtilities.isAdvertisementEnabled = true;

            // Skips any dialog if the fragment has been detached while the request ran, since the
            // dialogs need its activity and resources.
            if (isAdded()) {
                if (requestSuccess) {

                    showQrDialog();
                } else {

                    showNoVisitDialog();
                }
            }
        }

    } // end of LatestVisitTask

    /**
     * Background AsyncTask to Load Greeting Message by making HTTP Request
     */
    private class GetGreetingMessage extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token;

        /**
         * Constructed with greetingAction and the session token by loadGreetingMessage.
         */
        GetGreetingMessage(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The action buttons are hidden while the greeting loads. They become visible again
            // when the greeting dialog is cancelled, or when the request does not succeed.
            invitationButton.setVisibility(View.GONE);
            reportButton.setVisibility(View.GONE);
            callAssistanceButton.setVisibility(View.GONE);
            panicButton.setVisibility(View.GONE);
        }

        protected Void doInBackground(Void... arg0) {

            // Preparing post params
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            // Same shared params and response fields as LatestVisitTask; the greeting action and
            // token replace whatever an earlier request stored.
            responseData = webService.invokeProjectService(requestParams);

            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {

                try {

                    // Reference comparison that holds because loadGreetingMessage passes the
                    // greetingAction field itself.
                    if (action == greetingAction) {

                        responseArray = new JSONArray(responseData.get("data").toString());
                        JSONObject jsonObject = responseArray.getJSONObject(0);

                        greetingSubject = jsonObject.getString("subject");
                        greetingDescription = jsonObject.getString("description");

                        // Runs on the worker thread, so the synchronous image load blocks only
                        // this task; the logo URL comes from the first data element.
                        greetingLogo = imageLoader.loadImageSync(jsonObject.getString("logo"));
                    }
                } catch (JSONException e) {
                    // Turning a parse error into failure makes onPostExecute restore the hidden
                    // buttons instead of opening an empty greeting.
                    requestSuccess = false;
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Sets the same shared static flag as LatestVisitTask once the greeting request ends.
            CommonUtilities.isAdvertisementEnabled = true;

            if (isAdded()) {

                // On failure no dialog is shown, and the buttons hidden in onPreExecute are
                // shown again.
                if (requestSuccess) {

                    // The buttons stay hidden while the greeting is up and come back through the
                    // dialog's cancel listener.
                    showGreetingDialog(greetingLogo, greetingSubject, greetingDescription);
                } else {

                    invitationButton.setVisibility(View.VISIBLE);
                    reportButton.setVisibility(View.VISIBLE);
                    callAssistanceButton.setVisibility(View.VISIBLE);
                    panicButton.setVisibility(View.VISIBLE);
                }
            }
        }

    } // end of GetGreetingMessage

}
