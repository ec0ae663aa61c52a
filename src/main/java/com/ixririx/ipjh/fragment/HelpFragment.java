/*
 * Shows the help web page for the signed-in user's role and language in a WebView. onCreateView
 * reads the session and the stored language code, then maps the user type to one of four help
 * groups. It builds the help URL from that group and the language and loads it with zoom, wide
 * viewport and JavaScript turned on. The back button pops this fragment off the back stack.
 */
package com.ixririx.ipjh.fragment;

import android.content.Context;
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

public class HelpFragment extends Fragment {

    private final String tag = "HelpFragment";
    private TextView titleView;
    SharedPreferences sharedpreferences;
    private String languageCode, userType ="", username, companyId,
            companyName, userId, companyLogo, userPhoto, token, companyType, condoId;

    private String helpUserType;
    private String fromFragment = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_common_webview, container, false);

        // languageCode comes from this preference file; a missing key leaves the sLang parameter
        // empty.
        sharedpreferences = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);


        SessionManager session = new SessionManager(getActivity());
        // When nobody is logged in, userType stays empty, so no case in the switch below matches.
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

        //region <<Set Title>>
        titleView = (TextView) rootView.findViewById(R.id.tv_name);
        titleView.setText(getString(R.string.txt_help));
        //endregion

        Bundle bundle = this.getArguments();
        if (bundle != null){
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d(tag, "bundle: " + bundle);
        }

        //region <<Back Button>>
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        //endregion

        languageCode = sharedpreferences.getString("languageCode", "");

        // Several user types share one help group. A type not listed leaves helpUserType null,
        // which the concatenation below writes into the URL as the text null.
        switch (userType) {
            case "STAFF":
            case "COMMITTEE":
            case "OWNER":
                helpUserType = "MANAGEMENT";
                break;
            case "VISITOR":
                helpUserType = "VISITOR";
                break;
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                helpUserType = "SECURITY";
                break;
            case "RESIDENT":
            case "RESIDENTOWNER":
                helpUserType = "RESIDENT";
                break;
        }

        String urlHelp = "https://www.help-portal.example/mobile/help?sUserType="+helpUserType+"&sLang="+languageCode;

        WebView mywebview = rootView.findViewById(R.id.webView);
        mywebview.loadUrl(urlHelp);
        // Zoom, wide viewport and overview mode let the page open scaled to the screen width and
        // be zoomed afterwards.
        mywebview.getSettings().setSupportZoom(true);
        mywebview.getSettings().setUseWideViewPort(true);
        mywebview.getSettings().setLoadWithOverviewMode(true);

        //enabling JS for help website
        mywebview.getSettings().setJavaScriptEnabled(true);
        mywebview.getSettings().getJavaScriptEnabled();

        return rootView;
    }
}
