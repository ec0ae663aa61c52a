/*
 * Shows the terms of use in a WebView, with a title and a back button that pops the activity's
 * back stack. When a user is logged in, their session details are copied into fields, and the
 * stored language code and any FRAGMENT_FROM argument are read as well; none of these values
 * change which page is loaded.
 */
package com.ixririx.ipjh.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class TermsOfUseFragment extends Fragment {

    private TextView titleView;
    private String companyLogo;
    private String companyName;
    private String token;
    private String userId;
    private String userType = "";
    private String companyId;
    private String companyType;
    private String userPhoto;
    private String condoId;
    private String username;
    private String fromFragment = "";
    private SharedPreferences preferences;
    private String languageCode;
    private final String logTag = "TermsOfUseFragment";

    public TermsOfUseFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_common_webview, container, false);
        preferences = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", 0); // 0 - for private mode

        SessionManager session = new SessionManager(getActivity());
        // If no one is logged in, every session field stays null and userType keeps its empty
        // default.
        if (session.isLoggedIn()) {

            HashMap<String, String> user = session.getUserDetails();

            username = user.get("username");
            token = user.get("token");
            companyId = user.get("companyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            condoId = user.get("condoid");
            userId = user.get("userid");
            companyType = user.get("companytype");
            userPhoto = user.get("userphoto");
        }

        titleView = (TextView) rootView.findViewById(R.id.tv_name);
        titleView.setText(getString(R.string.txt_term_of_use));


        Bundle bundle = getArguments();
        if (bundle != null) {
            // fromFragment keeps its empty default when no arguments were set.
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d(logTag, "bundle: " + bundle);
        }

        ImageButton img_back_btn = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        img_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent entry from the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        // Falls back to an empty string when no languageCode has been saved under iPjHAppPref.
        languageCode = preferences.getString("languageCode", "");

        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        webView.loadUrl("https://www.app-portal.example/terms");
        // Zoom, a wide viewport and overview mode together let a page wider than the screen open
        // zoomed out so its full width fits.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript is enabled so that scripts on the loaded page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().getJavaScriptEnabled();

        return rootView;
    }

}
