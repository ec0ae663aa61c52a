/*
 * Lets a signed-in user pick which login profile to enter, resident or committee, after loading
 * that user's roles from the server. onCreate reads the stored session and, if the network and
 * device checks pass, runs GetProfileRole. GetProfileRole fills roleMaps and roleCount off the
 * main thread, then shows one card per role group on the main thread. A tap on a card walks
 * roleMaps, rewrites the session with the chosen role through saveSession, and opens the matching
 * home screen. DownloadProfilePhotoTask loads the company logo into a card's image.
 */
package com.ixririx.ipjh.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ChooseLoginProfileActivity extends AppCompatActivity {
    private LinearLayout residentLayout, committeeLayout;
    private ImageView residentImage, committeeImage;
    private TextView residentTitle, committeeTitle, residentCompanyName, committeeCompanyName;
    private Intent nextIntent;

    private SessionManager sessionManager;
    /**
     * Copied from the stored session in onCreate and written back unchanged by saveSession, except
     * for the role.
     */
    private String token, username, userId, companyId, companyName, userType, companyLogo, companyType, companyPropertyType, userAccountsInfo, userAccountCount, userGender, userIdLicense, condoId;
    /**
     * unitNumber, floor and roomNumber are never set here, so saveSession always stores them as
     * empty strings.
     */
    private String unitNumber = "";
    private String floor = "";
    private String roomNumber = "";
    private String profileId;
    private String userPhoto;
    /**
     * Written by GetProfileRole in the background and read in its onPostExecute; AsyncTask runs
     * onPostExecute after doInBackground, so the values are in place when read.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSucceeded;
    JSONArray profileRoles;
    /**
     * Hold only the last parsed role's company name and logo, so every card shows the values from
     * the final entry of the response.
     */
    private String companyNameFromRole;
    private String logoFromRole;
    /**
     * Counts the roles added to roleMaps and bounds every loop over it, so it always equals
     * roleMaps.size().
     */
    private int roleCount = 0;

    ArrayList<HashMap<String, String>> roleMaps = new ArrayList<HashMap<String, String>>();

    private String logTag = "VisitorHomeActivity";
    private String actionName = "getLoginProfileRoles";

    /**
     * A single shared RequestParams that doInBackground fills before each call.
     */
    RequestParams request = new RequestParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_role);

        CommonUtilities.setOrientationByScreenSize(this);

        sessionManager = new SessionManager(getApplicationContext());

        HashMap<String, String> userDetailsMap = sessionManager.getUserDetails();

        username = userDetailsMap.get("username");
        userGender = userDetailsMap.get("usergender");
        userIdLicense = userDetailsMap.get("userIdLicense");
        token = userDetailsMap.get("token");
        companyId = userDetailsMap.get("companyid");
        companyName = userDetailsMap.get("companyname");
        userType = userDetailsMap.get("usertype");
        companyLogo = userDetailsMap.get("companylogo");
        condoId = userDetailsMap.get("condoid");
        userId = userDetailsMap.get("userid");
        companyType = userDetailsMap.get("companytype");
        companyPropertyType = userDetailsMap.get("companypropertytype");
        userPhoto = userDetailsMap.get("userphoto");
        userAccountsInfo = userDetailsMap.get("useraccountsinfo");
        userAccountCount = userDetailsMap.get("useraccountcount");
        profileId = userDetailsMap.get("profileid");

        residentLayout = (LinearLayout) findViewById(R.id.linear_resident);
        committeeLayout = (LinearLayout) findViewById(R.id.linear_committee);
        residentTitle = (TextView) findViewById(R.id.tv_resident);
        committeeTitle = (TextView) findViewById(R.id.tv_committee);
        residentImage = (ImageView) findViewById(R.id.img_resident);
        committeeImage = (ImageView) findViewById(R.id.img_committee);
        residentCompanyName = (TextView) findViewById(R.id.tv_company_name_resident);
        committeeCompanyName = (TextView) findViewById(R.id.tv_company_name_committee);

        // Both checks must pass before the roles request starts; otherwise the loading dialog is
        // dismissed and a message is shown, and no card ever becomes visible.
        if (CommonUtilities.isNetworkAvailable(ChooseLoginProfileActivity.this)) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetProfileRole(actionName, token, userId).execute();

                // Reset only when the request actually starts.
                CommonUtilities.pendingLogout = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ChooseLoginProfileActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ChooseLoginProfileActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }

        // Listeners are attached even when no request was made; with roleCount still 0, their
        // loops do nothing.
        setClickListeners();
    }

    /**
     * Fetches the user's login profile roles and turns each entry of the response's data array
     * into a one-key map under UserRole.
     */
    private class GetProfileRole extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action;
        private final String token;
        private final String userId;

        GetProfileRole(String action, String token, String userId) {
            this.webService = new WebService();
            this.action = action;
            this.token = token;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(ChooseLoginProfileActivity.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The action name, session token and company user id are the only parameters sent.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iCompanyUserId", userId);

            responseMap = webService.invokeProjectService(request);

            // Boolean.parseBoolean is true only for the text "true", ignoring case; any other
            // value of success counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {
                try {
                    profileRoles = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < profileRoles.length(); i++) {
                        JSONObject jObject = profileRoles.getJSONObject(i);

                        // getString throws JSONException if a key is missing, which ends the loop,
                        // but the roles already added stay in roleMaps and roleCount.
                        String userRole = jObject.getString("UserRole");
                        companyNameFromRole = jObject.getString("CompanyName");
                        logoFromRole = jObject.getString("Logo");

                        HashMap<String, String > roleMap = new HashMap<String, String>();
                        roleMap.put("UserRole", userRole);
                        roleMaps.add(roleMap);

                        roleCount ++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else Log.e(logTag, "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Nothing is shown on failure; the loading dialog is still dismissed above.
            if (requestSucceeded) {
                for (int i = 0; i < roleCount; i++) {
                    final HashMap<String, String> roleMap = roleMaps.get(i);

                    String userRole = roleMap.get("UserRole");

                    // Roles other than these four match no case and show no card.
                    switch (userRole) {
                        case "RESIDENT":
                        case "RESIDENTOWNER":

                            residentCompanyName.setText(companyNameFromRole);

                            // The branch depends on the session's companyLogo, while the image
                            // that is downloaded is logoFromRole.
                            if (!companyLogo.equals("")) {
                                new DownloadProfilePhotoTask(residentImage).execute(logoFromRole);
                            } else {
                                // The if/if-else pair gives LANDED the landed icon; HIGHRISE, and
                                // any other value, ends with the highrise icon, because the else
                                // runs whenever the value is not LANDED.
                                if (companyPropertyType.equals("HIGHRISE"))
                                    residentImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                                if (companyPropertyType.equals("LANDED"))
                                    residentImage.setImageResource(R.drawable.icn_neighbourhood_landed);
                                else
                                    residentImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                            }

                            // RESIDENT gets the resident title; RESIDENTOWNER gets the unit owner
                            // title.
                            if (userRole.equals("RESIDENT"))
                                residentTitle.setText(getResources().getString(R.string.txt_role_resident));
                            else
                                residentTitle.setText(getResources().getString(R.string.txt_role_unit_owner));

                            residentLayout.setVisibility(View.VISIBLE);

                            break;
                        case "STAFF":
                        case "OWNER":
                            committeeCompanyName.setText(companyNameFromRole);

                            if (!companyLogo.equals("")) {
                                new DownloadProfilePhotoTask(committeeImage).execute(logoFromRole);
                            } else {
                                if (companyPropertyType.equals("HIGHRISE"))
                                    committeeImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                                if (companyPropertyType.equals("LANDED"))
                                    committeeImage.setImageResource(R.drawable.icn_neighbourhood_landed);
                                else
                                    committeeImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                            }

                            // STAFF is labelled admin and OWNER master admin.
                            if (userRole.equals("STAFF"))
                                committeeTitle.setText(getResources().getString(R.string.txt_role_admin));
                            if (userRole.equals("OWNER"))
                                committeeTitle.setText(getResources().getString(R.string.txt_role_master_admin));

                            committeeLayout.setVisibility(View.VISIBLE);

                            break;
                    }
                }
            }
        }
    }

    /**
     * Left empty, so the back key does nothing and the user has to choose a profile.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The two cards match different roles: resident covers RESIDENT and RESIDENTOWNER, committee
     * covers STAFF and OWNER.
     */
    private void setClickListeners() {
        residentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first matching entry in roleMaps saves the session and starts the home
                // screen, and the loop ends there.
                for (int i = 0; i < roleCount; i++) {
                    final HashMap<String, String> roleMap = roleMaps.get(i);

                    String userRole = roleMap.get("UserRole");

                    switch (userRole) {
                        case "RESIDENT":
                            // The matched role is saved before the home screen starts.
                            saveSession(userRole);

                            nextIntent = new Intent(ChooseLoginProfileActivity.this, ResidenceHomeActivityBM.class);
                            startActivity(nextIntent);
                            finish();

                            return;
                        case "RESIDENTOWNER":
                            saveSession(userRole);

                            nextIntent = new Intent(ChooseLoginProfileActivity.this, ResidenceHomeActivityBM.class);
                            startActivity(nextIntent);
                            finish();

                            return;
                    }
                }
            }
        });

        committeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < roleCount; i++) {
                    final HashMap<String, String> roleMap = roleMaps.get(i);

                    String userRole = roleMap.get("UserRole");

                    // Each case uses break, which leaves only the switch; the loop itself goes on
                    // through the remaining roles.
                    switch (userRole) {
                        case "STAFF":
                            saveSession(userRole);

                            nextIntent = new Intent(ChooseLoginProfileActivity.this, CommitteeHomeActivityBM.class);
                            startActivity(nextIntent);
                            finish();

                            break;
                        case "OWNER":
                            // owners of a partner company don't open the committee home
                            if (!companyType.equalsIgnoreCase("PARTNER")) {
                                saveSession(userRole);

                                nextIntent = new Intent(ChooseLoginProfileActivity.this, CommitteeHomeActivityBM.class);
                                startActivity(nextIntent);
                                finish();
                            }

                            break;
                    }
                }
            }
        });
    }

    /**
     * Clears the stored session, then saves it again with the same values read in onCreate and
     * only userRole replaced; the fourth argument is always an empty string.
     */
    private void saveSession(String userRole) {
        SessionManager sessionManager = new SessionManager(ChooseLoginProfileActivity.this);
        sessionManager.clearSession();
        sessionManager.saveFullSession(token, userId, companyId, "", companyType, companyPropertyType, userRole, username, userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto, userAccountsInfo, userAccountCount, unitNumber, floor, profileId, roomNumber);
    }

    /**
     * Loads an image from a path or URL into the ImageView it was built with, and falls back to a
     * default drawable if the load fails.
     */
    public class DownloadProfilePhotoTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView = null;
        Bitmap bitmap = null;

        public DownloadProfilePhotoTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... paths) {
            String photoPath = paths[0];
            // Universal Image Loader blocks until the image is loaded, caches it in memory and on
            // disk, and applies EXIF orientation; it returns null if loading fails.
            bitmap = ImageLoader.getInstance().loadImageSync(photoPath, new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build());

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // this.bitmap and result refer to the same object, so this tests whether the load
            // succeeded.
            if (this.bitmap != null) {
                // Scaled to exactly 1000 by 1000 pixels, so a non-square logo is stretched: for
                // example, 500x250 becomes 1000x1000.
                Bitmap bRescaledBitmap = Bitmap.createScaledBitmap(result, 1000, 1000, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bRescaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                imageView.setImageBitmap(bRescaledBitmap);
            }
            else
                imageView.setImageResource(R.drawable.default_background);
        }
    }
}
