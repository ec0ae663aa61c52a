/*
 * Shows a page in a WebView under a title, both taken from arguments, and decides for each link
 * whether it loads in place. Links to the portal.example domain always load in the WebView. For
 * other links, guard user types may stay only on the first page they reach. Every other user gets
 * the link opened by an external viewer, and the back stack is cut back to one entry. The user
 * type comes from the session when logged in and otherwise stays "".
 */
package com.ixririx.ipjh.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

public class WebviewFragment extends Fragment {

    private String userType = "", url = "", title = "", lastUrl = "", languageCode, fragmentFrom = "";
    private TextView titleView;
    private SharedPreferences preferences;

    /**
     * Pops the entry at index level and everything above it, leaving level entries. Example: with
     * 3 entries and level 1, entries 1 and 2 are popped and 1 remains. Nothing happens when the
     * count is at most level.
     */
    private void popBackStackTo(int level) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > level) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(level).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A missing key keeps the "" default.
        url = bundle.getString("url", url);
        title = bundle.getString("title", title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_webview, container, false);

        preferences = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        SessionManager sessionManager = new SessionManager(getActivity());
        // When nobody is logged in, userType stays "", so the link check below takes the
        // external-viewer branch.
        if (sessionManager.isLoggedIn()) {
            userType = sessionManager.getUserDetails().get("usertype");
        }

        titleView = (TextView) view.findViewById(R.id.tv_name);
        titleView.setText(title);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("WebviewFragment", "bundle: " + bundle);
        }

        ((ImageButton) view.findViewById(R.id.img_navigate_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        languageCode = preferences.getString("languageCode", "");

        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().getJavaScriptEnabled();
        // Routes every link click through the rule below instead of the default handling.
        webView.setWebViewClient(new myWebViewClient());

        webView.loadUrl(url);

        return view;
    }

    private class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Null for URIs without a host, such as a mailto link; those skip the own-site check.
            String host = uri.getHost();

            // Own site stays inside the WebView
            if (host != null && (host.equals("portal.example") || host.endsWith(".portal.example"))){
                return false;
            }

            // Guards stay on the first page; other users open links externally
            if (userType.equalsIgnoreCase("SECGUARD") || userType.equalsIgnoreCase("SECGUARDHS")) {
                // The first link a guard follows is recorded and loads, and the same URL may load
                // again. Any different URL returns true, which cancels the load and opens nothing.
                // Example: after "a" loads, "a" loads again and "b" is blocked.
                if (lastUrl.isEmpty()) {
                    lastUrl = url;
                    return false;
                } else if (lastUrl.equals(url)) {
                    lastUrl = url;
                    return false;
                } else {
                    return true;
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                // Keeps only the first back-stack entry, so going back does not return to this
                // page.
                popBackStackTo(1);

                return true;

            }
        }
    }
}
