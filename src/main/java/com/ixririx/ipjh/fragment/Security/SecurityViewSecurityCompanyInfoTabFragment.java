/*
 * Shows a security company's profile to the logged-in user. On creation it reads the session and,
 * if the network and device checks pass, starts GetSecurity. That task copies the JSON reply into
 * the fragment's fields and then fills the views that onCreateView and initViews set up. The call
 * button passes through a permission flow spread over checkCallPermissionAndCall,
 * onRequestPermissionsResult and onActivityResult, and each branch that ends with the permission
 * granted calls startCall. The location and call handlers read the shared fields at click time, so
 * they see null until the task has stored its values.
 */
package com.ixririx.ipjh.fragment.Security;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Locale;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company details are held as plain String fields written by GetSecurity's background thread
 * and read later by the UI thread in onPostExecute and in the click handlers.
 */
public class SecurityViewSecurityCompanyInfoTabFragment extends Fragment {

    private TextView companyNameText,companyTelephoneText, companyEmailText, companyAddressText, registrationNoText, noSecurityText;
    private ImageView logoImage;
    private ImageButton callButton, locationButton;
    private ImageButton toolbarIcon;
    private ProgressBar progressBar;
    /**
     * Holds a preferences file with a flag stored under the CALL_PHONE permission name, which
     * tells a first refusal apart from a later one in checkCallPermissionAndCall.
     */
    private SharedPreferences permissionPrefs;
    private SessionManager sessionManager;
    /**
     * Shared between GetSecurity's background and UI steps: doInBackground fills these and
     * onPostExecute reads success to decide whether to touch the views.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;

    private String companyName;
    private String companyTelephone,companyEmail,companyAddress,companyArea,companyPostcode,companyState,companyCountry;
    private String companyLogo;
    private String companyRegNo, companyNoSecGuard;
    private String latitude,longitude;

    /**
     * Sent as the sAction request parameter by GetSecurity.
     */
    private String action = "getSecurityCompanyInfo";
    /**
     * The empty defaults are replaced in onCreate by values from the session map, which may be
     * null for a missing key.
     */
    private String token = "", userId="", companyId="", condoId="", userType="";

    /**
     * A single instance reused by every GetSecurity run, so each run overwrites the same three
     * keys.
     */
    RequestParams requestParams = new RequestParams();
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Order matters: index 0 (CALL_PHONE) is also the preferences key and the only permission
     * onActivityResult rechecks.
     */
    String[] permissions= new String[]{
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Wraps an ACTION_CALL intent in a chooser titled with the no-app string, so the user sees
     * that text if no app can place the call. For example, "0312345678" becomes the URI
     * "tel:0312345678". It also sets the shared flag so other code knows an external activity was
     * opened.
     */
    private void startCall(String telephone) {
        Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:"+telephone));
        String noAppRespond = getActivity().getResources().getString(R.string.txt_action_no_app);
        Intent intentChoose = Intent.createChooser(intent, noAppRespond);
        startActivity(intentChoose);
        CommonUtilities.externalActivityLaunched = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // Runs before the session details are read, so the token and ids come from a logged-in
        // session.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        userType = user.get("usertype");

        // Both checks must pass. Otherwise no request is made, any open progress dialog is
        // dismissed and a no-connection message is shown, so the fields stay null.
        if(CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()){
            // The condo id, not companyId, goes into the task's third argument and is sent as
            // iCompanyId.
            new GetSecurity(action, token, condoId).execute();
            CommonUtilities.pendingLogout = false;
        }else{
            CommonUtilities.dismissProgressDialog();
            String no_connection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), no_connection, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_security_view_security_company, container, false);

        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);

