/*
 * Shows the security guard's home screen, sets its toolbar and logo from the company record
 * fetched from the web service, and routes four buttons to the visitor, directory, walk-in and QR
 * scan screens. onCreate reads the token and condo id from the saved session, and onCreateView
 * uses them to start GetCompanyDetail once the network and device checks pass. The task writes its
 * parsed results into fields of the outer fragment on a background thread, and onPostExecute then
 * reads them on the UI thread to update the views.
 */
package com.ixririx.ipjh.fragment.Security;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment;
import com.ixririx.ipjh.fragment.ScanQRcodeFragment2;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadImageTask;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class SecurityHomeFragment extends Fragment
{
    private String token;
    private String condoId;
    private String userType;

    private TextView toolbarTitleView;
    private TextView companyNameView;
    private ImageView logoView;
    private TextView propertyTypeView;
    private ImageView toolbarIconButton;
    private ProgressBar progressBar;

    private String companyName;
    private String logoUrl;
    private String propertyType;

    /**
     * Shared between GetCompanyDetail's background work and its UI callbacks; AsyncTask makes the
     * writes in doInBackground visible to onPostExecute.
     */
    HashMap<String, Object> responseData;
    JSONArray dataArray;
    Boolean requestSucceeded;
    String getCompanyAction = "getCompany";
    /**
     * One instance for the fragment's life, so each new task overwrites the same three keys rather
     * than building fresh parameters.
     */
    RequestParams requestParams = new RequestParams();

    Fragment selectedFragment = null;

    /**
     * Caches the session values before any view exists, so onCreateView can pass them straight to
     * the request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.token = user.get("token");
        this.condoId = user.get("condoid");
        this.userType = user.get("usertype");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_security_home, container, false);

        toolbarTitleView = (TextView) rootView.findViewById(R.id.toolbar_title);
        // Cleared here and filled with the company name only when the fetch succeeds.
        toolbarTitleView.setText("");

        toolbarIconButton = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        toolbarIconButton.setVisibility(View.GONE);

        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // The drawer belongs to the hosting activity, not this layout, so it is looked up there
        // and unlocked for this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        companyNameView = (TextView) rootView.findViewById(R.id.tv_company_name);
        propertyTypeView = (TextView) rootView.findViewById(R.id.tv_company_property_type);
        logoView = (ImageView) rootView.findViewById(R.id.img_logo);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);

        // Only with a network and a compatible device is the request sent; either failure
        // dismisses any open progress dialog and shows a non-blocking message instead.
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isDeviceCompatible())
            {
                // The condo id goes in as the constructor's ownerId and is sent as iCompanyId, so
                // the condo id is the key for the company lookup.
                new GetCompanyDetail(getCompanyAction, this.token, this.condoId).execute();
                // Cleared only on the path that actually starts the request.
                CommonUtilities.pendingLogout = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(),
                        getResources().getString(R.string.lost_connection_to_host), false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(),
                    getResources().getString(R.string.no_internet_connection), false);
        }

        LinearLayout btnVisitor = (LinearLayout)rootView.findViewById(R.id.btn_visitor);
        btnVisitor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectedFragment = new TabVisitorFragment();

                if (selectedFragment != null)
                {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, selectedFragment)
                            .commit();
                }
            }
        });

        LinearLayout btnDirectory = (LinearLayout)rootView.findViewById(R.id.btn_directory);
        btnDirectory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectedFragment = new NeighbourhoodDirectoryFragment();

                if (selectedFragment != null)
                {
                    Bundle bundle = new Bundle();
                    // Tells the directory screen which fragment opened it.
                    bundle.putString("FRAGMENT_FROM", "SecurityHomeFragment");
                    selectedFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, selectedFragment)
                            .commit();
                }

            }
        });

        LinearLayout btnWalkin = (LinearLayout)rootView.findViewById(R.id.btn_walkin);
        btnWalkin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Like the visitor and directory buttons, this replaces the whole container
                // without a back stack entry, so Back cannot pop to this screen.
                selectedFragment = new RegisterWalkInVisitorNew1();

                if (selectedFragment != null)
                {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, selectedFragment)
                            .commit();
                }
            }
        });

        LinearLayout btnSwitch = (LinearLayout)rootView.findViewById(R.id.btn_switch);
        btnSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Fragment scanQrFrag;

                // From API level M up the scanner is ScanQRcodeFragment2; older devices get
                // ScanQRcodeFragment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // build version android 6.0
                {
                    scanQrFrag = new ScanQRcodeFragment2();
                }
                else
                {
                    scanQrFrag = new ScanQRcodeFragment();
                }

                // Unlike the other buttons, this hides this fragment and adds the scanner on a
                // named back stack entry, so Back removes the scanner and shows this screen again
                // with its views and loaded company data kept.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .hide(SecurityHomeFragment.this)
                        .add(R.id.frame_container, scanQrFrag)
                        .addToBackStack("ScanQrCode")
                        .commit();
            }
        });

        return rootView;
    }

    /**
     * Fetches the company record for the condo and applies name and logo to the outer fragment's
     * views; runs once per onCreateView that passes the checks.
     */
    private class GetCompanyDetail extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();

        private final String companyId;
        private final String action;
        private final String token;

        GetCompanyDetail(String action, String token, String ownerId)
        {
            this.action = action;
            this.token = token;
            this.companyId = ownerId;
        }

        /**
         * Runs on the UI thread before the request, showing the spinner in place of the logo until
         * onPostExecute decides what to show.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // put replaces any value left from an earlier run on the shared params object.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);

            responseData = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for the text "true" in any letter case; any other
            // success value makes the request count as failed.
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSucceeded)
            {
                // if request succeed status then continue to read the json data
                try
                {
                    // Only the first element of the data array is used. An empty array makes
                    // getJSONObject throw, and the request then counts as failed.
                    dataArray = new JSONArray(responseData.get("data").toString());

                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    // A missing key makes getString throw JSONException, which the catch below
                    // turns into a failed request.
                    companyName = jsonObject.getString("CompanyName");
                    propertyType = jsonObject.getString("PropertyType");
                    logoUrl = jsonObject.getString("Logo");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("NeighbourInformation","Fail to catch json data. ");
                    // Marking failure here keeps onPostExecute from reading fields this run never
                    // set.
                    requestSucceeded = false;
                }
            }
            else
            {
                Log.e("NeighbourInformation","Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // On failure nothing is changed, so the spinner from onPreExecute stays visible and
            // the logo stays hidden.
            if (requestSucceeded)
            {
                toolbarTitleView.setText(companyName);

                // A non-empty Logo value is downloaded; an empty one falls back to a bundled icon
                // chosen by property type.
                if (!logoUrl.equals(""))
                {
                    new DownloadImageTask(logoView).execute(logoUrl);
                    // The Handler is created on the UI thread, so after a fixed 1000 ms it swaps
                    // the spinner for the logo view whether or not the download has finished by
                    // then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            logoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);

                    if (propertyType.equals("HIGHRISE"))
                    {
                        logoView.setImageResource(R.drawable.icn_neighbourhood_highrise);
                    }

                    // LANDED gets the landed icon; any other value, HIGHRISE included, ends with
                    // the highrise icon, because the else branch sets it again.
                    if (propertyType.equals("LANDED"))
                    {
                        logoView.setImageResource(R.drawable.icn_neighbourhood_landed);
                    }
                    else
                    {
                        logoView.setImageResource(R.drawable.icn_neighbourhood_highrise);
                    }
                }
            }
        }
    }
}
