/*
 * Shows one progress update of a report (the updater's photo, name, time and remark, its
 * attachments and the comment thread) and lets the user post a comment on it. onCreate reads the
 * session user and the fragment arguments into fields. onCreateView binds the views, and
 * setupListeners then fills the update from the attachment JSON argument and starts the comment
 * fetch. A posted comment runs AddProgressCommentTask, and its success calls loadComments again,
 * so the thread is refetched from the server rather than appended locally. Tapping a document
 * attachment passes through a storage-permission flow below Android 13 before downloadFile saves
 * it with DownloadManager and opens it through a FileProvider, while image and video attachments
 * open in a pager activity.
 */
package com.ixririx.ipjh.fragment;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Callers must supply the arguments read in onCreate, and type, attachment, adminphoto2 and
 * admingender must be non-null strings, because initViews and loadProgressData call String methods
 * on them directly. The two AsyncTasks share requestParams, responseMap and success with the
 * fragment: doInBackground writes them on a worker thread and onPostExecute reads success back on
 * the UI thread.
 */
public class ReportEditProgressUpdateFragment extends Fragment {

    /**
     * loadingDialog is created once in onCreate and reused by every comment fetch; downloadDialog
     * is replaced with a new dialog each time a download starts.
     */
    ProgressDialog loadingDialog, downloadDialog;
    SessionManager sessionManager;
    private TextView hostNameText, commentCharCountText, updaterText, updatedDateText, updateDescText, noCommentsText;
    private ImageButton backButton, submitButton;
    private EditText commentEditText;
    private ScrollView scrollView;
    private ImageView photoImage;
    private LinearLayout progressUpdateLayout, updateTopLayout, progressLayout, noCommentLayout, progressUpdateContainer;
    private RecyclerView commentRecyclerView, attachmentRecyclerView;
    private RecyclerView.LayoutManager commentLayoutManager, attachmentLayoutManager;
    private RecyclerView.Adapter commentAdapter, attachmentAdapter;
    private AccountSettingManager accountSettingManager;
    /**
     * Both come from the arguments, where getInt yields 0 if the key is absent. Both are sent with
     * every request, and progressId, turned into a string, is also the key in attachmentMap and
     * attachmentJsonMap.
     */
    private int reportId, progressId;
    /**
     * These strings go out as the sAction parameter. GetReportComments2 compares its action to
     * getCommentsAction with ==, which matches only because loadComments passes this same String
     * object.
     */
    private String addCommentAction = "addProgressComment";
    private String getCommentsAction = "getReportComments2";
    /**
     * These fields are overwritten for each parsed JSON row, so after a loop they hold the values
     * of the last row only; the lists and maps hold the full data.
     */
    private String adminPhoto, incidentTypeId, typeName, adminName, adminGender, type, remark, createdTime, commenterName, commenterGender, commenterPhoto, commentText, commentCreatedTime, attachmentJson;
    private String commentId, attachmentId, attachmentType, attachmentName, attachmentPath, fragmentFrom = "", fragmentFromRoot = "";
    private AlertDialog errorDialog;
    private SharedPreferences permissionPrefs;
    JSONArray commentArray, attachmentArray;
    /**
     * A single instance is shared by both tasks. Each put replaces the value stored under that
     * key, and keys that a later task does not set keep their earlier values.
     */
    RequestParams requestParams = new RequestParams();
    private String token = "", userId = "", companyId = "", userType = "", userRole = "";
    /**
     * Written by whichever task ran last in doInBackground; success is derived from its "success"
     * entry and read in onPostExecute.
     */
    HashMap<String, Object> responseMap;
    /**
     * GetReportComments2 replaces this reference with a fresh list on each fetch, and
     * CommentAdapter is then rebuilt around the new list.
     */
    ArrayList<HashMap<String, Object>> commentList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> attachmentList = new ArrayList<HashMap<String, Object>>();
    /**
     * Maps the progress id string to its parsed attachment rows; AttachmentAdapter reads rows and
     * counts through this key.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> attachmentMap = new HashMap<>();
    /**
     * Maps the progress id string to the raw attachment JSON. The viewer activity is handed this
     * raw string, not the parsed rows.
     */
    HashMap<String, String> attachmentJsonMap = new HashMap<>();
    /**
     * Holds attachmentJsonMap under the key "progress"; the adapter looks up
     * progressMap.get("progress").get(progressId) to find the JSON to pass to the viewer.
     */
    HashMap<String, HashMap<String, String>> progressMap = new HashMap<>();
    Boolean success;
    // Image loader
    ImageLoader imageLoader = ImageLoader.getInstance();
    Bitmap profileBitmap = null;

