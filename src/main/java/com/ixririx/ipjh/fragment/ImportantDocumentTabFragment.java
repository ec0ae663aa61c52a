/*
 * Shows the signed-in user's important documents as a two-level list of folders and loose files,
 * and opens whichever file the user taps. onCreate reads the session token and ids, and
 * onCreateView wires the views and starts GetImportantDocumentTask2. That task parses the
 * web-service reply into its own lists off the UI thread, and onPostExecute copies them into
 * documentItems and documentsByFolder and binds the adapter and click listeners. A tap runs
 * openDocument, which hands link formats to WebviewFragment and sends every other format to
 * downloadDocument. downloadDocument saves the file with DownloadManager into the public Downloads
 * folder, polls it from a worker thread, then opens it through openFile. Below API 33 the download
 * first passes the storage-permission flow, with pendingDocument carrying the file across request
 * codes 102 and 103.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomDocumentExpandAdapter;
import com.ixririx.ipjh.utils.ClickUtils;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImportantDocumentTabFragment extends Fragment {

    /**
     * Declared but not used by openWebView, whose local variable of the same name shadows it.
     */
    Fragment currentFragment = null;
    /**
     * Sent as the sAction parameter on every fetch.
     */
    private String action = "getCompanyImportantDocuments2";
    /**
     * Holds the running fetch task and is set back to null in onPostExecute.
     */
    private GetImportantDocumentTask2 fetchTask = null;
    /**
     * Set by doInBackground and read by onPostExecute to choose between the list and the empty
     * message.
     */
    Boolean success;
    /**
     * Shared by every fetch, so each put in doInBackground overwrites the same sAction and sToken
     * keys.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Reassigned on each successful reply before its two sections are parsed.
     */
    JSONObject data; // will hold documents details
    /**
     * Group rows for the adapter, in server order: folders first, then documents that sit in no
     * folder.
     */
    ArrayList<HashMap<String, String>> documentItems = new ArrayList<>();
    /**
     * Child rows keyed by the group's documentName, which both click listeners use to find a child
     * list.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> documentsByFolder = new HashMap<>();

    HashMap<String, Object> response;
    int documentCount;

    /**
     * token and the two ids come from the session in onCreate, and targetId is chosen from them by
     * userType.
     */
    private String token = "", companyId = "", condoId = "", targetId, userType;
    private SessionManager sessionManager;
    private LinearLayout messageLayout, documentContainer;
    private SwipeRefreshLayout refreshLayout;
    private TextView messageText;
    private ExpandableListView documentList;
    private AVLoadingIndicatorView loadingIndicator;
    ProgressDialog progressDialog;
    private ImageLoader config = ImageLoader.getInstance();
    /**
     * Only used by onDestroy, which removes whatever pendingRunnable holds.
     */
    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;
    private AlertDialog errorDialog;
    /**
     * Backs the "permissionStatus" preferences, where a permission's name maps to true once it has
     * been asked for.
     */
    private SharedPreferences permissionPrefs;
    /**
     * The document waiting on a permission answer, kept so onRequestPermissionsResult and
     * onActivityResult can resume its download.
     */
    private HashMap<String, String> pendingDocument;
    /**
     * Only its first entry is checked and requested.
     */
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Builds the layout, hooks up the back and refresh actions, and starts the first fetch. The
     * first fetch uses the inline loading indicator, and later pull-to-refresh fetches use a
     * dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_important_document, container, false);
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Lifts StrictMode thread checks on the calling thread, so disk or network calls made on
        // the UI thread are not flagged.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        TextView tvTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        tvTitle.setText(getResources().getString(R.string.txt_e_documents));

        // Toolbar button
        ImageButton imgIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        // The toolbar's icon button is hidden here, and only the back button is shown.
        imgIcon.setVisibility(View.GONE);
        ImageButton imgBack = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        imgBack.setVisibility(View.VISIBLE);
        // Back pops the fragment back stack, which undoes the transaction that added this screen.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Loading animation
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);

        //Layout
        documentContainer = (LinearLayout) rootView.findViewById(R.id.ll_document_parent);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Any type other than "first" makes the task show the progress dialog instead of
                // the inline loader.
                fetchDocuments(true, "refresh");
            }
        });

        //Expandable List View
        documentList = (ExpandableListView) rootView
                .findViewById(R.id.elv_document);

        messageLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);

        // Runs once each time the view is built, so returning to a rebuilt view fetches again.
        fetchDocuments(false, "first");

        return rootView;

    }

    /**
     * Loads the session once per fragment instance. Its values must be set before onCreateView,
     * because the fetch there sends the token read here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MODE_PRIVATE keeps this preferences file readable only by this app.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read below.
        sessionManager.requireLogin();

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        // The keys are read as stored by the session manager, and a missing key leaves the field
        // null.
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // check user type
        switch (userType) {
            // Example: a RESIDENCE user gets targetId equal to companyId, while a SECADMIN user
            // gets condoId.
            case "RESIDENCE":
                targetId = companyId;
                break;
            case "RESIDEENCEOWNER":
                targetId = companyId;
                break;
            case "SECGUARD":
            case "SECADMIN":
            case "SECGUARDHS":
                targetId = condoId;
                break;
            // Any unlisted user type falls back to the company id.
            default:
                targetId = companyId;
                break;
        }

    }


    /**
     * Routes one row's map to the web view or to the download path, depending on its
     * documentFormat. The row may be a group row or a child row, and both carry documentLink and
     * documentFormat.
     */
    public void openDocument(HashMap<String, String> fileInfo) {
        //get document Link from the map
        String documentLink = fileInfo.get("documentLink");
        String documentFormat = fileInfo.get("documentFormat");

        // open link for below format
        if (documentFormat.equals("Google-Document") ||
                documentFormat.equals("Google-Presentation") ||
                documentFormat.equals("Google-Forms") ||
                documentFormat.equals("url")) {
            // check if link is not empty
            if (!TextUtils.isEmpty(documentLink) && !documentLink.equals("null")) {
                // check if the scheme format is http or https
                if (!documentLink.startsWith("http://") && !documentLink.startsWith("https://"))
                    documentLink = "http://" + documentLink;
                openWebView(documentLink, getResources().getString(R.string.txt_e_documents));
            } else {
                // Empty links and links holding the literal text "null", which is what the parser
                // stores for a JSON null, both end here.
                Toast.makeText(getActivity(), "Unable to open the url", Toast.LENGTH_SHORT).show();
            }
        } else {
            // From API 33 the download starts without asking for WRITE_EXTERNAL_STORAGE. Below
            // that, checkStoragePermission decides whether it starts now or after a permission
            // answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                downloadDocument(fileInfo);
                // Set once the download has been started.
                CommonUtilities.isModuleLoaded = true;
            } else {
                //check for storage access
                checkStoragePermission(fileInfo);
            }
        }

    }

    /**
     * Shows WebviewFragment over this one, passing the link and title as the "url" and "title"
     * arguments.
     */
    public void openWebView(String webLink, String title) {
        Fragment currentFragment = new WebviewFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // put the url into the argument for webview fragment
        Bundle arguments = new Bundle();
        arguments.putString("url", webLink);
        arguments.putString("title", title);
        currentFragment.setArguments(arguments);

        // The new fragment is added and this one is hidden rather than replaced, so popping the
        // back-stack entry shows this list again with its state kept.
        fragmentManager
                .beginTransaction()
                .add(R.id.frame_container, currentFragment)
                .hide(this)
                .addToBackStack("ImportantDocumentTab")
                .commit();
    }


    /**
     * Starts the fetch only when both the network check and the device check pass. Otherwise it
     * dismisses any shared progress dialog and shows an error dialog, with a separate message for
     * each failed check.
     */
    private void fetchDocuments(boolean isRefreshed, String type) {

        // check if network is connected
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            // check if device is compatible
            if (CommonUtilities.isDeviceCompatible() == true) {
                // The refresh spinner shows only briefly, because the last step of this method
                // clears it as soon as the task is launched. The dialog shown by onPreExecute then
                // covers the wait.
                if (isRefreshed)
                    refreshLayout.setRefreshing(true);

                // A new task is built each time, because an AsyncTask instance can run only once.
                fetchTask = new GetImportantDocumentTask2(action, token, type);
                CommonUtilities.executeAsyncTask(fetchTask);
            } else {
                // just dismiss the progress dialog
                CommonUtilities.dismissProgressDialog();
                // Reached when the network is up but the device check fails.
                String err = getResources().getString(
                        R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), err, false);
            }
        } else {
            // just dismiss the progress dialog
            CommonUtilities.dismissProgressDialog();
            // Reached when no network is available.
            String err = getResources().getString(
                    R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), err, false);
        }
        // dismiss the swipe refresh
        if (isRefreshed)
            refreshLayout.setRefreshing(false);
    }

    /**
     * Hides every child of documentContainer and then makes show visible. Passing one of those
     * children leaves it as the only visible one.
     */
    private void showOnly(View show) {
        //check the elements that you wish to hide
        int count = documentContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View o = documentContainer.getChildAt(i);
            o.setVisibility(View.GONE);
        }
        show.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any callback queued on handler under pendingRunnable, so it cannot run after the
        // fragment is gone.
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Fetches the documents on a background thread, then fills documentItems and documentsByFolder
     * and builds the list on the UI thread. The type "first" uses the inline loader, and any
     * other type uses a dialog.
     */
    private class GetImportantDocumentTask2 extends AsyncTask<Void, Void, Boolean> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        /**
         * Filled on the worker thread and copied into the fragment's lists only on success. This
         * keeps the adapter's lists untouched while parsing runs.
         */
        private final ArrayList<HashMap<String, String>> fetchedItems = new ArrayList<>();
        private final HashMap<String, ArrayList<HashMap<String, String>>> fetchedByFolder = new HashMap<>();

        GetImportantDocumentTask2(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        // called before the task is about to the execute
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same test as onPostExecute, so the loader that is shown is also the one
            // hidden.
            if (type.equalsIgnoreCase("first"))
                CommonUtilities.showLoader(loadingIndicator);
            else
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        // call to perform a computation on a background thread.
        @Override
        protected Boolean doInBackground(Void... params) {

            // Written into the fragment's shared requestParams, so the same keys are replaced on
            // every run.
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);

            // A blocking call that is safe here because doInBackground runs off the UI thread.
            response = webService.invokeProjectService(requestParams);
            // The reply's "success" value is parsed as text. Any value other than "true" (case
            // ignored) counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    // Parses the reply's data section. A JSON null section reads back as the text
                    // "null", which the checks below use to skip it.
                    data = new JSONObject(response.get("data").toString());
                    //DOCUMENT_FOLDER
                    if (!data.getString("DOCUMENT_FOLDER").equals("null")) {
                        // look for subcategories
                        JSONArray jsonDocFolder = data.getJSONArray("DOCUMENT_FOLDER");
                        // loop through every folder
                        for (int i = 0; i < jsonDocFolder.length(); i++) {
                            // get the folder object
                            JSONObject docObj = jsonDocFolder.getJSONObject(i);
                            // Each folder becomes a group row with isFolder Y, and its documents
                            // become that group's children.
                            String documentFolderId = docObj.getString("FolderId");
                            String documentName = docObj.getString("FolderName");
                            String documentObj = docObj.getString("DOCUMENT");

                            // initialize hashmap to hold each folder details
                            HashMap<String, String> map = new HashMap<>();
                            // put into the map
                            map.put("documentFolderId", documentFolderId);
                            map.put("documentName", documentName);
                            // Folder rows carry empty type, format and link, so they never open
                            // anything themselves.
                            map.put("documentType", "");
                            map.put("documentFormat", "");
                            map.put("documentLink", "");
                            map.put("isFolder", "Y");

                            // initialize new list to hold all the documents inside the folder
                            ArrayList<HashMap<String, String>> documentInFolder = new ArrayList<>();
                            // The DOCUMENT value is read as text and parsed again below. An empty,
                            // "null" or missing value gives the folder an empty child list and
                            // hasDocumentArr N.
                            if (documentObj != null && !documentObj.equals("null") && !documentObj.equals("")) {
                                //GET DOCUMENT LIST
                                JSONArray jsonDocNotInside = new JSONArray(documentObj);
                                // Example: a folder whose DOCUMENT holds two entries gets two
                                // child maps in server order, and hasDocumentArr Y.
                                for (int j = 0; j < jsonDocNotInside.length(); j++) {
                                    JSONObject docInside = jsonDocNotInside.getJSONObject(j);
                                    String documentId = docInside.getString("documentId");
                                    String documentTitle = docInside.getString("documentName");
                                    String documentType = docInside.getString("documentType");
                                    String documentFormat = docInside.getString("documentFormat");
                                    String documentLink = docInside.getString("documentLink");

                                    // initialize hash map to hold each document in the sub folder
                                    HashMap<String, String> documentMap = new HashMap<>();
                                    // put into the map
                                    documentMap.put("documentId", documentId);
                                    documentMap.put("documentName", documentTitle);
                                    documentMap.put("documentType", documentType);
                                    documentMap.put("documentFormat", documentFormat);
                                    documentMap.put("documentLink", documentLink);
                                    // add into the new document array
                                    documentInFolder.add(documentMap);
                                }
                                // flag whether the folder has a document array
                                map.put("hasDocumentArr", "Y");
                            } else {
                                // Folders without a document array still get an entry in
                                // fetchedByFolder, so the child lookup by name never finds a
                                // missing key.
                                map.put("hasDocumentArr", "N");
                            }
                            // map the folder name to its documents
                            fetchedByFolder.put(documentName, documentInFolder);
                            // insert into documentItems ArrayList
                            fetchedItems.add(map);
                        }

                    }

                    //DOCUMENT_ONLY
                    if (!data.getString("DOCUMENT_ONLY").equals("null")) {

                        // documents that are not inside any folder
                        JSONArray jsonDocWithNoFolder = data.getJSONArray("DOCUMENT_ONLY");
                        // loop through every document
                        for (int i = 0; i < jsonDocWithNoFolder.length(); i++) {
                            // get the document object
                            JSONObject docNoFolder = jsonDocWithNoFolder.getJSONObject(i);
                            // Each loose document becomes a group row with isFolder N, which the
                            // group click handler opens directly.
                            String docId = docNoFolder.getString("documentId");
                            String docTitle = docNoFolder.getString("documentName");
                            String docType = docNoFolder.getString("documentType");
                            String docFormat = docNoFolder.getString("documentFormat");
                            String docLink = docNoFolder.getString("documentLink");

                            // initialize hashmap to hold each document details
                            HashMap<String, String> hashMap = new HashMap<>();
                            // put into the map
                            hashMap.put("documentFolderId", docId);
                            // The title is also the key into fetchedByFolder. A folder and a loose
                            // document with the same name share one key, and the later put wins.
                            hashMap.put("documentName", docTitle);
                            hashMap.put("documentType", docType);
                            hashMap.put("documentFormat", docFormat);
                            hashMap.put("documentLink", docLink);
                            hashMap.put("isFolder", "N");
                            hashMap.put("hasDocumentArr", "N");

                            // insert into documentItems ArrayList
                            fetchedItems.add(hashMap);

                            // documents without a folder have no children
                            ArrayList<HashMap<String, String>> documentEmptyArr = new ArrayList<>();
                            // The empty child list means a loose document's group row never
                            // expands.
                            fetchedByFolder.put(docTitle, documentEmptyArr);
                        }
                    }
                    // count total documents available
                    documentCount += fetchedItems.size();

                } catch (JSONException e) {
                    // success stays true after a parse error. Whatever was parsed before the
                    // failing field is still shown by onPostExecute.
                    e.printStackTrace();
                    Log.d("ImportantDocumentTab", "Fail to catch json data. ");
                }
            } else {
                // onPostExecute shows the no-documents message for this case.
                Log.e("ImportantDocumentTab", "Couldn't get any data from the url");
            }
            // The value returned is always null. onPostExecute decides by the success field set
            // above, not by its result argument.
            return null;
        }

        // called once the background computation finishes
        @Override
        protected void onPostExecute(Boolean result) {
            // Clearing the reference marks that no fetch is running.
            fetchTask = null;
            // hide the loading indicator
            if (type.equalsIgnoreCase("first"))
                CommonUtilities.hideLoader(loadingIndicator);
            else
                CommonUtilities.dismissProgressDialog();


            // On success the shared lists are emptied and refilled, so a refresh replaces rows
            // instead of adding duplicates.
            if (success) {
                documentItems.clear();
                documentsByFolder.clear();
                documentItems.addAll(fetchedItems);
                documentsByFolder.putAll(fetchedByFolder);
                // Switches the container from the message view to the list.
                showOnly(refreshLayout);
                // A new adapter is bound on every fetch, and both listeners below read the same
                // lists the adapter was given.
                final CustomDocumentExpandAdapter adapter = new CustomDocumentExpandAdapter(getActivity(), documentItems, documentsByFolder);
                documentList.setAdapter(adapter);
                // Only one row can be in the checked state at a time.
                documentList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                // Returning false lets the list expand or collapse the folder itself. Returning
                // true consumes the click, so a loose document opens without expanding.
                documentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // get data from array
                        HashMap<String, String> fileInfo = documentItems.get(groupPosition);
                        // check if the item has document array or not
                        Boolean hasDocList = fileInfo.get("hasDocumentArr").equals("Y");
                        // Both flags are read with equals on the map values, so a row missing
                        // either key would throw.
                        Boolean isFolder = fileInfo.get("isFolder").equals("Y");

                        if (isFolder) {
                            // folders are left to expand on click
                            if (!hasDocList && adapter.getChildrenCount(groupPosition) == 0) {
                                // The toast needs both no DOCUMENT array from the server and no
                                // children reported by the adapter.
                                Toast.makeText(getActivity(), "This folder is empty", Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        } else {
                            // open the file
                            openDocument(fileInfo);
                            return true;
                        }
                    }
                });



                // list item onclick listener
                documentList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    // Finds the child by using the group's documentName as the key into
                    // documentsByFolder, then the child's position in that list.
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // to prevent fast click, throttle input events for 500 milliseconds
                        if (!ClickUtils.isFastClick(500L)) {
                            // get the document folder group list based on the group position clicked
                            String  folderChildName = documentItems.get(groupPosition).get("documentName");
                            // get the specific file details
                            HashMap<String, String> fileInfo = documentsByFolder.get(folderChildName).get(childPosition);
                            // open the file
                            openDocument(fileInfo);
                        }
                        // The click counts as handled even when it was throttled and nothing
                        // opened.
                        return true;
                    }
                });

            } else {
                showOnly(messageLayout);
                messageText.setText(getResources().getString(R.string.txt_no_documents_available));
            }


        }
    }

    /**
     * Handles the answer to request code 102, which both permission dialogs and the plain request
     * use. A grant resumes pendingDocument's download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //checking the request code of our request
        if (requestCode == 102) {
            // Only the first result is checked, matching the single permission that is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //If permission is granted
                downloadDocument(pendingDocument);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //User has denied the permissions before but his option Never Ask again Unchecked ask for permission again.
                //Displaying permission rationale to provide additional information
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The title is a TextView built in code, so its bold text, size and padding are
                // set here.
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);
                builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                // ALLOW asks again under the same code 102, which brings the answer back to this
                // method.
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //This will ask for permission again
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                // Shown only when the platform still allows a rationale, meaning the user has not
                // chosen to stop being asked.
                builder.show();
            } else {
                //Showing a toast if we are unable to grant permission this time
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the download right away when storage access is already granted. Otherwise it picks
     * one of three prompts and records in permissionPrefs that the permission has been asked for.
     */
    public void checkStoragePermission(HashMap<String, String> documentInfo) {
        // Stored before any prompt, so the answer handlers know which document to download.
        pendingDocument = documentInfo;
        //check permission
        if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            //NEVER ASK AGAIN NOT CHECKED
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {
                // Rationale case: the user has refused before, but the system will still show its
                // request dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);
                Spanned msg = Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.");
                builder.setMessage(msg);
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //This will ask for permission again
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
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
            } else if (permissionPrefs.getBoolean(storagePermissions[0], false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(title);
                Spanned msg = Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu.");
                builder.setMessage(msg);
                // Opens this app's settings page with code 103, and onActivityResult checks the
                // grant when the user returns.
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //Go to app settings to enable the permission
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds a "package:" URI from this app's package name, which the settings
                        // screen uses to pick the app.
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                // NOT NOW only closes the dialog and keeps pendingDocument.
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Written after the branch is chosen, so the first prompt is the plain request.
            // Example: the first call finds false and requests, and a later call with no rationale
            // finds true and offers settings.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0], true);
            // commit writes synchronously, so the flag is saved before the next check reads it.
            editor.commit();
        } else {
            //You already have permission
            downloadDocument(documentInfo);
            // Set once the download has been started.
            CommonUtilities.isModuleLoaded = true;
        }
    }

    /**
     * Downloads one document to the public Downloads folder with DownloadManager. It shows a
     * non-cancelable progress dialog and polls progress from a background thread until the
     * download ends.
     */
    @SuppressLint("Range")
    private void downloadDocument(HashMap<String, String> insideFile) {
        String docId = insideFile.get("documentId");
        String docLink = insideFile.get("documentLink");
        String docName = insideFile.get("documentName");
        String docFormat = insideFile.get("documentFormat");
        // Example: name "Rules", id "7", format "pdf" gives the notification title "Rules.pdf" and
        // the saved name "Rules_7.pdf".
        String fileName = docName + "." + docFormat;
        String insideFileName = docName + "_" + docId + "." + docFormat;

        // Builds the same path that setDestinationInExternalPublicDir uses below, so openFile
        // receives the file DownloadManager wrote.
        String rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + insideFileName;
        File file = new File(rootDir);

        // check the link - compulsory
        if (docLink.equalsIgnoreCase("") || !URLUtil.isHttpsUrl(docLink)) {
            // Empty links and any link that is not https are refused, so a plain http link also
            // ends here.
            Toast.makeText(getActivity(), "Unable to download the document", Toast.LENGTH_SHORT).show();
        } else {
            //Use DownloadManager
            try {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                progressDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so it only goes away through the success dismiss or
                // endDownloadWait.
                progressDialog.setCancelable(false);
                progressDialog.show();
                progressDialog.setProgress(0);
                // Polling blocks, so it runs on its own thread. Every change to the dialog is
                // posted back with runOnUiThread.
                new Thread() {
                    public void run() {
                        try {
                            // A one-element array, because the loop's flag is changed from inside
                            // code that needs an effectively final variable.
                            final boolean[] downloading = {true};
                            //Create parent directory
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Replaces each space with %20 so the link parses into a valid request
                            // URI.
                            String linkWithColon = docLink.replace(" ", "%20");
                            Uri uri = Uri.parse(linkWithColon);
                            DownloadManager.Request request = new DownloadManager.Request(uri)
                                    .setTitle(fileName).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, insideFileName)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The returned id is the only handle used to query this download's
                            // progress below.
                            long downloadId = downloadManager.enqueue(request);

                            // Polls the download manager in a tight loop on this worker thread
                            // until the status reads successful, failed or paused, or an
                            // exception ends it.
                            while (downloading[0]) {
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);

                                // If the row for this id is missing, moveToFirst fails and the
                                // getInt calls throw. The catch below then ends the wait as
                                // failed.
                                Cursor cursor = downloadManager.query(query);
                                cursor.moveToFirst();
                                // Byte counts and status come from DownloadManager's standard
                                // columns, looked up by name.
                                int soFar = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int totalSize = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                                // The dialog is dismissed and the file opened on the UI thread
                                // as soon as the status turns successful. The progress
                                // update below still runs once more for this final pass.
                                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading[0] = false;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            // dismiss the dialog
                                            progressDialog.dismiss();
                                            // Opens the file under the path built before the
                                            // thread started, with the same format string.
                                            openFile(file, docFormat);
                                        }
                                    });
                                } else if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_PAUSED) {
                                    downloading[0] = false;
                                    // A paused download also stops the loop. The last argument
                                    // tells endDownloadWait whether the status was a failure.
                                    CommonUtilities.endDownloadWait(getActivity(), progressDialog, downloadStatus == DownloadManager.STATUS_FAILED);
                                }
                                // soFar * 100L widens to long so the product cannot overflow int.
                                // Example: 512000 of 2048000 bytes gives 25. A total of 0 makes
                                // the division throw, which the catch below reports as a failed
                                // download.
                                final int progress = (int) ((soFar * 100L) / totalSize);
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // update the percentage
                                        progressDialog.setProgress(progress);
                                    }
                                });

                                // Closed on every pass, since each pass opens a new cursor.
                                cursor.close();
                            }
                        } catch (Exception e) {
                            Log.e("ERROR", "Download Failed -> " + e.getMessage());
                            // Any error on the worker thread ends the wait as a failure.
                            CommonUtilities.endDownloadWait(getActivity(), progressDialog, true);
                        }
                    }
                }.start();
            } catch (Exception e) {
                // Catches errors raised while building the dialog and starting the thread. Errors
                // inside the thread are handled there.
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    /**
     * Opens a downloaded file in another app through a FileProvider content URI. The MIME type is
     * chosen from the format string.
     */
    private void openFile(File pdfFile, String docFormat) {
        // The authority must match a FileProvider declared for this app, or getUriForFile throws.
        Uri path = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", pdfFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces all earlier flags. The read grant is added afterwards with addFlags,
        // so both flags are kept.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String docType = null;
        switch (docFormat) {
            // Both spreadsheet extensions share one MIME type, and the document and slide pairs
            // below do the same.
            case "xls":
            case "xlsx":
                docType = "application/vnd.ms-excel";
                intent.setDataAndType(path, docType);
                break;
            case "doc":
            case "docx":
                docType = "application/msword";
                intent.setDataAndType(path, docType);
                break;
            case "ppt":
            case "pptx":
                docType = "application/vnd.ms-powerpoint";
                intent.setDataAndType(path, docType);
                break;
            // Images use a wildcard subtype, so any image viewer can accept the file.
            case "jpg":
            case "png":
                intent.setDataAndType(path, "image/*");
                break;
            case "pdf":
                docType = "application/pdf";
                intent.setDataAndType(path, docType);
                break;
            case "txt":
                docType = "text/plain";
                intent.setDataAndType(path, docType);
                break;
            case "mp4":
            case "mov":
                docType = "video/*";
                intent.setDataAndType(path, docType);
                break;
            default:
                docType = "application/*";
                intent.setDataAndType(path, docType);
                break;
        }
        // let the viewer read the file through the provider
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app handles the MIME type.
            showFileOpenError();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Shows the file-open error in the shared dialog_common layout. The dialog can only be closed
     * with its OK button.
     */
    private void showFileOpenError() {
        // Inflated without a parent, so the view's size comes from the dialog window.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // Back and outside taps do not close it, so OK is the only way out.
        builder.setCancelable(false);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView iconImg = (ImageView) view.findViewById(R.id.img_icon);
        Button okBtn = (Button) view.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) view.findViewById(R.id.tv_msg);

        // The rounded dialog backgrounds are applied only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImg.setImageResource(R.drawable.icon_alert);
            msgText.setText(getResources().getString(R.string.txt_file_failed_open_msg));
        } catch (Exception e) {
            Log.e("ImportantDocumentTab", "" + e.getMessage());
        }

        // Kept in a field so the OK listener can dismiss this exact dialog.
        errorDialog = builder.create();
        // A transparent window lets the layout's own background shape show.
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();

        // The listener is attached after show. It still works because the button is in the
        // dialog's view.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });
    }

    /**
     * Handles the return from the app settings page opened with code 103. It downloads
     * pendingDocument only if storage access was granted there, and otherwise does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called first so the fragment's base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data);

        // Only code 103 is handled here. Permission answers arrive in onRequestPermissionsResult
        // instead.
        if (requestCode == 103) {
            // download once the permission has been granted in the settings
            if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) == PackageManager.PERMISSION_GRANTED)
                downloadDocument(pendingDocument);
        }
    }
}
