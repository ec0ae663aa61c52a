/*
 * Shows the comments of one panic event as a paged list, where each row has the commenter's photo,
 * a reformatted date, the comment text and a grid of attachments that either open in an in-app
 * viewer or are downloaded and handed to another app. onCreate reads session values, arguments and
 * account settings, and onCreateView builds the views and asks loadComments for the first page.
 * loadComments starts GetPanicCommentsTask, which parses JSON off the UI thread and then, on the
 * UI thread, appends the rows to the shared comments list behind CommentAdapter. Scrolling to the
 * end of a full page requests the next page, and a swipe refresh clears the list and starts again
 * from offset 0. Document taps go through the storage permission flow, which remembers the
 * attachment in the pending fields so the permission or settings callback can resume downloadFile
 * and then openFile.
 */
package com.ixririx.ipjh.fragment;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoActivity;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Much of the state here is shared between the fragment, its inner adapters and the background
 * task. The task writes the response fields and parse scratch fields, the UI-thread callbacks read
 * them, and the paging counters tie the scroll listener to the request in flight.
 */
public class PanicEventViewAllCommentsFragment extends Fragment {

    //Webservice action name
    private String actionName = "getPanicComments2";

    //Session
    private SessionManager session;
    private LinearLayout rootLayout;
    /**
     * Its scroll listener drives paging, and its adapter is replaced whenever a first page (offset
     * 0) arrives.
     */
    private ListView commentList;
    private TextView hostNameView;
    private ImageButton backButton, addCommentButton;
    private SwipeRefreshLayout refreshLayout;

    // User or session info
    private String token = "", companyId = "", userType = "", userId = "";

    // AccountSetting & Error Exception
    private AlertDialog errorDialog;
    private AccountSettingManager accountSettings;

    // Bundle
    private String fragmentFrom = "", fragmentFromRoot = "", panicId = "";

    //progress dialog
    ProgressDialog loadingDialog;

    //WebService
    RequestParams requestParams = new RequestParams();

    //Response
    HashMap<String, Object> response;
    /**
     * Written in doInBackground and read in onPostExecute, where it decides whether the parsed
     * page is appended at all.
     */
    Boolean success;
    String error;

    //Json
    JSONArray commentsArray;


    //Attachments
    private String attachmentName, attachmentType, attachmentFile, attachmentJson;
    /**
     * The single list that backs CommentAdapter. The adapter is given this same reference, so
     * appending a page here and calling notifyDataSetChanged is enough to show it, and a refresh
     * clears it in place.
     */
    ArrayList<HashMap<String, Object>> comments = new ArrayList<>();
    /**
     * Reassigned to a fresh list for each parsed comment, so every row map keeps its own
     * attachment list. Only the list of the last parsed comment stays in this field.
     */
    ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();
    /**
     * Scratch values filled from each JSON comment during parsing and copied into that comment's
     * row map right away.
     */
    private String commenterName;
    private String commenterGender;
    private String commenterPhoto;
    private String commentText;
    private String commentDate;

    // Listview
    CommentAdapter commentAdapter = null;
    /**
     * Used both as the limit sent per request and as the step added to offset. The scroll listener
     * asks for more only while the row count is a multiple of 20, so a short page (for example 35
     * rows in total) ends paging.
     */
    final int pageSize = 20;
    /**
     * offset is sent as iLastId, and 0 marks a first page, which also creates a new adapter.
     * loadedCount is the running total of rows parsed by all tasks, and onScroll compares it with
     * the list's item count.
     */
    int offset = 0, loadedCount = 0;
    /**
     * Set when a scroll triggers a page and cleared in onPostExecute after a successful page is
     * appended. It keeps repeated onScroll calls from starting a second request for the same page.
     */
    Boolean loadingMore = false;

    //Handler
    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;

    //Declare Attachments
    private RecyclerView.Adapter attachmentAdapter;
    /**
     * Replaced with a new instance each time a row with attachments binds. A RecyclerView layout
     * manager can be attached to only one RecyclerView, so rows cannot share one.
     */
    private GridLayoutManager gridLayoutManager;

    //Attachment waiting for the storage permission
    private String pendingUrl = "", pendingType = "", pendingName = "";
    //Default profile photo
    Bitmap defaultMaleBitmap = null, defaultFemaleBitmap = null;

