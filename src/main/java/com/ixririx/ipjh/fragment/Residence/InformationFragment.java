/*
 * Shows the app's version name and the device's Android release, and gives a back button that
 * returns to the screen named in the FRAGMENT_FROM argument. onCreate copies the session's user
 * details into fields when the user is logged in, and it reads the argument. onCreateView binds
 * the views, fills in the texts and wires the back button.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.MoreUserMenuFragment;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class InformationFragment extends Fragment {

    private ImageButton backButton;
    private TextView androidVersionText;
    private TextView appVersionText;
    private TextView hostNameText;

    private String username;
    private String userType = "", companyId;
    private String userPhoto;
    Boolean loggedIn = false;
    private String companyName;
    private String companyLogo;
    private String companyType;
    private String companyPropertyType;
    private String condoId;
    private String userGender;
    private String userId;
    private String token;

    private String fragmentFrom = "";

    RequestParams requestParams = new RequestParams();

    public InformationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session Manager
        SessionManager session = new SessionManager(getActivity());
        // When nobody is logged in, the session fields keep their defaults: null, or the empty
        // string for userType.
        if (session.isLoggedIn()) {
            loggedIn = true;

            // get user data from session
            HashMap<String, String> user = session.getUserDetails();

            username = user.get("username");
            userGender = user.get("usergender");
            token = user.get("token");
            companyId = user.get("companyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            condoId = user.get("condoid");
            userId = user.get("userid");
            companyType = user.get("companytype");
            companyPropertyType = user.get("companypropertytype");
            userPhoto = user.get("userphoto");

        }
        Bundle bundle = getArguments();

        // Without arguments fragmentFrom stays empty, so the back button matches neither screen
        // and does nothing.
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
        }

        Log.d("InformationFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_information, container, false);

        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        androidVersionText = (TextView) rootView.findViewById(R.id.tv_android_version);
        appVersionText = (TextView) rootView.findViewById(R.id.tv_application_version);
        hostNameText    = (TextView) rootView.findViewById(R.id.tv_host_name);
        backButton   = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        // The header TextView shows the information title string.
        hostNameText.setText(getResources().getString(R.string.txt_information));

        //Display the current android version and application version
        showVersionInfo();
        setupBackButton();

        return rootView;
    }

    /**
     * To get and show android version info from android system and app version from package.
     */
    public void showVersionInfo(){
        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // For example, versionName "2.1" shows as the app-version label followed by ": V2.1".
            appVersionText.setText(getResources().getString(R.string.txt_app_version)+": "+"V"+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version text keeps its layout default and the
            // Android version is still set below.
            e.printStackTrace();
        }

        String androidVersion = android.os.Build.VERSION.RELEASE;
        androidVersionText.setText(getResources().getString(R.string.txt_android_version)+": "+androidVersion);
    }

    /**
     * Sets the back button to return to the fragment this screen was opened from.
     */
    public void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment mFragment = null;
                // Matches only these two names, ignoring case; any other value returns without
                // navigating.
                if (fragmentFrom.equalsIgnoreCase("ProfileFragment")) {
                    mFragment = new ProfileFragment();
                } else if (fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment")) {
                    mFragment = new MoreUserMenuFragment();
                } else {
                    return;
                }
                // Replaces frame_container without addToBackStack, so the system back key does not
                // return to this screen.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, mFragment)
                        .commit();
            }
        });
    }
}
