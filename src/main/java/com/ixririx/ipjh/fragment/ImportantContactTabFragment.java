/*
 * Shows the signed-in user's important contacts as an expandable list whose group rows are either
 * contact folders or single contacts, and whose child rows are the contacts inside a folder. A
 * background task fetches the data from the web service with the session token and fills its own
 * lists, and then copies them into folderList and childrenMap, which the list adapter reads by
 * reference. Tapping a contact opens a dialog with call, SMS and email actions, except for guard
 * user types, whose rows show a call icon instead. Calling goes through a runtime-permission flow
 * that keeps the requested number in pendingCallNumber, so a later permission result or a return
 * from the settings screen can still place that call.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.ClickUtils;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Holds the session values, the shared contact collections and the permission state for its nested
 * task and adapter; both inner classes read outer fields such as userType, folderList and
 * childrenMap directly.
 */
public class ImportantContactTabFragment extends Fragment {
    Fragment fragmentRef = null;
    private LinearLayout contactParentLayout;
    private ExpandableListView contactListView;
    private LinearLayout messageLayout;
    private TextView messageText;
    private SwipeRefreshLayout refreshLayout;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Written by the background task on its worker thread and read later on the UI thread;
     * success, not the task's result, decides which panel onPostExecute shows.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONObject contactData;
    /**
     * Adds up across loads because each task adds its group count with +=, so after two loads of 5
     * groups it reads 10; it is only logged.
     */
    int dataCount;
    /**
     * Sent as the sAction parameter of every load request.
     */
    private String actionName = "getCompanyImportantContacts2";
    private GetImportantContactTask2 loadTask = null;
    /**
     * A single instance shared by every load; each task writes the same two keys, sAction and
     * sToken, into it before the request.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Group rows in display order, with folders first and then loose contacts. Every map carries
     * contactFolderId, contactFolderName, contactDesc, contactTel, contactEmail, contactPhoto,
     * isFolder and hasContactArr. The adapter holds this same instance, so clearing or refilling
     * it changes what the adapter reports.
     */
    ArrayList<HashMap<String,String>> folderList = new ArrayList<HashMap<String, String>>();
    /**
     * Child rows keyed by a group's contactFolderName, and every group gets an entry, possibly an
     * empty list, because the adapter's getChildrenCount and getChild dereference the lookup. Two
     * groups with the same name share a single key, and the later put wins.
     */
    HashMap<String,ArrayList<HashMap<String,String>>> childrenMap = new HashMap<String, ArrayList<HashMap<String,String>>>();
    private String token = ""; //use token session
    private SessionManager sessionManager; //get stored session
    private String companyId = "";
    private String condoId = "";
    private String scopeId;
    private String userType;

    /**
     * The shared image loader instance used for the contact dialog photo.
     */
    ImageLoader photoLoader = ImageLoader.getInstance();