    //AddComment
    private boolean showAddButton = true;

    /**
     * Runs before onCreateView, so userType and showAddButton are ready when initViews decides
     * whether to show the add button. The permission preferences used later by
     * requestStoragePermission are also opened here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //progress dialog
        loadingDialog = new ProgressDialog(getActivity());

        //Permission status
        prefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        //Sessions
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // The token goes with every request, and userType decides whether the add-comment button
        // is managed in initViews.
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

        // get extras or arguments from previous fragment
        Bundle bundle = this.getArguments();
        // Without arguments, the fields keep their "" defaults, so an empty panicId is sent with
        // the request.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            panicId = bundle.getString("PanicId");
            Log.d("PanicEventViewAllCommentsFragments", "bundle: " + bundle + fragmentFrom);
        }

        //Setting manager
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettings.getAccountSettingsMap();

        // Apply account setting
        if (CommonUtilities.accountSettingLoaded) {
            // showAddButton stays true unless the settings are loaded, the module map has entries,
            // and the module under this key reports itself disabled.
            if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                if (!CommonUtilities.moduleSettingManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled()) {
                    showAddButton = false;
                }
            }
        }

    }

    /**
     * initViews must run before setListeners, because the listeners are attached to the views it
     * looks up. initViews also starts the first page request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_panic_event_view_all_comments, container, false);

        initViews(rootView);

        setListeners();

        return rootView;
    }

    private void initViews(View rootView) {

        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        commentList = (ListView) rootView.findViewById(R.id.lv_comments);
        hostNameView = (TextView) rootView.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        addCommentButton = (ImageButton) rootView.findViewById(R.id.img_add_comment);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        hostNameView.setText(getResources().getString(R.string.txt_comment));


        //Default photo
        defaultMaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
        // Decoded once per view creation. CommentAdapter's photo loader shows one of these when a
        // download fails, and caches it under the gender value.
        defaultFemaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_user);

        // Show / Hide add comment button
        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
            // Only STAFF and OWNER users (case ignored) have the button's visibility set from the
            // account setting. For any other user type, the visibility defined in the layout is
            // kept.
            if (showAddButton) {
                addCommentButton.setVisibility(View.VISIBLE);
            } else {
                addCommentButton.setVisibility(View.GONE);
            }
        }

        // retrieve comment list from server
        loadComments(offset, pageSize);

    }

    /**
     * The first parameter becomes the task's lastId (the paging offset) and the second becomes its
     * limit. If there is no network or the device check fails, no task starts: the shared progress
     * dialog is dismissed and a message dialog explains why.
     */
    private void loadComments(int offset, int numberOfComments) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                /** Back-end interaction here **/
                new GetPanicCommentsTask(actionName, token, panicId, offset, numberOfComments).execute();

                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * A SimpleAdapter built with empty from/to arrays, so getView binds every view of a row by
     * hand. Rows are recycled through a ViewHolder stored as the view's tag, and commenter photos
     * are shared across rows through photoCache.
     */
    private class CommentAdapter extends SimpleAdapter {

        /**
         * Downloaded bitmaps are keyed by photo URL, and fallback bitmaps by the commenter's
         * gender value. The cache lives only as long as this adapter, so a first page or a
         * refresh, which builds a new adapter, starts with an empty cache.
         */
        private Map<String, Bitmap> photoCache = new HashMap<>();
        /**
         * The same list object the fragment appends pages to. The cast in the constructor depends
         * on the caller passing an ArrayList.
         */
        private ArrayList<HashMap<String, Object>> comments = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;

        /**
         * Holds one row's views and the state of its photo. photoKey is the URL the row currently
         * shows, and download callbacks compare it with their own URL to drop results meant for a
         * row that has since been rebound.
         */
        private class ViewHolder {

            ProgressBar progressBar;
            CircleImageView photoView;
            TextView nameView;
            TextView commentView;
            TextView dateView;
            RecyclerView attachmentList;
            String photoKey;
            String gender;
            /**
             * Becomes true when the download for the current photoKey failed in this holder. The
             * next bind of the same URL then goes straight to the gender default instead of
             * downloading again.
             */
            boolean photoLoaded = false;