    final int itemLimit = 20;
    int retryCount = 0;
    private Boolean isMyReport;
    Boolean isRequesting = false;
    private Handler handler = new Handler();
    private Runnable refreshRunnable = null;
    /**
     * Set by the attachment click handler after it starts the download or permission path.
     * onRequestPermissionsResult and onActivityResult read them, because those callbacks run later
     * and get no file details of their own.
     */
    private String pendingFileUrl = "", pendingFileType = "", pendingFileName = "";
    /**
     * Stays true unless the role check in onCreate turns it off; initViews reads it for Staff and
     * Owner users only.
     */
    private boolean canComment = true;

    public ReportEditProgressUpdateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than as a field initializer because it needs the host activity, which
        // is only available once the fragment is attached.
        loadingDialog = new ProgressDialog(getActivity());
        //permission
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",
                Context.MODE_PRIVATE);

        // Session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before getUserDetails so the token and ids below come from a logged-in session.
        sessionManager.requireLogin();

        // The session map supplies the token sent with every request and the user type that drives
        // the role checks.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Owner and Staff, matched case-insensitively, become "ADMIN"; any other type leaves
        // userRole empty. A null usertype would throw here.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            userRole = "ADMIN";
        }

        // Without arguments every argument field keeps its default, and the later String calls on
        // type, attachmentJson and adminPhoto would throw.
        Bundle bundle = getArguments();
        if (bundle != null) {
            reportId = bundle.getInt("report_id");
            progressId = bundle.getInt("progress_id");
            adminPhoto = bundle.getString("adminphoto2");
            adminName = bundle.getString("adminname");
            adminGender = bundle.getString("admingender");
            remark = bundle.getString("remark");
            createdTime = bundle.getString("createdtime");
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            attachmentJson = bundle.getString("attachment");
            type = bundle.getString("type");
            incidentTypeId = bundle.getString("incident_type_id");
            typeName = bundle.getString("typeName");

            // getBoolean returns false if the key is missing.
            isMyReport = bundle.getBoolean("is_my_report");

            Log.d("ReportEditProgressUpdateFragment", "bundle: " + bundle);
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();
        // Comment access is taken away only when menu availability has loaded, the role manager
        // collection is non-empty and its "REPORT_INCIDENT_REPORT" entry reports not allowed; in
        // every other case canComment stays true.
        if (CommonUtilities.isMenuAvailabilityLoaded) {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                    canComment = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the fragment manager
        // attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_report_edit_progress_update, container, false);

        // Views must be bound first, because setupListeners fills them at once through
        // loadProgressData and loadComments.
        initViews(v);
        setupListeners();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * The comment is sent as typed: nothing here checks for empty text or length. Before starting
     * the task it needs a network and a compatible device, and on either failure it closes the
     * shared progress dialog and shows a message instead.
     */
    public void submitProgressComment(String commentText) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()){
                new AddProgressCommentTask(addCommentAction, token, reportId, progressId, commentText).execute();
                // The pending logout flag is cleared only once a request has actually been
                // started.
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

    /**
     * Posts one comment on this progress update. It copies its inputs in the constructor so each
     * task works on fixed values, and on success it reloads the whole thread through loadComments.
     */
    private class AddProgressCommentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String safeComment;

        private final int reportId;
        private final int progressId;
        private final String action;
        private final String token;

        AddProgressCommentTask(String action, String token, int reportId, int progressId, String commentText) {
            this.reportId = reportId;
            this.progressId = progressId;
            this.action = action;
            this.token = token;
            // transformSecureValue runs on the UI thread at construction; the background step
            // sends only the transformed text.
            this.safeComment = CommonUtilities.transformSecureValue(commentText);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the shared CommonUtilities loading dialog, which onPostExecute closes with
            // dismissProgressDialog, not the fragment's own loadingDialog.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Every key the server needs for this action is written into the shared params object
            // before the call.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("iProgressId", progressId);
            requestParams.put("sComment", safeComment);
            requestParams.put("sRequestType", "GET");
            // Blocks the worker thread until the service returns its response map.
            responseMap = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean treats only a case-insensitive "true" as true, so any other
            // value, such as "1" or "yes", counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!success) {
                Log.e(ReportEditProgressUpdateFragment.class.getSimpleName(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog closes whether or not the fragment is still attached.
            CommonUtilities.dismissProgressDialog();
            // If the user has left the screen the views must not be touched, so a success that
            // arrives late does nothing.
            if (ReportEditProgressUpdateFragment.this.isAdded()) {
                if (success) {
                    // The input is cleared only after the server accepted the comment; a failed
                    // post leaves the text in place so it can be retried.
                    if (!commentEditText.getText().toString().equalsIgnoreCase("")) commentEditText.setText(""); //clear

                    // Refetches the full thread so the new comment appears with the server's own
                    // id and time.
                    loadComments();
                }
            }
        }
    }

    /**
     * Fills the update header from the argument fields and builds the attachment strip. An empty
     * attachmentJson skips the strip entirely, leaving the recycler with the visibility set in the
     * layout.
     */
    public void loadProgressData() {
        // data
        try {
            // Only an empty string skips parsing; a null attachmentJson would throw here instead.
            if (!attachmentJson.equals("")) { // if != empty
                attachmentArray = new JSONArray(attachmentJson);

                // Each object must have all four keys; a missing key throws JSONException partway
                // through, which skips the adapter setup below and leaves attachmentList holding
                // only the rows read so far.
                for (int i = 0; i < attachmentArray.length(); i++) { // loop all json object to get its data
                    JSONObject c = attachmentArray.getJSONObject(i);

                    // The four values are read into fields and then copied into a new map per row,
                    // so the list keeps every row.
                    attachmentId = c.getString("attachmentid");
                    attachmentType = c.getString("attachmenttype");
                    attachmentName = c.getString("attachmentname");
                    attachmentPath = c.getString("attachment");

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("attachmentid", attachmentId);
                    map.put("attachmenttype", attachmentType);
                    map.put("attachmentname", attachmentName);
                    // The server key "attachment" is stored as "attachmentfile", which the
                    // adapter's click handler reads as the download URL.
                    map.put("attachmentfile", attachmentPath);
                    attachmentList.add(map);
                }

                // The same list object is stored under the progress id, for example "57" for
                // progressId 57, so the adapter reads these rows.
                attachmentMap.put(String.valueOf(progressId), attachmentList);

                // The unparsed JSON is kept as well, because the image and video viewer takes the
                // whole list as a JSON string.
                attachmentJsonMap.put(String.valueOf(progressId), attachmentJson); // map key = progressid, value = attachmentjson
                // The "progress" key here must match the first argument given to AttachmentAdapter
                // below.
                progressMap.put("progress", attachmentJsonMap);

                // Arguments are the progressMap key, the progress id key, the parsed rows map and
                // the raw JSON map; both keys must exist in their maps or the adapter's lookups
                // return null.
                attachmentAdapter = new AttachmentAdapter("progress", String.valueOf(progressId), attachmentMap, progressMap);
                attachmentAdapter.notifyDataSetChanged();
                // The strip is shown only when attachment JSON was present and parsed without
                // error.
                attachmentRecyclerView.setVisibility(View.VISIBLE);
                attachmentRecyclerView.setAdapter(attachmentAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("ReportEditProgressUpdateFragment", e.getMessage());
        }


        // admin photo
        if (adminPhoto.equals("null") || adminPhoto.equals("")) {

            // Reached when the photo is the literal string "null" or empty. Gender is matched
            // case-insensitively: "f" gives the female default, "M" the male default, and any
            // other value also falls back to the male default.
            if (adminGender.equalsIgnoreCase("M")) { // male
                photoImage.setImageResource(R.drawable.default_photo_male_user);
            } else if (adminGender.equalsIgnoreCase("F")) { // female
                photoImage.setImageResource(R.drawable.default_photo_female_user);
            } else {
                photoImage.setImageResource(R.drawable.default_photo_male_user);
            }

        } else {
            // A photo value that is present is handed to the universal image loader as its image
            // URI.
            imageLoader.displayImage(adminPhoto, photoImage);
        }

        updaterText.setText(adminName);
        // The raw created time is formatted for display by formatDateTime.
        updatedDateText.setText(CommonUtilities.formatDateTime(createdTime));
        // The remark goes through encodeSecureValue before it is shown.
        updateDescText.setText(CommonUtilities.encodeSecureValue(remark));
    }

    /**
     * Binds every view, configures both recyclers and applies the visibility and permission rules.
     * It must run before setupListeners and loadProgressData, which use these fields.
     */
    public void initViews(View v) {
        hostNameText = (TextView) v.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        progressUpdateLayout = (LinearLayout) v.findViewById(R.id.ll_progress_update);
        updateTopLayout = (LinearLayout) v.findViewById(R.id.ll_update_top);
        progressLayout = (LinearLayout) v.findViewById(R.id.ll_progress);
        noCommentLayout = (LinearLayout) v.findViewById(R.id.ll_no_comment);
        photoImage = (ImageView) v.findViewById(R.id.img_photo);
        submitButton = (ImageButton) v.findViewById(R.id.img_submit);
        updaterText = (TextView) v.findViewById(R.id.tv_updater);
        updatedDateText = (TextView) v.findViewById(R.id.tv_updated_datetime);
        updateDescText = (TextView) v.findViewById(R.id.tv_update_desc);
        commentEditText = (EditText) v.findViewById(R.id.edt_comment);
        commentCharCountText = (TextView) v.findViewById(R.id.tv_comment_char_count);
        noCommentsText = (TextView) v.findViewById(R.id.tv_no_comments);
        attachmentRecyclerView = v.findViewById(R.id.rv_attachment_progress);
        commentRecyclerView = v.findViewById(R.id.rv_comments);
        scrollView = v.findViewById(R.id.sv_report);
        progressUpdateContainer = v.findViewById(R.id.ll_progressupdate);

        // attachment recycler
        attachmentRecyclerView.setHasFixedSize(true);
        // Attachments scroll horizontally as a single strip.
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecyclerView.setLayoutManager(attachmentLayoutManager);

        //For comment recycler
        commentRecyclerView.setHasFixedSize(true);
        // Comments stack vertically, oldest row first in list order.
        commentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        commentRecyclerView.setLayoutManager(commentLayoutManager);

        hostNameText.setText(getResources().getString(R.string.txt_progress_update));

        // hide progress update layout if resolved
        if (type.equalsIgnoreCase("RESOLVED")) {
            // The match is case-insensitive, so "resolved" also hides the comment input; a null
            // type would throw.
            progressUpdateContainer.setVisibility(View.GONE);
        }

        // if staff/owner without comment access, disable comment
        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
            // canComment comes from the role check in onCreate. Only Staff and Owner users are
            // affected, so other user types keep the input enabled regardless.
            if (!canComment) {
                commentEditText.setEnabled(false);
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.icn_commentsent_grey);
            }
        }
    }

    /**
     * Same network and device checks as submitProgressComment; on failure it closes the shared
     * progress dialog and shows a message, and the comment list stays as it was.
     */
    public void loadComments() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()){
                // The task receives the getCommentsAction field itself, which its identity
                // comparison in doInBackground depends on.
                new GetReportComments2(getCommentsAction, token, reportId, progressId).execute();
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

    /**
     * Fetches every comment on this progress update, builds one display map per comment in a fresh
     * list, and on success swaps in a new CommentAdapter.
     */
    private class GetReportComments2 extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final int reportId;
        private final int progressId;
        private final String action;
        private final String token;
        private final String byText;

        GetReportComments2(String action, String token, int reportId, int progressId) {
            this.action = action;
            // The "by" text is looked up once here on the UI thread, while the fragment is
            // attached, and reused for every row.
            this.byText = getResources().getString(R.string.txt_by);
            this.token = token;
            this.reportId = reportId;
            this.progressId = progressId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Writes the fetch keys into the shared params; a key such as sComment set by an
            // earlier post is not cleared.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("iProgressId", progressId);
            requestParams.put("sRequestType", "GET");
            // The service call blocks the worker thread.
            responseMap = webService.invokeProjectService(requestParams);
            // Any value other than a case-insensitive "true" makes the fetch count as failed.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            // On failure nothing is parsed and commentList keeps its previous contents.
            if (success) {

                try {
                    // This is a reference comparison; it is true here because the constructor was
                    // given the same getCommentsAction String object.
                    if ((action == getCommentsAction)) {
                        commentArray = new JSONArray(responseMap.get("data").toString());
                        // Starting a fresh list means each reload replaces the list and does not
                        // append to it. On a JSON error partway through, the list holds only the
                        // rows parsed so far.
                        commentList = new ArrayList<HashMap<String, Object>>();

                        for (int i = 0; i < commentArray.length(); i++) { // loop all json object to get its data
                            JSONObject c = commentArray.getJSONObject(i);

                            // Each comment object needs all six keys; a missing one throws
                            // JSONException and stops the loop.
                            commentId = c.getString("commentid");
                            commenterName = c.getString("name");
                            commenterGender = c.getString("gender");
                            commenterPhoto = c.getString("photo");
                            commentText = c.getString("comment");
                            commentCreatedTime = c.getString("createdtime");

                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("commentid", commentId);
                            map.put("name", commenterName);
                            map.put("gender", commenterGender);
                            map.put("photo", commenterPhoto);
                            map.put("comment", commentText);
                            map.put("createdtime", commentCreatedTime);
                            // Prebuilt row title: the formatted time, a space, the "by" text, a
                            // space and the commenter's name, so the adapter only sets text.
                            map.put("commenttitle",
                                    CommonUtilities.formatIsoDateTime(commentCreatedTime) + " " + byText + " " + commenterName);

                            commentList.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ReportEditProgressUpdateFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e(ReportEditProgressUpdateFragment.class.getSimpleName(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Back and outside taps cannot close the indicator; only onPostExecute dismisses it.
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            // Setting the content after show replaces the dialog's default progress layout with
            // the custom indicator view, shown over the transparent window background set above.
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before the isAdded check so the dialog closes even when the fragment is
            // gone.
            loadingDialog.dismiss();

            // Views are updated only while the fragment is attached.
            if (isAdded()) {
                // A successful fetch with zero comments still shows the empty recycler and hides
                // the no-comment layout; only a failed fetch shows the no-comment layout.
                if (success) {
                    commentRecyclerView.setVisibility(View.VISIBLE);
                    noCommentLayout.setVisibility(View.GONE);

                    // A new adapter wraps the list this fetch built, so the new rows become
                    // visible only when it is set on the recycler.
                    commentAdapter = new CommentAdapter(commentList);

                    commentRecyclerView.scrollToPosition(commentList.size() - 1);
                    commentAdapter.notifyDataSetChanged();

                    commentRecyclerView.setAdapter(commentAdapter);
                    // Posting defers the scroll until after the pending layout pass, so getBottom
                    // includes the newly bound rows and the view ends at the newest comment.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                        }
                    });

                } else {
                    // A failed fetch hides the list and shows the no-comment layout.
                    commentRecyclerView.setVisibility(View.GONE);
                    noCommentLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Closes the soft keyboard using the window token of whichever view is passed in; any view in
     * the same window works.
     */
    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Opens the pager viewer with the whole attachment list as a JSON string and the tapped index.
     * The adapter passes its progressMap key, "progress", as the third argument, so that is what
     * goes out as the attachment category.
     */
    public void openImageVideoViewer(String attachmentJson, int position, String progressId) {
        Intent intent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        intent.putExtra("attachment_list", attachmentJson);
        intent.putExtra("attachment_position", position);
        intent.putExtra("attachment_category", progressId);
        getActivity().startActivity(intent);
    }

    // ATTACHMENT + COMMENTS ADAPTER

    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        /**
         * Replaced by the constructor arguments; the adapter reads the fragment's own maps, not
         * copies.
         */
        private HashMap<String, ArrayList<HashMap<String, Object>>> attachmentMap = new HashMap<>();
        private HashMap<String, HashMap<String, String>> progressMap = new HashMap<>();
        private String progressId;
        private String progressKey;

        /**
         * The first argument is the key into the JSON map and the second the key into the rows
         * map. If either is missing, getItemCount and onBindViewHolder throw on the null lookup.
         */
        public AttachmentAdapter(String string, String progressId, HashMap<String, ArrayList<HashMap<String, Object>>> attachmentList, HashMap<String, HashMap<String, String>> attachementJsonArray) {
            this.progressKey = string;
            this.progressId = progressId;
            this.attachmentMap = attachmentList;
            this.progressMap = attachementJsonArray;
            Log.d("ReportEditProgressUpdateFragment", "attachlist: " + attachmentList.size() + attachmentList);
            Log.d("ReportEditProgressUpdateFragment", "attacharry: " + progressMap);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnailView;
            public ImageView removeView;
            public TextView nameView;
            public RelativeLayout containerLayout;

            public ViewHolder(View v) {
                super(v);
                thumbnailView = v.findViewById(R.id.img_photo);
                removeView = v.findViewById(R.id.img_remove);
                nameView = v.findViewById(R.id.tv_attach_name);
                containerLayout = v.findViewById(R.id.innerContainer);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment2, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AttachmentAdapter.ViewHolder holder, final int position) {

            // The row is looked up through the progress id each time; type is final because the
            // click listener below captures it.
            final String type = (String) attachmentMap.get(progressId).get(position).get("attachmenttype");
            String title = (String) attachmentMap.get(progressId).get(position).get("attachmentname");

            // Icons are chosen by extension, case-insensitively: "PDF" gets the pdf icon just like
            // "pdf".
            if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {
                holder.thumbnailView.setImageResource(R.drawable.resources_doc);
            } else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {
                holder.thumbnailView.setImageResource(R.drawable.resources_excel);
            } else if (type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")) {
                holder.thumbnailView.setImageResource(R.drawable.resources_ppt);
            } else if (type.equalsIgnoreCase("pdf")) {
                holder.thumbnailView.setImageResource(R.drawable.resources_pdf);
            } else if (type.equalsIgnoreCase("txt")) {
                holder.thumbnailView.setImageResource(R.drawable.resources_txt);
            } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")) {
                // Only png and jpg get the image icon; "jpeg" or "gif" fall through to the generic
                // icon.
                holder.thumbnailView.setImageResource(R.drawable.resources_image);
            } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {
                // These five video extensions share one icon.
                holder.thumbnailView.setImageResource(R.drawable.resources_video);
            } else {
                // Any other or unknown extension gets the generic icon.
                holder.thumbnailView.setImageResource(R.drawable.resources_other);
            }

            // Attachments here are read-only, so the remove control in the shared item layout is
            // always hidden.
            holder.removeView.setVisibility(View.GONE);
            holder.nameView.setText( title );

            // The stored download URL for this row; the click handler captures it.
            String file = (String) attachmentMap.get(progressId).get(position).get("attachmentfile");

            // The whole inner container is the tap target for opening or downloading.
            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Office documents, pdf and txt go to the download path. Below Android 13
                    // (TIRAMISU) this passes through the storage permission check first; from 13
                    // on the file is downloaded straight away.
                    if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx") || type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx") ||
                            type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx") || type.equalsIgnoreCase("pdf") || type.equalsIgnoreCase("txt")) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            requestStoragePermission(file, type, title);
                        } else {
                            downloadFile(file, type, title);
                            CommonUtilities.isModuleLoaded = true;
                        }
                    } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")
                            || type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") ||
                            type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {

                        // Images and videos are not downloaded; the viewer receives the raw JSON
                        // for this progress id and the tapped position.
                        openImageVideoViewer(progressMap.get(progressKey).get(progressId), position, progressKey);
                        // The early return means media taps never set the pending file fields.
                        return;
                    } else {
                        // Unknown extensions take the same download path as documents and open
                        // later with a generic MIME type.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            requestStoragePermission(file, type, title);
                        } else {
                            downloadFile(file, type, title);
                            CommonUtilities.isModuleLoaded = true;
                        }
                    }
                    // Set after the permission request has already been started. The permission
                    // and settings callbacks run later, on the UI thread, so they read the values
                    // assigned here.
                    pendingFileUrl = file; pendingFileType = type; pendingFileName = title;
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the same keyed list that bind reads, so the two stay
            // consistent.
            return attachmentMap.get(progressId).size();
        }

    }

    /**
     * Binds comment rows straight from the list it is given. The fetch task fills a fresh list,
     * so a reload does not change the data an attached adapter shows.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public TextView descText;

            public ViewHolder(View v) {
                super(v);
                titleText = (TextView) v.findViewById(R.id.tv_comment_title);
                descText = (TextView) v.findViewById(R.id.tv_comment_desc);
            }
        }

        /**
         * Replaced by the constructor argument; rows are read from whichever list the adapter was
         * given.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        /**
         * Stores the caller's list reference, so the adapter shows exactly the list that its fetch
         * built.
         */
        public CommentAdapter(ArrayList<HashMap<String, Object>> a) {
            this.items = a;
            Log.d("ReportEditProgressUpdateFragment", "commentList: " + items.size() + items);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_comments, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CommentAdapter.ViewHolder holder, int position) {

            // The title was assembled during parsing; the adapter just displays it.
            String title = (String) items.get(position).get("commenttitle");
            String desc = (String) items.get(position).get("comment");

            holder.titleText.setText(title);
            // Comment text goes through the same encodeSecureValue transform as the remark.
            holder.descText.setText(CommonUtilities.encodeSecureValue(desc));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Saves an attachment into the public Downloads folder and opens it. An existing file with the
     * same name is opened directly; otherwise a DownloadManager job is enqueued and polled on a
     * worker thread while a horizontal progress dialog shows the percentage.
     */
    private void downloadFile(String file, String fileType, String fileName) {

        // The target path is the Downloads folder plus the attachment name, for example
        // "report.pdf" becomes the Downloads path followed by a separator and "report.pdf".
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String filePath = downloadDir.getPath() +
                File.separator + fileName;
        File pdfFile = new File(filePath);

        // A null or empty name, or one that resolves outside Downloads, such as "../report.pdf",
        // shows the open-failed dialog and downloads nothing.
        if (fileName == null || fileName.isEmpty() || !isInsideDirectory(downloadDir, pdfFile)) {
            Log.e("ERROR", "Error -> invalid file name: " + fileName);
            showOpenFailedDialog();
            return;
        }

        // The match is by name only: any existing file at that path is opened without contacting
        // the server.
        if (pdfFile.exists()) {
            openDownloadedFile(pdfFile, fileType);
        } else {
            try {
                // A new dialog per download, reachable from the worker thread through the field.
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                downloadDialog.setIndeterminate(false);
                // A maximum of 100 fits the percentage computed in the polling loop.
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                downloadDialog.setProgress(0);

                // Polling DownloadManager blocks, so it runs on its own thread rather than on the
                // UI thread.
                Thread splashThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // A one-element array lets the loop state be changed inside the loop
                            // body.
                            final boolean[] isDownloading = {true};
                            Uri pdfUri;
                            // Makes sure the Downloads directory exists before the job is
                            // enqueued.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            // Needs the fragment still attached; getActivity returning null would
                            // throw, and the catch below would close the dialog.
                            DownloadManager mgr = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

                            // Spaces in the URL are encoded before parsing, so "my file.pdf" is
                            // requested as "my%20file.pdf"; other characters are left as they are.
                            pdfUri = Uri.parse(file.replace(" ","%20"));
                            // The destination uses the same fileName as pdfFile, so a successful
                            // job leaves the file at the path checked above and the notification
                            // stays visible when it completes.
                            DownloadManager.Request request = new DownloadManager.Request(pdfUri)
                                    .setTitle(fileName)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The returned id is the only handle used to query this job's
                            // progress.
                            long downloadId = mgr.enqueue(request);

                            // Each pass runs a fresh query filtered to this job's id and reads the
                            // current byte counts and status from it.
                            while(isDownloading[0]) {
                                DownloadManager.Query q = new DownloadManager.Query();
                                q.setFilterById(downloadId);

                                Cursor cursor = mgr.query(q);
                                // The query filters on a single id, so the first row is this job's
                                // row.
                                cursor.moveToFirst();
                                // Byte counts are read as int, so the values read cover sizes up
                                // to Integer.MAX_VALUE.
                                int bytes_downloaded = cursor.getInt(cursor
                                        .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytes_total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                                // The loop keeps polling with no delay until the status is
                                // successful, failed or paused; each clears the flag and closes
                                // the dialog.
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    isDownloading[0] = false;
                                    downloadDialog.dismiss();
                                    openDownloadedFile(pdfFile, fileType);
                                } else if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PAUSED) {
                                    isDownloading[0] = false;
                                    downloadDialog.dismiss();
                                }

                                // Percentage done, computed in long so the multiply cannot
                                // overflow int. For example, 512000 of 2048000 bytes gives
                                // 51200000 / 2048000 = 25. A zero total throws
                                // ArithmeticException, which the catch below ends the loop on,
                                // closing the dialog.
                                final int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);

                                // Progress updates go through the activity's UI thread, because
                                // the dialog's progress bar belongs to that thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDialog.setProgress(dl_progress);

                                    }
                                });
                                // Each pass closes its cursor before the next query opens a new
                                // one.
                                cursor.close();
                            }

                        } catch (Exception e) {
                            // Any exception while polling ends the loop and closes the dialog,
                            // with no message shown to the user.
                            downloadDialog.dismiss();
                        }
                    }

                };
                splashThread.start();
            } catch (Exception e) {
                // Catches errors from creating the dialog or starting the thread; they are only
                // logged.
                Log.e("ERROR", "Error -> " + e.getMessage());
            }

        }


    }

    /**
     * Checks that file lies under dir after resolving "..", "." and symbolic links through
     * canonical paths.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling whose name starts the same way, such as
            // "Downloads2" next to "Downloads", from passing the prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            // For example, Downloads plus "../x.pdf" canonicalizes to the parent folder, does not
            // start with the base, and returns false.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside the directory.
            return false;
        }
    }

    /**
     * Opens a saved file in an external viewer, sharing it as a content URI from the FileProvider
     * and choosing the MIME type from the extension.
     */
    private void openDownloadedFile(File file, String type) {
        // The authority string must match a FileProvider declared for this app, and the file must
        // lie under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(getActivity(),
                "com.ixririx.ipjh.provider",
                file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces all flags, so it has to come before addFlags below or the read grant
        // would be wiped out.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (type) {
            case "png":
            case "jpg":
                intent.setDataAndType(contentUri, "image/*");
                break;
            case "mov":
            case "mp4":
                intent.setDataAndType(contentUri, "video/*");
                break;
            case "doc":
            case "docx":
                intent.setDataAndType(contentUri, "application/msword");
                break;
            case "xls":
            case "xlsx":
                intent.setDataAndType(contentUri, "application/vnd.ms-excel");
                break;
            case "ppt":
            case "pptx":
                intent.setDataAndType(contentUri, "application/vnd.ms-powerpoint");
                break;
            case "pdf":
                intent.setDataAndType(contentUri, "application/pdf");
                break;
            case "txt":
                intent.setDataAndType(contentUri, "text/plain");
                break;
            // avi, flv and wmv have no case of their own and land here with the generic
            // application type.
            default:
                intent.setDataAndType(contentUri, "application/*");
                break;
        }

        // Lets the receiving app read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // With no app able to handle the type, the open-failed dialog is shown and the error
            // is logged.
            startActivity(intent);
        }catch(ActivityNotFoundException e) {
            showOpenFailedDialog();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Shows a custom alert telling the user the file could not be opened; download name checks and
     * failed opens both lead here.
     */
    private void showOpenFailedDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(v);
        // Not cancelable, so only the OK button closes it.
        dialog.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
        ImageView img = (ImageView) v.findViewById(R.id.img_icon);
        Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        TextView txtMsg = (TextView) v.findViewById(R.id.tv_msg);

        // The rounded background drawables are applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            img.setImageResource(R.drawable.icon_alert);
            txtMsg.setText(getResources().getString(R.string.txt_file_failed_open_msg));
        } catch (Exception e) {
            Log.e(ReportEditProgressUpdateFragment.class.getSimpleName(), "" + e.getMessage());
        }

        // The dialog is kept in a field so the OK handler can dismiss it.
        errorDialog = dialog.create();
        // A transparent window lets the custom rounded layout show without the default dialog
        // frame.
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();

        // Attaching the listener after show still works, because the button is part of the
        // inflated view given to the builder.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
    }

    /**
     * Runs on every onCreateView, so each time the view is recreated the progress data and
     * comments are rebuilt and refetched before the listeners are attached.
     */
    public void setupListeners() {
        // Runs first because it only reads argument fields and needs no network.
        loadProgressData();
        loadComments();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the fragment back stack, returning to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }

        });

        // Tapping the progress area hides the keyboard when that area has focus.
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) hideKeyboard(v);
                // Returning false leaves the touch unconsumed, so scrolling and child clicks still
                // work.
                return false;
            }
        });

        // The send button hides the keyboard, then posts whatever text is currently in the box.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                submitProgressComment(commentEditText.getText().toString());
            }

        });

        // Losing focus on the comment box also hides the keyboard.
        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Only onTextChanged does work; the other two callbacks are empty.
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current length against 250, for example 12 characters gives "12 /
                // 250"; this listener only displays the count.
                commentCharCountText.setText((String.valueOf(charSequence.length()) + " / 250"));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Guards a document download behind the storage permission. When it is not granted, one of
     * three dialogs or requests is started and the download continues later from the permission or
     * settings callback using the pending fields; when it is granted, the download starts at once.
     */
    public void requestStoragePermission(final String file, final String type, String title) {

        // The file, type and title parameters are used only on the granted branch; the other
        // branches rely on the pending fields set by the caller.
        if (ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) { // not a first time / second time onwards

                // Show an expanation to the user *asynchronously*
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title1 = new TextView(getActivity());
                title1.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title1.setTextColor(getResources().getColor(R.color.common_text_color));
                title1.setTypeface(null, Typeface.BOLD);
                title1.setTextSize(18);
                title1.setPadding(60,50,0,0);
                builder.setCustomTitle(title1);
                // Explains what the storage permission is for; ALLOW asks again with request code
                // 102 and DENY only shows a toast.
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Permission Not Granted: ask for Permission
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                                102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                if (!permissionPrefs.getBoolean(WRITE_EXTERNAL_STORAGE, false)) { // first time
                    // Permission Not Granted: ask for Permission
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                            102);
                }
                else { // second time onwards
                    // Show an expanation to the user *asynchronously*

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Reached when the permission was asked before and no rationale is offered,
                    // which the code treats as a permanent denial.
                    TextView title1 = new TextView(getActivity());
                    title1.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title1.setTextColor(getResources().getColor(R.color.common_text_color));
                    title1.setTypeface(null, Typeface.BOLD);
                    title1.setTextSize(18);
                    title1.setPadding(60,50,0,0);
                    builder.setCustomTitle(title1);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card." +
                            "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                    // This dialog cannot ask again, so it offers the app's system settings page
                    // instead.
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Opens the app details settings screen for this package, built from a
                            // "package" URI.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", (getActivity()).getPackageName(), null);
                            intent.setData(uri);
                            // Request code 103 brings the user back through onActivityResult,
                            // which checks the permission again.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),"You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }
            // Any branch that did not already have the permission marks it as asked, so the next
            // denial without a rationale shows the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(WRITE_EXTERNAL_STORAGE, true);
            // commit writes synchronously, so the flag is stored before the next tap reads it.
            editor.commit();
        } else {
            // Permission has already been granted
            downloadFile(file, type, title);
            // The download starts immediately with the arguments, and the flag is set as on the
            // Android 13 path.
            CommonUtilities.isModuleLoaded = true;
        }
    }

    /**
     * Handles only request code 102, from either the first request or an ALLOW button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request yields an empty grantResults array, which fails the length check and
        // falls through to the next branches.
        if (requestCode == 102) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Uses the pending fields, because the arguments from the original tap are not
                // passed through the permission request.
                downloadFile(pendingFileUrl, pendingFileType, pendingFileName);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
                // Denied but the system still offers a rationale: explains the permission and lets
                // ALLOW request it again.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                                102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else {
                // Denied with no rationale left, so only a toast is shown; the next tap leads to
                // the settings dialog.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the return from the app settings screen opened with request code 103.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code from the settings screen is not used; the permission is checked
        // directly.
        if (requestCode == 103 && ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Resumes the download with the file from the last tap only if the permission is now
            // granted.
            downloadFile(pendingFileUrl, pendingFileType, pendingFileName);
        }
    }

}