    /**
     * Stores one boolean per permission name, set to true after any call attempt made without the
     * permissions; callNumber uses it to tell "never asked" apart from "denied for good".
     */
    private SharedPreferences permissionPrefs;
    /**
     * Index 0 is CALL_PHONE and index 1 is READ_PHONE_STATE; callNumber dials directly only when
     * both are granted.
     */
    String[] phonePermissions = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    /**
     * The last number passed to callNumber, kept so the call can still be made after an
     * asynchronous permission result (code 100) or a return from app settings (code 101).
     */
    private String pendingCallNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the preferences file that holds the remembered permission flags.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        /** Start : Unit Owner Info Base on Session */
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // Reads token, company, user type and condo from the stored session; userType must not be
        // null, because the switch below throws a NullPointerException on a null String.
        HashMap<String, String> user = sessionManager.getUserDetails(); //HashMap that contains user data.
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");
        /** START : CHECK SCOPE FOR RESIDENCE & GUARDHOUSE */
        switch (userType) {
            case "SECGUARDHS":
            case "SECADMIN":
            case "SECGUARD":
                scopeId = condoId;
                break;
            case "RESIDEENCEOWNER":
            case "RESIDENCE":
            default:
                scopeId = companyId;
                break;
        }
        /** END : CHECK SCOPE FOR RESIDENCE & GUARDHOUSE */
        /** End : Unit Owner Info Base on Session */
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_important_contact, container, false);
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /** START : Set ToolBar */
        TextView title = (TextView) v.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_contacts));
        ImageButton icon = (ImageButton) v.findViewById(R.id.toolbar_icon);
        icon.setVisibility(View.GONE);
        ImageButton btnBack = (ImageButton) v.findViewById(R.id.toolbar_back_btn);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the fragment back stack rather than finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        /** END : Set ToolBar */

        loadingIndicator = (AVLoadingIndicatorView) v.findViewById(R.id.loading_indicator);
        contactParentLayout = (LinearLayout) v.findViewById(R.id.ll_contact_parent);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);
        // A swipe always reloads in "refresh" mode, so progress appears as the modal loading
        // dialog and not as the inline indicator.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both collections are cleared before reloading, and the adapter that reads the same
                // instances is told so.
                folderList.clear();
                childrenMap.clear();
                if (contactListView.getExpandableListAdapter() != null) {
                    ((BaseExpandableListAdapter) contactListView.getExpandableListAdapter()).notifyDataSetChanged();
                }
                loadContacts(true, "refresh");

            }
        });
        // Assigned after the refresh listener is set; this is fine because the listener only runs
        // on a later user swipe, by which point the field is set.
        contactListView = (ExpandableListView) v.findViewById(R.id.elv_contact);
        messageLayout = (LinearLayout) v.findViewById(R.id.linear_msg);
        messageText = (TextView) v.findViewById(R.id.tv_msg);

        // The first load uses the inline indicator. It runs on every onCreateView, so coming back
        // to this screen from the back stack loads the data again.
        loadContacts(false, "first");

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100, the phone-permission request, is handled; results for any other
        // code are ignored here.
        switch (requestCode) {
            case 100:
                boolean granted = false;
                // Granted ends true only if every entry is granted; the first denial sets it false
                // and stops the loop. For example, [GRANTED, DENIED] gives false, and an empty
                // array from a cancelled request leaves it false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    } else {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    // Dials the number saved by the callNumber call that triggered the request.
                    launchDialer(pendingCallNumber);
                } else {
                    // When the system still allows a rationale for either permission, an
                    // explanation dialog is shown; its ALLOW button asks again for CALL_PHONE
                    // only.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        AlertDialog.Builder alertDl = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);

                        alertDl.setCustomTitle(title);
                        alertDl.setMessage("Allow i-PjH make call and get contacts.");
                        alertDl.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);

                            }
                        });
                        alertDl.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDl.show();
                    } else {
                        // No rationale after a denial means the permission is denied for good, so
                        // only a toast is shown.
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Expects a map with the contactDesc, contactTel, contactEmail and contactPhoto keys. That
     * holds for both loose-contact group maps and folder child maps built by the task, so each
     * equals call below sees a non-null value.
     */
    public void showContactDialog(HashMap<String,String> map){
        final String description = map.get("contactDesc");
        final String phone = map.get("contactTel");
        final String email = map.get("contactEmail");
        final String url = map.get("contactPhoto");

        // The translucent no-title theme, cancelable and cancel-on-outside-touch, makes this a
        // lightweight overlay that a tap outside closes.
        final Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_contact);

        dialog.setContentView(R.layout.dialog_contact); //Setting layout for the dialog box
        Button closeBT = (Button)dialog.findViewById(R.id.btnIvClose); //find button from the dialog layout
        ImageView photo = (ImageView)dialog.findViewById(R.id.iv_dc_photo); //find image view photo from the dialog layout
        TextView descriptionTV = (TextView)dialog.findViewById(R.id.tv_dc_description); //find text view description from the dialog layout
        TextView phoneNoTV = (TextView)dialog.findViewById(R.id.tv_dc_phone_no); //find text view phone number from the dialog layout

        ImageButton imgBTPhoneCall = (ImageButton)dialog.findViewById(R.id.iv_dc_call); //find image button phone-call from the dialog layout
        ImageButton imgBTPhoneMessage = (ImageButton)dialog.findViewById(R.id.iv_dc_message); //find image button phone-message from the dialog layout
        ImageButton imgBTEmail = (ImageButton)dialog.findViewById(R.id.iv_dc_email); //find image button email from the dialog layout

        // A JSON null photo arrives as the text "null" through getString, so this compares the
        // text; in that case the default avatar is set as the image, and otherwise the background
        // is cleared and the URL is loaded.
        if (url.equals("null")){
            photoLoader.displayImage(url, photo);
            photo.setImageResource(R.drawable.default_photo_male_user); //set a default avatar (male) to the photo of the contact
        } else {
            photo.setBackgroundResource(0);
            photoLoader.displayImage(url, photo); //set the photo of the contact
        }

        descriptionTV.setText(description); //set text to descriptionTV
        phoneNoTV.setText(phone); //set text to phoneNoTV

        // Only an exactly empty email hides the button; any other text, including "null", leaves
        // it visible.
        if (email.equals("")){  //if there's no email
            imgBTEmail.setVisibility(View.GONE); //hide button if no email
        }else{
            imgBTEmail.setVisibility(View.VISIBLE);
        }

        // To close the dialog, if the button is pressed
        closeBT.setOnClickListener(new View.OnClickListener() { //click listener on the button
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // To make a phone-call, if the button is pressed
        imgBTPhoneCall.setOnClickListener(new View.OnClickListener() { //click listener on the button
            @Override
            public void onClick(View v) {
                // The call starts only when ClickUtils.isFastClick(500) returns false; callNumber
                // may dial at once or first go through the permission prompts.
                if (!ClickUtils.isFastClick(500)) {
                    try{
                        callNumber(phone);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "no phone number", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // To make a phone-message, if the button is pressed
        imgBTPhoneMessage.setOnClickListener(new View.OnClickListener() { //click listener on the button
            @Override
            public void onClick(View v) {
                try{
                    // The smsto scheme with ACTION_SENDTO targets messaging apps, with the number
                    // filled in as the recipient.
                    Uri uri = Uri.parse("smsto:" + phone);
                    Intent messageIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(Intent.createChooser(messageIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_phone_number), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // To send an email, if the button is pressed
        imgBTEmail.setOnClickListener(new View.OnClickListener() { //click listener on the button
            @Override
            public void onClick(View v) {
                String no_email_app = getResources().getString(R.string.txt_no_email);
                String mailto = email;
                String[] reciver = new String[]{mailto};
                try {//open email application
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to email apps, and EXTRA_EMAIL
                    // takes an array of addresses, here with one entry.
                    emailIntent.setType("message/rfc822"); // set the type to e-mail
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, reciver); // Put ‘TO’ address

                    startActivity(Intent
                            .createChooser(
                                    emailIntent,
                                    getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), no_email_app, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * When both the network and device checks pass, the load starts; otherwise any progress dialog
     * is dismissed and an error message is shown. In every branch a refresh turns the swipe
     * spinner off again.
     */
    private void loadContacts(boolean isRefresh, String LoadMode) {
        //start AsyncTask
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                if (isRefresh)
                    refreshLayout.setRefreshing(true);
                // Each load starts a new task. An earlier task that is still running is not
                // stopped; each fills its own lists, and the last to finish is what shows.
                loadTask = new GetImportantContactTask2(actionName, token, LoadMode);
                CommonUtilities.executeAsyncTask(loadTask);
                // The spinner stops as soon as the task is handed off; during a refresh, progress
                // is shown by the loading dialog that the task opens for any mode other than
                // "first".
                if (isRefresh)
                    refreshLayout.setRefreshing(false);
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                if (isRefresh)
                    refreshLayout.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            if (isRefresh)
                refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Makes the given view the only visible panel among contactParentLayout's children; this is
     * how the list and the message panel replace each other.
     */
    private void showOnlyView(View mView) {
        // Hide All View In Content Panel
        final int count = contactParentLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            contactParentLayout.getChildAt(i).setVisibility(View.GONE);
        }
        // Show Only Needed View
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the contact folders and the loose contacts into the task's own lists, then moves them
     * into folderList and childrenMap and binds the adapter on the UI thread. loadMode "first" uses
     * the inline indicator; any other mode uses a modal loading dialog.
     */
    private class GetImportantContactTask2 extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each task creates its own WebService for its single request.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String loadMode;
        /**
         * These per-task collections let a task build its results without touching the lists the
         * adapter is showing; they are copied over only in onPostExecute.
         */
        private final ArrayList<HashMap<String,String>> loadedFolders = new ArrayList<HashMap<String, String>>();
        private final HashMap<String,ArrayList<HashMap<String,String>>> loadedChildren = new HashMap<String, ArrayList<HashMap<String,String>>>();

        GetImportantContactTask2(String action, String token, String loadMode) {
            this.action = action;
            this.token = token;
            this.loadMode = loadMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The mode is compared ignoring case; any value other than "first" opens the modal
            // loading dialog, which onPostExecute must dismiss.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            }else {
                String progressTitle = getResources().getString(R.string.loading_progress);
                CommonUtilities.showLoadingDialog(getActivity(), progressTitle);
            }
        }
        /**
         * Runs on a worker thread and sets the outer fields response, success and contactData. It
         * returns null, so onPostExecute's own success parameter is null and the outer success
         * field is what gets read.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            requestParams.put("sAction",action);
            requestParams.put("sToken", token);
            response = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any letter case; any
            // other value, such as "false" or "1", counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    // The data field is itself JSON text holding the CONTACT_FOLDER and
                    // CONTACT_ONLY entries, so it is parsed a second time.
                    contactData = new JSONObject(response.get("data").toString());
                    // getString returns the array's JSON text, or the text "null" when the service
                    // sends null; only in the non-null case is the entry read again as an array.
                    String contactFolder = contactData.getString("CONTACT_FOLDER");
                    if (!contactFolder.equals("null")) {

                        JSONArray contactFolderArr = contactData
                                .getJSONArray("CONTACT_FOLDER");
                        for (int i = 0; i < contactFolderArr.length(); i++){

                            JSONObject folderObj = contactFolderArr.getJSONObject(i);
                            String folderId = folderObj.getString("FolderId");
                            String folderName = folderObj.getString("FolderName");
                            // CONTACT is read as text and parsed separately below, so a null or
                            // empty value can be told apart from an array.
                            String contactArr = folderObj.getString("CONTACT");

                            // Folder rows get empty contact fields so that every group map has the
                            // same keys as a loose contact's map; isFolder Y marks it as a folder.
                            HashMap<String, String> mapTier1 = new HashMap<>();

                            mapTier1.put("contactFolderId", folderId);
                            mapTier1.put("contactFolderName", folderName);
                            mapTier1.put("contactDesc", "");
                            mapTier1.put("contactTel", "");
                            mapTier1.put("contactEmail", "");
                            mapTier1.put("contactPhoto", "");
                            mapTier1.put("isFolder", "Y");

                            ArrayList<HashMap<String, String>> listTier2 = new ArrayList<>();
                            // hasContactArr is Y whenever CONTACT parses as an array, even an
                            // empty one: "[]" gives Y with zero children, while null or "" gives
                            // N.
                            if (contactArr != null && !contactArr.equals("null") && ! contactArr.equals("")) {
                                JSONArray contactArrFolder = new JSONArray(contactArr);
                                for (int j = 0; j < contactArrFolder.length(); j++) {
                                    JSONObject contactObj = contactArrFolder.getJSONObject(j);
                                    String id = contactObj.getString("contactId");
                                    String name = contactObj.getString("contactName");
                                    String desc = contactObj.getString("contactDesc");
                                    String tel = contactObj.getString("contactTel");
                                    String email = contactObj.getString("contactEmail");
                                    String photo = contactObj.getString("contactPhoto");

                                    HashMap<String, String> mapTier2 = new HashMap<>();
                                    mapTier2.put("contactId", id);
                                    mapTier2.put("contactName", name);
                                    mapTier2.put("contactDesc", desc);
                                    mapTier2.put("contactTel", tel);
                                    mapTier2.put("contactEmail", email);
                                    mapTier2.put("contactPhoto", photo);

                                    listTier2.add(mapTier2);
                                }

                                mapTier1.put("hasContactArr", "Y");

                            } else {

                                mapTier1.put("hasContactArr", "N");
                            }




                            // Children are keyed by folder name, which is the key that the adapter
                            // and the child-click handler look up; a repeated folder name replaces
                            // the earlier list.
                            loadedChildren.put(folderName, listTier2);
                            loadedFolders.add(mapTier1);

                        }
                    }

                    // Loose contacts become group rows with isFolder N. Their id and name go under
                    // the folder keys, so the adapter's title and child lookup read
                    // contactFolderName for both kinds of row.
                    String contactOnly = contactData.getString("CONTACT_ONLY");
                    if (!contactOnly.equals("null")) {
                        JSONArray contactArr = contactData.getJSONArray("CONTACT_ONLY");
                        for (int x = 0; x < contactArr.length(); x++) {
                            JSONObject contactObj = contactArr.getJSONObject(x);
                            String id = contactObj.getString("contactId");
                            String name = contactObj.getString("contactName");
                            String desc = contactObj.getString("contactDesc");
                            String tel = contactObj.getString("contactTel");
                            String email = contactObj.getString("contactEmail");
                            String photo = contactObj.getString("contactPhoto");
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("contactFolderId", id);
                            map.put("contactFolderName", name);
                            map.put("contactDesc", desc);
                            map.put("contactTel", tel);
                            map.put("contactEmail", email);
                            map.put("contactPhoto", photo);
                            map.put("isFolder", "N");
                            map.put("hasContactArr", "N");

                            loadedFolders.add(map);
                            ArrayList<HashMap<String, String>> tier2List = new ArrayList<>();
                            // Every loose contact gets an empty child list so getChildrenCount
                            // finds an entry. A contact named like an earlier folder replaces that
                            // folder's list with this empty one.
                            loadedChildren.put(name, tier2List);
                        }
                    }
                    dataCount += loadedFolders.size();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ImportantContactTabFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ImportantContactTabFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the UI thread. The shared collections are cleared and refilled in place before
         * the isAdded check, so they hold the newest results even when nothing is shown.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            // Drops the reference to this task, since it has finished.
            loadTask = null;
            folderList.clear();
            folderList.addAll(loadedFolders);
            childrenMap.clear();
            childrenMap.putAll(loadedChildren);
            // Closes the same kind of progress UI that onPreExecute opened for this mode.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            }else {
                CommonUtilities.dismissProgressDialog();
            }
            // A screen left or recreated meanwhile is no longer added and shows nothing.
            if (!isAdded()) return;

            // Reads the outer success field, which holds the value from the most recent
            // doInBackground to finish writing it.
            if (ImportantContactTabFragment.this.success) {
                showOnlyView(refreshLayout);

                Log.d("ImportantContactTabFragment", "datacount: "+dataCount);
                Log.d("ImportantContactTabFragment", "listtier1: "+folderList.size()+" "+folderList);
                Log.d("ImportantContactTabFragment", "listtier2: "+childrenMap.size()+" "+childrenMap);
                // Every successful load builds a new adapter over the same shared collections;
                // setAdapter replaces the previous one, including its cached child rows.
                final CustomContactExpandAdapter adapter = new CustomContactExpandAdapter(getActivity(), folderList, childrenMap);
                contactListView.setAdapter(adapter);
                contactListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                //Expands or Collapses Parent list
                contactListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                        HashMap<String, String> mapTier1 = folderList.get(i);
                        // Every group map built by the task sets both hasContactArr and isFolder,
                        // so these lookups do not return null.
                        boolean hasContactArr = mapTier1.get("hasContactArr").equals("Y") ? true : false;
                        boolean isFolder = mapTier1.get("isFolder").equals("Y") ? true : false;
                        if (isFolder) {
                            // A folder counts as empty only when CONTACT was null or "" and it has
                            // no children; a "[]" folder has hasContactArr Y, so no toast appears
                            // and it simply expands to nothing.
                            if (!hasContactArr && adapter.getChildrenCount(i) == 0) {
                                Toast.makeText(getActivity(), "This folder is empty", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        } else {
                            // Guard types, compared ignoring case, get no dialog for loose
                            // contacts because their rows show a call icon instead; every other
                            // type, including SECADMIN, opens the dialog.
                            if (!userType.equalsIgnoreCase("SECGUARD") && !userType.equalsIgnoreCase("SECGUARDHS")) {
                                showContactDialog(mapTier1);
                                return true;
                            } else {
                                return false;
                            }
                        }

                        return false;
                    }
                });

                //Expands or Collapses Child list
                contactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

                        // Same guard-type rule as for group rows: guards use the row's call icon,
                        // and everyone else gets the contact dialog.
                        if (!userType.equalsIgnoreCase("SECGUARD") && !userType.equalsIgnoreCase("SECGUARDHS")) {
                            String parentTitle = folderList.get(groupPosition).get("contactFolderName");
                            HashMap<String, String> childData = childrenMap.get(parentTitle).get(childPosition);
                            showContactDialog(childData);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            } else {
                // Reached when the service reports failure; the message panel replaces the list.
                showOnlyView(messageLayout);
                messageText.setText(getResources().getString(R.string.txt_no_contacts_uploaded));

            }
        }
    }

    /**
     * Reads the groups list and children map by reference, so it reflects later changes to them,
     * and it finds a group's children by the group's contactFolderName.
     */
    private class CustomContactExpandAdapter extends BaseExpandableListAdapter {
        private Activity activity;
        private ArrayList<HashMap<String,String>> groups;
        private HashMap<String,ArrayList<HashMap<String,String>>> children;

        private LayoutInflater inflater = null;
        /**
         * Maps a group position, and a "group-child" key, to the progress bar from the latest
         * bind; the image listeners find a bar through the icon's tag.
         */
        private HashMap<Integer, ProgressBar> groupProgressBars = new HashMap<Integer, ProgressBar>();
        private HashMap<String, ProgressBar> childProgressBars = new HashMap<String, ProgressBar>();

        private ImageLoader photoLoader = ImageLoader.getInstance();

        /**
         * Drawable state sets for the expand indicator, where index 1 marks the expanded state and
         * index 0 the empty state.
         */
        private int[] EMPTY_STATE_SET = {};
        private int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};

        private int[][] groupStateSets = {
                EMPTY_STATE_SET, // 0
                GROUP_EXPANDED_STATE_SET, // 1
        };

        /**
         * Caches one child row per "group-child" key. getChildView ignores convertView and reuses
         * the cached row for that key, so a position always gets back its own row; the cache lasts
         * as long as this adapter.
         */
        HashMap<String, View> childViews = new HashMap<String, View>();

        public CustomContactExpandAdapter(Activity act, ArrayList<HashMap<String,String>> groups, HashMap<String,ArrayList<HashMap<String,String>>> children){
            this.groups = groups;
            this.children = children;
            this.activity = act;

            // The inflater is only set when an activity is given.
            if (this.activity != null) this.inflater = (LayoutInflater) this.activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            return this.groups.size();
        }

        /**
         * Needs an entry in children for every group name, which the task guarantees by adding a
         * list, possibly empty, for each group.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            String folderName = getGroup(groupPosition).get("contactFolderName");
            return this.children.get(folderName).size();
        }

        @Override
        public HashMap<String, String> getGroup(int groupPosition) {
            return this.groups.get(groupPosition);
        }

        @Override
        public HashMap<String, String> getChild(int groupPosition, int childPosition) {
            String folderName = getGroup(groupPosition).get("contactFolderName");
            return this.children.get(folderName).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Uses the view-holder pattern: a new row is inflated only when convertView is null, and
         * its holder is kept in the row's tag for reuse.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            final HashMap<String, String> parentMap = getGroup(groupPosition);
            ViewHolderTier1 parentHolder = null;

            View row = convertView;

            try {

                if (row == null) {
                    row = inflater.inflate(R.layout.list_single_contact, null);

                    parentHolder = new ViewHolderTier1();
                    parentHolder.iconView = (ImageView) row.findViewById(R.id.parentIcon);
                    parentHolder.callView = (ImageView) row.findViewById(R.id.iv_call);
                    parentHolder.progressView = (ProgressBar) row.findViewById(R.id.parentProgressBar);
                    parentHolder.titleView = (TextView) row.findViewById(R.id.parentTitle);
                    row.setTag(parentHolder);

                } else {
                    parentHolder = (ViewHolderTier1) row.getTag();
                }

                // The Integer position stored in this tag is what groupImageListener casts back to
                // find the group and its progress bar.
                parentHolder.iconView.setTag(Integer.valueOf(groupPosition));
                // Each bind replaces the bar kept for its position, so the listeners find the bar
                // from the most recent bind of that position.
                groupProgressBars.put(groupPosition, parentHolder.progressView);

                //Show expandable indicator image and set its expanded state
                View group_navigation = row.findViewById(R.id.iv_navigation);
                // Groups with no children hide the indicator; otherwise its drawable state follows
                // isExpanded, for example index 1 for an expanded folder.
                if (group_navigation != null) {
                    ImageView ivParentList = (ImageView) group_navigation;
                    if (getChildrenCount(groupPosition) == 0) {
                        ivParentList.setVisibility(View.INVISIBLE);
                    } else {
                        ivParentList.setVisibility(View.VISIBLE);
                        ivParentList.getDrawable().setState(groupStateSets[isExpanded ? 1 : 0]);
                    }
                }


                parentHolder.titleView.setText(parentMap.get("contactFolderName"));

                final String url = parentMap.get("contactPhoto");
                final String phone = parentMap.get("contactTel");

                // Folder rows clear any bitmap left by a recycled contact row and show the folder
                // background; their photo is "", so no image load is made.
                if (parentMap.get("isFolder").equals("Y")){
                    parentHolder.iconView.setImageBitmap(null);
                    parentHolder.iconView.setBackgroundResource(R.drawable.ic_folder);
                } else {

                    // For a loose contact, the text "null" means no photo and gives the default
                    // avatar; any other URL is loaded through groupImageListener, which swaps the
                    // icon and the progress bar.
                    if (!url.equals("null")){
                        parentHolder.iconView.setBackgroundResource(0);
                        photoLoader.displayImage(url, parentHolder.iconView, groupImageListener); //set the photo of the contact
                    } else {
                        parentHolder.iconView.setBackgroundResource(0);
                        parentHolder.iconView.setImageResource(R.drawable.default_photo_male_user);
                    }

                    // Only guard types, compared ignoring case, see the inline call icon; the
                    // click listener is attached either way and calls through callNumber.
                    if (userType.equalsIgnoreCase("SECGUARD")
                            || userType.equalsIgnoreCase("SECGUARDHS")){
                        parentHolder.callView.setVisibility(View.VISIBLE);
                    }else {
                        parentHolder.callView.setVisibility(View.GONE);
                    }

                    parentHolder.callView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callNumber(phone);
                        }
                    });
                }

            } catch (Exception e) { }

            return row;
        }

        /**
         * convertView is not used; rows come from the childViews cache keyed by position.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 final View convertView, ViewGroup parent) {

            // Position key such as "2-0" for the first child of the third group; it is used for
            // the row cache, the progress bar map and the icon tag.
            final String childKey = groupPosition + "-" + childPosition;
            final HashMap<String, String> childMap = getChild(groupPosition, childPosition);
            ViewHolderTier2 childHolder = null;
            View row = childViews.get(childKey);
            try {

                if (row == null) {
                    childHolder = new ViewHolderTier2();
                    row = inflater.inflate(R.layout.list_single_contact_child, null);

                    childHolder.iconView = (ImageView) row.findViewById(R.id.childIcon);
                    childHolder.callView = (ImageView) row.findViewById(R.id.iv_call);
                    childHolder.progressView = (ProgressBar) row.findViewById(R.id.childProgressBar);
                    childHolder.titleView = (TextView) row.findViewById(R.id.childTitle);

                    row.setTag(childHolder);
                    childViews.put(childKey, row);

                } else {
                    childHolder = (ViewHolderTier2) row.getTag();
                }

                // The string key stored in this tag is what childImageListener casts and splits to
                // find the child and its progress bar.
                childHolder.iconView.setTag(childKey);
                childProgressBars.put(childKey, childHolder.progressView);

                childHolder.titleView.setText(childMap.get("contactName"));

                final String url = childMap.get("contactPhoto");
                final String phone = childMap.get("contactTel");

                // A URL other than the text "null" loads through childImageListener; "null" gives
                // the default avatar.
                if (!url.equals("null")){
                    photoLoader.displayImage(url, childHolder.iconView, childImageListener); //set the photo of the contact
                } else {
                    childHolder.iconView.setBackgroundResource(0);
                    childHolder.iconView.setImageResource(R.drawable.default_photo_male_user);
                }

                if (userType.equalsIgnoreCase("SECGUARD")
                        || userType.equalsIgnoreCase("SECGUARDHS")){
                    childHolder.callView.setVisibility(View.VISIBLE);
                }else {
                    childHolder.callView.setVisibility(View.GONE);
                }

                // Child rows call the contact's own number, read when the row was bound.
                childHolder.callView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callNumber(phone);
                    }
                });

            } catch (Exception e) { }

            return row;
        }

        /**
         * Returning true lets child rows receive clicks, so the child click listener can run.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds the views of a group row so that a recycled row skips findViewById.
         */
        private class ViewHolderTier1 {
            private ImageView iconView;
            private ImageView callView;
            private TextView  titleView;
            private ProgressBar progressView;
        }

        /**
         * Holds the views of a child row; it is stored in the row's tag and reused with the cached
         * row.
         */
        private class ViewHolderTier2 {
            private ImageView iconView;
            private ImageView callView;
            private TextView  titleView;
            private ProgressBar progressView;
        }

        /**
         * Keeps each group icon in step with its progress bar: the bar shows while loading and the
         * icon returns on failure, cancel or completion. The position comes from the icon's tag at
         * callback time.
         */
        private ImageLoadingListener groupImageListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ImageView image = (ImageView)view;
                int thisProgIndex = (Integer)image.getTag();
                ProgressBar progress = groupProgressBars.get(thisProgIndex);

                image.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ImageView image = (ImageView)view;
                int thisProgIndex = (Integer)image.getTag();
                ProgressBar progress = groupProgressBars.get(thisProgIndex);

                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView image = (ImageView)view;
                int thisImgIndex = (Integer)image.getTag();
                // Reads the group at the icon's current tag position. A folder gets no bitmap, so
                // an image that arrives late cannot cover a folder that now uses a recycled view.
                HashMap<String, String> thisItem = getGroup(thisImgIndex);

                String isFolder = thisItem.get("isFolder");
                if (!isFolder.equals("Y")) {
                    image.setImageBitmap(loadedImage);
                } else {
                    image.setImageBitmap(null);
                }

                ProgressBar progress = groupProgressBars.get(thisImgIndex);

                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ImageView image = (ImageView)view;
                int thisProgIndex = (Integer)image.getTag();
                ProgressBar progress = groupProgressBars.get(thisProgIndex);
                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

            }
        };

        /**
         * Same show and hide handling as for groups, but the icon tag is the "group-child" string
         * key and not a position.
         */
        private ImageLoadingListener childImageListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ImageView image = (ImageView)view;
                String thisProgIndex = (String)image.getTag();
                ProgressBar progress = childProgressBars.get(thisProgIndex);

                image.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ImageView image = (ImageView)view;
                String thisProgIndex = (String)image.getTag();
                ProgressBar progress = childProgressBars.get(thisProgIndex);

                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView image = (ImageView)view;
                String thisImgIndex = (String)image.getTag();
                // Splits the key back into positions; "3-1" gives parent 3 and child 1 for the
                // getChild lookup.
                String[] thisAr = thisImgIndex.split("-");
                int parent = Integer.parseInt(thisAr[0]);
                int child  = Integer.parseInt(thisAr[1]);
                HashMap<String, String> thisItem = getChild(parent, child);

                // The bitmap is set only when that child's photo URL still matches the loaded one,
                // so a view rebound to another contact does not show a stale photo.
                if (thisItem.get("contactPhoto").equals(imageUri))
                    image.setImageBitmap(loadedImage);

                ProgressBar progress = childProgressBars.get(thisImgIndex);

                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ImageView image = (ImageView)view;
                String thisProgIndex = (String)image.getTag();
                ProgressBar progress = childProgressBars.get(thisProgIndex);
                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

            }
        };
    }


    /**
     * Code 101 is the return from the app settings screen. The call is retried if CALL_PHONE is
     * now granted; READ_PHONE_STATE is not checked on this path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 101:
                if (ContextCompat.checkSelfPermission(getActivity(), phonePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    launchDialer(pendingCallNumber);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Places the call for an already-resolved permission state through a chooser, and sets the
     * shared notification flag just as the direct path in callNumber does.
     */
    private void launchDialer(String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isNotificationEnabled = true;
    }

    /**
     * Saves the number first so the permission callbacks can use it. With both permissions granted
     * it dials at once. Otherwise, if neither permission calls for a rationale, the saved
     * preference flag chooses between a settings dialog (asked before) and a first system request
     * (never asked). If a rationale is called for, an explanation dialog leads to a new request.
     */
    public void callNumber(String number) {
        this.pendingCallNumber = number;
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

        if ((ContextCompat.checkSelfPermission(getActivity(),
                phonePermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),
                        phonePermissions[1]) == PackageManager.PERMISSION_GRANTED)) {

            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isNotificationEnabled = true;
        } else {
            // On a first request the system also reports no rationale, so the stored flag is what
            // tells a first attempt apart from a permanent denial. First attempt: flag false, so
            // the system dialog appears. Next attempt after "don't ask again": flag true, so the
            // settings dialog appears.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), phonePermissions[0]) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), phonePermissions[1])) {
                if (permissionPrefs.getBoolean(phonePermissions[0], false)) {
                    AlertDialog.Builder alertDl = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);

                    alertDl.setCustomTitle(title);
                    // Html.fromHtml renders the bold heading and line breaks in the dialog
                    // message.
                    alertDl.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    alertDl.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            //Go to app settings to handle permissions
                            Intent appSettingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            appSettingIntent.setData(uri);
                            // Started for result with code 101, so onActivityResult can retry the
                            // pending call when the user comes back.
                            startActivityForResult(appSettingIntent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDl.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDl.show();
                } else {
                    //No permissions requested yet. Ask for permissions.
                    requestPermissions(phonePermissions, 100);
                }
            } else {
                AlertDialog.Builder alertDl = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDl.setCustomTitle(title);
                alertDl.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));
                alertDl.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(phonePermissions, 100);

                    }
                });
                alertDl.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDl.show();
            }
            // Records that the permissions have been asked for after any attempt without them;
            // commit writes the change synchronously before continuing.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(phonePermissions[0], true);
            editor.commit();
        }
    }
}
