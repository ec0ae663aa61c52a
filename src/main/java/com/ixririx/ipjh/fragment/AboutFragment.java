/*
 * Shows the about page in a WebView. The page address carries the sLang query parameter, taken
 * from languageCode in shared preferences, and the back button pops the fragment back stack.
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

public class AboutFragment extends Fragment {

    private final String tag = "AboutFragment";

    private SharedPreferences prefs;
    private TextView nameText;
    private String fromFragment = "";
    private String languageCode;

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_common_webview, container, false);
        prefs = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        nameText = v.findViewById(R.id.tv_name);
        nameText.setText(getString(R.string.txt_about_us));

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // getString returns null when FRAGMENT_FROM is missing, which replaces the empty
            // default.
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d(tag, "bundle: " + bundle);
        }
        ImageButton backbtn = v.findViewById(R.id.img_navigate_back);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen only if this fragment was added with
                // addToBackStack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // A missing preference gives an empty sLang value in the URL.
        languageCode = prefs.getString("languageCode", "");

        String url = "https://www.resident-app.example/mobile/aboutus?sLang=" + languageCode;
        WebView webView = v.findViewById(R.id.webView);
        webView.loadUrl(url);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Lets the loaded page run JavaScript. Zoom, wide viewport and overview mode let the page
        // scale to fit the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().getJavaScriptEnabled();
        return v;
    }

}
