/*
 * Shows up to two guard-house phone numbers fetched from a web service, and dials either one once
 * the runtime phone permissions are granted. onCreate reads the session's user details and the
 * fragment arguments. onCreateView binds the views, starts GetAssistanceTask and wires the click
 * listeners. The task sends an action name and token, copies the returned numbers into guardTel1
 * and guardTel2, then shows either those rows or an empty-state layout. A tap on a call icon goes
 * through checkCallPermission, which stores the number in pendingNumber so a later permission
 * result (code 100) or a return from app settings (code 101) can still place the call.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ResidentGuardHouseInfoFragment extends Fragment {

    Fragment pendingFragment = null;
    private TextView hostNameText, guardTel1Text, guardTel2Text, noResultText;
    private LinearLayout fakeActionBar, assistanceLayout, guardTel1Layout, guardTel2Layout;
    private RelativeLayout noTelLayout;
    private ImageButton backButton;
    private SessionManager session;
    private String token;
    /**
     * actionName is sent as the sAction parameter; guardTel1 and guardTel2 stay null until a task
     * run has parsed a response.
     */
    private String guardTel1, guardTel2, actionName = "getAssistanceNumbers";
    HashMap<String, Object> response;
    Boolean success;
    RequestParams requestParams = new RequestParams();
    JSONArray dataArray;
    ArrayList<HashMap<String, Object>> resultList = new ArrayList<>();
    private ImageView callButton2, callButton3, noResultImage;
    private View divider1, divider2;
    private String companyId = "", userId = "", extraInfo = "", userType = "";
    /**
     * Holds one boolean keyed by the CALL_PHONE permission name, set once checkCallPermission has
     * gone through its not-granted path, so a later denial with no rationale can be told apart
     * from a first request.
     */
    private SharedPreferences permissionPrefs;
    private String fromFragment = "";
    ImageLoader settingsManager = ImageLoader.getInstance();
    /**
     * Both entries are checked before dialing, but only index 0 is checked after returning from
     * the settings screen.
     */
    String[] permissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Number waiting for a permission outcome; written by checkCallPermission and read by
     * onRequestPermissionsResult and onActivityResult.
     */
    private String pendingNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPrefs = this.getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        session = new SessionManager(getActivity());
        // User details are read only for a logged-in session; otherwise the id strings stay "" and
        // token stays null, and that token is what GetAssistanceTask is later given.
        if (session.isLoggedIn()) {
            session.requireLogin();
            HashMap<String, String> userDetails = session.getUserDetails();
            companyId = userDetails.get("companyid");
            userId = userDetails.get("userid");
            token = userDetails.get("token");
            userType = userDetails.get("usertype");
        }

        // Arguments are optional; fromFragment keeps its "" default when none are passed.
        Bundle b = getArguments();
        if (b != null) {
            fromFragment = b.getString("FRAGMENT_FROM");
            Log.d("ResidentGuardHouseInfoFragment", "bundle: " + b);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_call_for_assistance, container, false);

        // bindViews must run before the task and the listeners, since both use the bound fields;
        // the task is asynchronous, so its onPostExecute runs on the main thread after this method
        // returns.
        bindViews(rootview);
        loadAssistanceNumbers();
        setClickListeners();

        return rootview;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 100:
                // Starts true only for a non-empty result, so an empty grantResults array (an
                // interrupted request) counts as a denial; any single denied entry also clears it,
                // e.g. {GRANTED, DENIED} ends false.
                boolean pushRecords = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        pushRecords = false;
                        break;

                    }
                }
                if (pushRecords) {
                    // Dials the number saved by checkCallPermission before the request was made.
                    makeCall(pendingNumber);
                } else {
                    // A rationale is shown only after an earlier denial that was not marked
                    // permanent; ALLOW re-requests CALL_PHONE alone under code 100, so its outcome
                    // comes back through this same case.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());

                        title.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18.0f);
                        title.setPadding(60, 50, 0, 0);

                        alert_builder.setCustomTitle(title);
                        alert_builder.setMessage("Allow i-PjH make call and get contacts.");

                        alert_builder.setPositiveButton(
                                "ALLOW",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE},100);
                                    }
                                });
                        alert_builder.setNegativeButton(
                                "DENY",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );

                        AlertDialog alert = alert_builder.create();
                        alert.show();

                    } else {
                        // No rationale after a denial means the system will not prompt again, so
                        // only a toast is shown.
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code used when the app-details settings screen is opened from
        // checkCallPermission; on return the call proceeds if CALL_PHONE has been granted there.
        if (requestCode == 101) {

            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {

                makeCall(pendingNumber);

            }
        }
    }

    /**
     * Three paths: both permissions granted dials at once; a showable rationale gets an
     * explanation dialog whose ALLOW asks for both permissions; otherwise the stored flag picks
     * between a direct system request and a dialog that sends the user to app settings.
     */
    public void checkCallPermission(String pNumber) {

        pendingNumber = pNumber;
        // The intent is used only in the granted branch; the other branches build a fresh one
        // through makeCall later.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pNumber));

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {

            startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            // externalActivityLaunched is set after starting the chooser here and in makeCall,
            // marking that another app was opened.
            CommonUtilities.externalActivityLaunched = true;

        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());

                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18.0f);
                title.setPadding(60, 50, 0, 0);

                alert_builder.setCustomTitle(title);
                alert_builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));

                alert_builder.setPositiveButton(
                        "ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestPermissions(permissions,100);
                            }
                        });
                alert_builder.setNegativeButton(
                        "DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

                AlertDialog alert = alert_builder.create();
                alert.show();

            } else {

                // Flag false means this path has not run before, so the system prompt is used
                // directly. Trace: first tap, no rationale, flag false, system request, then the
                // flag is written true; a later tap after a permanent denial finds no rationale
                // and flag true, so the settings dialog appears.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {

                    requestPermissions(permissions,100);

                } else {

                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());

                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18.0f);
                    title.setPadding(60, 50, 0, 0);

                    alert_builder.setCustomTitle(title);
                    alert_builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));

                    alert_builder.setPositiveButton(
                            "APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    settingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    // Started for a result so onActivityResult receives code 101
                                    // when the user comes back and can retry the pending call.
                                    startActivityForResult(settingsIntent, 101);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                                }
                            });
                    alert_builder.setNegativeButton(
                            "NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                                }
                            }
                    );

                    AlertDialog alert = alert_builder.create();
                    alert.show();

                }
            }

            // Written on every not-granted path, including the rationale dialog, so any later tap
            // without a rationale leads to the settings dialog rather than the system prompt.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();

        }
    }

    /**
     * Performs no permission check itself; its callers reach it only after
     * onRequestPermissionsResult saw every result granted or onActivityResult saw CALL_PHONE
     * granted.
     */
    private void makeCall(String pNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pNumber));
        startActivity(Intent.createChooser
                (intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Entry point for both call icons; it passes whatever the last task run stored in guardTel1 or
     * guardTel2.
     */
    public void callGuardNumber(String pPhoneNumber) {

        checkCallPermission(pPhoneNumber);
    }

    public void bindViews(View view) {

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        fakeActionBar = (LinearLayout) view.findViewById(R.id.ll_fake_action_bar);
        assistanceLayout = (LinearLayout) view.findViewById(R.id.ll_cfa);
        guardTel1Layout = (LinearLayout) view.findViewById(R.id.ll_guard_tel1);
        guardTel2Layout = (LinearLayout) view.findViewById(R.id.ll_guard_tel2);
        noTelLayout = (RelativeLayout) view.findViewById(R.id.rl_no_tel_no);
        guardTel1Text = (TextView) view.findViewById(R.id.tv_guard_house_tel1);
        guardTel2Text = (TextView) view.findViewById(R.id.tv_guard_house_tel2);
        callButton2 = (ImageView) view.findViewById(R.id.img_call2);
        callButton3 = (ImageView) view.findViewById(R.id.img_call3);
        noResultImage = (ImageView) view.findViewById(R.id.img_no_result);
        noResultText = (TextView) view.findViewById(R.id.tv_no_result);
        divider1 = view.findViewById(R.id.vw2);
        divider2 = view.findViewById(R.id.vw3);

        // The header text is set here rather than in the layout, and the fake action bar is hidden
        // each time the view is created.
        hostNameText.setText(getResources().getString(R.string.txt_call_for_assistance));
        fakeActionBar.setVisibility(View.GONE);
    }

    /**
     * Starts the fetch only when a network is available and CommonUtilities.isDeviceCompatible()
     * passes; each failure branch dismisses any progress dialog and shows a message, leaving the
     * number rows unchanged.
     */
    public void loadAssistanceNumbers() {
        Boolean isInternetPresent = CommonUtilities.isNetworkAvailable(getActivity());
        String status;
        if (isInternetPresent) {

            //check connection to host
            if (CommonUtilities.isDeviceCompatible()) {
                // Async task to get assistance numbers
                new GetAssistanceTask(actionName, token).execute();

                // pendingLogout is cleared right after the task is started, not after it finishes.
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                status = getActivity().getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), status, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            status = getActivity().getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), status, false);
        }
    }

    public void setClickListeners() {

        // run action when click back button
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The home fragment replaces the content of frame_container with no back-stack
                // entry, so Back does not return here.
                ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();

            }
        });

        // run action when click call button 2
        callButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                callGuardNumber(guardTel1);

            }
        });

        // run action when click call button 3
        callButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                callGuardNumber(guardTel2);

            }
        });
    }

    /**
     * Fetches the assistance numbers off the main thread and updates the views afterwards; action
     * and token are fixed when the task is built.
     */
    private class GetAssistanceTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;

        GetAssistanceTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog opened here is closed in onPostExecute whether or not the request
            // succeeded.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // requestParams is a fragment field, so every task run writes into the same object.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            response = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; any
            // other value of success makes the task skip parsing and leave the UI as it is.
            success = Boolean.parseBoolean((response.get("success")).toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // Each entry overwrites both fields, so the last object wins: with two objects
                    // the second one's numbers are shown. An empty array leaves the fields at
                    // their previous values, null on the first run.
                    for (int t = 0; t < dataArray.length(); t++) {

                        JSONObject json_data = dataArray.getJSONObject(t);
                        // getString throws JSONException when a key is missing; that aborts the
                        // loop, but values already stored from earlier entries are kept.
                        guardTel1 = json_data.getString("GuardHouseTel1");
                        guardTel2 = json_data.getString("GuardHouseTel2");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ResidentGuardHouseInfoFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("ResidentGuardHouseInfoFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // isDataLoaded is set after every run, including a failed one.
            CommonUtilities.isDataLoaded = true;
            if (success) {
                // TextUtils.isEmpty treats null and "" alike, so the empty-state layout appears
                // when neither number came back.
                if (TextUtils.isEmpty(guardTel1) && TextUtils.isEmpty(guardTel2)) {
                    assistanceLayout.setVisibility(View.GONE);
                    noResultImage.setImageResource(R.drawable.icn_guard);
                    noResultText.setText(getResources().getString(R.string.txt_no_guard_tel));
                    noTelLayout.setVisibility(View.VISIBLE);
                } else {
                    assistanceLayout.setVisibility(View.VISIBLE);
                    noTelLayout.setVisibility(View.GONE);
                    try {

                        // Each row and its divider is only made visible here, never hidden, so a
                        // number that disappears on a later run keeps its row on screen.
                        if (!TextUtils.isEmpty(guardTel1)) {
                            guardTel1Layout.setVisibility(View.VISIBLE);
                            divider1.setVisibility(View.VISIBLE);
                            guardTel1Text.setText(guardTel1);
                        }

                        if (!TextUtils.isEmpty(guardTel2)) {
                            guardTel2Layout.setVisibility(View.VISIBLE);
                            divider2.setVisibility(View.VISIBLE);
                            guardTel2Text.setText(guardTel2);
                        }

                    } catch (Exception e) {
                        Log.e("ResidentGuardHouseInfoFragment", "Error :" + e.getMessage());
                    }
                }
            }
        }
    }
}
