/*
 * Shows one announcement fetched from the server by its id, and lets its sender open its
 * attachments, edit it or delete it. onCreate reads the session and the fragment arguments,
 * onCreateView binds the views, and setupListeners starts GetAnnouncement3Task, whose background
 * step parses the reply into fields and lists and whose UI step fills the views from them. Tapping
 * an attachment routes by its type: documents go through the storage permission check, a
 * DownloadManager download and a FileProvider view intent; png and jpg images and videos go to
 * ViewImageVideoActivity; links go to a view intent. The pendingUrl, pendingType and pendingName
 * fields carry the tapped attachment across the permission request and the settings screen, so
 * that onRequestPermissionsResult or onActivityResult can resume the download. Both tasks write
 * the shared requestParams, response and success fields, which their UI steps then read.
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoActivity;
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

public class ViewAnnouncementFragment extends Fragment {

    /**
     * Holds the custom dialog shown most recently; each show method replaces it, and the button
     * listeners of that dialog dismiss it through this field.
     */
    private AlertDialog dialog;

    /**
     * Horizontal manager set on the attachment list in bindViews.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created in the fetch task's onPostExecute, and only when the reply carried an ATTACHMENT
     * array.
     */
    private RecyclerView.Adapter attachmentAdapter;
    /**
     * Created in onCreate, before onCreateView starts the fetch, because the fetch task shows it
     * in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog loadingDialog;

    /**
     * Sent as sAction: getAction by the fetch task, updateAction together with the status type
     * "DELETE" by the delete task.
     */
    private String getAction = "getAnnouncement3", updateAction = "updtAnnouncementStatus2";

    /**
     * Written by the background step of whichever task ran last.
     */
    HashMap<String, Object> response;

    /**
     * A single params object filled by both tasks in their background steps before each call.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Stores under the permission name whether storage access has been requested before;
     * checkStoragePermission sets it to true after any request or explanation dialog.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Parsed from the "success" entry of the reply on the worker thread and read on the UI thread
     * in onPostExecute.
     */
    Boolean success;

    SessionManager sessionManager;

    /**
     * Filled from the session in onCreate; the token goes with every request as sToken.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String adminRole = "";

    /**
     * The attachment last routed to the download path, kept so the permission result or the return
     * from app settings can start its download.
     */
    private String pendingUrl = "";
    private String pendingType = "";
    private String pendingName = "";
    /**
     * Origin passed in the arguments; the back button picks its navigation from it.
     */
    private String fragmentFrom = "";

    /**
     * Copied from the announcement object in the reply; if the data array has several objects,
     * each one overwrites these fields, so the last one wins.
     */
    private String senderId;
    private String senderName;
    private String senderGender;
    private String senderPhoto;
    private String title;
    private String content;
    private String readStatus;

    /**
     * Flags read as "Y" or other; "Y" means posted at once or shared with that group.
     */
    private String postNow;
    private String postTime;
    private String shareRent;

    private String shareManagement;
    private String shareResidentOwner;
    private String shareResident;
    private String shareCommittee;
    private String shareSecurity;

    /**
     * When createdTime differs from modifiedTime, the last-update row is shown.
     */
    private String createdTime;
    private String modifiedTime = "";
    /**
     * Raw JSON text kept to pass to the edit screen; attachmentJson staying empty makes
     * onPostExecute hide the attachment label.
     */
    private String residentJson = "";
    private String attachmentJson = "";

    private TextView hostNameView;
    private TextView subjectView;
    private TextView messageView;
    private TextView statusView;
    private TextView recipientView;
    private TextView residentView;
    private TextView lastUpdateLabel;
    private TextView lastUpdateView;
    private TextView attachmentLabel;

    private ImageButton backButton;
    private ImageButton moreButton;

    /**
     * Rebuilt on every fetch result, always starting with the admins text.
     */
    private ArrayList<String> audienceList = new ArrayList<>();

    private RecyclerView attachmentList;
    /**
     * One map per attachment with the keys attachmentId, attachmentType, attachmentName and
     * attachmentFile; the adapter is given this same list.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

    /**
     * One map per block or street with the keys blockStreetId, blockStreetType and
     * blockStreetName, in reply order.
     */
    ArrayList<HashMap<String, String>> blockStreets = new ArrayList<>();
    /**
     * Level maps (levelId, level) keyed by block or street id; only entries whose LEVEL was not
     * "null" get a key, which addBlockStreetRow checks with containsKey.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> levelsByBlock = new HashMap<>();

    JSONArray dataArray;

    /**
     * Horizontal progress dialog with a 0 to 100 range, created per download and updated from the
     * polling thread through runOnUiThread.
     */
    ProgressDialog downloadDialog;

    final int pageSize = 20;
    int pageIndex = 0;
    Boolean hasLoaded = false;

    private String announcementStatus;
    private String announcementId;

    private String pendingText = "";
    /**
     * Created with the fragment on the main thread, so the runnable posted from the download
     * thread's error path runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;

    /**
     * Lists the attachments as tiles with an icon chosen by file type, and sends a tapped tile to
     * download, the media viewer or a link intent.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        /**
         * Holds the list passed to the constructor, so it reflects later changes to the fragment's
         * attachments list.
         */
        private ArrayList<HashMap<String, String>> items = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail;
            public ImageView removeIcon;
            public TextView nameView;
            public RelativeLayout itemContainer;

            /**
             * Looks up the tile's views once per holder so binding does not search the layout
             * again.
             */
            public ViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.img_photo);
                removeIcon = (ImageView) view.findViewById(R.id.img_remove);
                nameView = view.findViewById(R.id.tv_attach_name);
                itemContainer = view.findViewById(R.id.innerContainer);

            }
        }

        /**
         * Keeps the given list as it is, with no copy.
         */
        public AttachmentAdapter(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches the item view itself.
         */
        @NonNull
        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.grid_item_attachment, parent, false);

            ViewHolder review = new ViewHolder(view);

            return review;
        }

        @Override
        public void onBindViewHolder(@NonNull AttachmentAdapter.ViewHolder holder, final int position) {

            // Types are matched without regard to case here, so "PDF" and "pdf" both get the pdf
            // icon.
            final String type = items.get(position).get("attachmentType");
            final String name = items.get(position).get("attachmentName");

            // Icon selection order: office formats, pdf, txt, images, videos; any type not listed,
            // such as "zip", gets the generic icon.
            if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_doc);
            } else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_excel);
            } else if (type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_ppt);
            } else if (type.equalsIgnoreCase("pdf")) {
                holder.thumbnail.setImageResource(R.drawable.resources_pdf);
            } else if (type.equalsIgnoreCase("txt")) {
                holder.thumbnail.setImageResource(R.drawable.resources_txt);
            } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("pneg") ||
                    type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")) {
                holder.thumbnail.setImageResource(R.drawable.resources_image);
            } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") ||
                    type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else {
                holder.thumbnail.setImageResource(R.drawable.resources_other);
            }

            // Tiles on this screen are view-only, so the remove icon is always hidden.
            holder.removeIcon.setVisibility(View.GONE);
            holder.nameView.setText(name);

            // Server address of the file; used as the download source, the viewer extra or the
            // link target.
            final String url = items.get(position).get("attachmentFile");

            holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Document types need a local file to hand to another app, so they go through
                    // the permission check and the download.
                    if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx") ||
                            type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx") ||
                            type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx") ||
                            type.equalsIgnoreCase("pdf") || type.equalsIgnoreCase("txt")) {

                        // With storage access already granted this downloads at once with these
                        // arguments; otherwise the permission flow ends in a callback that reads
                        // the pending fields set just below.
                        checkStoragePermission(url, type, name);

                        pendingUrl = url;
                        pendingType = type;
                        pendingName = name;

                    } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")) {

                        // Only png and jpg reach the viewer; "jpeg" and "pneg" get the image icon
                        // but fall to the last branch and are downloaded and opened like
                        // documents.
                        openAttachmentViewer(url, type, name, "image");

                    } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") ||
                            type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {

                        // The viewer activity gets "video" as its format type for these five
                        // extensions.
                        openAttachmentViewer(url, type, name, "video");
                    } else if (type.equals("LINK")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.parse(url);

                        intent.setData(data);

                        try {
                            // Throws ActivityNotFoundException when no installed app handles the
                            // address, which shows the open-failed dialog.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showOpenFailedDialog();
                            Log.e("ERROR", "Error -> " + e.getMessage());
                        }
                    } else {
                        // Any other type is downloaded and opened like a document
                        checkStoragePermission(url, type, name);

                        pendingUrl = url;
                        pendingType = type;
                        pendingName = name;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Fetches the announcement: onPreExecute clears the lists and shows the loader on the UI
     * thread, doInBackground calls the service and parses the reply into the fragment's fields and
     * lists, and onPostExecute fills the views.
     */
    private class GetAnnouncement3Task extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String announcementId;

        /**
         * Action, token and id are fixed for the task's single run.
         */
        GetAnnouncement3Task(String action, String token, String announcementId) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Request keys expected by the project service; the id goes as iAnnouncementId and the
            // type as "GET".
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAnnouncementId", announcementId);
            requestParams.put("sRequestType", "GET");
            response = webService.invokeProjectService(requestParams);
            // Reads the "success" entry as text, so only a value whose text is "true" in any case
            // counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // fetchAnnouncement passes the getAction field itself, so this reference
                    // comparison matches for that caller.
                    if (action == getAction) {

                        // The data entry is JSON text holding an array of announcement objects.
                        dataArray = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject statusObj = dataArray.getJSONObject(i);

                            senderId = statusObj.getString("senderId");
                            senderName = statusObj.getString("senderName");
                            senderGender = statusObj.getString("senderGender");
                            senderPhoto = statusObj.getString("senderPhoto");
                            title = statusObj.getString("title");
                            content = statusObj.getString("content");
                            readStatus = statusObj.getString("read");
                            postNow = statusObj.getString("postNow");
                            postTime = statusObj.getString("postTime");
                            shareRent = statusObj.getString("shareRent");
                            announcementStatus = statusObj.getString("status");
                            shareManagement = statusObj.getString("shareManagement");
                            shareResidentOwner = statusObj.getString("shareResidentOwner");
                            shareResident = statusObj.getString("shareResident");
                            shareCommittee = statusObj.getString("shareCommittee");
                            shareSecurity = statusObj.getString("shareSecurity");
                            createdTime = statusObj.getString("createdTime");
                            modifiedTime = statusObj.getString("modifiedTime");

                            // org.json returns a JSON null as the text "null" through getString,
                            // so an absent resident list is detected by comparing that text.
                            if (!statusObj.getString("RESIDENT").equalsIgnoreCase("null")) {
                                residentJson = statusObj.getString("RESIDENT");
                                // RESIDENT arrives as an array, read back as its JSON text and
                                // parsed again, which also keeps the raw text for the edit screen.
                                JSONArray residentsArray = new JSONArray(residentJson);

                                for (int j = 0; j < residentsArray.length(); j++) {
                                    JSONObject residentObj = residentsArray.getJSONObject(j);

                                    String blockStreetId = residentObj.getString("id");
                                    String blockStreetType = residentObj.getString("type");
                                    String blockStreetName = residentObj.getString("name");

                                    ArrayList<HashMap<String, Object>> levelList = new ArrayList<>();

                                    // Same "null" text check for the levels of this block or
                                    // street; when absent, no map key is added.
                                    if (!residentObj.getString("LEVEL").equalsIgnoreCase("null")) {
                                        String levelJson = residentObj.getString("LEVEL");
                                        JSONArray levelsArray = new JSONArray(levelJson);

                                        for (int k = 0; k < levelsArray.length(); k++) {
                                            JSONObject levelObj = levelsArray.getJSONObject(k);

                                            String levelId = levelObj.getString("levelId");
                                            String level = levelObj.getString("level");

                                            HashMap<String, Object> levelMap = new HashMap<>();
                                            levelMap.put("levelId", levelId);
                                            levelMap.put("level", level);

                                            levelList.add(levelMap);
                                        }

                                        // Stored under the block or street id, so
                                        // addBlockStreetRow can look the levels up by the id kept
                                        // in the row map.
                                        levelsByBlock.put(blockStreetId, levelList);
                                    }

                                    // Every block or street is added to the list, with or without
                                    // levels.
                                    HashMap<String, String> residentMap = new HashMap<>();
                                    residentMap.put("blockStreetId", blockStreetId);
                                    residentMap.put("blockStreetType", blockStreetType);
                                    residentMap.put("blockStreetName", blockStreetName);
                                    blockStreets.add(residentMap);
                                }
                            }

                            if (!statusObj.getString("ATTACHMENT").equalsIgnoreCase("null")) {
                                // Set only when attachments exist, so an announcement without
                                // attachments leaves attachmentJson empty.
                                attachmentJson = statusObj.getString("ATTACHMENT");
                                JSONArray attachmentsArray = new JSONArray(attachmentJson);

                                for (int j = 0; j < attachmentsArray.length(); j++) {
                                    JSONObject attachmentObj = attachmentsArray.getJSONObject(j);

                                    String attachmentId = attachmentObj.getString("attachmentId");
                                    String attachmentType = attachmentObj.getString("attachmentType");
                                    String attachmentName = attachmentObj.getString("attachmentName");
                                    String attachmentFile = attachmentObj.getString("attachmentFile");

                                    HashMap<String, String> attachmentMap = new HashMap<>();
                                    attachmentMap.put("attachmentId", attachmentId);
                                    attachmentMap.put("attachmentType", attachmentType);
                                    attachmentMap.put("attachmentName", attachmentName);
                                    attachmentMap.put("attachmentFile", attachmentFile);
                                    attachments.add(attachmentMap);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is only logged; success keeps the server's value, and the
                    // fields parsed before the error stay set.
                    e.printStackTrace();
                    Log.d("ViewAnnouncementFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ViewAnnouncementFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A fetch again (the view is rebuilt on the way back from the edit screen) starts from
            // empty lists.
            blockStreets.clear();
            // Cleared here on the UI thread, before doInBackground starts adding rows.
            levelsByBlock.clear();
            attachments.clear();

            // The loader blocks back presses while the fetch runs.
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loadingDialog.show();
            // Set after show() because the dialog builds its default progress layout when first
            // shown; setting it afterwards replaces that layout with the indicator view.
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed whatever the result, so a failed fetch does not leave the screen blocked.
            loadingDialog.dismiss();

            // isAdded guards the view updates, since getResources throws once the fragment has
            // left its activity during the fetch.
            if (isAdded() && success) {
                // Residents and resident owners never see the options button; other users see it
                // only on their own announcements, and otherwise it keeps the visibility set in
                // the layout.
                if (userType.equalsIgnoreCase("RESIDENT") ||
                        userType.equalsIgnoreCase("RESIDENTOWNER")) {
                    moreButton.setVisibility(View.GONE);
                } else {
                    if (userId.equals(senderId)) {
                        moreButton.setVisibility(View.VISIBLE);
                    }
                }

                subjectView.setText(CommonUtilities.encodeSecureValue(title));
                messageView.setText(CommonUtilities.encodeSecureValue(content));

                String statusText;
                int statusColor;

                // Status "A" shows the posted message with createdTime when postNow is "Y" and
                // with postTime otherwise; any other status shows the scheduled message in orange
                // with postTime.
                if (announcementStatus.equalsIgnoreCase("A")) {
                    if (postNow.equalsIgnoreCase("Y")) {
                        statusColor = getResources().getColor(R.color.common_text_color_new);
                        // The "[date, time]" placeholder in the string resource is replaced by the
                        // formatted time.
                        statusText = getResources().getString(R.string.txt_posted_on_msg).
                                replace("[date, time]", CommonUtilities.formatDateTime(getContext(), createdTime));
                    } else {
                        statusColor = getResources().getColor(R.color.common_text_color_new);
                        statusText = getResources().getString(R.string.txt_posted_on_msg).
                                replace("[date, time]", CommonUtilities.formatDateTime(getContext(), postTime));
                    }
                } else {
                    statusColor = Color.parseColor("#FF9900");
                    statusText = getResources().getString(R.string.txt_scheduled_to_post_on_msg).
                            replace("[date, time]", CommonUtilities.formatDateTime(getContext(), postTime));
                }

                statusView.setTextColor(statusColor);
                statusView.setText(statusText);

                // Builds the recipient line, for example with committee off, guards on, resident
                // owners "Y" and residents not "Y": "Admins, " then "Guards" plus " & ", giving
                // "Admins, Guards & ", which the owner text in residentView then follows.
                audienceList.clear();
                audienceList.add(getResources().getString(R.string.txt_admins));
                if (shareCommittee.equalsIgnoreCase("Y")) {
                    audienceList.add(getResources().getString(R.string.txt_committee));
                }
                if (shareSecurity.equalsIgnoreCase("Y")) {
                    audienceList.add(getResources().getString(R.string.txt_guards));
                }

                String audience = "";

                // The size is at least one here because the admins text is always added first.
                if (audienceList.size() > 0) {
                    for (int i = 0; i < audienceList.size(); i++) {
                        audience += audienceList.get(i);
                        // After the last group a joiner is added only when resident owners are
                        // shared: " & " when residents are not, ", " when they are.
                        if (i == audienceList.size() - 1) {
                            if (shareResidentOwner.equalsIgnoreCase("Y")) {
                                if (!shareResident.equalsIgnoreCase("Y")) {
                                    audience += " & ";
                                } else {
                                    audience += ", ";
                                }
                            }
                        } else {
                            audience += ", ";
                        }
                    }
                }

                recipientView.setText(audience);

                // The resident line appears only when resident owners are shared; tapping it opens
                // the list of selected blocks and streets.
                if (shareResidentOwner.equalsIgnoreCase("Y")) {
                    if (shareResident.equalsIgnoreCase("Y")) {
                        residentView.setText(getResources().getString(R.string.txt_unit_owner_residents));
                    } else {
                        residentView.setText(getResources().getString(R.string.txt_only_unit_owners));
                    }

                    residentView.setVisibility(View.VISIBLE);
                }

                // Times are compared as text, so any difference in the server's strings shows the
                // last-update row.
                if (!createdTime.equalsIgnoreCase(modifiedTime)) {
                    lastUpdateLabel.setVisibility(View.VISIBLE);
                    lastUpdateView.setVisibility(View.VISIBLE);

                    String updateText = "";

                    // Staff and admin users also see who made the change, for example "Name, "
                    // followed by the formatted time.
                    if (userType.equalsIgnoreCase("STAFF") ||
                            userType.equalsIgnoreCase("ADMIN")) {
                        updateText += senderName + ", ";
                    }

                    updateText += CommonUtilities.formatDateTime(getContext(), modifiedTime);

                    lastUpdateView.setText(updateText);
                }

                // A new adapter wraps the freshly filled attachments list on every fetch.
                if (!attachmentJson.equals("")) {
                    attachmentAdapter = new AttachmentAdapter(attachments);
                    attachmentAdapter.notifyDataSetChanged();
                    attachmentList.setAdapter(attachmentAdapter);
                    attachmentLabel.setVisibility(View.VISIBLE);
                } else {
                    attachmentLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    // Deletes the announcement
    private class DeleteAnnouncementTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new service client per task; each task object runs once.
         */
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String statusType;
        private final String announcementId;

        /**
         * statusType goes as sStatusType; deleteAnnouncement passes "DELETE".
         */
        DeleteAnnouncementTask(String action, String token, String announcementId, String statusType) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
            this.statusType = statusType;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Same shared params object as the fetch, filled again with this request's keys.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAnnouncementId", announcementId);
            requestParams.put("sStatusType", statusType);
            requestParams.put("sRequestType", "GET");
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // On failure only a log line is written; onPostExecute then leaves the screen as it
            // is.
            if (!success) {
                Log.e("ViewAnnouncementFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the loader kept by CommonUtilities rather than this fragment's loadingDialog,
            // so the matching dismiss below goes through CommonUtilities too.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // isAdded guards against a fragment that left its activity while the request ran.
            if (isAdded() && success) {

                // Replace this screen with AnnouncementNewFragment
                Fragment fragment = new AnnouncementNewFragment();
                Bundle bundle = new Bundle();
                // The list screen is told it was opened from this screen.
                bundle.putString("FRAGMENT_FROM", "ViewAnnouncementFragment");
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Replaced without a back stack entry, so back does not return to the deleted
                // announcement.
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        }
    }

    /**
     * Must run before onCreateView, because the fetch that onCreateView starts needs
     * loadingDialog, the token and the announcement id set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new ProgressDialog(getActivity());
        // Private preferences file shared with nothing else in this class; only the storage
        // permission flag is kept in it.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // Pull user details from session
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before reading user details so the token, user id and type come from a logged-in
        // session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        // userType drives the options button, the sender name in the last-update row and the
        // resident checks in onPostExecute.
        userType = user.get("usertype");

        if (userType.equalsIgnoreCase("Owner") ||
                userType.equalsIgnoreCase("Staff")) {
            adminRole = "ADMIN";
        }

        // The arguments must carry announcementId and FRAGMENT_FROM; a missing FRAGMENT_FROM makes
        // the back button's equalsIgnoreCase call fail.
        Bundle bundle = getArguments();

        announcementId = bundle.getString("announcementId");
        fragmentFrom = bundle.getString("FRAGMENT_FROM");

        Log.d("ViewAnnouncementFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_announcement, container, false);

        // Views are bound first because setupListeners sets listeners on them and starts the fetch
        // whose result writes into them.
        bindViews(view);

        // Each new view, such as after returning from the edit screen, starts a new fetch.
        setupListeners();

        return view;
    }

    /**
     * Opens a document attachment from the public Downloads folder, downloading it there first if
     * no file of that name exists yet.
     */
    private void downloadAttachment(String url, String type, String name) {

        // The attachment name is used as the file name, so two attachments with the same name
        // share one local file.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + name;
        File file = new File(filePath);
        // A name such as "../x.pdf" resolves outside Downloads and is rejected before any file is
        // read or written.
        if (!isInsideDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file)) {
            Log.e("ViewAnnouncementFragment", "Invalid attachment name: " + name);
            showOpenFailedDialog();
            return;
        }
        // An existing file of that name is opened directly without downloading again.
        if (file.exists()) {
            openFile(file, type);
        } else {
            try {
                // Progress dialog created on the UI thread before the worker starts; the worker
                // only touches it through runOnUiThread or the handler.
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                downloadDialog.setProgress(0);

                // The polling loop runs on its own thread so the UI thread stays free while the
                // download runs.
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            boolean downloading = true;

                            // Makes sure the Downloads folder exists before DownloadManager is
                            // asked to write into it.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Spaces are sent as %20, so "annual report.pdf" is requested as
                            // "annual%20report.pdf".
                            Uri uri = Uri.parse(url.replace(" ", "%20"));

                            // The destination uses the same name as the file checked above, so on
                            // success openFile finds it at that path; the system notification
                            // stays after completion.
                            DownloadManager.Request request = new DownloadManager.Request(uri)
                                    .setTitle(name)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            // The id returned by enqueue selects this download's row in every
                            // poll.
                            final long downloadId = downloadManager.enqueue(request);

                            // Poll the download, updating progress until it succeeds, fails or pauses
                            while (downloading) {
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                Cursor cursor = downloadManager.query(query);
                                cursor.moveToFirst();
                                int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                // On success the loop ends and the dialog and the file intent run
                                // on the UI thread, since both touch UI.
                                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            downloadDialog.dismiss();
                                            openFile(file, type);
                                        }
                                    });
                                } else if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_PAUSED) {
                                    downloading = false;
                                    CommonUtilities.endDownloadWait(getActivity(), downloadDialog, downloadStatus == DownloadManager.STATUS_FAILED);
                                }

                                // Multiplying by 100L keeps the product in long, since 30,000,000
                                // bytes times 100 would overflow an int; 512,000 of 2,048,000
                                // bytes gives 25.
                                final int dlProgress = (int) ((bytesDownloaded * 100L) / bytesTotal);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDialog.setProgress(dlProgress);
                                    }
                                });

                                // Closed on each pass because every pass opens a new query cursor.
                                cursor.close();
                            }

                        } catch (Exception e) {
                            // Any exception in the thread ends the download; the dialog is
                            // dismissed on the UI thread and the failure dialog shows only if the
                            // fragment is still added.
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            handler.post(new Runnable() {
                                public void run() {
                                    downloadDialog.dismiss();
                                    if (isAdded()) {
                                        showOpenFailedDialog();
                                    }
                                }
                            });
                        }
                    }
                }.start();

            } catch (Exception e) {
                // Catches errors while building or showing the progress dialog or starting the
                // thread.
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    /**
     * Returns whether file resolves to a path under dir; canonical paths resolve ".." parts and
     * links first.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "Downloads2" from counting as inside
            // "Downloads".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * Downloads at once when write access is granted; otherwise explains and requests it, requests
     * it directly the first time, or points to the app settings when it was asked before and no
     * rationale is due.
     */
    public void checkStoragePermission(final String url, final String type, final String name) {
        // Check if the Write External Storage permission has been granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check if need to show the rationale for this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Rationale branch: the user has denied before, so a dialog explains the need
                // before asking again.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);   // set title bold
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                String permissionMsg = "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone " +
                        "and its SD card.";

                builder.setMessage(Html.fromHtml(permissionMsg));

                // Display a dialog to the user
                builder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                // Requested through the fragment so the result comes to this
                                // fragment's onRequestPermissionsResult with code 102.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });

                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                builder.show();
            } else if (!permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                // First request, per the stored flag: ask without explanation.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {

                // Asked before and no rationale due, which Android reports after a denial with no
                // further prompting, so only the settings screen can grant access.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);   // set title bold
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                String permissionMsg = "<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone " +
                        "and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu.";

                builder.setMessage(Html.fromHtml(permissionMsg));

                // Display a dialog to the user
                builder.setPositiveButton("APP SETTINGS",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();

                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                // Code 103 makes onActivityResult check the permission again on
                                // return and resume the pending download.
                                startActivityForResult(intent, 103);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                            }
                        });

                builder.setNegativeButton("NOT NOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                builder.show();
            }

            // Recorded after any of the three branches, so the next denied check with no rationale
            // goes to the settings branch.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();

        } else {
            downloadAttachment(url, type, name);
            // Set only on the granted path, after the download has started.
            CommonUtilities.externalActivityLaunched = true;
        }
    }

    /**
     * Starts the fetch and wires the back, options and resident-line buttons.
     */
    public void setupListeners() {

        fetchAnnouncement();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the edit screen the list screen replaces this one; from
                // NotificationDialogActivity the activity handles back; from elsewhere the
                // fragment back stack is popped.
                if (fragmentFrom.equalsIgnoreCase("EditAnnouncementFragment")) {
                    Fragment fragment = new AnnouncementNewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "ViewAnnouncementFragment");
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                } else if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptionsDialog();
            }
        });

        residentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResidentsDialog();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Handles request code 102: on grant downloads the pending attachment, on denial with
     * rationale explains and asks again, otherwise shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if the only required permission has been granted
        if (requestCode == 102) {
            // The results array can be empty when the request is interrupted, so its length is
            // checked before reading the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Uses the attachment stored by the adapter when the tile was tapped.
                downloadAttachment(pendingUrl, pendingType, pendingName);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);   // set title bold
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage("This lets i-PjH store and access information like photos on your phone " +
                        "and its SD card.");

                // Display a dialog to the user
                builder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();

                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });

                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                dialogInterface.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                builder.show();
            } else {
                // If the user denied the Permission
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks for confirmation before deleting; only the two buttons close it, and the positive one
     * starts the delete request.
     */
    private void showDeleteConfirmDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout mainLayout = dialogView.findViewById(R.id.layout_root);
        ImageView icon = dialogView.findViewById(R.id.img_icon);
        Button leftBtn = dialogView.findViewById(R.id.btn_negative);
        Button rightBtn = dialogView.findViewById(R.id.btn_positive);
        TextView statusText = dialogView.findViewById(R.id.tv_msg);

        // The custom backgrounds are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.common_dialog);
            rightBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
            leftBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // A failure while setting the icon or texts is logged and the dialog still shows.
        try {
            icon.setImageResource(R.drawable.icon_alert);
            rightBtn.setText(getResources().getString(R.string.txt_action_yes).toUpperCase());
            leftBtn.setText(getResources().getString(R.string.txt_action_cancel).toUpperCase());

            statusText.setText(getResources().getString(R.string.txt_delete_announcement_msg2));

        } catch (Exception e) {
            Log.e("ViewAnnouncementFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        // Transparent window so only the layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the request so the dialog does not stay over the loader.
                dialog.dismiss();
                deleteAnnouncement();
            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Tells the user a file or link could not be opened; only the OK button closes it.
     */
    private void showOpenFailedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout mainLayout = dialogView.findViewById(R.id.layout_root);
        ImageView icon = dialogView.findViewById(R.id.img_icon);
        Button okBtn = dialogView.findViewById(R.id.btn_ok);
        TextView statusText = dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            icon.setImageResource(R.drawable.icon_alert);

            statusText.setText(getResources().getString(R.string.txt_file_failed_open_msg));

        } catch (Exception e) {
            Log.e("ViewAnnouncementFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Offers edit and delete for the announcement; this dialog can be closed with back or an
     * outside tap.
     */
    private void showMoreOptionsDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_announcement_more_options, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        Button editBtn = dialogView.findViewById(R.id.btn_edit);
        Button deleteBtn = dialogView.findViewById(R.id.btn_delete);
        LinearLayout mainLayout = dialogView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.common_dialog);
            editBtn.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            deleteBtn.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The edit screen gets every field loaded by the fetch, including the raw RESIDENT
                // and ATTACHMENT JSON.
                Fragment fragment = new EditAnnouncementFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ViewAnnouncementFragment");
                bundle.putString("action_type", "Edit");
                bundle.putString("announcementId", announcementId);
                bundle.putString("title", title);
                bundle.putString("content", content);
                bundle.putString("postNow", postNow);
                bundle.putString("postTime", postTime);
                bundle.putString("shareRent", shareRent);
                bundle.putString("status", announcementStatus);
                bundle.putString("shareManagement", shareManagement);
                bundle.putString("shareResidentOwner", shareResidentOwner);
                bundle.putString("shareResident", shareResident);
                bundle.putString("shareCommittee", shareCommittee);
                bundle.putString("shareSecurity", shareSecurity);
                bundle.putString("RESIDENT", residentJson);
                bundle.putString("ATTACHMENT", attachmentJson);
                fragment.setArguments(bundle);

                // This fragment is removed and the edit screen added in one transaction on the
                // back stack, so going back reverses it and rebuilds this view, which fetches
                // again.
                fragmentManager.beginTransaction().remove(ViewAnnouncementFragment.this).add(R.id.frame_container, fragment).addToBackStack("ViewAnnouncementFragment").commit();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Deletion always goes through the confirmation dialog.
                showDeleteConfirmDialog();
            }
        });
    }

    /**
     * Lists the blocks and streets the announcement was shared with, one row per entry of
     * blockStreets, rebuilt each time it opens.
     */
    private void showResidentsDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_selected_residents, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout mainLayout = dialogView.findViewById(R.id.layout_root);
        LinearLayout blockStreetLayout = dialogView.findViewById(R.id.ll_block_street_parent);
        Button okBtn = dialogView.findViewById(R.id.btn_ok);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // Clears the container before adding a row for each block or street.
            blockStreetLayout.removeAllViews();

            for (int i = 0; i < blockStreets.size(); i++) {
                addBlockStreetRow(i, blockStreetLayout);
            }

        } catch (Exception e) {
            Log.e("ViewAnnouncementFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Adds one row for blockStreets entry i: a block with levels shows its name in upper case and
     * its levels joined by commas, such as "1,2,5"; any other entry shows its name as stored.
     */
    private void addBlockStreetRow(int i, LinearLayout blockStreetLayout) {
        View selectedView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_selected_residents, null);

        TextView blockStreetNameView = selectedView.findViewById(R.id.tv_block_street);
        TextView levelView = selectedView.findViewById(R.id.tv_level);

        String blockStreetId = blockStreets.get(i).get("blockStreetId");
        String blockStreetType = blockStreets.get(i).get("blockStreetType");
        String blockStreetName = blockStreets.get(i).get("blockStreetName");

        // Only entries of type "BLOCK" that have a key in levelsByBlock list levels.
        if (blockStreetType.equalsIgnoreCase("BLOCK") && levelsByBlock.containsKey(blockStreetId)) {
            int levelSize = levelsByBlock.get(blockStreetId).size();

            if (levelSize > 0) {
                String levelString = "";

                for (int l = 0; l < levelSize; l++) {
                    levelString += (String) levelsByBlock.get(blockStreetId).get(l).get("level");

                    // No comma after the last level.
                    if (l != levelSize - 1) {
                        levelString += ",";
                    }
                }

                levelView.setText(levelString);
                levelView.setVisibility(View.VISIBLE);

                blockStreetName = blockStreetName.toUpperCase();
                blockStreetNameView.setText(blockStreetName);
            }
        } else {
            blockStreetNameView.setText(blockStreetName);
        }

        blockStreetLayout.addView(selectedView);
    }

    /**
     * Opens a downloaded file in another app through a content URI from the app's FileProvider,
     * with a MIME type chosen from the attachment type.
     */
    private void openFile(File file, String type) {

        // The authority must match the provider declared for this app, or getUriForFile throws.
        Uri path = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (type) {
            case "doc":
            case "docx":
                intent.setDataAndType(path, "application/msword");
                break;
            case "pdf":
                intent.setDataAndType(path, "application/pdf");
                break;
            case "ppt":
            case "pptx":
                intent.setDataAndType(path, "application/vnd.ms-powerpoint");
                break;
            case "xls":
            case "xlsx":
                intent.setDataAndType(path, "application/vnd.ms-excel");
                break;
            case "txt":
                intent.setDataAndType(path, "text/plain");
                break;
            case "png":
            case "pneg":
            case "jpg":
            case "jpeg":
                intent.setDataAndType(path, "image/*");
                break;
            // Only mov and mp4 get a video type here; other video types are sent to the viewer by
            // the adapter and do not reach this method from it.
            case "mov":
            case "mp4":
                intent.setDataAndType(path, "video/*");
                break;
            default:
                intent.setDataAndType(path, "application/*");
                break;
        }
        // Set flag to give temporary permission to external app to use your FileProvider
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // A missing handler for the MIME type shows the open-failed dialog instead of
            // crashing.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showOpenFailedDialog();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Handles the return from the app settings screen started with code 103.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 103) {
            // Returning from the app settings screen: download if storage was granted there
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // If access is still not granted, nothing happens and the user can tap the
                // attachment again.
                downloadAttachment(pendingUrl, pendingType, pendingName);
            }
        }
    }

    /**
     * Finds the screen's views and sets up the attachment list as a horizontal row.
     */
    public void bindViews(View view) {
        hostNameView = view.findViewById(R.id.tv_host_name);
        backButton = view.findViewById(R.id.img_navigate_back);
        moreButton = view.findViewById(R.id.img_more);
        subjectView = view.findViewById(R.id.tv_subject);
        messageView = view.findViewById(R.id.tv_message);
        statusView = view.findViewById(R.id.tv_status);
        recipientView = view.findViewById(R.id.tv_recipient);
        residentView = view.findViewById(R.id.tv_resident);
        lastUpdateLabel = view.findViewById(R.id.txt_last_update);
        lastUpdateView = view.findViewById(R.id.tv_last_update);
        attachmentList = view.findViewById(R.id.rv_attachment);
        attachmentLabel = view.findViewById(R.id.txt_attachment);

        // Item changes do not change the list's own size, so RecyclerView can skip measuring it
        // again.
        attachmentList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);

        // The header shows a fixed title for every announcement.
        hostNameView.setText(getResources().getString(R.string.txt_announcement));
    }

    /**
     * Starts the fetch only when a network is available and the device check passes; otherwise it
     * dismisses the shared loader and shows the matching message dialog.
     */
    public void fetchAnnouncement() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                new GetAnnouncement3Task(getAction, token, announcementId).execute();

                // Cleared only after the fetch task has been started.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Starts ViewImageVideoActivity with the attachment's address, type and name, plus "image" or
     * "video" from the adapter as formatType.
     */
    public void openAttachmentViewer(String url, String type, String name, String formatType) {
        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);
        intent.putExtra("attachmentFile", url);
        intent.putExtra("attachmentType", type);
        intent.putExtra("attachmentName", name);
        intent.putExtra("formatType", formatType);
        getActivity().startActivity(intent);
    }

    /**
     * Sends the delete request under the same network and device checks as the fetch, with the
     * status type "DELETE".
     */
    public void deleteAnnouncement() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                new DeleteAnnouncementTask(updateAction, token, announcementId, "DELETE").execute();

                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }
}
