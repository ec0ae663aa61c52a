/*
 * Lets a user edit an event's photo gallery: the gallery JSON passed in the arguments is parsed
 * into a list shown in a three-column grid, photos can be added from the camera or a picker up to
 * a total of five, and any photo can be removed. Additions are tracked in newAttachments and
 * removed server photos in deletedAttachmentIds, while attachments holds what the grid shows.
 * Saving first fetches the event's details with GetEventStatusTask and allows the edit only for an
 * active event that is not running at that moment. After the user confirms, AddEventAttachmentTask
 * uploads new photos and, when there are also deletions, starts DeleteEventAttachmentTask. Each
 * chain ends by popping the back stack and opening a fresh EventDetailsFragment. All three tasks
 * write the same response, success and requestParams fields and share one progressDialog, so they
 * rely on running one after another, never in parallel.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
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
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.EventDetailsFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Holds the edit state for one event's gallery. Permission requests, picker results and network
 * tasks all report back into the shared fields declared below.
 */
public class EventDetailGalleryFragment extends Fragment {

    /**
     * Single dialog reference reused by the confirm, unable-to-respond and upload-failed dialogs;
     * each show overwrites it, so every button listener dismisses whichever of these dialogs was
     * created last.
     */
    private AlertDialog dialog;
    SessionManager session;
    /**
     * Created once in onCreate. The upload task or the delete task shows it in onPreExecute,
     * depending on the save flags, and one of them dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Written by whichever task ran last in doInBackground and read in its onPostExecute; shared
     * by all three tasks.
     */
    HashMap<String, Object> response;
    Boolean success;
    String errorMessage;

    private TextView hostNameView;
    private ImageButton navigateBackButton, addAttachmentButton;
    private RecyclerView attachmentRecycler;
    private RecyclerView.Adapter attachmentAdapter;
    private Button saveButton;

    /**
     * Temporary JPEG made from the current local file before each upload; it is deleted and reset
     * to null after a successful request.
     */
    private File convertedImage;

    /**
     * Private preferences storing a boolean under the CAMERA permission name. A false value means
     * the permission has not been asked for yet, so the code requests it directly; true sends
     * later denials to the app-settings dialog.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Action names sent as sAction to the project web service by the upload, delete and detail
     * tasks respectively.
     */
    private String addAttachmentAction = "addEventAttachment";
    private String deleteAttachmentAction = "deleteEventAttachment";
    private String getEventDetailAction = "getEventDetail";
    /**
     * Raw event fields copied from the detail response by GetEventStatusTask and parsed again in
     * its onPostExecute.
     */
    private String eventStatus, eventType, eventStartDate, eventEndDate, eventStartTime, eventEndTime, requiredReg, regStart, regEnd;

    /**
     * Read from the arguments as an int, but passed on to EventDetailsFragment as a String under
     * the same key.
     */
    private int eventId;

    JSONArray eventData;

    private boolean isRecurring = false, isRegistrationRequired = false, isEventHappening = false, isRegistrationClosed = false, isUpcoming = false, isExpired = false, isCancelled = false;

    /**
     * Filled from the session in onCreate; token is sent with every web service request.
     */
    private String token = "", userId = "", companyId = "", userType = "", userRole = "";

    /**
     * Shared with AttachmentAdapter by reference, so removing an item in the grid also removes it
     * here and frees a slot under the five-photo limit.
     */
    ArrayList<HashMap<String, Object>> attachments = new ArrayList<HashMap<String, Object>>(); // Attachment Data

    /**
     * Filled alongside attachments with the same map instances during the initial parse of the
     * gallery JSON.
     */
    ArrayList<HashMap<String, Object>> originalAttachments = new ArrayList<HashMap<String, Object>>();
    /**
     * Entries picked or taken in this session; each has an empty attachmentId and a local path in
     * attachmentFile, and the upload task sends them in order.
     */
    ArrayList<HashMap<String, Object>> newAttachments = new ArrayList<HashMap<String, Object>>();
    /**
     * Server ids of existing photos removed in the grid; the delete task sends one request per id.
     */
    private ArrayList<String> deletedAttachmentIds = new ArrayList<>();

    /**
     * attachmentPath keeps the last resolved local path; fragmentFromRoot decides how deep the
     * back stack is popped before returning to the details screen.
     */
    private String attachmentPath = "", fragmentFrom = "", galleryJson = "", fragmentFromRoot = "";

    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;

    private boolean openedAppSettings = false;

    /**
     * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE; openCamera, openGallery and
     * onActivityResult index into this array by position.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * One parameter object is shared by all requests. Each request puts its keys again, and a key
     * put by an earlier request stays on the object unless the same key is put again.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Set by openCamera to a 14-digit second-resolution stamp; onActivityResult for request code 2
     * looks for img_<stamp>.jpg with it.
     */
    private String photoTimestamp = "";

    /**
     * Shared image loader instance used by the adapter to fetch existing photos from their server
     * location.
     */
    ImageLoader imageCache = ImageLoader.getInstance();

    private boolean hasNewPhotosOnly = false, hasDeletionsOnly = false, hasNewPhotosAndDeletions = false;

    /**
     * Set to ADMIN for owner or staff users; bindViews shows the add-photo button only for that
     * value.
     */
    private String accessRole = "";

