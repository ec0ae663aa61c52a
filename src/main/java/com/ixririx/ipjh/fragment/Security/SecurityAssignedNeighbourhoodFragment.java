/*
 * Shows the neighbourhoods (companies) assigned to a security user's company as a grid. On a pick,
 * it rewrites the session as a security admin for that neighbourhood and opens the bottom-menu
 * home. onCreate copies the session values into fields, reads the caller argument and starts
 * GetAssignedNeighbour at once, so the request can begin before onCreateView has built the grid.
 * The task fetches the list by security company id and loads each logo bitmap synchronously off
 * the UI thread. In onPostExecute it either fills the grid or, for an empty list, shows a dialog
 * that finishes the activity and saves the session again. The back button and a grid pick both
 * clear the back stack before replacing the frame with the home fragment.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomAssignedNeighbourhoodAdapter;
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

public class SecurityAssignedNeighbourhoodFragment extends Fragment {

    /**
     * This holds the last home fragment created by the back button or a grid pick.
     */
    Fragment fragment = null;

    private ImageButton backButton;

    /**
     * This is sent as sAction.
     */
    String actionName = "getSecurityAssignedCompanys";
    /**
     * One instance is shared by the task; its three keys are written in doInBackground.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray data;
    /**
     * The task appends to this list and the grid adapter is built over it; it is created once per
     * fragment instance.
     */
    ArrayList<HashMap<String, Object>> neighbourhoods = new ArrayList<>();
    /**
     * This shared loader fetches each logo synchronously inside the background task.
     */
    ImageLoader bitmapLoader = ImageLoader.getInstance();

    /**
     * These are copies of every session value. They are needed because the session is cleared
     * before saveFullSession writes a full set back.
     */
    private String token = "", userId = "", companyId = "", caller = "",
            companyIdentifier = "", companyName = "", cloudCompanyId = "",
            userType = "", companyLogo = "", condoId = "", username = "",
            userPhoto = "", companyType = "", companyPropertyType = "", userGender = "",
            userIdLicense = "", accountsInfo = "", accountCount = "", unitNo = "", lotNo = "",
            unitId = "", profileId = "";

    private GridView gridView;
    ProgressDialog progressDialog;
    private CustomAssignedNeighbourhoodAdapter adapter;

    private SessionManager session;

    // Pops every entry off the back stack, starting from the first one
    private void returnToHome() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping the first entry inclusively removes it and everything above it. Example:
            // with entries A, B, C, popping A inclusive leaves zero entries. An empty stack is
            // left untouched.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // The session is built on the application context rather than the activity.
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();

        username = user.get("username");
        token = user.get("token");
        // companyIdentifier and companyId both come from "companyid"; companyIdentifier is the
        // value sent as iSecurityCompanyId.
        companyIdentifier = user.get("companyid");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        condoId = user.get("condoid");

        userId = user.get("userid");
        companyId = user.get("companyid");
        cloudCompanyId = user.get("cloudcompanyid");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        userIdLicense = user.get("userIdLicense");
        accountsInfo = user.get("useraccountsinfo");
        accountCount = user.get("useraccountcount");
        unitNo = user.get("unitno");
        lotNo = user.get("lotno");
        unitId = user.get("unitid");
        profileId = user.get("profileid");

        Bundle b = getArguments();

        // The arguments must carry caller, which decides the back button's visibility in
        // onCreateView.
        caller = b.getString("caller");


        // The request starts from onCreate, so the list is fetched once for each creation of this
        // fragment.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetAssignedNeighbour(actionName, token, companyIdentifier).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_assigned_neighbourhood, container, false);

        // This keeps the soft keyboard hidden for the whole activity window while this screen is
        // up.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView tv_name = view.findViewById(R.id.tv_name);
        tv_name.setText(getResources().getString(R.string.txt_select_neighbourhood));

        backButton = view.findViewById(R.id.img_navigate_back);
        // Only a SecurityAdminHomeFragment caller shows the back button; SecurityAdminHomeActivity
        // and any other value hide it.
        switch (caller) {
            case "SecurityAdminHomeFragment":
                backButton.setVisibility(View.VISIBLE);
                break;
            case "SecurityAdminHomeActivity":
            default:
                backButton.setVisibility(View.GONE);
                break;
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //onPress Back button
                returnToHome();

                // The home is added only after returnToHome has emptied the stack, so it sits with
                // nothing beneath it to pop back to.
                fragment = new SecurityHomeBottomMenuFragment();
                getActivity().getSupportFragmentManager().beginTransaction().
                        replace(R.id.frame_container, fragment).
                        commit();


                // The bottom-menu home has no drawer.
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                // This undoes the closed lock that onCreateView placed on the drawer.
                if (drawer != null) drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

        gridView = view.findViewById(R.id.common_gridview);
        //set this drawerlayout fixing to LOCK_MODE_LOCKED_CLOSED
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        if (drawer != null) drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        return view;
    }

    /**
     * The assigned-neighbourhood list is fetched and decoded here, including a blocking logo load
     * per record, before the UI thread builds the grid.
     */
    private class GetAssignedNeighbour extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String companyId;

        GetAssignedNeighbour(String action, String token, String companyId) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // This companyId is the constructor value, which is the session's companyIdentifier.
            requestParams.put("iSecurityCompanyId", companyId);

            responseMap = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success == true) {
                try {
                    data = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObj = data.getJSONObject(i);

                        // These locals shadow the task's companyId and the outer fields, so each
                        // map gets the record's own values, not the session's.
                        String companyId = jsonObj.getString("CompanyId");
                        String companyName = jsonObj.getString("CompanyName");
                        String logo = jsonObj.getString("Logo");

                        // Each logo blocks this background thread until loaded. Example: 4 records
                        // mean 4 sequential loads before onPostExecute runs.
                        Bitmap bitmap = bitmapLoader.loadImageSync(logo);

                        HashMap<String, Object> map = new HashMap<String, Object>();

                        map.put("CompanyId", companyId);

                        map.put("CompanyName", companyName);
                        map.put("Logo", bitmap);

                        neighbourhoods.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SecurityAssignedNeighbourhood", "Fail to catch json data. ");
                }
            } else {
                Log.e("SecurityAssignedNeighbourhood", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // This closes the dialog opened in onPreExecute, including when the fragment is no
            // longer added.
            CommonUtilities.dismissProgressDialog();

            // A fragment no longer added (the screen left, or its activity recreated, while the list
            // loaded) shows nothing; a recreated screen loads the list again from its own onCreate.
            if (isAdded() && success) {
                // A successful reply with no records means no neighbourhood is assigned, so a
                // dialog is shown instead of the grid.
                if (data.length() <= 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage(getResources().getString(R.string.txt_no_neighbourhood_login_as_visitor))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getActivity().finish();

                                    SessionManager session = new SessionManager(getActivity());
                                    session.clearSession();

                                    // The same values read in onCreate are written back, so the
                                    // session returns with its original user type and condo id.
                                    // companyId here resolves to the task's field.
                                    session.saveFullSession(token, userId, companyId, cloudCompanyId,
                                            companyType, companyPropertyType,
                                            userType, username, userGender, userIdLicense,
                                            companyName, condoId, companyLogo, userPhoto,
                                            accountsInfo, accountCount, unitNo, unitId, profileId, lotNo);
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } else {
                    // No key-to-view mapping is passed, so drawing each cell is left to
                    // CustomAssignedNeighbourhoodAdapter itself.
                    adapter = new CustomAssignedNeighbourhoodAdapter(getActivity(), neighbourhoods, R.layout.grid_item_neighbourhood, new String[]{}, new int[]{});

                    adapter.notifyDataSetChanged();
                    gridView.setAdapter(adapter);
                    gridView.setTextFilterEnabled(true);

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // This returns the map at that position in the neighbourhoods list.
                            HashMap<String, Object> itemMap = (HashMap<String, Object>) adapter.getItem(position);

                            String companyIdSelected = (String) itemMap.get("CompanyId");
                            String companyNameSelected = (String) itemMap.get("CompanyName");

                            SessionManager session = new SessionManager(getActivity());
                            session.clearSession();

                            // The user type is forced to "SECADMIN" and the condo slot receives
                            // the picked CompanyId. Every other value, including companyName,
                            // comes from the onCreate copies.
                            session.saveFullSession(token, userId, companyIdentifier, cloudCompanyId,
                                    companyType, companyPropertyType,
                                    "SECADMIN", username, userGender, userIdLicense,
                                    companyName, companyIdSelected, companyLogo, userPhoto,
                                    accountsInfo, accountCount, unitNo, unitId, profileId, lotNo);

                            // As the back button does: the home opened over an empty stack.
                            returnToHome();
                            fragment = new SecurityHomeBottomMenuFragment();
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    replace(R.id.frame_container, fragment).
                                    commit();
                        }
                    });
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This runs on the UI thread before doInBackground, so the loading dialog covers the
            // whole fetch, logo loads included.
            String msg = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), msg);
        }
    }
}