            // made for each download with the URL it fetches
            FileAsyncHttpResponseHandler photoLoader(final String requested) {
                // Each handler captures the URL it was made for. A recycled row can start a new
                // download before an older one finishes, and only the response matching the row's
                // current photoKey may change its views.
                return new FileAsyncHttpResponseHandler(context) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        // A row rebound to another comment meanwhile is left to its own download.
                        if (!requested.equals(photoKey)) {
                            return;
                        }

                        photoLoaded = true;
                        // Any gender value other than "F" (case ignored), including "M" and
                        // unknown values, gets the male default. The default is cached under the
                        // gender value, so later rows of that gender with no usable photo URL find
                        // it without downloading.
                        if (gender.equalsIgnoreCase("M") || !gender.equalsIgnoreCase("F")) {
                            photoView.setImageBitmap(defaultMaleBitmap);
                            photoCache.put(gender, defaultMaleBitmap);
                        } else {
                            photoView.setImageBitmap(defaultFemaleBitmap);
                            photoCache.put(gender, defaultFemaleBitmap);
                        }

                        progressBar.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        // Cached before the stale-row check, so a row that binds this URL later
                        // hits the cache. If decoding yields null, the null is cached, the lookup
                        // misses next time, and the download runs again.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        photoCache.put(requested, bitmap);
                        // A row rebound to another comment meanwhile is left to its own download.
                        if (!requested.equals(photoKey)) {
                            return;
                        }
                        photoView.setImageBitmap(bitmap);

                        progressBar.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                    }
                };
            }