    @Override
    public void onCreate(Bundle _savedState) {
        super.onCreate(_savedState);
        progressDialog = new ProgressDialog(getActivity());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // Comparison ignores case, so values such as OWNER or staff also give the ADMIN role.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            userRole = "ADMIN";
        }

        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            accessRole = "ADMIN";
        } else if (accessRole.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            accessRole = "RESIDENT";
        }

        // getArguments is used without a null check, so this fragment must always be created with
        // a bundle.
        Bundle bundle = getArguments();
        eventId = bundle.getInt("EventId");
        galleryJson = bundle.getString("galleryArr");
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        Log.d("EventDetailGalleryFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_detail_gallery, container, false);
        bindViews(view);
        setListeners();
        return view;
    }

    /**
     * Binds the views, sets up the three-column grid and fills the attachment lists from
     * galleryJson. When galleryJson is the literal text null, no adapter is set here;
     * onActivityResult sets one after the first photo is added.
     */
    public void bindViews(View view){
        hostNameView = view.findViewById(R.id.tv_host_name);
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        addAttachmentButton = view.findViewById(R.id.img_add_attachment);
        attachmentRecycler = view.findViewById(R.id.rv_attachment);
        saveButton = view.findViewById(R.id.btn_save);

        attachmentRecycler.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        attachmentRecycler.setLayoutManager(layoutManager);
        hostNameView.setText(getResources().getString(R.string.txt_edit_gallery));

        if (accessRole.equalsIgnoreCase("ADMIN")) {
            addAttachmentButton.setVisibility(View.VISIBLE);
        } else {
            addAttachmentButton.setVisibility(View.GONE);
        }

        if (!galleryJson.equalsIgnoreCase("null")) {
            try {
                JSONArray jsonArray = new JSONArray(galleryJson);

                // Maps each server object's attachmentid, attachmentname, attachment and
                // attachmenttype keys to the camelCase keys the adapter reads. getString throws if
                // any key is missing.
                for (int i = 0; i < jsonArray.length(); i ++) {
                    JSONObject detailObj = jsonArray.getJSONObject(i);

                    String attachmentId, attachmentName, attachmentPath, attachmentType;
                    attachmentId = detailObj.getString("attachmentid");
                    attachmentName = detailObj.getString("attachmentname");
                    attachmentPath = detailObj.getString("attachment");
                    attachmentType = detailObj.getString("attachmenttype");
                    HashMap<String, Object> hArrData = new HashMap<>();

                    // A non-empty attachmentId marks the entry as already stored on the server;
                    // the adapter and the remove listener both branch on it.
                    hArrData.put("attachmentId", attachmentId);
                    hArrData.put("attachmentName", attachmentName);
                    hArrData.put("attachmentFile", attachmentPath);
                    hArrData.put("attachmentType", attachmentType);
                    // The same map object goes into both lists, so later edits to an entry are
                    // visible through either list.
                    attachments.add(hArrData);
                    originalAttachments.add(hArrData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("EventDetailGalleryFragment", "Fail to catch json data. ");
            }
            Log.d("EventDetailGalleryFragment", "attachmentList: "+attachments);
            Log.d("EventDetailGalleryFragment", "oriAttachList: "+originalAttachments);

            attachmentAdapter = new AttachmentAdapter(attachments);
            attachmentAdapter.notifyDataSetChanged();
            attachmentRecycler.setAdapter(attachmentAdapter);
        }
    }

    /**
     * One listener serves all three buttons and tells them apart by comparing view ids.
     */
    public void setListeners(){
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == navigateBackButton.getId()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (v.getId() == addAttachmentButton.getId()) {
                    // The limit counts everything currently shown, existing and new together; for
                    // example, 3 server photos plus 2 new ones makes 5, so a sixth is refused with
                    // a toast.
                    if (attachments.size() >= 5) {
                        Toast.makeText(getActivity(), "Please be informed that only a maximum of 5 photos are allowed.", Toast.LENGTH_SHORT).show();
                    } else {
                        showAddPhotoDialog();
                    }
                } else if (v.getId() == saveButton.getId()) {
                    // The three flags decide which task chain runs after confirmation. With new
                    // photos and deletions, the upload runs first and then the delete. The flags
                    // are reset here before each save.
                    hasNewPhotosAndDeletions = hasNewPhotosOnly = hasDeletionsOnly = false;
                    if (newAttachments.size() > 0 && deletedAttachmentIds.size() > 0) {
                        hasNewPhotosAndDeletions = true;
                    } else if (newAttachments.size() > 0 && deletedAttachmentIds.size() == 0) {
                        hasNewPhotosOnly = true;
                    } else if (newAttachments.size() == 0 && deletedAttachmentIds.size() > 0) {
                        hasDeletionsOnly = true;
                    }
                    // The status check runs even when nothing changed; the toast saying no new
                    // photos were uploaded is only shown after the event status has been fetched
                    // and checked.
                    loadEventStatus(eventId);
                }
            }
        };

        navigateBackButton.setOnClickListener(listener);
        addAttachmentButton.setOnClickListener(listener);
        saveButton.setOnClickListener(listener);
    }

    /**
     * Fetches the event's detail from the web service and then decides whether the gallery may be
     * edited. That means the event must be active and not running at the current moment. If so it
     * shows the confirm dialog, otherwise an explanation.
     */
    private class GetEventStatusTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final int eventId;
        private final String type;

        GetEventStatusTask(String action, String token, int eventId, String type) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared loading dialog from CommonUtilities; onPostExecute dismisses it
            // whatever the outcome.
            CommonUtilities.showLoadingDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the background thread and writes into the fragment's shared requestParams
            // and response fields.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", type);

            response = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if(success){
                try {
                    // Compared by reference; this holds only because loadEventStatus passes the
                    // getEventDetailAction field itself as the action.
                    if (action == getEventDetailAction) {
                        eventData = new JSONArray(response.get("data").toString());

                        // The data array holds objects whose Detail value is itself JSON array
                        // text. Every detail overwrites the same fields, so the last detail object
                        // in the response decides the values used.
                        for(int i = 0; i < eventData.length(); i++){
                            JSONObject arr = eventData.getJSONObject(i);
                            JSONArray detail_arr = new JSONArray(arr.get("Detail").toString());

                            for(int y = 0; y < detail_arr.length(); y++) {
                                JSONObject eventObj = detail_arr.getJSONObject(y);

                                eventStatus = eventObj.getString("eventStatus");
                                eventType = eventObj.getString("eventType");
                                eventStartDate = eventObj.getString("eventStartDate");
                                eventStartTime = eventObj.getString("eventStartTime");
                                eventEndDate = eventObj.getString("eventEndDate");
                                eventEndTime = eventObj.getString("eventEndTime");
                                requiredReg = eventObj.getString("requiredReg");
                                regStart = eventObj.getString("regStart");
                                regEnd = eventObj.getString("regEnd");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventDetailGalleryFragment", "Fail to catch json data. ");
                }
            } else{
                Log.e("EventDetailGalleryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            Log.d("EventDetailGalleryFragment", "status: "+success);
            if (success) {
                try {
                    // Date-only values use a two-digit day, an English month abbreviation and a
                    // four-digit year. Date-time values add a comma, 12-hour time and an AM/PM
                    // marker.
                    SimpleDateFormat postedDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                    // Every Date defaults to the moment it is created, so an empty or unparsed
                    // field compares as roughly the current time in the checks below.
                    Date startDateStr = new Date();
                    Date endDateStr = new Date();
                    Date regStartDateStr = new Date();
                    Date regEndDateStr = new Date();
                    Date startDateTimeStr = new Date();
                    Date endDateTimeStr = new Date();
                    String checkEventStartDate = eventStartDate + ", " + eventStartTime;
                    // The end timestamp uses the end date, or the start date when there is none.
                    String checkEventEndDate = (eventEndDate.isEmpty() ? eventStartDate : eventEndDate) + ", " + eventEndTime;

                    // All parses share one try block, so a ParseException on one field leaves that
                    // field and every later one at its default.
                    try {
                        startDateStr = postedDateFormat.parse(eventStartDate);
                        if (!eventEndDate.isEmpty())
                            endDateStr = postedDateFormat.parse(eventEndDate);
                        if (!regStart.isEmpty())
                            regStartDateStr = postedDateFormat.parse(regStart);
                        if (!regEnd.isEmpty())
                            regEndDateStr = postedDateFormat.parse(regEnd);
                        if (!eventStartTime.isEmpty())
                            startDateTimeStr = dateFormat.parse(checkEventStartDate);
                        if (!eventEndTime.isEmpty())
                            endDateTimeStr = dateFormat.parse(checkEventEndDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Only the exact word RECURRING, in any case, selects date-only comparison;
                    // any other event type uses the full date-times.
                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }
                    // Registration counts as required only when requiredReg is Y or y.
                    if (requiredReg.equalsIgnoreCase("Y")) {
                        isRegistrationRequired = true;
                    } else {
                        isRegistrationRequired = false;
                    }

                    //A=Active
                    //I=Inactive
                    //C=Cancelled

                    Date currentDate = new Date();

                    if (eventStatus.equalsIgnoreCase("A")) {
                        isUpcoming = true;
                        isExpired = false;
                        isCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isUpcoming = false;
                        isExpired = true;
                        isCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isUpcoming = false;
                        isExpired = false;
                        isCancelled = true;
                    }

                    // Expired and cancelled events show their dialog; the rest runs only when the
                    // event is upcoming.
                    if (isExpired) {
                        showUnableToRespondDialog("EXPIRED");
                    } else if (isCancelled) {
                        showUnableToRespondDialog("CANCELLED");
                    } else if (isUpcoming) {
                        if (isRecurring) {
                            // check is current time is between event start and end date
                            if ((currentDate.compareTo(startDateStr) > 0 || currentDate.compareTo(startDateStr) == 0) && currentDate.compareTo(endDateStr) < 0
                                    || currentDate.compareTo(endDateStr) == 0) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        } else {
                            // check is current time is between event start and end date-time
                            if ((currentDate.compareTo(startDateTimeStr) > 0 || currentDate.compareTo(startDateTimeStr) == 0)
                                    && (currentDate.compareTo(endDateTimeStr) < 0 || currentDate.compareTo(endDateTimeStr) == 0)) {
                                // Both ends of the window are inclusive, so a check made exactly
                                // at the start or end time counts as the event running.
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        }

                        // regEndDateStr is parsed without a time, so it is midnight at the start
                        // of the closing day. Any check later that day already counts as closed.
                        if (isRegistrationRequired) {
                            if (currentDate.compareTo(regEndDateStr) > 0) {
                                isRegistrationClosed = true;
                            } else {
                                isRegistrationClosed = false;
                            }
                        } else {
                            isRegistrationClosed = false;
                        }

                        Log.d("EventDetailGalleryFragment", "Response click: "+
                                "\nisEventExpired[" + isExpired + "]" +
                                "\nisEventCancelled[" + isCancelled + "]" +
                                "\nisEventHappening[" + isEventHappening + "]" +
                                "\nisRegClosed[" + isRegistrationClosed + "]");

                        if (isExpired) {
                            showUnableToRespondDialog("EXPIRED");
                        }
                        else if (isCancelled) {
                            showUnableToRespondDialog("CANCELLED");
                        } else if (isEventHappening) {
                            // the gallery cannot be changed while the event is running
                            showUnableToRespondDialog("STARTED");
                        } else {
                            // upcoming event: confirm the gallery changes
                            if (hasNewPhotosAndDeletions || hasNewPhotosOnly || hasDeletionsOnly) {
                                // At least one kind of change exists, so the user is asked to
                                // confirm before any request is sent.
                                showEditConfirmDialog();
                            } else {
                                Toast.makeText(getActivity(), "Please be informed that no new photos had been uploaded.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the custom two-button confirm dialog. The positive button starts the upload when
     * there are new photos, and the upload task itself then runs the deletions in the combined
     * case. Only when there are deletions alone does the delete task start directly.
     */
    private void showEditConfirmDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(textEntryView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = textEntryView.findViewById(R.id.layout_root);
        ImageView imgIcon = textEntryView.findViewById(R.id.img_icon);
        Button btnNg = textEntryView.findViewById(R.id.btn_negative);
        Button btnPs = textEntryView.findViewById(R.id.btn_positive);
        TextView tvMsg = textEntryView.findViewById(R.id.tv_msg);

        // Change button background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnNg.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnPs.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            // bind data
            imgIcon.setImageResource(R.drawable.icon_alert);
            btnPs.setText(getResources().getString(R.string.txt_action_yes));
            btnNg.setText(getResources().getString(R.string.txt_action_cancel));
            tvMsg.setText(getResources().getString(R.string.txt_edit_gallery_msg));

        } catch (Exception ex) {
            Log.e("EventDetailGalleryFragment", ""+ex.getMessage());
        }

        // Stored in the shared dialog field so the button listeners below can dismiss it.
        dialog = builder.create();

        // remove black border radius
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // add click listener
        btnPs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel only dismisses the dialog; the pending lists and flags stay as they are,
                // so the user can keep editing and save again.
                if (hasNewPhotosAndDeletions || hasNewPhotosOnly) {
                    submitNewAttachments();
                } else if (hasDeletionsOnly) {
                    deleteSelectedAttachments();
                }
            }
        });

        // add click listener
        btnNg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a non-cancelable message saying the gallery cannot be changed. The action key EXPIRED,
     * CANCELLED or STARTED picks the reason text. OK returns to the event details.
     */
    private void showUnableToRespondDialog(String action) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(textEntryView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = textEntryView.findViewById(R.id.layout_root);
        ImageView imgIcon = textEntryView.findViewById(R.id.img_icon);
        Button btnOk = textEntryView.findViewById(R.id.btn_ok);
        TextView tvMsg = textEntryView.findViewById(R.id.tv_msg);

        // Change button background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // bind data
            imgIcon.setImageResource(R.drawable.icon_alert);

            String expiredMsg = "";
            if (action.equalsIgnoreCase("EXPIRED")) {
                expiredMsg = getResources().getString(R.string.txt_unable_to_response_event_expired);
            } else if (action.equals("CANCELLED")) {
                expiredMsg = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            } else if (action.equalsIgnoreCase("STARTED")) {
                expiredMsg = getResources().getString(R.string.txt_unable_to_response_event_started);
            }
            // The chosen reason is followed by a space and the shared contact text; a key matching
            // none of the branches leaves only the space and that text.
            tvMsg.setText(expiredMsg + " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce));
        } catch (Exception ex) {
            Log.e("EventDetailGalleryFragment", ""+ex.getMessage());
        }
        dialog = builder.create();

        // remove black border radius
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // add click listener
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The details screen is rebuilt rather than popped back to, so it reloads the
                // event with EventId passed as text.
                EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "EventDetailGalleryFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("EventId", String.valueOf(eventId));
                eventDetailsFragment.setArguments(bundle);
                // For these two root screens the stack is popped back to entry 0, otherwise to
                // entry 1. The pop is inclusive, so that entry and everything above it are removed
                // before the replace.
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                    popBackStackTo(0);
                } else {
                    popBackStackTo(1);
                }

                // The new details fragment goes onto the back stack under this fragment's name,
                // matching the upload and delete paths.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, eventDetailsFragment).addToBackStack("EventDetailGalleryFragment").commit();
            }
        });
    }

    /**
     * Offers take photo, choose from gallery or cancel. The chosen row is matched back to its
     * action by comparing label text with the same string resources.
     */
    private void showAddPhotoDialog() {
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    // launch the camera to take new picture
                    openCamera();
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    openGallery();
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    // cancel
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @SuppressLint("NewApi")
    public static String getFilePath(Context context, Uri uri) {
        Uri selectedImage = uri;
        String selection = null;
        String[] selectionArgs = null;
        // document URIs (KitKat and later) are resolved per provider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            // External storage document ids have the form volume:relative path. Only the part
            // after the colon is appended to the primary storage root, so primary:Pictures/a.jpg
            // becomes <root>/Pictures/a.jpg.
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                // The document id is parsed as a number outside the try block, so a non-numeric id
                // throws NumberFormatException to the caller.
                String id = DocumentsContract.getDocumentId(uri);
                selectedImage = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                // Media document ids have the form type:id, for example image:42. The type picks
                // the image, video or audio collection, and the id becomes the argument of the _id
                // selection.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                if ("image".equals(type)) {
                    selectedImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    selectedImage = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    selectedImage = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // The query asks only for the data column. getColumnIndexOrThrow and any provider error
        // land in the catch, which swallows them so the method returns null.
        if ("content".equalsIgnoreCase(selectedImage.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(selectedImage, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(selectedImage.getScheme())) {
            return selectedImage.getPath();
        }
        return null;
    }

    /**
     * True when the URI's authority is the external storage documents provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * True when the URI's authority is the downloads documents provider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * True when the URI's authority is the media documents provider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Pops inclusively to the back-stack entry at the given index and does nothing when the stack
     * is empty. The index must be below the entry count, or getBackStackEntryAt throws.
     */
    private void popBackStackTo(int backStack) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(backStack).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts the status task only when the network is available and CommonUtilities reports the
     * device compatible. Otherwise it dismisses any loading dialog and shows the matching message.
     */
    private void loadEventStatus(int eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                GetEventStatusTask getEventStatusTask = new GetEventStatusTask(getEventDetailAction, token, eventId, "ADMIN");
                getEventStatusTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            // No internet connection
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AlertDialog.Builder builder;
        TextView title;

        if(requestCode == 102)
        {
            String nMessage = "";
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant opens the any-type file picker, which reports with request code 1 like
                // the gallery.
                openFilePicker();
            } else {
                // When the system still allows a rationale, an explanation dialog offers another
                // request with code 102. Otherwise the permission was denied without a rationale
                // and only a toast is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    builder = new AlertDialog.Builder(getActivity());
                    title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(title);
                    nMessage = "This lets i-PjH store and access information like photos on your phone and its SD card.";
                    builder.setMessage(nMessage);
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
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
     * Same network and device guard as loadEventStatus; the upload task is created with type
     * GALLERY and the current eventId.
     */
    public void submitNewAttachments() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                AddEventAttachmentTask addEventAttachmentTask = new AddEventAttachmentTask(addAttachmentAction, token, "GALLERY", eventId);
                addEventAttachmentTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            // No internet connection
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Uploads each entry of newAttachments as its own POST request. On success it either starts
     * the deletions or returns to the details screen; on failure it shows the upload-failed
     * dialog.
     */
    private class AddEventAttachmentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final int eventId;
        private String currentFilePath = "";

        AddEventAttachmentTask(String action, String token, String type, int eventId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.eventId = eventId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown only when this save includes new photos; in the
            // combined case it stays open until the delete task closes it.
            if (hasNewPhotosAndDeletions || hasNewPhotosOnly) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Files are uploaded one request at a time as "attachment1". The loop stops at the first
            // failed request, so success covers every upload.
            for (int i = 0; i < newAttachments.size(); i++) { // loop according to number of new attachments
                // Paths come from the shared newAttachments list, which must not change while the
                // loop runs in the background.
                currentFilePath = (String) newAttachments.get(i).get("attachmentFile");
                Log.d("EventDetailGalleryFragment", i + " file: " + currentFilePath); // upload one by one

                // All keys are put again for every file because requestParams is shared and the
                // same key replaces the earlier value.
                requestParams.put("sAction", action);
                requestParams.put("sToken", token);
                requestParams.put("sType", type);
                requestParams.put("iTypeId", eventId);

                // request method
                requestParams.put("sRequestType", "POST");

                if (!TextUtils.isEmpty(currentFilePath)) {
                    try {
                        // File
                        convertedImage = ImageConvertUtils.convertToJpeg(getActivity(), currentFilePath);
                        requestParams.put("attachment1", convertedImage);
                        Log.d("EventDetailGalleryFragment", "convertedEventDetailGalleryImage successful");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Blocking call, so it must stay on this background thread.
                response = webService.invokeProjectService(requestParams);

                // get data value from hashmap to checking its data for showing the information
                success = Boolean.parseBoolean(response.get("success").toString());
                Log.d("RESPONSE", String.valueOf(response));
                Log.d("EventDetailGalleryFragment", "status: "+success);
                // The temporary JPEG is deleted only after a successful request.
                if(success){
                    // clear the temporary converted image
                    if (convertedImage != null) {
                        ImageConvertUtils.deleteConvertedFile(convertedImage);
                        convertedImage = null;
                        Log.d("EventDetailGalleryFragment", "convertedEventDetailGalleryImage cleared");
                    }
                } else{
                    Log.e("EventDetailGalleryFragment", "Couldn't get any data from the url");
                    break;
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is closed here in the new-photos-only case or when the upload fails. In
            // the combined case the delete task otherwise owns the dismissal.
            if (hasNewPhotosOnly || !success) {
                progressDialog.dismiss();
            }
            // When the fragment was detached while the upload ran, no navigation or dialog is
            // attempted.
            if (isAdded()) {
                if (success) {
                    // delete existing photos if any
                    if (hasNewPhotosAndDeletions) {
                        // Combined case: the deletions start only after every upload has
                        // succeeded, and the delete task then handles navigation and closes the
                        // progress dialog.
                        deleteSelectedAttachments();
                    }
                    // call back to view detail page
                    if (hasNewPhotosOnly) {
                        EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "EventDetailGalleryFragment");
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putString("EventId", String.valueOf(eventId));
                        if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                            popBackStackTo(0);
                        } else {
                            popBackStackTo(1);
                        }
                        eventDetailsFragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, eventDetailsFragment).addToBackStack("EventDetailGalleryFragment").commit();
                    }
                } else {
                    // Any failed upload shows the generic attachment failure message, and the user
                    // stays on this screen with the lists unchanged.
                    showUploadFailedDialog("ATT");
                }
            }
        }
    }

    /**
     * Same network and device guard as the other starters; it launches the task that deletes every
     * id in deletedAttachmentIds.
     */
    public void deleteSelectedAttachments() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                DeleteEventAttachmentTask deleteEventAttachmentTask = new DeleteEventAttachmentTask(deleteAttachmentAction, token);
                deleteEventAttachmentTask.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            // No internet connection
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Sends one GET delete request per removed server photo and, if the last request succeeded,
     * returns to the details screen.
     */
    private class DeleteEventAttachmentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private String attachmentId = "";

        DeleteEventAttachmentTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress dialog only in the deletions-only case; in the combined case the
            // dialog opened by the upload task is still showing.
            if (hasDeletionsOnly) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The loop does not stop on a failed request. success holds the outcome of the last
            // request only, and that alone decides navigation in onPostExecute.
            for (int i = 0; i < deletedAttachmentIds.size(); i++) { // loop according to number of deleted attachments
                attachmentId = deletedAttachmentIds.get(i);
                Log.d("EventDetailGalleryFragment", i + " iAttachmentId: "+attachmentId); // update one by one

                requestParams.put("sAction", action);
                requestParams.put("sToken", token);
                // The id is sent as the text stored from the server's attachmentid value.
                requestParams.put("iAttachmentId", attachmentId);

                // request method
                requestParams.put("sRequestType", "GET");

                response = webService.invokeProjectService(requestParams);

                // get data value from hashmap to checking its data for showing the information
                success = Boolean.parseBoolean(response.get("success").toString());
                Log.d("RESPONSE", String.valueOf(response));

                if(!success){
                    Log.e("EventDetailGalleryFragment", "Couldn't get any data from the url");
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes the progress dialog in both delete cases, including the one opened by the
            // upload task.
            if (hasNewPhotosAndDeletions || hasDeletionsOnly) {
                progressDialog.dismiss();
            }
            if (isAdded()) {
                // When the last request failed nothing is shown, so the user stays on this screen.
                if (success) {
                    // call back to view detail page
                    EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "EventDetailGalleryFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    bundle.putString("EventId", String.valueOf(eventId));
                    eventDetailsFragment.setArguments(bundle);
                    if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                        popBackStackTo(0);
                    } else {
                        popBackStackTo(1);
                    }

                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, eventDetailsFragment).addToBackStack("EventDetailGalleryFragment").commit();
                }
            }
        }
    }

    /**
     * Grid adapter over the fragment's attachments list, held by reference, so removals made here
     * change the fragment's list directly.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        public AttachmentAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        /**
         * Holds the thumbnail view and the remove icon of one grid cell.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView photoView, removeView;

            public ViewHolder(View v) {
                super(v);
                photoView = (ImageView) v.findViewById(R.id.img_photo);
                removeView = (ImageView) v.findViewById(R.id.img_remove);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String attachmentType = (String) items.get(position).get("attachmentType");
            String attachmentName = (String) items.get(position).get("attachmentName");
            String attachmentId = (String) items.get(position).get("attachmentId");
            String attachmentFile = (String) items.get(position).get("attachmentFile");
            Bitmap bitmap;
            Bitmap resizeBitmap;
            Log.d("EventDetailGalleryFragment", "DOC: "+attachmentFile);

            // existing attachments are loaded from the server, new ones from the local file
            if (!attachmentId.equalsIgnoreCase("")) {
                // The placeholder shows until the asynchronous load finishes, so a recycled cell
                // does not keep the previous photo.
                holder.photoView.setImageResource(R.drawable.icn_no_image);
                imageCache.displayImage(attachmentFile, holder.photoView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Loaded images are scaled to a fixed 120 by 100 thumbnail, matching the
                        // local-file branch.
                        holder.photoView.setImageBitmap(Bitmap.createScaledBitmap(loadedImage, 120, 100, true));
                    }
                });
            } else {
                // The extension check is case-sensitive, so a file ending in JPG or jpeg shows the
                // generic resource icon rather than a thumbnail.
                if (attachmentType.equals("png") || attachmentType.equals("jpg")) {
                    // decodeFile returns null when the file cannot be read or decoded, and the
                    // placeholder is used then.
                    bitmap = BitmapFactory.decodeFile(attachmentFile);
                    if (bitmap != null) {
                        // Rotation from the file's EXIF data is applied before scaling, so the
                        // thumbnail is upright.
                        bitmap = ExifUtils.rotateIfRequired(attachmentFile, bitmap);
                        resizeBitmap = Bitmap.createScaledBitmap(bitmap, 120, 100, true);
                        holder.photoView.setImageBitmap(resizeBitmap);
                    } else {
                        holder.photoView.setImageResource(R.drawable.icn_no_image);
                    }

                } else {
                    holder.photoView.setImageResource(R.drawable.resources_other);
                }
            }

            // remove click listener
            holder.removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remove from the new attachment list according to attachmentFile
                    if (newAttachments.size() > 0) {
                        // Uses the position at click time rather than the bound position, because
                        // earlier removals shift the positions.
                        String currentAttachFile = items.get(holder.getAdapterPosition()).get("attachmentFile").toString();
                        for (int i = 0; i < newAttachments.size(); i++) {
                            // Matched by path, ignoring case, so removing a new photo also drops
                            // it from the upload list.
                            String indexAttachFile = newAttachments.get(i).get("attachmentFile").toString();
                            if (currentAttachFile.equalsIgnoreCase(indexAttachFile)) {
                                newAttachments.remove(i);
                            }
                        }
                    }

                    // Removing from items also removes the entry from the fragment's attachments
                    // list, and notifyDataSetChanged rebinds every cell.
                    items.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();

                    // existing attachments are deleted on the server when saving
                    if (!attachmentId.equalsIgnoreCase("")) {
                        deletedAttachmentIds.add(attachmentId);
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_photo, parent, false);
            return new ViewHolder(vw);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.d("EventDetailGalleryFragment", "attachlist: " + newAttachments);
            Log.d("EventDetailGalleryFragment", "photo Data: " + data);
            try {
                if (requestCode == 2) {

                    // look up the captured photo in the storage directory
                    File f = new File(Environment.getExternalStorageDirectory().toString());
                    Log.d("EventDetailGalleryFragment", "file: " + f);
                    // Scans the storage root for the file name openCamera chose. If no file
                    // matches, f stays the root directory itself and its path becomes
                    // attachmentPath.
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                            f = temp;
                            break;
                        }
                    }

                    attachmentPath = f.getAbsolutePath();
                    Log.d("EventDetailGalleryFragment", "attachmentPath: " + attachmentPath);

                    // Integer division gives whole MiB; for example 27,000,000 bytes is 25 and
                    // passes, while 27,300,000 bytes is 26 and is refused with the failure dialog.
                    Long fileSize = new File(attachmentPath).length()/(1024*1024);
                    HashMap<String, Object> hArrData = new HashMap<>();
                    if(fileSize > 25) {
                        showUploadFailedDialog("ATT");
                    } else {

                        // lastIndexOf returns -1 for a path with no dot, and substring then
                        // throws, so such a file is skipped by the catch below.
                        String format = attachmentPath.substring(attachmentPath.lastIndexOf(".")); // get format
                        Log.d("EventDetailGalleryFragment", "format: " + format);

                        // For a path like /storage/img_1.jpg the type becomes jpg and the name
                        // img_1.jpg.
                        hArrData.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        hArrData.put("attachmentFile", attachmentPath);
                        hArrData.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1)); // get file name with extension only
                        // The empty id marks a new local photo; the adapter and the remove
                        // listener treat such entries as files on disk.
                        hArrData.put("attachmentId", "");
                        attachments.add(hArrData); // for display purpose
                        newAttachments.add(hArrData); // for tracking new attachments

                        // A new adapter over the same list replaces the old one, which also covers
                        // the case where bindViews set none.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentRecycler.setAdapter(attachmentAdapter);
                    }
                } else if (requestCode == 1) {
                    Uri uri = data.getData();
                    // getFilePath can return null; new File(null) then throws, and the catch below
                    // skips the file.
                    attachmentPath = getFilePath(getActivity(), uri);

                    Long fileSize = new File(attachmentPath).length()/(1024*1024);
                    HashMap<String, Object> hArrData = new HashMap<>();
                    if(fileSize > 25) {
                        showUploadFailedDialog("ATT");
                    } else {

                        String format = attachmentPath.substring(attachmentPath.lastIndexOf(".")); // get format
                        Log.d("EventDetailGalleryFragment", "format: " + format);

                        hArrData.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        hArrData.put("attachmentFile", attachmentPath);
                        hArrData.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1)); // get file name with extension only
                        hArrData.put("attachmentId", "");
                        attachments.add(hArrData); // for display purpose
                        newAttachments.add(hArrData); // for tracking new attachments

                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentRecycler.setAdapter(attachmentAdapter);
                    }
                } else if (requestCode == 3) {
                    Uri uri = data.getData(); // get electronic file
                    // Same steps as the gallery branch, for results with request code 3.
                    attachmentPath = getFilePath(getActivity(), uri); // convert to absolute path

                    Long fileSize = new File(attachmentPath).length()/(1024*1024);
                    HashMap<String, Object> hArrData = new HashMap<>();
                    if(fileSize > 25) {
                        showUploadFailedDialog("ATT");
                    } else {
                        String format = attachmentPath.substring(attachmentPath.lastIndexOf(".")); // get format
                        Log.d("EventDetailGalleryFragment", "format: " + format);
                        hArrData.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        hArrData.put("attachmentFile", attachmentPath);
                        hArrData.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1)); // get file name with extension only
                        hArrData.put("attachmentId", "");
                        attachments.add(hArrData); // for display purpose
                        newAttachments.add(hArrData); // for tracking new attachments

                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentRecycler.setAdapter(attachmentAdapter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("EventDetailGalleryFragment", "attachmentlist: "+attachments);
        } else {
            // Returning from the settings screen opened with code 103 opens the file picker only
            // if permissions[0] is now granted.
            if (requestCode == 103) {
                if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                        == PackageManager.PERMISSION_GRANTED) {
                    // Check if settings app already dealt with permission
                    openFilePicker();
                }
            }
        }
    }


    /**
     * Picks a timestamped target file at the storage root and hands it to the camera through the
     * FileProvider URI. The camera opens only when the needed permissions are granted. On Tiramisu
     * and later that means permissions[0] alone, and on older versions both entries. Otherwise it
     * asks once, explains or points to app settings.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name depends on this stamp, and onActivityResult for code 2 finds the photo by
        // rebuilding the same name.
        photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());
        Log.d("EventDetailGalleryFragment", "photoTime : "+photoTimestamp);
        File f = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        // The output URI goes through the app's FileProvider authority
        // "com.ixririx.ipjh.provider". That authority has to match the provider declared for
        // the app, or getUriForFile throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", f));
        AlertDialog.Builder builder;
        TextView title;
        // From Tiramisu on, only permissions[0] is checked before opening the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(intent, 2);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.isModuleLoaded = true;
            } else {

                // When the system allows a rationale, an explanation dialog is shown first; ALLOW
                // requests both permissions with code 100.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {

                    builder = new AlertDialog.Builder(getActivity());
                    title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    final String message = "<b>" + "Storage" + "</b>" + "<br/>" + "This lets i-PjH storage and access information like photos on your phone and its SD card.";
                    builder.setMessage(Html.fromHtml(message));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();


                } else if (!permissionPrefs.getBoolean(permissions[0], false)) {

                    requestPermissions(permissions, 100);

                } else {
                    builder = new AlertDialog.Builder(getActivity());
                    title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    final String message = "<b>" + "Camera" + "</b>" + "<br/>" + "This lets you use your camera inside of i-PjH" + "<br/>" + "<b>" + "Storage" + "</b>" + "<br/>" + "This lets i-PjH storage and access information like photos on your phone and its SD card." + "<br/><br/>" + "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu.";
                    builder.setMessage(Html.fromHtml(message));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            openedAppSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                }

                // Written after every non-granted path, so the next refusal without a rationale
                // leads to the settings dialog rather than a direct request.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }
        } else {
            // Below Tiramisu both permissions must be granted before the camera opens.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                    == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(intent, 2);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.isModuleLoaded = true;
            } else {

                if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))) {

                    builder = new AlertDialog.Builder(getActivity());
                    title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);

                    String nMessage = "";
                    String nDeniedMessage = "";
                    // When only storage has a rationale the storage text is shown, when only
                    // camera has one the camera text, and when both do the combined text; the DENY
                    // toast follows the same choice.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        nMessage = "<b>" + "Storage" + "</b>" + "<br/>" + "This lets i-PjH storage and access information like photos on your phone and its SD card.";
                        nDeniedMessage = "You denied storage access";


                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                        nMessage = "<b>" + "Camera" + "</b>" + "<br/>" + "This lets you use your camera inside of i-PjH" + "<br/>";
                        nDeniedMessage = "You denied camera access";
                    } else {
                        nMessage = "<b>" + "Camera" + "</b>" + "<br/>" + "This lets you use your camera inside of i-PjH" + "<br/>" + "<b>" + "Storage" + "</b>" + "<br/>" + "This lets i-PjH storage and access information like photos on your phone and its SD card.";
                        nDeniedMessage = "You denied camera and storage access";

                    }

                    final String message = nMessage;
                    final String deniedMessage = nDeniedMessage;

                    builder.setMessage(Html.fromHtml(message));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            requestPermissions(permissions, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), deniedMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();


                } else if (!permissionPrefs.getBoolean(permissions[0], false)) {

                    requestPermissions(permissions, 100);

                } else {


                    builder = new AlertDialog.Builder(getActivity());
                    title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    final String message = "<b>" + "Camera" + "</b>" + "<br/>" + "This lets you use your camera inside of i-PjH" + "<br/>" + "<b>" + "Storage" + "</b>" + "<br/>" + "This lets i-PjH storage and access information like photos on your phone and its SD card." + "<br/><br/>" + "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu.";
                    builder.setMessage(Html.fromHtml(message));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            openedAppSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                }

                // Marks the CAMERA key as asked, as the Tiramisu branch does.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }
        }
    }

    /**
     * Opens the image picker with request code 1 when storage access is not needed or already
     * granted. Otherwise it runs the explain, ask or app-settings flow for storage.
     */
    public void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Below TIRAMISU, the gallery path checks WRITE_EXTERNAL_STORAGE and requests it with
        // code 102. The 102 result opens the generic file picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder;
            TextView title;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                builder = new AlertDialog.Builder(getActivity());
                title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                final String message = "<b>" + "Storage" + "</b>" + "<br/>" + "This lets i-PjH storage and access information like photos on your phone and its SD card.";
                builder.setMessage(Html.fromHtml(message));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (!permissionPrefs.getBoolean(permissions[0], false)) {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

            } else {
                builder = new AlertDialog.Builder(getActivity());
                title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                final String message = "<b>" + "Storage" + "</b>" + "<br/>" + "This lets i-PjH storage and access information like photos on your phone and its SD card." + "<br/><br/>" + "To enable this, click App Settings below and activate Storage under the Permissions menu.";
                builder.setMessage(Html.fromHtml(message));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 103 returns through onActivityResult's non-OK branch, which
                        // re-checks the permission and opens the file picker.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // Marks the CAMERA key as asked, the same flag openCamera uses.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        } else {
            // Limits the picker to openable images; the result arrives with request code 1 and
            // goes through getFilePath.
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            startActivityForResult(galleryIntent, 1);
            CommonUtilities.isModuleLoaded = true;
        }
    }

    /**
     * Opens an openable-content picker for any MIME type and reports with request code 1, so
     * results share the gallery handling in onActivityResult.
     */
    private void openFilePicker() {
        Intent filePicker = new Intent(Intent.ACTION_GET_CONTENT);
        filePicker.addCategory(Intent.CATEGORY_OPENABLE);
        filePicker.setType("*/*");
        startActivityForResult(filePicker, 1);
        CommonUtilities.isModuleLoaded = true;
    }

    /*Upload Failed Dialog*/
    private void showUploadFailedDialog(String uploadFile) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(textEntryView);
        // Unlike the unable-to-respond dialog, this one can be closed with the back button, and OK
        // only dismisses it.
        builder.setCancelable(true);

        // bind view
        ImageView imgIcon = textEntryView.findViewById(R.id.img_icon);
        Button btnOk = textEntryView.findViewById(R.id.btn_ok);
        TextView tvMsg = textEntryView.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = textEntryView.findViewById(R.id.layout_root);

        try {
            // set message
            imgIcon.setImageResource(R.drawable.icon_alert);

            String uploadMsg = "";
            if (uploadFile.equalsIgnoreCase("ANN")) {
                uploadMsg = getResources().getString(R.string.txt_upload_announcement_failed_msg);
                tvMsg.setText(uploadMsg);
            } else if (uploadFile.equalsIgnoreCase("ATT")) {
                uploadMsg = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                tvMsg.setText(uploadMsg);
            }
        } catch (Exception ex) {
            Log.e("EventDetailGalleryFragment", ""+ex.getMessage());
        }

        // set button background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Stored in the shared dialog field, replacing any earlier dialog reference.
        dialog = builder.create();

        // remove black border radius
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

}
