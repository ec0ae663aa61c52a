/*
 * Shows an account statement in a WebView and saves a copy of the same URL to the public Downloads
 * directory through the system DownloadManager. onCreate reads the session details and the "html"
 * and "FRAGMENT_FROM" arguments. onCreateView inflates the layout, wires the views and the back
 * button, and starts a one-second delay. After that delay the WebView gets its client and loads
 * the URL. The inner client queues the download when a page finishes, and it swaps the WebView for
 * the no-document layout when an error callback applies.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class EAccountStatementFragment extends Fragment {

    RequestParams helper = new RequestParams();

    private AVLoadingIndicatorView loadingIndicator;
    private WebView webView;
    private RelativeLayout noDocumentLayout;

    private ImageButton navigateBackButton;
    private TextView hostNameView;
    private String fragmentFrom = "";

    private SessionManager sessionManager;
    /**
     * Filled in onCreate from the session's user map, keyed by "token", "usertype", "userid",
     * "username", "condoid" and "companyid".
     */
    private String token = "", userId = "", userName = "", userType = "", companyId, condoId;
    private String htmlUrl = "", fileName = "";
    /**
     * Set to true by each error callback that gets past its own checks, and never reset in this
     * class.
     */
    private boolean hasError = false;

    private final String logTag = "EAccountStatementFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d(logTag, "usertype: " + userType);

        // Without arguments htmlUrl stays empty, so the delayed load gets an empty URL and
        // onPageFinished derives an empty file name from it.
        Bundle bundle = getArguments();
        if (bundle != null){
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            htmlUrl = bundle.getString("html");
            Log.d(logTag, "bundle: " + bundle + fragmentFrom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_e_account_statement, container, false);
        initViews(view);
        setBackClickListener();
        return view;
    }

    public void initViews(View v){

        navigateBackButton = v.findViewById(R.id.img_navigate_back);
        hostNameView = v.findViewById(R.id.tv_host_name);
        loadingIndicator = v.findViewById(R.id.loading_indicator);
        webView = v.findViewById(R.id.wv_account_statement);
        noDocumentLayout = v.findViewById(R.id.rl_no_document);

        // A wide viewport with overview mode starts a page wider than the screen zoomed out to
        // fit. Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        hostNameView.setText(getResources().getString(R.string.txt_account_statement));

        // The loader shows for a fixed 1000 ms, whatever the network does. It is hidden before
        // loadUrl runs, so the real page load shows no indicator.
        CommonUtilities.showLoader(loadingIndicator);
        // A Handler built without a Looper uses the current thread's looper. This is the main
        // thread here, so the runnable may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                CommonUtilities.hideLoader(loadingIndicator);
                // The client is attached only inside the delayed runnable, so its callbacks exist
                // just for this load.
                webView.setWebViewClient(new myWebViewClient());
                webView.loadUrl(htmlUrl);

                // Made visible right after the load starts. An error callback that arrives later
                // hides it again and shows the no-document layout instead.
                webView.setVisibility(View.VISIBLE);
                noDocumentLayout.setVisibility(View.GONE);

            }
        }, 1000);
    }

    /**
     * Back pops the hosting activity's fragment back stack, returning to whatever screen added
     * this fragment.
     */
    public void setBackClickListener(){

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    public class myWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(logTag, "onpagefinished");

            // Takes the text between the last '/' and the last '.' of htmlUrl, so
            // ".../docs/stmt_01.pdf" gives "stmt_01" with the extension dropped. If the URL has no
            // '.' after its last '/', the name runs to the end of the URL.
            int nameStart = htmlUrl.lastIndexOf('/') + 1;
            int nameEnd = htmlUrl.lastIndexOf('.');
            fileName = htmlUrl.substring(nameStart, nameEnd < nameStart ? htmlUrl.length() : nameEnd);
            Log.d(logTag, "file name: " + fileName);

            // Both the existence check and the download destination below use this same Downloads
            // path and fileName. Changing one without the other would break the duplicate check.
            String downloadedFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;
            File file = new File(downloadedFilePath);

            // onPageFinished can fire more than once per load, for example after redirects. Only
            // this check keeps it from queueing duplicate downloads, and only once an earlier
            // download has finished writing the file. A page that finishes after the user has left
            // the screen (the fragment no longer added) queues nothing.
            if(!file.exists() && isAdded()) {

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(htmlUrl));
                // The public Downloads directory is created first, because
                // setDestinationInExternalPublicDir below writes the file straight into it.
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs(); // have to create the directory manually first

                request.allowScanningByMediaScanner();
                // The system notification stays visible during the download and remains after it
                // completes. The fragment itself shows only the toast below.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                // Get download service and enqueue request
                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                // The id returned by enqueue is not kept, so this class neither tracks progress
                // nor reacts to completion.
                manager.enqueue(request);

                Toast.makeText(getActivity(), getResources().getString(R.string.txt_document_downloading), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The no-document layout replaces the WebView only for a failure of the page itself.
            Log.d(logTag, "onreceivederror");
            // A sub-resource of the page (an image, a style sheet) failing leaves the page shown.
            if (!request.isForMainFrame()) return;
            hasError = true;
            if (hasError ) {
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * An HTTP error status of the page itself hides the document; one for a sub-resource of
         * the page leaves it shown.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.d(logTag, "onreceivedhttperror");
            if (!request.isForMainFrame()) return;
            hasError = true;
            if (hasError ) {
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Unlike the other two error callbacks, this one does not check the main frame. An SSL
            // error on any request hides the document.
            Log.d(logTag, "onreceivedsslerror");
            hasError = true;
            if (hasError ) {
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }

    }
}
