/*
 * Shows one unit's handover form in a WebView and lets the user save and open a printable PDF of
 * it. onCreate reads the login session and the fragment arguments. onCreateView builds the views
 * and loads formLink into the WebView. The download button goes straight to downloadPdf on API 33
 * and above, and otherwise goes through requestStoragePermission and onRequestPermissionsResult
 * first. downloadPdf reuses a PDF already in the public Downloads folder, or queues it with
 * DownloadManager, polls it on a worker thread, and opens the finished file through openFile. The
 * page's JavaScript calls back through WebAppInterface to close the screen.
 */
package com.ixririx.ipjh.fragment.Admin.handoverChecklist;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HandoverFormFragment extends Fragment {

    public static String TAG = HandoverFormFragment.class.getSimpleName();
    private TextView toolbarTitle, unitNoText;
    private WebView webView;
    private RelativeLayout noFormLayout;
    private ImageButton backButton;
    private Button downloadButton;
    private LinearLayout buttonLayout;

    /**
     * Overwritten in onCreate from the session map, so these can end up null if the map lacks the
     * key.
     */
    private String token = "";
    private String userId = "";
    private String userType;
    private String companyId = "";
    private String unitNo;
    private AccountSettingManager accountSettingManager;
    private SessionManager sessionManager;
    /**
     * Filled in onCreate from the fragment arguments under the same names.
     */
    private String fragmentFrom = "";
    private boolean isHandover = false;
    private String formLink;
    private String formName;
    private String formLinkPrint;
    private String unitId;
    /**
     * Only element 0 is read, as the permission to check and as the key of the flag kept in prefs.
     */
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The "permissionStatus" store holds one boolean per permission name, set true once
     * requestStoragePermission has run without the permission being granted.
     */
    private SharedPreferences prefs;
    private boolean assigned = false;
    private AlertDialog alertDialog;
    /**
     * Shared between downloadPdf and its worker thread, which updates and dismisses it.
     */
    ProgressDialog progressDialog;

    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details are read below.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // The fragment must be created with arguments: with a null bundle the getString calls
        // below throw NullPointerException.
        Bundle bundle = getArguments();
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        isHandover = bundle.getBoolean("isHandover");
        unitNo = bundle.getString("unitNo");
        unitId = bundle.getString("unitId");
        assigned = bundle.getBoolean("assigned");
        formLink = bundle.getString("formLink");
        formName = bundle.getString("formName");
        formLinkPrint = bundle.getString("formLinkPrint");
        Log.d(TAG, "bundle: " + bundle);
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();
        prefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_handover_form, container, false);
        // Lifts all StrictMode checks for the calling thread, which here is the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // initViews must run first, because setClickListeners and loadForm use the view fields it
        // assigns.
        initViews(fragView);
        setClickListeners();
        loadForm(formLink);

        return fragView;
    }

    /**
     * Shown by openFile when no installed app accepts the view intent. The layout comes from the
     * shared dialog_common resource.
     */
    private void showOpenFailedDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView image = (ImageView) view.findViewById(R.id.img_icon);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_ok);
        TextView txtMsg = (TextView) view.findViewById(R.id.tv_msg);

        // The custom drawable backgrounds are applied only on Lollipop and above, so older devices
        // keep the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.common_dialog);
            btnSubmit.setBackgroundResource(R.drawable.common_dialog_button);
        }
        // A failed resource lookup is only logged, and the dialog is still shown.
        try {
            image.setImageResource(R.drawable.icon_alert);
            txtMsg.setText(getResources().getString(R.string.txt_file_failed_open_msg));
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }

        alertDialog = builder.create();
        // A transparent window background leaves the layout's own drawable as the visible dialog
        // shape.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The listener is attached after show() and dismisses the dialog through the shared
        // alertDialog field.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 and 102 lead to a download. A granted result starts it, and any other
        // result shows a denial toast.
        switch (requestCode) {
            case 1:
            case 102:
                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPdf();
                } else {
                    Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
        }
    }

    public void initViews(View view) {
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        webView = view.findViewById(R.id.webView);
        noFormLayout = view.findViewById(R.id.rl_no_form);
        unitNoText = view.findViewById(R.id.tv_unit_no);
        buttonLayout = view.findViewById(R.id.button_layout);
        downloadButton = view.findViewById(R.id.btn_download);

        toolbarTitle.setText(getString(R.string.txt_handover_form));
        unitNoText.setText(unitNo);
        // The download row is shown only when the arguments marked this as a handover.
        buttonLayout.setVisibility(isHandover ? View.VISIBLE : View.GONE);

    }

    /**
     * Picks one of three paths when the permission is missing. If Android wants a rationale,
     * meaning the user denied it once, an explanation dialog is shown before asking again. If the
     * prefs flag is still false, the permission has never been asked for, so it is requested
     * directly. If the flag is set and no rationale is due, the user chose not to be asked again,
     * so the only route left is the app settings page.
     */
    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setTextSize(18);
                titleText.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(titleText);
                alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Uses code 102, which onRequestPermissionsResult turns into a download
                        // once granted.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });
                alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();

            } else if (!prefs.getBoolean(storagePermissions[0], false)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setTextSize(18);
                titleText.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(titleText);
                alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Opens the system details page for this package, where the user can grant
                        // the permission by hand.
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        i.setData(uri);
                        startActivityForResult(i, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();

            }
            // Written after whichever dialog or request was shown, so a later call with no
            // rationale due takes the settings branch.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(storagePermissions[0], true);
            edit.commit();
        } else {
            // Already granted, so the PDF is fetched at once, with the same flag update as the API
            // 33 path in onDownloadClicked.
            downloadPdf();
            CommonUtilities.isModuleLoaded = true;

        }
    }

    public void setClickListeners() {
        backButton.setOnClickListener(v -> onBackClicked(v));
        downloadButton.setOnClickListener(v -> onDownloadClicked(v));

    }

    private void onBackClicked(View v) {
        // The broadcast tells the listing to refresh before this fragment is popped off the back
        // stack.
        Intent intent = new Intent("com.ixririx.ipjh.refresh_handover_listing");
        getActivity().sendBroadcast(intent);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onDownloadClicked(View v) {
        // On API 33 (TIRAMISU) and above the runtime storage permission flow is skipped entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            downloadPdf();
            CommonUtilities.isModuleLoaded = true;
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Registered on the WebView under the name AndroidFunction, so page script calls
     * AndroidFunction.showToast(json). For example '{"sResult":"success"}' refreshes the listing
     * and closes the screen, and '{"sResult":"cancel"}' only closes it.
     */
    public class WebAppInterface {
        private final Context context;

        WebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String inString) {
            // A null argument is ignored. Text that is not JSON, or has no sResult key, throws
            // JSONException, which is printed and dropped. Any other sResult value does nothing.
            if (inString != null) {
                try {
                    JSONObject data = new JSONObject(inString);
                    String result = data.getString("sResult");
                    if (result.equalsIgnoreCase("cancel")) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else if (result.equalsIgnoreCase("success")) {
                        Intent intent = new Intent("com.ixririx.ipjh.refresh_handover_listing");
                        getActivity().sendBroadcast(intent);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openFile(File tempFile, String type) {
        // FileProvider throws IllegalArgumentException unless this authority is a configured
        // provider whose paths cover tempFile.
        Uri uri = FileProvider.getUriForFile(getActivity()
                , "com.ixririx.ipjh.provider"
                , tempFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String typeIntent = "";

        switch (type) {
            case "doc":
            case "docx":
                typeIntent = "application/msword";
                intent.setDataAndType(uri, typeIntent);
                break;

            case "ppt":
            case "pptx":
                typeIntent = "application/vnd.ms-powerpoint";
                intent.setDataAndType(uri, typeIntent);
                break;

            case "xls":
            case "xlsx":
                typeIntent = "application/vnd.ms-excel";
                intent.setDataAndType(uri, typeIntent);
                break;

            case "pdf":
                typeIntent = "application/pdf";
                intent.setDataAndType(uri, typeIntent);
                break;

            case "mp4":
            case "mov":
                typeIntent = "video/*";
                intent.setDataAndType(uri, typeIntent);
                break;

            case "jpg":
            case "png":
                intent.setDataAndType(uri, "image/*");
                break;


            case "txt":
                typeIntent = "text/plain";
                intent.setDataAndType(uri, typeIntent);
                break;

            default:
                typeIntent = "application/*";
                intent.setDataAndType(uri, typeIntent);
                break;
        }

        // Grants the receiving app read access to the content URI. Without it the viewer could not
        // read the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // With no app able to handle the type, the user sees the failure dialog instead of a
        // crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            showOpenFailedDialog();
            Log.e("ERROR", "Error -> " + ex.getMessage());
        }
    }

    private void loadForm(String link) {
        // The literal text "null" counts as no link, as do null and empty, so a formLink of "null"
        // shows the no-form layout.
        if (link == null || link.isEmpty() || link.equalsIgnoreCase("null")) {
            noFormLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            noFormLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(link);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // Script must run for the page to reach AndroidFunction, so the bridge is added only
            // once JavaScript is enabled.
            webView.getSettings().setJavaScriptEnabled(true);

            if (webView.getSettings().getJavaScriptEnabled()) {
                webView.addJavascriptInterface(new WebAppInterface(getActivity()), "AndroidFunction");
            }
        }
    }

    /**
     * Builds the target name from the unit. For example unitId "12" and unitNo "A-3-1" give
     * Downloads/Handover_Form_12_A-3-1.pdf.
     */
    private void downloadPdf() {
        String fileUrl = formLinkPrint;
        String fileName = "Handover_Form_" + unitId + "_" + unitNo + ".pdf";
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;
        File file = new File(filePath);

        // A file already at that path is opened as it is and not fetched again, so a newer server
        // copy is not picked up while it remains.
        if (file.exists()) {
            openFile(file, "pdf");
        } else {
            // Only non-empty https links are downloaded. An http or empty link gets the error
            // toast.
            if (!fileUrl.equalsIgnoreCase("") && URLUtil.isHttpsUrl(fileUrl)) {
                try {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                    progressDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                    progressDialog.setIndeterminate(false);
                    // Progress runs from 0 to 100, matching the percentage worked out in the
                    // polling loop.
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    progressDialog.setProgress(0);

                    // The polling runs off the main thread, so the wait does not block the UI.
                    new Thread() {

                        private void updateProgress(int progress) {
                            progressDialog.setProgress(progress);
                        }

                        @Override
                        public void run() {
                            try {
                                boolean doneDownload[] = {true};
                                // Ensures the public Downloads folder exists before
                                // DownloadManager writes into it.
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                                DownloadManager manager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

                                // Spaces are encoded before parsing. For example ".../Form A.pdf"
                                // becomes ".../Form%20A.pdf".
                                Uri downloadUri = Uri.parse(fileUrl.replace(" ", "%20"));
                                DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                                        .setTitle(fileName)
                                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                                long downloadId = manager.enqueue(request);

                                // Poll the download until it completes, updating the progress dialog
                                while (doneDownload[0] == true) {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    Cursor cursor = manager.query(query);
                                    // The query is filtered to the ID just queued, and the code
                                    // reads the first row as that download.
                                    cursor.moveToFirst();
                                    int downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    int total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                                    // On success the loop still runs its progress update and
                                    // cursor close before the flag stops it.
                                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        doneDownload[0] = false;
                                        progressDialog.dismiss();
                                        openFile(file, "pdf");
                                    } else if (status == DownloadManager.STATUS_FAILED) {
                                        // The cursor is closed here because the break skips the
                                        // close at the end of the loop.
                                        cursor.close();
                                        getActivity().runOnUiThread(() -> {
                                            progressDialog.dismiss();
                                            Toast.makeText(getActivity(), "Unable to download the document", Toast.LENGTH_SHORT).show();
                                        });
                                        break;
                                    }

                                    final int bytes_downloaded = downloaded;
                                    final int bytes_total = total;

                                    // DownloadManager reports the total as -1 until it is known,
                                    // so no progress is posted until then.
                                    if (bytes_total > 0) {
                                        // Multiplying as a long avoids int overflow. For example
                                        // 512000 of 2048000 bytes gives 25. In int arithmetic,
                                        // bytes_downloaded * 100 would overflow beyond 21474836
                                        // bytes.
                                        final int progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                                        getActivity().runOnUiThread(() -> updateProgress(progress));
                                    }
                                    cursor.close();
                                }

                            } catch (Exception ex) {
                                Log.e("ERROR", "Download Failed -> " + ex.getMessage());
                                // Any error in the loop, such as a failed query or a detached
                                // fragment, lands here. The UI is touched only if an activity is
                                // still attached.
                                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                    progressDialog.dismiss();
                                    Toast.makeText(getActivity(), "Unable to download the document", Toast.LENGTH_SHORT).show();
                                });
                            }

                        }
                    }.start();
                } catch (Exception ex) {
                    // Covers errors while building and showing the dialog and starting the thread,
                    // not errors inside the thread.
                    Log.e("ERROR", "Error -> " + ex.getMessage());
                }
            } else {
                Toast.makeText(getActivity(), "Unable to download the document", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
