/*
 * Shows the notices posted on one event and lets the user open their attachments. onCreate reads
 * the session and the fragment arguments, works out the role, and starts GetEventNoticesTask,
 * which fetches the notices on a background thread into the shared notices list and
 * noticeAttachments map; onPostExecute then inflates one row per notice into noticeContainer. Each
 * row parses its attachment JSON into attachmentsByNotice and shows it through an
 * AttachmentAdapter. Tapping an image or video opens the viewer activity, while other files are
 * downloaded through DownloadManager, after a storage permission check below Android 13, and
 * opened through FileProvider. The last tapped download is kept in fields so the permission and
 * settings callbacks can replay it.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.ipjh.fragment.Admin.EventSendNoticeFragment;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.FileUtilsPath;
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

public class EventNoticeListingFragment extends Fragment {
    /**
     * Session values are read once in onCreate; token, together with eventId and userRole, becomes
     * the request parameters of the notice fetch.
     */
    private String token = "", userId = "", companyId = "", userType = "", userName = "";
    /**
     * loadingDialog is created in onCreate and shown by GetEventNoticesTask.onPreExecute, while
     * downloadDialog is rebuilt for each new download in downloadFile.
     */
    ProgressDialog loadingDialog,downloadDialog;
    /**
     * Written by doInBackground on the task's worker thread, together with noticeArray and success
     * below.
     */
    HashMap<String, Object> response;
    JSONArray noticeArray;
    Boolean success;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Bitmap photo = null;
    RequestParams requestParams = new RequestParams();
    /**
     * One map per notice, with the keys noticeId, name, gender, photo (a Bitmap or null), message,
     * createdtime and attachment. doInBackground appends to it, loadNotices clears it before each
     * fetch so a refetch does not duplicate rows, and addNoticeView reads it by index.
     */
    ArrayList<HashMap<String, Object>> notices = new ArrayList<>();
    /**
     * Maps noticeId to the raw attachment JSON string, or to the text "null" when the server sent
     * an empty value. The whole string is handed to the viewer activity, so a tap position must
     * match an index in this JSON array.
     */
    HashMap<String, String> noticeAttachments = new HashMap<>();
    /**
     * Maps noticeId to that notice's parsed attachment items; one map instance is shared by every
     * AttachmentAdapter, and each adapter reads only its own key.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> attachmentsByNotice = new HashMap<>();
    /**
     * These row view fields are reassigned for every row in addNoticeView, so once all rows are
     * built they refer to the last row's views.
     */
    private RecyclerView attachmentList;
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    private String fromFragment = "", fromRoot = "";
    /**
     * Taken from the "EventId" argument; with no arguments, or without that key, it stays 0.
     */
    private int eventId;
    private ImageButton backButton, addNoticeButton;
    private LinearLayout noticeContainer, adminRemarkLayout,updateTopLayout;
    private ImageView adminPhoto;
    private TextView updaterText, updatedTimeText, updateDescText;
    private SessionManager session;
    private String userRole = "";
    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;
    private View dividerView;
    private AlertDialog alertDialog;
    /**
     * The last document download the user tapped. onRequestPermissionsResult (request 102) and
     * onActivityResult (request 103) replay it once storage access is granted.
     */
    private String downloadUrl = "", downloadType = "", downloadFileName = "";
    private boolean writeExternalStorageAccepted = false;
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String selectedFilePath = "";
    /**
     * Holds one boolean keyed by the storage permission name, set to true the first time
     * checkStoragePermission runs while the permission is missing; this is what tells "never
     * asked" apart from "denied for good".
     */
    private SharedPreferences permissionPrefs;
    /**
     * Filled by onActivityResult for request code 1 with the picked files that are at most 25 MB.
     */
    ArrayList<HashMap<String, String>> pendingAttachments = new ArrayList<>();
    private String tempText = "";
    private boolean enableAttachment = false;
    private AccountSettingManager accountSettings;
    /**
     * Cleared in onCreate when the loaded role managers deny NEIGHBOUR_MANAGE_EVENT; together with
     * the ADMIN role it decides whether the add button is shown.
     */
    private boolean canAddNotice = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in order because loadNotices, called last, needs token, eventId and
        // userRole to be set already.
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // OWNER and STAFF map to ADMIN, and RESIDENT and RESIDENTOWNER map to RESIDENT; any other
        // type leaves userRole empty, so the fetch sends an empty sType and the add button stays
        // hidden.
        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            userRole = "ADMIN";
        } else if(userType.equalsIgnoreCase(("RESIDENT")) || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        }
        // Only created here; its cancel mode, background and layout are set each time the task
        // shows it.
        loadingDialog = new ProgressDialog(getActivity());
        // Remembers whether storage access has been requested before
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            eventId = bundle.getInt("EventId");
            Log.d("EventNoticeListingFragment", "bundle: " + bundle);
        }
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        accountSettings.getAccountSettingsMap();

        // Check permission access
        if (CommonUtilities.isSystemRoleLoaded && !CommonUtilities.systemRoleManagers.isEmpty()) {
            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").isAllowed())
                canAddNotice = false;
        }

        // The fetch starts before onCreateView runs, and rows are only added in onPostExecute,
        // which writes into the noticeContainer that setupButtons assigns.
        loadNotices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_notice_listing, container, false);
        // setupButtons must run first, because setListeners uses the backButton and
        // addNoticeButton it assigns.
        setupButtons(rootView);
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any callback still queued on the handler under pendingRunnable, so it cannot run
        // after the fragment is gone.
        handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 102 is used by both checkStoragePermission and the ALLOW buttons. A grant
        // replays the stored download, and a denial that still allows a rationale shows a dialog
        // whose ALLOW asks again and comes back here.
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFile(downloadUrl, downloadType, downloadFileName);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    // With no rationale to show, as after the user chose not to be asked again,
                    // only a toast appears here; the path to app settings lives in
                    // checkStoragePermission.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Carries its own copies of the request values, taken when it is constructed in loadNotices,
     * and reports back through the fragment fields notices, noticeAttachments and loadingDialog.
     */
    public class GetEventNoticesTask extends AsyncTask<Void, Void, Boolean> {
        private final String action;
        private final String token;
        private final int eventId;
        private final String userType;
        WebService webService = new WebService();

        GetEventNoticesTask(String action, String token, int eventId, String userType) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.userType = userType;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fresh RequestParams is built on each run, so a repeated fetch does not carry over
            // parameters from the last one.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", userType);

            response = webService.invokeProjectService(requestParams);

            // Boolean.parseBoolean is true only for the text "true", ignoring case; any other
            // value skips parsing and shows nothing.
            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    noticeArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < noticeArray.length(); i++) {
                        JSONObject noticeObject = noticeArray.getJSONObject(i);
                        String noticeId = noticeObject.getString("noticeId");
                        String name = noticeObject.getString("name");
                        String gender = noticeObject.getString("gender");
                        String noticePhoto = noticeObject.getString("photo");
                        String message = noticeObject.getString("message");
                        String createdTime = noticeObject.getString("createdtime");
                        Bitmap bm = null;
                        // The text "null" or an empty value means there is no photo; bm then stays
                        // null and addNoticeView falls back to a default picture. loadImageSync
                        // blocks, which is why it runs here on the worker thread.
                        if (!noticePhoto.equals("null") && !noticePhoto.equals("")) {
                            bm = imageLoader.loadImageSync(noticePhoto);
                        }

                        String attachment = noticeObject.getString("attachment");
                        // noticeAttachments stores the text "null" for an empty value, but the
                        // notice map below keeps the raw empty string.
                        if (!attachment.equalsIgnoreCase("")) {
                            noticeAttachments.put(noticeId, attachment);
                        } else {
                            noticeAttachments.put(noticeId, "null");
                        }

                        HashMap<String, Object> notice = new HashMap<>();
                        notice.put("noticeId", noticeId);
                        notice.put("name", name);
                        notice.put("gender", gender);
                        notice.put("photo", bm);
                        notice.put("message", message);
                        notice.put("createdtime", createdTime);
                        // An empty value goes on to the JSON parse in addNoticeView, which throws
                        // there and is caught, so that row shows no attachments.
                        notice.put("attachment", attachment);
                        notices.add(notice);
                    }
                } catch (JSONException e) {
                    Log.e("EventNoticeListingFragment", this.action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("EventNoticeListingFragment", "Webservice " + this.action + " returns null. Error: " + e);
                }
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog.setCancelable(false);
            // The transparent background together with the custom layout set after show() makes
            // the dialog appear only as the loading indicator.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The dialog is dismissed before the isAdded check so it closes even when the fragment
            // has left its activity; past that check, addNoticeView can use the context and
            // resources.
            loadingDialog.dismiss();
            if (!isAdded()) {
                return;
            }
            if (success) {
                try {
                    // Existing rows are removed first so a repeated fetch replaces the list
                    // instead of appending to it.
                    noticeContainer.removeAllViews();
                    Log.d("EventNoticeListingFragment", "eventnoticelist: " + notices);
                    if(notices.size() > 0) {
                        boolean lastRecord = false;
                        for (int i = 0; i < notices.size(); i++) {
                            // Ensure is last record in list
                            if (notices.size() - 1 == i) {
                                lastRecord = true;
                            }
                            // Populate list of notice records
                            addNoticeView(i, lastRecord);
                        }
                    }
                } catch (Exception e) {
                    Log.e("EventNoticeListingFragment", "1Error :" + e.getMessage());
                }
            }
        }
    }

    public void addNoticeView(int index, boolean lastRecord) {
        // Each call inflates a separate row, fills it from notices[index], and appends it to
        // noticeContainer, so the caller decides row order.
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_report_admin_remark, null);
        adminRemarkLayout = (LinearLayout) convertView.findViewById(R.id.ll_admin_remark);
        updateTopLayout = (LinearLayout) convertView.findViewById(R.id.ll_update_top);
        adminPhoto = (ImageView) convertView.findViewById(R.id.img_admin_photo);
        updaterText = (TextView) convertView.findViewById(R.id.tv_updater);
        updatedTimeText = (TextView) convertView.findViewById(R.id.tv_updated_datetime);
        updateDescText = (TextView) convertView.findViewById(R.id.tv_update_desc);
        attachmentList = (RecyclerView) convertView.findViewById(R.id.rv_attachment);
        dividerView = convertView.findViewById(R.id.viewDrawerGroupView3);

        // Each row gets its own horizontal list, which shows one attachment per item.
        attachmentList.setHasFixedSize(true);
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
        attachmentList.setLayoutManager(attachmentLayoutManager);

        String noticeId = (String) notices.get(index).get("noticeId");
        String name = (String) notices.get(index).get("name");
        String gender = (String) notices.get(index).get("gender");
        Bitmap noticePhoto = (Bitmap) notices.get(index).get("photo");
        String message = (String) notices.get(index).get("message");
        String createdTime = (String) notices.get(index).get("createdtime");
        String attachment = (String) notices.get(index).get("attachment");

        if (noticePhoto != null) {
            try {
                adminPhoto.setImageBitmap(noticePhoto);
            } catch (Exception e) {
                Log.e("EventNoticeListingFragment", "image loader Error :" + e.getMessage());
            }
        } else {
            // "M" and "F" match in any case; any other gender value gets the male default as well.
            if (gender.equalsIgnoreCase("M")) {
                adminPhoto.setImageResource(R.drawable.default_photo_male_user);
            } else if (gender.equalsIgnoreCase("F")) {
                adminPhoto.setImageResource(R.drawable.default_photo_female_user);
            } else {
                adminPhoto.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        updaterText.setText(name);

        // createdtime is passed through DateUtils.convertDateFormat together with a pattern that
        // uses hyphens and one that uses spaces; the result is shown as is.
        String convertedDate = com.ixririx.ipjh.utils.DateUtils.convertDateFormat("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy, hh:mm a", createdTime);
        updatedTimeText.setText(convertedDate);

        // The message is passed through CommonUtilities.encodeSecureValue before it is displayed.
        String unescapeMessage = CommonUtilities.encodeSecureValue(message);
        updateDescText.setText(unescapeMessage);

        // The literal text "null" means no attachments; any other value, including an empty
        // string, is parsed as a JSON array.
        if (!attachment.equalsIgnoreCase("null")) {
            ArrayList<HashMap<String, Object>> items;
            try {
                items = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(attachment);
                // An empty array leaves the list without an adapter and unchanged.
                if(jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        String attachmentId = itemObject.getString("attachmentid");
                        String attachmentName = itemObject.getString("attachmentname");
                        String attachmentType = itemObject.getString("attachmenttype");
                        String attachmentFile = itemObject.getString("attachment");

                        HashMap<String, Object> track = new HashMap<>();
                        track.put("attachmentid", attachmentId);
                        track.put("attachmentname", attachmentName);
                        track.put("attachmenttype", attachmentType);
                        // The filetype and attachmentfile keys are set only when the file value is
                        // non-empty and not "null", yet the item is still added, so its position
                        // still lines up with the raw JSON array handed to the viewer.
                        if (!attachmentFile.equals("null") && !attachmentFile.equals("")) {
                            // The extensions png, pneg, jpg and jpeg count as image, avi, flv,
                            // wmv, mov and mp4 count as video, and everything else counts as
                            // document, ignoring case.
                            if(attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("pneg") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")){
                                track.put("filetype", "image");
                            }else if(attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")){
                                track.put("filetype", "video");
                            }else{
                                track.put("filetype", "document");
                            }
                            track.put("attachmentfile", attachmentFile);
                        }
                        items.add(track);
                    }
                    // The items are stored under this notice's id before the adapter is built,
                    // because the adapter reads them back from the map by that key on every bind.
                    attachmentsByNotice.put(String.valueOf(noticeId), items);
                    attachmentAdapter = new AttachmentAdapter(String.valueOf(noticeId), attachmentsByNotice);
                    attachmentAdapter.notifyDataSetChanged();
                    attachmentList.setVisibility(View.VISIBLE);
                    attachmentList.setAdapter(attachmentAdapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(lastRecord) {
            dividerView.setVisibility(View.GONE);
        }

        noticeContainer.addView(convertView);
    }

    public void setupButtons(View view) {
        // Find view by id
        backButton = (ImageButton) view.findViewById(R.id.ib_navigate_back);
        addNoticeButton = (ImageButton) view.findViewById(R.id.img_add_notice);
        noticeContainer = (LinearLayout) view.findViewById(R.id.ll_parent_notice);

        // The add button shows only for the ADMIN role when NEIGHBOUR_MANAGE_EVENT was not denied
        // in onCreate.
        if(userRole.equalsIgnoreCase("ADMIN") && canAddNotice) {
            addNoticeButton.setVisibility(View.VISIBLE);
        } else {
            addNoticeButton.setVisibility(View.GONE);
        }
    }

    public void loadNotices() {
        String errorMessage;
        // Network availability is checked first and CommonUtilities.isDeviceCompatible second;
        // each failure dismisses the shared progress dialog and shows its own message instead of
        // fetching.
        boolean isInternetPresent = CommonUtilities.isNetworkAvailable(getActivity());
        if (isInternetPresent) {
            boolean serviceConnection = CommonUtilities.isDeviceCompatible();

            if (serviceConnection) {
                // Only notices is cleared; the two attachment maps are overwritten entry by entry
                // under the same notice ids.
                notices.clear();
                // userRole, not the raw userType, is sent as the task's type value.
                GetEventNoticesTask getEventNoticesTask = new GetEventNoticesTask("getEventNotices", token, eventId, userRole);
                getEventNoticesTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Binds the attachments of a single notice. Every read goes through
     * attachmentsMap.get(noticeKey), so other rows adding their own keys to the shared map do not
     * change this list.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        private HashMap<String, ArrayList<HashMap<String, Object>>> attachmentsMap = new HashMap<>();
        private String noticeKey;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView photoView, removeButton;
            public TextView nameView;
            public RelativeLayout containerView;

            public ViewHolder(View itemView) {
                super(itemView);
                photoView = (ImageView) itemView.findViewById(R.id.img_photo);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove);
                nameView = (TextView) itemView.findViewById(R.id.tv_attach_name);
                containerView = (RelativeLayout) itemView.findViewById(R.id.innerContainer);

            }
        }

        public AttachmentAdapter(String key, HashMap<String, ArrayList<HashMap<String, Object>>> attachments) {
            this.noticeKey = key;
            this.attachmentsMap = attachments;
            Log.d("EventNoticeListingFragment", "attachlist: " + attachmentsMap.size() + attachmentsMap);
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment2, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AttachmentAdapter.ViewHolder holder, final int position) {
            // The icon and the click behaviour are chosen from attachmenttype, not from the
            // filetype stored in addNoticeView.
            final String attachmentType = (String) attachmentsMap.get(noticeKey).get(position).get("attachmenttype");
            final String attachmentName = (String) attachmentsMap.get(noticeKey).get(position).get("attachmentname");

            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                holder.photoView.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                holder.photoView.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                holder.photoView.setImageResource(R.drawable.resources_ppt);
            } else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.photoView.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.photoView.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg") ) {
                holder.photoView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else {
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            // The remove control from the shared item layout is hidden because this list is
            // read-only.
            holder.removeButton.setVisibility(View.GONE);
            holder.nameView.setText(attachmentName);

            final String attachment = (String) attachmentsMap.get(noticeKey).get(position).get("attachmentfile");
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Office, pdf and txt files are downloaded directly on Android 13 and later,
                    // where the write-storage permission is not checked; on older versions
                    // checkStoragePermission runs first.
                    if (attachmentType.equalsIgnoreCase("doc") ||
                            attachmentType.equalsIgnoreCase("docx") ||
                            attachmentType.equalsIgnoreCase("xls") ||
                            attachmentType.equalsIgnoreCase("xlsx") ||
                            attachmentType.equalsIgnoreCase("ppt") ||
                            attachmentType.equalsIgnoreCase("pptx") ||
                            attachmentType.equalsIgnoreCase("pdf") ||
                            attachmentType.equalsIgnoreCase("txt")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            downloadFile(attachment, attachmentType, attachmentName);
                            CommonUtilities.externalActivityLaunched = true;
                        } else {
                            checkStoragePermission(attachment, attachmentType, attachmentName);
                        }
                    } else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg")) {
                        Log.d("EventNoticeListingFragment", "remark_attachment_array.get(progressId): " + noticeAttachments.get(noticeKey));
                        openAttachmentViewer(noticeAttachments.get(noticeKey), position, "progress");
                        return;
                    } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                        openAttachmentViewer(noticeAttachments.get(noticeKey), position, "progress");
                        return;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            downloadFile(attachment, attachmentType, attachmentName);
                            CommonUtilities.externalActivityLaunched = true;
                        } else {
                            checkStoragePermission(attachment, attachmentType, attachmentName);
                        }
                    }

                    // Saved after the call because a permission prompt answers later, through
                    // onRequestPermissionsResult or onActivityResult, which then read these
                    // fields.
                    downloadUrl = attachment;
                    downloadType = attachmentType;
                    downloadFileName = attachmentName;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the items of this adapter's own notice only.
            return attachmentsMap.get(noticeKey).size();
        }
    }

    /**
     * Shows the common alert dialog with a message chosen by messageType: "ANN" for an
     * announcement and "ATT" for an attachment. Any other value leaves the message text empty.
     */
    private void showUploadFailedDialog(String messageType) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(true);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The rounded dialog and button backgrounds are applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            String tempMessage = "";
            if (messageType.equalsIgnoreCase("ANN")) {
                tempMessage = getResources().getString(R.string.txt_upload_announcement_failed_msg);
                tv_msg.setText(tempMessage);
            } else if (messageType.equalsIgnoreCase("ATT")) {
                tempMessage = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                tv_msg.setText(tempMessage);
            }

        } catch (Exception ex) {
            Log.e("EventNoticeListingFragment", "" + ex.getMessage());
        }

        // The dialog is kept in a field so the OK listener attached after show() can dismiss it.
        alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    public void openAttachmentViewer(String attachments, int position, String flag) {
        // Hands the viewer the whole attachment JSON string, the start position and a category
        // flag as intent extras.
        Intent popupIntent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        popupIntent.putExtra("attachment_list", attachments);
        popupIntent.putExtra("attachment_position", position);
        popupIntent.putExtra("attachment_category", flag);
        getActivity().startActivity(popupIntent);
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addNoticeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new EventSendNoticeFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "EventNoticeListingFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                bundle.putInt("EventId", eventId);
                fragment.setArguments(bundle);

                // add plus hide keeps this fragment alive under the send-notice screen, so its
                // rows stay in place when the back stack pops back to it.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).hide(EventNoticeListingFragment.this).addToBackStack("EventNoticeListingFragment").commit();
            }
        });
    }

    private void openDownloadedFile(File outputFile, String fileExtension) {
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", outputFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String format;
        switch (fileExtension) {
            case "doc":
            case "docx":
                format = "application/msword";
                intent.setDataAndType(uri, format);
                break;
            case "xls":
            case "xlsx":
                format = "application/vnd.ms-excel";
                intent.setDataAndType(uri, format);
                break;
            case "ppt":
            case "pptx":
                format = "application/vnd.ms-powerpoint";
                intent.setDataAndType(uri, format);
                break;
            case "pdf":
                format = "application/pdf";
                intent.setDataAndType(uri, format);
                break;
            case "txt":
                format = "text/plain";
                intent.setDataAndType(uri, format);
                break;
            case "png":
            case "jpg":
                format = "image/*";
                intent.setDataAndType(uri, format);
                break;
            case "mov":
            case "mp4":
                format = "video/*";
                intent.setDataAndType(uri, format);
                break;
            default:
                format = "application/*";
                intent.setDataAndType(uri, format);
                break;
        }
        // Without read permission on the content URI, the receiving app could not open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // No application available to view the file
            Log.e("ERROR", "Error -> " + anfe.getMessage());
        }
    }

    private void downloadFile(final String url, final String attachmentType, final String fileName) {
        // The attachment name is used as the file name inside the public Downloads folder.
        String packageName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;
        File outputFile = new File(packageName);
        // A name that resolves outside Downloads, such as "../a.pdf", is refused and only logged.
        if (!isInsideDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), outputFile)) {
            Log.e("ERROR", "Invalid attachment name: " + fileName);
            return;
        }
        // A file with the same name that is already in Downloads is opened as it is, with no new
        // download.
        if (outputFile.exists()) {
            openDownloadedFile(outputFile, attachmentType);
        } else {
            try {
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                downloadDialog.setProgress(0);

                // The polling runs on a plain thread so the main thread is not blocked, and
                // progress updates go back to the UI through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            boolean downloading = true;
                            File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            outputDir.mkdirs();

                            DownloadManager dm = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

                            // Only spaces are percent-encoded here; every other character in the
                            // URL is passed through unchanged.
                            Uri downloadUri = Uri.parse(url.replace(" ", "%20"));
                            DownloadManager.Request request = new DownloadManager.Request(downloadUri).setTitle(fileName).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The returned id is the filter for every status query in the loop
                            // below.
                            long downloadId = dm.enqueue(request);

                            // Polls DownloadManager in a tight loop until the status reads
                            // successful, failed or paused. Each pass opens a fresh query cursor
                            // and closes it at the end.
                            while (downloading) {
                                DownloadManager.Query q = new DownloadManager.Query();
                                q.setFilterById(downloadId);
                                Cursor cursor = dm.query(q);
                                cursor.moveToFirst();

                                int bytes_downloaded = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false;
                                    downloadDialog.dismiss();
                                    openDownloadedFile(outputFile, attachmentType);
                                } else if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_PAUSED) {
                                    downloading = false;
                                    CommonUtilities.endDownloadWait(getActivity(), downloadDialog, downloadStatus == DownloadManager.STATUS_FAILED);
                                }

                                // Multiplying by the long 100l avoids int overflow for files above
                                // about 21 MB. For example, 512000 of 2048000 bytes gives 51200000
                                // / 2048000 = 25. A total of zero or less gives 0.
                                final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100l) / bytes_total) : 0;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDialog.setProgress(dl_progress);
                                    }
                                });

                                cursor.close();
                            }
                        } catch (Exception e) {
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            downloadDialog.dismiss();
                        }
                    }
                }.start();
            } catch (Exception ex) {
                Log.e("ERROR", "Error -> " + ex.getMessage());
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * appended so a sibling folder whose name starts with the base name does not match, and the
     * base folder itself does not count as inside. An IOException returns false, so the download
     * is refused.
     */
    private boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles three cases when storage access is missing: a rationale dialog when the system
     * allows one, a direct request the first time, and otherwise a dialog that opens app settings.
     * Only the granted branch uses the parameters; the other paths rely on the download fields the
     * click listener sets right after this call.
     */
    public void checkStoragePermission(final String url, final String attachmentType, final String fileName) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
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
            } else if (!permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                // Storage access has not been asked yet, request it directly
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Request code 103 brings control back to onActivityResult, which checks
                        // the permission again when the user returns from settings.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();

                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // The flag is written after any of the three branches, so from then on a denial with
            // no rationale goes to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            downloadFile(url, attachmentType, fileName);
            CommonUtilities.externalActivityLaunched = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 103) {
            // Only a permission actually granted in settings replays the stored download;
            // otherwise nothing happens.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadFile(downloadUrl, downloadType, downloadFileName);
            }

        } else if (requestCode == 1) {
            try {
                // A null result intent, such as a cancelled pick, throws inside this try and is
                // only printed.
                Uri selectedFileUri = intent.getData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    selectedFilePath = FileUtilsPath.copyUriToFile(getActivity(), selectedFileUri, Environment.DIRECTORY_DOWNLOADS);
                } else {
                    selectedFilePath = FileUtilsPath.getPathFromUri(getActivity(), selectedFileUri);
                }
                // Integer division rounds down to whole MB, so a file of 25.9 MB counts as 25 and
                // is accepted, while 26 MB is rejected with the "ATT" dialog.
                Long fileSize = new File(selectedFilePath).length() / (1024 * 1024);
                HashMap<String, String> attachmentTrack = new HashMap<>();

                if (fileSize > 25) {
                    showUploadFailedDialog("ATT");
                } else {
                    Log.d("EventNoticeListingFragment", "format: " + selectedFilePath.substring(selectedFilePath.lastIndexOf(".")));
                    // The type is the text after the last dot and the name is the text after the
                    // last slash; "/x/report.final.pdf", for example, gives "pdf" and
                    // "report.final.pdf".
                    attachmentTrack.put("attachmentType", selectedFilePath.substring(selectedFilePath.lastIndexOf(".") + 1));
                    attachmentTrack.put("attachmentFile", selectedFilePath);
                    attachmentTrack.put("attachmentName", selectedFilePath.substring(selectedFilePath.lastIndexOf("/") + 1));
                    pendingAttachments.add(attachmentTrack);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