            /**
             * Resolves a row's photo from the cache or starts a download, showing a spinner until
             * the handler from photoLoader replaces it. Example: a row first bound to an empty URL
             * with gender "F" misses the cache, downloads, and on failure caches the female
             * default under "F". The next "F" row with an empty URL shows it at once.
             */
            public void bindPhoto(ProgressBar pb, CircleImageView iv, String photo, String gender) {

                progressBar = pb;
                photoView = iv;
                // The failure flag carries over only when the row is rebound to the same URL. A
                // failure for one URL does not force the default for a different one.
                photoLoaded = photoLoaded && photo.equals(photoKey);
                photoKey = photo;
                this.gender = gender;

                // A real photo URL is looked up by URL until its load has failed for this holder;
                // after that, or for an empty or "null" URL, the gender default is used.
                Bitmap bitmap = (!photoKey.equalsIgnoreCase("null") && !photoKey.isEmpty() && !photoLoaded ? photoCache.get(photo) : photoCache.get(gender));
                if (bitmap != null) {
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(bitmap);
                } else {
                    // hide photo image view and show spinning progress bar
                    photoView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    // launch photo loading request
                    AsyncHttpClient photoDownloader = new AsyncHttpClient();
                    // The download starts even when the URL is empty or "null". The handler's
                    // failure path is what installs the gender default in that case.
                    photoDownloader.get(photo, null, photoLoader(photo));
                }
            }
        }

        /**
         * Keeps a typed reference to the caller's list, so rows appended to the fragment's
         * comments list appear after notifyDataSetChanged.
         */
        CommentAdapter(Context context,
                       List<? extends Map<String, ?>> comments,
                       int resource,
                       String[] from,
                       int[] to) {

            super(context, comments, resource, from, to);
            this.context = context;
            this.comments = (ArrayList<HashMap<String, Object>>) comments;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("PanicEventViewAllCommentsFragments", "comment list in adapter (" + this.comments.size() + ") : " + this.comments);
        }

        /**
         * A row is inflated only when no recycled view is given. Otherwise the ViewHolder comes
         * back from the view's tag and every field is rebound, because the recycled view still
         * shows an earlier comment.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            try {

                ViewHolder holder = null;

                String commenterName = "";
                String commenterGender = "";
                String commenterPhoto = "";
                String comment = "";
                String commentDate = "";
                String hasAttachment = "";

                // initialize views
                if (view == null) {

                    view = inflater.inflate(R.layout.list_single_panic_event_comment, null);

                    holder = new ViewHolder();
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_commenter_photo);
                    holder.photoView = (CircleImageView) view.findViewById(R.id.iv_commenter_photo);
                    holder.nameView = (TextView) view.findViewById(R.id.tv_commenter_name);
                    holder.commentView = (TextView) view.findViewById(R.id.tv_comment);
                    holder.dateView = (TextView) view.findViewById(R.id.tv_comment_datetime);
                    holder.attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // SimpleAdapter returns the map at this position in the list passed to its
                // constructor, which is the fragment's comments list.
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

                commenterName = (String) item.get("commenterName");
                commenterGender = (String) item.get("commenterGender");
                commenterPhoto = (String) item.get("commenterPhoto");
                comment = (String) item.get("comment");
                commentDate = (String) item.get("commentDate");
                // The task sets this flag to "Y" or "N" for every row, and only "Y" rows carry an
                // attachments entry.
                hasAttachment = (String) item.get("hasAttachment");

                holder.nameView.setText(commenterName);
                holder.bindPhoto(holder.progressBar, holder.photoView, commenterPhoto, commenterGender);

                // Converts the server's "dd-MMM-yyyy, hh:mm a" text into "dd/MM/yyyy, hh:mm a":
                // the three-letter English month name becomes its two-digit number (for example
                // "Mar" becomes "03") and the day, year and time keep their layout.
                SimpleDateFormat formatDateSubmit = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat formatDateDisplaySubmit = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.ENGLISH);
                Date dateCommentSubmit = new Date();
                String finalDate = "";

                try {
                    finalDate = formatDateDisplaySubmit.format(formatDateSubmit.parse(commentDate));

                    // Lowercase am/pm markers are raised to uppercase, and only the first marker
                    // found is replaced. If parsing fails, finalDate stays "" and the date view is
                    // cleared.
                    if (finalDate.contains("am"))
                        finalDate = finalDate.replace("am", "AM");

                    else if (finalDate.contains("pm"))
                        finalDate = finalDate.replace("pm", "PM");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                holder.dateView.setText(finalDate);
                // The comment text passes through CommonUtilities.encodeSecureValue before
                // display.
                holder.commentView.setText(CommonUtilities.encodeSecureValue(comment));

                //Attachment
                if (hasAttachment.equalsIgnoreCase("Y")) {

                    ArrayList<HashMap<String, Object>> attachments = (ArrayList<HashMap<String, Object>>) item.get("attachments");

                    // Set visible explicitly, because a recycled row may have had its grid hidden
                    // by an earlier "N" comment.
                    holder.attachmentList.setVisibility(View.VISIBLE);
                    holder.attachmentList.setNestedScrollingEnabled(false);
                    // Five attachment tiles per grid row, with a new layout manager for each bind
                    // because a RecyclerView cannot share one.
                    gridLayoutManager = new GridLayoutManager(getActivity(), 5);
                    holder.attachmentList.setLayoutManager(gridLayoutManager);
                    // The field is overwritten on every bind, but each row's RecyclerView keeps
                    // its own adapter, built over that comment's attachment list.
                    attachmentAdapter = new AttachmentAdapter(attachments);
                    attachmentAdapter.notifyDataSetChanged();
                    holder.attachmentList.setAdapter(attachmentAdapter);

                } else if (hasAttachment.equalsIgnoreCase("N")) {
                    holder.attachmentList.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Fetches one page of comments and, on the UI thread, appends them to the shared comments
     * list. The shared request params object is reused, so every task overwrites the same keys.
     */
    private class GetPanicCommentsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The parameters of one request. lastId receives the paging offset, since the constructor
         * takes (panicId, lastId, limit) in that order.
         */
        private final String action;
        private final String token;
        private final int limit;
        private final int lastId;
        private final String panicId;
        /**
         * Rows parsed off the UI thread are collected here and added to the shared comments list
         * only in onPostExecute, so the adapter's list never changes off the UI thread.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();
        WebService webService = new WebService();

        GetPanicCommentsTask(String action, String token, String panicId, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
            this.lastId = lastId;
            this.limit = limit;
        }

        /**
         * Sends the request, then turns the "data" array into row maps with the keys getView
         * reads, setting "hasAttachment" and, when attachments exist, "attachments".
         */
        @Override
        protected Void doInBackground(Void... params) {

            //Pass Data
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            // get response data
            response = webService.invokeProjectService(requestParams);
            // The flag is read from the string form of the response's "success" value, so "true"
            // in any case counts as success and anything else as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {

                //Get all data from webservice
                try {
                    // Parsing runs only for the comments action. The only place that creates this
                    // task passes actionName itself.
                    if (action == actionName) {

                        commentsArray = new JSONArray(response.get("data").toString());
                        // Counts the whole page before any row is parsed, e.g. two full pages
                        // bring it to 40. If a later row fails to parse, the count still includes
                        // it.
                        loadedCount += commentsArray.length();
                        for (int i = 0; i < commentsArray.length(); i++) {

                            JSONObject object = commentsArray.getJSONObject(i);

                            commenterName = object.getString("commenterName");
                            commenterGender = object.getString("commenterGender");
                            commenterPhoto = object.getString("commenterPhoto");
                            commentText = object.getString("comment");
                            commentDate = object.getString("commentDate");
                            // A JSON null here reads back as the text "null", and that text is the
                            // marker for a comment without attachments.
                            attachmentJson = object.getString("attachment");
                            // A new list for every comment, so rows never share an attachment
                            // list.
                            attachments = new ArrayList<>();
                            if (!attachmentJson.equalsIgnoreCase("null")) {
                                JSONArray attachmentListObj = new JSONArray(object.get("attachment").toString());
                                for (int j = 0; j < attachmentListObj.length(); j++) {//nested json

                                    JSONObject attachmentObject = attachmentListObj.getJSONObject(j);
                                    attachmentName = attachmentObject.getString("attachmentName");
                                    attachmentType = attachmentObject.getString("attachmentType");
                                    attachmentFile = attachmentObject.getString("attachmentFile");

                                    HashMap<String, Object> attachment = new HashMap<>();
                                    attachment.put("attachmentName", attachmentName);
                                    attachment.put("attachmentType", attachmentType);
                                    attachment.put("attachmentFile", attachmentFile);

                                    attachments.add(attachment);
                                }
                            }

                            Log.d("PanicEventViewAllCommentsFragments", "Attachment list: " + attachments);

                            // Comment item
                            HashMap<String, Object> list = new HashMap<>();
                            list.put("commenterName", commenterName);
                            list.put("commenterGender", commenterGender);
                            list.put("commenterPhoto", commenterPhoto);
                            list.put("comment", commentText);
                            list.put("commentDate", commentDate);

                            // "N" rows have no attachments key. "Y" rows always carry one, which
                            // is an empty list when the JSON array is empty.
                            if (attachmentJson.equalsIgnoreCase("null")) {
                                list.put("hasAttachment", "N");
                            } else {
                                list.put("hasAttachment", "Y");
                                list.put("attachments", attachments);
                            }
                            // Kept private to this task until onPostExecute hands the page over.
                            pageRows.add(list);

                        }
                        Log.d("PanicEventViewAllCommentsFragments", "Comment List" + pageRows);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicEventViewAllCommentsFragments", "Fail to catch json data. ");
                }

            } else {
                Log.e("PanicEventViewAllCommentsFragments", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            loadingDialog.dismiss();

            // Display all data from webservice to listview
            if (success) {
                comments.addAll(pageRows);
                try {

                    // initialize list adapter
                    if (lastId == 0) {
                        commentAdapter = new CommentAdapter(getActivity(),
                                comments,
                                R.layout.list_single_panic_event_comment,
                                new String[]{},
                                new int[]{});
                        commentList.setAdapter(commentAdapter);
                    }

                    commentAdapter.notifyDataSetChanged();

                    // Re-arms the scroll listener for the next page.
                    loadingMore = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Show error dialog
    private void showErrorDialog() {

        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(mView);
        mBuilder.setCancelable(false);

        LinearLayout lay_root = (LinearLayout) mView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) mView.findViewById(R.id.img_icon);
        Button btn_ok = (Button) mView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) mView.findViewById(R.id.tv_msg);

        // The rounded dialog and button backgrounds are applied only on Lollipop and newer. Older
        // devices keep the layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lay_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_file_failed_open_msg));

        } catch (Exception e) {
            Log.e("PanicEventViewAllCommentsFragments", "" + e.getMessage());
        }

        errorDialog = mBuilder.create();
        // A transparent window background lets the inflated layout's own background show alone.
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();

        // The dismiss listener goes through the errorDialog field, which by this point holds the
        // dialog that was just shown.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });
    }

    /**
     * Drops any callback still queued on the handler for pendingRunnable, so it does not run after
     * the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Wires navigation, the add-comment screen, pull-to-refresh and scroll-based paging. The views
     * must already have been found by initViews.
     */
    private void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // back to previous page

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The add-comment fragment gets the same panicId and root origin. It is added on top with
        // this fragment hidden rather than replaced, so the loaded list survives and reappears
        // when the back stack pops.
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // next page
                Fragment fragment = new PanicEventAddCommentFragment();

                android.os.Bundle bundle = new android.os.Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventViewAllCommentsFragments");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("PanicId", panicId);

                // prepare fragment for transition
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).hide(PanicEventViewAllCommentsFragment.this).addToBackStack("PanicEventViewAllCommentsFragment").commit();
            }
        });

        // A refresh empties the list and its adapter at once, then reloads from offset 0, and that
        // first page builds a new adapter. The refresh spinner is turned off right after the
        // request starts, and the task's own loading dialog shows the progress instead.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // get current connection state
                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    if (CommonUtilities.isDeviceCompatible()) {

                        refreshLayout.setRefreshing(true);
                        comments.clear();
                        if (commentAdapter != null) commentAdapter.notifyDataSetChanged();
                        attachments.clear();
                        offset = 0;
                        loadComments(offset, pageSize);

                        CommonUtilities.pendingLogout = false;

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                refreshLayout.setRefreshing(false);
            }
        });

        // Requests the next page when the user reaches the bottom, under the conditions checked in
        // onScroll.
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The count of rows up to and including the last visible one. It equals total only
                // when the final row is on screen.
                int lastItem = firstVisibleItem + visibleItemCount;
                int total = totalItemCount;

                // Example: after the first page, total and loadedCount are 20 and 8 rows are
                // visible. Scrolling to the bottom makes lastItem 20, and 20 % 20 is 0, so offset
                // becomes 20 and the next page loads. If that page brings 15 rows, total is 35 and
                // no further request is made. When every row fits on screen (total <= visible), no
                // request is made either.
                if ((loadedCount >= total) && (total > visibleItemCount)) {

                    if ((lastItem == total) && (total != 0) && ((total % pageSize) == 0)) {

                        if (!loadingMore) {
                            loadingMore = true;
                            offset += pageSize;
                            loadComments(offset, pageSize);
                        }

                    }
                }
            }
        });

    }

    /**
     * Shows one comment's attachments as a grid of icons with file names. A tap sends images and
     * videos to the viewer activity, and everything else through the storage permission and
     * download path.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {


        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        /**
         * Keeps the given list itself, which is the list stored in the comment's row map.
         */
        public AttachmentAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            final HashMap<String, Object> data = items.get(position);

            Log.d("PanicEventViewAllCommentsFragments", "data " + position + ": " + data.toString());

            final String attachmentFile = (String) data.get("attachmentFile");
            final String attachmentName = (String) data.get("attachmentName");
            final String attachmentType = (String) data.get("attachmentType");


            // The icon is chosen from the file type with case ignored. Types not listed get the
            // generic icon.
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                holder.iconView.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                holder.iconView.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                holder.iconView.setImageResource(R.drawable.resources_ppt);
            } else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.iconView.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.iconView.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg")) {
                holder.iconView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") ||
                    attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") ||
                    attachmentType.equalsIgnoreCase("mp4")) {
                holder.iconView.setImageResource(R.drawable.resources_video);
            } else {
                holder.iconView.setImageResource(R.drawable.resources_other);
            }

            holder.nameView.setText(attachmentName);

            // A tap sends each attachment down the path that matches its type, using the name,
            // type and URL captured at bind time.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //Execute storage permission
                    if (attachmentType.equals("doc") || attachmentType.equals("docx") || attachmentType.equals("xls") ||
                            attachmentType.equals("xlsx") || attachmentType.equals("ppt") || attachmentType.equals("pptx") ||
                            attachmentType.equals("pdf") || attachmentType.equals("txt")) {


                        //Storage Permission
                        requestStoragePermission(attachmentFile, attachmentType, attachmentName);

                        // Remembered after the permission request has been made. The grant or
                        // settings callbacks arrive later and resume the download from these
                        // values. When permission was already granted, the download has already
                        // started inside requestStoragePermission using the arguments directly.
                        pendingUrl = attachmentFile;
                        pendingType = attachmentType;
                        pendingName = attachmentName;

                    } else if (attachmentType.equals("png") || attachmentType.equals("jpg")) {
                        // png and jpg attachments open in the in-app viewer, which receives the
                        // URL and type with no download and no storage permission.
                        openViewer(attachmentFile, attachmentType, attachmentName, "image");
                    } else if (attachmentType.equals("avi") || attachmentType.equals("flv") ||
                            attachmentType.equals("wmv") || attachmentType.equals("mov") ||
                            attachmentType.equals("mp4")) {
                        // The listed video types open in the same viewer, flagged as video.
                        openViewer(attachmentFile, attachmentType, attachmentName, "video");
                    } else {
                        // Any other file type is downloaded as well
                        requestStoragePermission(attachmentFile, attachmentType, attachmentName);

                        // Same as the document path: the attachment is remembered so a later
                        // permission grant can download it.
                        pendingUrl = attachmentFile;
                        pendingType = attachmentType;
                        pendingName = attachmentName;
                    }

                }
            });

        }

        /**
         * Each grid tile is inflated from the attachment tile layout, and binding happens in
         * onBindViewHolder.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_invoice_details_attachment, parent, false);

            return new AttachmentAdapter.ViewHolder(view);

        }

        /**
         * Caches the tile's click area, icon and name views.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout container;
            ImageView iconView;
            TextView nameView;

            public ViewHolder(View view) {
                super(view);

                container = (LinearLayout) view.findViewById(R.id.ll_attachment);
                iconView = (ImageView) view.findViewById(R.id.iv_photo);
                nameView = (TextView) view.findViewById(R.id.tv_file_name);

            }

        }

    }

    /**
     * Starts the viewer activity with the attachment's URL, type and name, plus formatType set to
     * "image" or "video".
     */
    public void openViewer(String attachmentFile, String attachmentType, String attachmentName, String type) {

        Intent viewerIntent = new Intent(getActivity(), ViewImageVideoActivity.class);

        viewerIntent.putExtra("attachmentFile", attachmentFile);
        viewerIntent.putExtra("attachmentType", attachmentType);
        viewerIntent.putExtra("attachmentName", attachmentName);
        viewerIntent.putExtra("formatType", type);

        // launch viewer activity
        getActivity().startActivity(viewerIntent);
    }

    /**
     * Storage Permission
     */
    ProgressDialog downloadDialog;

    /**
     * Stores one flag, keyed by the storage permission's name, that becomes true once any request
     * for it has been made. shouldShowRequestPermissionRationale is false both before the first
     * request and after the user chose not to be asked again, and this flag tells those two cases
     * apart.
     */
    private SharedPreferences prefs;

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, the download starts at once. Otherwise one of
     * three things happens: if the system says to show a rationale, a dialog can re-request; if an
     * earlier request was made and no rationale applies, a dialog can open the app's settings; on
     * a first request, the system prompt is shown directly.
     */
    public void requestStoragePermission(final String attachmentFile, final String attachmentType, final String attachmentName) {

        int readPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readPermission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder;


                builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets i-PjH storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The result comes back to onRequestPermissionsResult under code 102.
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();


            } else if (prefs.getBoolean(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {

                AlertDialog.Builder builder;


                builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below " +
                        "and activate Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        // On return from settings, onActivityResult checks under code 103 whether
                        // the permission is now granted.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else {
                //just request the permission
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
            // Recorded on every path where permission is missing, so later taps can tell a first
            // request from a refusal that the system no longer prompts for.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            // Granted: the download uses the tapped attachment's arguments directly rather than
            // the pending fields.
            downloadFile(attachmentFile, attachmentType, attachmentName);
            CommonUtilities.externalActivityLaunched = true;
        }
    }


    /**
     * Handles only request code 102. A grant downloads the remembered attachment. A refusal shows
     * the re-request dialog while the system still allows a rationale, and a toast once it does
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                downloadFile(pendingUrl, pendingType, pendingName);

            } else {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles only code 103, the return from app settings. The result code is not used; the
     * permission is checked again, and the remembered attachment downloads only if it is now
     * granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                downloadFile(pendingUrl, pendingType, pendingName);
            }
        }
    }

    private void downloadFile(final String attachmentFile, final String attachmentType, final String attachmentName) {

        // Only the last path segment of the name is kept, so "a/b/report.pdf" becomes "report.pdf"
        // and the file lands directly in Downloads. A name that leaves nothing usable shows the
        // error dialog instead.
        final String fileName = new File(attachmentName).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            showErrorDialog();
            return;
        }

        String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;
        final File pdfFile = new File(fullPath);

        // A file with the same name already in Downloads is opened as it is, without downloading
        // again.
        if (pdfFile.exists()) {
            openFile(pdfFile, attachmentType);
        } else {
            try {
                // A determinate 0 to 100 dialog that the polling thread updates. It cannot be
                // cancelled, so it closes only through the success path or endDownloadWait.
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                downloadDialog.setProgress(0);
                // Polling blocks, so it runs on a separate thread, and every dialog update is
                // posted back to the UI thread.
                new Thread() {
                    public void run() {
                        try {

                            final boolean[] downloading = {true};

                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Spaces in the URL are replaced with %20 before parsing. Other
                            // characters are passed on as they are.
                            Uri downloadUri = Uri.parse(attachmentFile.replace(" ", "%20"));
                            // The download goes to the same file name in public Downloads that was
                            // checked above, so pdfFile points at the finished file when it is
                            // opened.
                            DownloadManager.Request request = new DownloadManager.Request(downloadUri).setTitle(attachmentName)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            // The id returned by enqueue is the filter for every status query
                            // below.
                            long downloadId = downloadManager.enqueue(request);

                            // This loop polls the download manager with no delay between queries
                            // until the status becomes successful, failed or paused.
                            while (downloading[0]) {

                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                Cursor cursor = downloadManager.query(query);
                                cursor.moveToFirst();
                                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // On success the dialog is dismissed and the file opened on the UI
                                // thread; the progress update below still runs once more for that
                                // same pass.
                                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading[0] = false;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            downloadDialog.dismiss();
                                            openFile(pdfFile, attachmentType);
                                        }
                                    });
                                } else if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_PAUSED) {
                                    downloading[0] = false;
                                    // A failed or paused download stops the polling.
                                    // endDownloadWait receives the dialog and whether the status
                                    // was a failure.
                                    CommonUtilities.endDownloadWait(getActivity(), downloadDialog, downloadStatus == DownloadManager.STATUS_FAILED);
                                }
                                // Progress is a percentage from bytes so far over total,
                                // multiplied as a long first so large byte counts do not overflow,
                                // e.g. 512000 of 2048000 bytes gives 25. The total is zero or
                                // negative until the server reports a size; until then the
                                // progress shows 0 and the polling goes on.
                                int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;

                                // A final copy, so the posted Runnable can capture it.
                                final int progress = dl_progress;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDialog.setProgress(progress);

                                    }
                                });

                                // Each pass opens a new cursor and closes it here before querying
                                // again.
                                cursor.close();

                            }
                        } catch (Exception e) {
                            // Any exception in the polling thread ends the wait through
                            // endDownloadWait, with the failure flag set.
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            CommonUtilities.endDownloadWait(getActivity(), downloadDialog, true);
                        }
                    }
                }.start();
            } catch (Exception e) {
                // Catches errors while building the dialog or starting the thread. A download that
                // is already running is not affected.
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    /**
     * Wraps the local file in a content URI from the app's file provider and asks another app to
     * view it. The MIME type is chosen from the attachment type.
     */
    private void openFile(File file, String fileType) {

        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (fileType) {
            case "doc":
                intent.setDataAndType(uri, "application/msword");
                break;

            case "docx":
                intent.setDataAndType(uri, "application/msword");
                break;

            case "ppt":
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                break;

            case "pptx":
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                break;

            case "xls":
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                break;

            case "xlsx":
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                break;

            case "pdf":
                intent.setDataAndType(uri, "application/pdf");
                break;

            case "txt":
                intent.setDataAndType(uri, "text/plain");
                break;

            case "png":
                intent.setDataAndType(uri, "image/*");
                break;

            case "jpg":
                intent.setDataAndType(uri, "image/*");
                break;

            case "mov":
                intent.setDataAndType(uri, "video/*");
                break;

            case "mp4":
                intent.setDataAndType(uri, "video/*");
                break;
            default:
                intent.setDataAndType(uri, "application/*");
        }

        // Lets the receiving app read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Shown when no installed app can handle the intent for this MIME type.
            showErrorDialog();
            Log.e("ERROR", "Error -> " + ex.getMessage());
        }
    }

}