        TextView title = (TextView) rootView.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_security_company_profile2));
        // Hiding the toolbar icon also means the edit listener attached to it in initViews cannot
        // fire while it stays GONE.
        toolbarIcon.setVisibility(View.GONE);

        ImageButton back = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        back.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Must come after inflation, because every view is looked up inside rootView.
        initViews(rootView);

        return rootView;
    }

    public void initViews(View rootView){

        //initialise textviews
        companyNameText = (TextView)rootView.findViewById(R.id.tv_company_name);
        companyTelephoneText = (TextView)rootView.findViewById(R.id.tv_company_telephone);
        companyEmailText = (TextView)rootView.findViewById(R.id.tv_company_email);
        companyAddressText = (TextView)rootView.findViewById(R.id.tv_company_address);
        registrationNoText = (TextView)rootView.findViewById(R.id.tv_company_reg_no);
        noSecurityText = (TextView)rootView.findViewById(R.id.tv_company_no_security);

        //initialise images
        logoImage = (ImageView)rootView.findViewById(R.id.img_logo);

        //initialise button
        callButton = (ImageButton)rootView.findViewById(R.id.img_call);
        locationButton = (ImageButton)rootView.findViewById(R.id.img_location);

        // initialize progress bar
        progressBar = (ProgressBar)rootView.findViewById(R.id.pBar);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read when the button is clicked, not when the listener is created,
                // so it reflects whatever GetSecurity stored.
                checkCallPermissionAndCall(companyTelephone);
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPostExecute disables this button when either coordinate is null or the text
                // "null", so a click here normally has numeric strings to parse.
                double geolatitude = Double.parseDouble(latitude);
                double geolongitude = Double.parseDouble(longitude);
                // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six decimals,
                // so "3.139" and "101.6869" give "geo:3.139000,101.686900".
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", geolatitude, geolongitude);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                getActivity().startActivity(intent);
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the edit screen into frame_container without adding this transaction to
                // the back stack. It passes only name, phone, registration number, guard count and
                // logo, plus a caller tag.
                Fragment fragment = new EditSecurityCompanyFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle arguments = new Bundle();
                arguments.putString("companyName", companyName);
                arguments.putString("companyTelephone", companyTelephone);
                arguments.putString("companyRegNo", companyRegNo);
                arguments.putString("companyNoSecGuard", companyNoSecGuard);
                arguments.putString("companyLogo", companyLogo);
                arguments.putString("caller", "SecurityViewSecurityCompanyInfo");
                fragment.setArguments(arguments);
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });
    }

    /**
     * Calls at once if both permissions are held. Otherwise it either explains and requests,
     * requests directly, or sends the user to app settings, and in every one of these cases it
     * then sets the preference flag.
     */
    public void checkCallPermissionAndCall(final String telephone){

        // Built up front but used only on the path where both permissions are already granted.
        Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:"+telephone));

        if(ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED ){
            //call company telephone
            String noAppRespond = getActivity().getResources().getString(R.string.txt_action_no_app);
            Intent intentChoose = Intent.createChooser(intent, noAppRespond);
            startActivity(intentChoose);
            CommonUtilities.externalActivityLaunched = true;
        }
        else{

            // The rationale check is true when the user has refused before without blocking
            // further prompts. ALLOW then issues request code 100, which
            // onRequestPermissionsResult handles.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])
                    ) {
                //Show Information about why you need the permission

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // A custom TextView replaces the default dialog title. The text size is in sp and
                // the padding is in pixels.
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                String message = "<b>Phone</b><br/>Allow i-PjH make call and get contacts.";
                builder.setMessage(Html.fromHtml(message));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                builder.show();
            }
            else {
                // A false flag means this screen has not asked before, so the system prompt is
                // shown directly. A true flag with no rationale is treated as a lasting refusal,
                // and the user is sent to settings instead.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    // Directly request the permission
                    requestPermissions(permissions, 100);
                }
                else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);

                    String message = "<b>Phone</b><br/>" +
                            "Allow i-PjH make call and get contacts.<br/><br/>" +
                            "To enable this, click App Settings below and activate Phone under the Permissions menu.";
                    builder.setMessage(Html.fromHtml(message));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Opens this app's details page in system settings. Request code 101
                            // brings control back to onActivityResult.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                                }
                            });

                    builder.show();
                }
            }

            // Written after every branch of the not-granted path, so any later call that finds no
            // rationale goes to the settings dialog instead of requesting again.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0],true);
            editor.commit();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode){
            case 100:
                // Starts true only if results exist, so an empty array, as on a cancelled request,
                // counts as not permitted. Any non-granted entry then clears it.
                boolean allPermitted = grantResults.length > 0;
                for(int gResult : grantResults){
                    if(gResult != PackageManager.PERMISSION_GRANTED){
                        allPermitted = false;
                        break;
                    }
                }
                if(allPermitted){

                    // The number used is the one GetSecurity stored, not a value passed along with
                    // the request.
                    startCall(companyTelephone);
                }

                else {
                    //Ask again only if a rationale can still be shown for either permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)
                            ||
                            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)
                            ) {

                        //Show Information about why you need the permission

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(title);

                        String message = "Allow i-PjH make call and get contacts.";
                        builder.setMessage(message);
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Only CALL_PHONE is asked for this time, under the same code 100.
                                // If it is granted, the single result passes the check above and
                                // startCall runs.
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                            }
                        });
                        builder.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        builder.show();
                    }
                    else {
                        // Reached when neither permission can show a rationale anymore, so this
                        // method does not ask again.
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored. Returning from settings triggers a call only if CALL_PHONE
        // is now granted, and READ_PHONE_STATE is not rechecked here.
        if(requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED ){
                startCall(companyTelephone);
            }
        }

    }

    /**
     * Its own token and companyId fields shadow the fragment's. Inside the task, companyId is
     * whatever value onCreate passed in, which is the condo id.
     */
    private class GetSecurity extends AsyncTask<Void, Void, Void> {
        WebService service = new WebService();
        private final String action;
        private final String token;
        private final String companyId;

        GetSecurity(String action, String token, String companyId){
            this.action = action;
            this.token = token;
            this.companyId = companyId;
        }


        @Override
        protected Void doInBackground(Void... params) {

            // add parameters into request
            requestParams.put("sAction", action);
            // The parameters go into the fragment's shared requestParams before
            // invokeProjectService is called on this background thread.
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);

            // invoke api to get json data
            responseMap = service.invokeProjectService(requestParams);

            // parseBoolean returns true only for the text "true", ignoring case, so any other
            // value ends the load without data.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if(success){

                try {

                    // Each element overwrites the same fields, so with several elements the last
                    // one wins. An empty array leaves them unchanged while success stays true.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);

                        // getString throws if a key is missing. The fields already set keep their
                        // new values, the rest keep their old ones, and the catch below only logs.
                        companyName = obj.getString("CompanyName");
                        companyTelephone = obj.getString("CompanyTelephone");
                        companyEmail = obj.getString("CompanyEmail");
                        companyLogo = obj.getString("Logo");
                        companyAddress = obj.getString("CompanyAddress");
                        companyArea = obj.getString("CompanyArea");
                        companyPostcode = obj.getString("CompanyPostcode");
                        companyState = obj.getString("CompanyState");
                        companyCountry = obj.getString("CompanyCountry");
                        latitude = obj.getString("CompanyLatitude");
                        longitude = obj.getString("CompanyLongitude");
                        companyRegNo = obj.getString("CompanyNo");
                        companyNoSecGuard = obj.getString("CompanySecurityGuardNo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SecurityCompanyFragment", "Fail to catch json data. ");
                }
            }
            else{
                Log.e("SecurityCompanyFragment", "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, and writes into views found in
            // initViews, so it relies on onCreateView having run by then.
            if(success){
                // insert data into text views
                companyNameText.setText(companyName);
                companyTelephoneText.setText(companyTelephone);
                companyEmailText.setText(companyEmail);
                // Joins the parts into two lines. For example, "1 Main St", "Central", "50000",
                // "North", "Land" gives "1 Main St, Central" then "50000 North, Land". A null part
                // shows as "null" through string concatenation.
                String completeAddress = companyAddress+", "+companyArea+"\n"+companyPostcode+" "+companyState+", "+companyCountry;
                companyAddressText.setText(completeAddress);
                registrationNoText.setText(companyRegNo);
                noSecurityText.setText(companyNoSecGuard);
                callButton.setVisibility(View.VISIBLE);
                locationButton.setVisibility(View.VISIBLE);

                // start downloading company logo and display on image view
                new downloadCompanyLogo().execute();

                //Check coordinates and company phone availability
                try {
                    // Checks both a Java null and the text "null", which is what getString yields
                    // for a JSON null. Either one disables and dims the button.
                    if(companyTelephone == null || companyTelephone.equals("null")){
                        callButton.setEnabled(false);
                        callButton.setAlpha(0.5f);
                    }
                    // Disabling here keeps the location handler from parsing a null or "null"
                    // coordinate.
                    if(latitude == null || latitude.equals("null") ||
                            longitude == null || longitude.equals("null")
                            ){
                        locationButton.setEnabled(false);
                        locationButton.setAlpha(0.5f);
                    }
                }
                catch (Exception e){
                    Log.e("SecurityCompanyFragment", "Error :"+e.getMessage());
                }
            }

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Does no background work. It only uses AsyncTask's UI-thread hooks to show a progress bar,
     * start the image task, and then swap the views back.
     */
    public class downloadCompanyLogo extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Starts a separate task with the logo value and sets the default drawable right away.
            // What DownloadImageTask later puts into logoImage is up to that class.
            new DownloadImageTask(logoImage).execute(companyLogo);
            logoImage.setImageResource(R.drawable.default_security_logo);

            // The no-argument Handler binds to the current thread's looper, which is the main
            // thread here because onPostExecute runs there.
            Handler handler = new Handler();
            Runnable r= new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    logoImage.setVisibility(View.VISIBLE);
                }
            };
            // After a fixed 1000 ms, the progress bar is hidden and the logo is shown, whether or
            // not the image task has finished.
            handler.postDelayed(r, 1000);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar and hides the logo before onPostExecute, and the delayed
            // runnable later reverses both.
            progressBar.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.GONE);
        }
    }

}
