/*
 * Lets an admin write a notice for one event, choose recipient groups and attach up to five files,
 * then send it all to the project web service. Pressing send checks the input, then
 * GetEventStatusTask fetches the event's details and turns its status and times into flags. Only
 * an active event that is not in progress goes on to AddEventNoticeTask. When that task returns a
 * notice id, each picked file is uploaded by its own AddEventAttachmentTask, and a result dialog
 * leads back to EventDetailsFragment. Every task reads and writes the fragment's shared request,
 * responseMap, requestSuccess and dataArray fields. File picking runs through storage-permission
 * checks and getFilePath, which turns a content Uri into a path.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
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
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.EventDetailsFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Fragment whose state lives in its fields: the event id and session values set in onCreate, the
 * recipient and attachment lists edited through the UI, and the response fields written by
 * whichever background task ran last.
 */
public class EventSendNoticeFragment extends androidx.fragment.app.Fragment {

    //VIEWS
    private TextView hostNameView;
    private ImageButton backButton;
    private ImageView participantsIcon, unitOwnerIcon, residentIcon;
    private TextView participantsLabel, unitOwnerLabel, residentLabel;
    private EditText informEditText;
    private LinearLayout noticeLayout, participantsLayout, unitOwnerLayout, residentLayout, recipientsLayout, errorLayout;
    private TextView charCountView;
    private ImageButton attachButton;
    private RecyclerView attachmentList;
    private Button sendButton;
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private AlertDialog resultDialog;
    private ScrollView scrollView;

    /**
     * fromRoot decides how far the back stack is popped on return, and whether the status dialog
     * simply goes back; both fields stay as empty strings when no arguments bundle is given.
     */
    private String fromFragment = "", fromRoot = "";
    private int eventId, noticeId;
    /**
     * Raw event fields taken as strings from the Detail object returned by getEventDetail; dates
     * are parsed later with the pattern dd-MMM-yyyy and times with hh:mm a.
     */
    private String eventType, eventStatus, eventStartDate, eventStartTime, eventEndDate, eventEndTime,
            requiredReg, regStart, regEnd;
    /**
     * Recomputed on each status check; isEventHappening chooses between sending the notice and
     * showing the STARTED dialog.
     */
    private boolean isRecurring = false, isRegRequired = false,
            isEventHappening = false, isRegClosed = false, isEventActive = false,
            isEventExpired = false, isEventCancelled = false;
    /**
     * Filled from SessionManager in onCreate; token goes into every request as sToken.
     */
    private String token = "", userId = "", companyId = "", userType = "", accessRole = "";

    //VARIABLES
    private String noticeMessage, attachmentPath = "", recipientsText = "";
    /**
     * Recipient codes PARTICIPANT, RESIDENT and RESIDENTOWNER in the order they were tapped; each
     * toggle checks contains first, so a code is never added twice by the toggles.
     */
    private ArrayList<String> selectedRecipients = new ArrayList<>();
    /**
     * One map per picked file with keys attachmentType (extension without the dot), attachmentFile
     * (full path) and attachmentName (last path segment). AttachmentAdapter holds this same list
     * object, so a row removed there is also left out of the upload.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

    /**
     * Service action names sent as sAction; GetEventStatusTask compares its action to
     * getEventDetailAction by reference.
     */
    private String addNoticeAction = "addEventNotice";
    private String addAttachmentAction = "addEventAttachment";
    private String getEventDetailAction = "getEventDetail";

    //RESPONSE
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;
    JSONArray dataArray;
    String errorMessage;
    /**
     * One RequestParams object is reused by every task: a put replaces a key of the same name, and
     * any other key from an earlier request stays in it.
     */
    RequestParams request = new RequestParams();

    //CUSTOM VARIABLES
    SessionManager sessionManager;
    /**
     * Temporary JPEG made by AddEventAttachmentTask when the picked format needs conversion;
     * deleted and reset to null after a successful upload.
     */
    private File convertedImageFile;

    //REQUEST PERMISSIONS
    private SharedPreferences permissionPrefs;
    private boolean permissionRequested = false;
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Shows the shared alert dialog for a result code: ANN when the notice request failed, ATT
     * when a picked file is over the size limit, SUC when the notice was sent. The dialog can be
     * cancelled, and only the OK button of a SUC dialog navigates away, to a new
     * EventDetailsFragment for the same event.
     */
    private void showResultDialog(String msgType) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        TextView msgView = dialogView.findViewById(R.id.tv_msg);

        //sdk 21 is the lollipop (Android 5.0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Any other msgType keeps the alert icon and leaves the message text as the layout sets
        // it.
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            if (msgType.equalsIgnoreCase("ANN")) {
                msgView.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));
            } else if (msgType.equalsIgnoreCase("ATT")) {
                msgView.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            } else if (msgType.equalsIgnoreCase("SUC")) {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                msgView.setText(getResources().getString(R.string.txt_send_notice_success_msg));
            }

        } catch (Exception e) {
            Log.e("EventSendNoticeFragment", "" + e.getMessage());
        }

        resultDialog = dialogBuilder.create();
        // The transparent window background leaves only the inflated layout's own background
        // visible around the dialog.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        resultDialog.show();

        // The listener is attached after show(); it reads msgType, fromRoot and eventId when
        // tapped.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDialog.dismiss();

                //send success then return to Event Detail page
                if (msgType.equalsIgnoreCase("SUC")) {
                    // The detail page is told it came from this fragment, gets fromRoot passed on
                    // unchanged, and receives the event id as a string.
                    Fragment fragment = new EventDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "EventSendNoticeFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                    bundle.putString("EventId", String.valueOf(eventId));
                    fragment.setArguments(bundle);

                    // From NotificationFragment the whole stack is popped (index 0); otherwise the
                    // bottom entry is kept (index 1) and everything above it, this page included,
                    // is popped before the detail page is added with replace.
                    if (fromRoot.equalsIgnoreCase("NotificationFragment")) {
                        popBackStackTo(0);
                    } else {
                        popBackStackTo(1);
                    }
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("EventSendNoticeFragment").commit();
                }

            }
        });
    }

    /**
     * Explains why the notice can't be sent (EXPIRED, CANCELLED or STARTED), followed by the
     * sentence about contacting the management team. The dialog can't be cancelled, so the user
     * must press OK, which either calls onBackPressed when the root is NotificationDialogActivity
     * or rebuilds the event detail page the same way the SUC path does.
     */
    private void showStatusDialog(String status) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        TextView msgView = dialogView.findViewById(R.id.tv_msg);

        //sdk 21 is the lollipop (Android 5.0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            String msg = "";

            // CANCELLED is matched case-sensitively, unlike the other two; the callers pass
            // upper-case literals. An unknown status gives a message made only of a leading space
            // and the contact sentence.
            if (status.equalsIgnoreCase("EXPIRED")) {
                msg = getResources().getString(R.string.txt_unable_to_response_event_expired);
            } else if (status.equals("CANCELLED")) {
                msg = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            } else if (status.equalsIgnoreCase("STARTED")) {
                msg = getResources().getString(R.string.txt_unable_to_response_event_started);
            }
            msg += " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce);

            msgView.setText(msg);

        } catch (Exception e) {
            Log.e("EventSendNoticeFragment", "" + e.getMessage());
        }

        resultDialog = dialogBuilder.create();
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        resultDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDialog.dismiss();

                // A notice screen opened from the notification dialog activity just goes back,
                // with no new fragment transaction.
                if (fromRoot.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    //otherwise return to event detail page
                    Fragment fragment = new EventDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "EventSendNoticeFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                    bundle.putString("EventId", String.valueOf(eventId));
                    fragment.setArguments(bundle);

                    if (fromRoot.equalsIgnoreCase("NotificationFragment")) {
                        popBackStackTo(0);
                    } else {
                        popBackStackTo(1);
                    }
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack("EventSendNoticeFragment").commit();
                }
            }
        });
    }

    /**
     * Pops inclusively down to the entry at index, so with entries [A, B, C] an index of 1 removes
     * B and C and leaves A. getBackStackEntryAt needs an index below getBackStackEntryCount, and
     * the guard only checks that the stack is not empty.
     */
    private void popBackStackTo(int index) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // pop inclusively up to the back stack entry at 'index'
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts the event-detail request only when the network is up and
     * CommonUtilities.isDeviceCompatible passes; otherwise it closes any progress dialog and shows
     * the matching message. pendingLogout is cleared once the task has been started.
     */
    private void fetchEventStatus(int eventId) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {
                // The type sent is always the literal ADMIN, not the accessRole field.
                new GetEventStatusTask(getEventDetailAction, token, eventId, "ADMIN").execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            final String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Fetches getEventDetail for the event and copies the Detail fields into the fragment in the
     * background. Then, on the UI thread, it turns those fields into status flags and either shows
     * a status dialog or calls submitNotice. It stands between a checked send and the real notice
     * request.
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
        protected Void doInBackground(Void... voids) {
            // Written into the shared request, so keys left by any earlier task are sent as well.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iEventId", eventId);
            request.put("sType", type);

            // The lines below expect success and error entries in the returned map; toString on a
            // missing entry throws a NullPointerException on the background thread.
            responseMap = webService.invokeProjectService(request);

            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) {
                try {
                    // Reference comparison: it matches because fetchEventStatus builds the task
                    // with the getEventDetailAction field itself.
                    if (action == getEventDetailAction) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // When data or Detail holds several entries, each one overwrites the event
                        // fields, so the last Detail object wins. getString throws JSONException
                        // on a missing key, which leaves the fields after it with their values
                        // from a previous run.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject data = dataArray.getJSONObject(i);
                            JSONArray detailArr = new JSONArray(data.get("Detail").toString());
                            for (int j = 0; j < detailArr.length(); j++) {
                                JSONObject detail = detailArr.getJSONObject(j);
                                eventStatus = detail.getString("eventStatus");
                                eventType = detail.getString("eventType");
                                eventStartDate = detail.getString("eventStartDate");
                                eventStartTime = detail.getString("eventStartTime");
                                eventEndDate = detail.getString("eventEndDate");
                                eventEndTime = detail.getString("eventEndTime");
                                requiredReg = detail.getString("requiredReg");
                                regStart = detail.getString("regStart");
                                regEnd = detail.getString("regEnd");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventSendNoticeFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventSendNoticeFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown on the UI thread before the request starts, and closed
            // first thing in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            Log.d("EventSendNoticeFragment", "status: " + requestSuccess);

            // Runs only when the request succeeded; on failure nothing more is shown once the
            // loading dialog closes.
            if (requestSuccess) {
                try {
                    //CALCULATE EVENT TIME STATUS:
                    SimpleDateFormat formatDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    // Date-only strings parse to midnight of that day in the default time zone;
                    // this second pattern expects the date and the time joined by a comma and a
                    // space, as the strings below are built.
                    SimpleDateFormat formatTime = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // Each Date starts as the current time, and any value that is skipped because
                    // its string is empty keeps that default.
                    Date eventStart = new Date(), eventEnd = new Date(), regStartDate = new Date(),
                            regEndDate = new Date(), dateTimeStart = new Date(), dateTimeEnd = new Date();

                    String strEventDateTimeStart = "", strEventDateTimeEnd = "";
                    strEventDateTimeStart = eventStartDate + ", " + eventStartTime;
                    // The end timestamp uses the end date, or the start date when there is none.
                    strEventDateTimeEnd = (eventEndDate.isEmpty() ? eventStartDate : eventEndDate) + ", " + eventEndTime;

                    // eventStartDate is always parsed; a ParseException on any value skips every
                    // parse after it in this block, and those Dates keep their defaults.
                    try {
                        eventStart = formatDate.parse(eventStartDate);
                        if (!eventEndDate.isEmpty()) {
                            eventEnd = formatDate.parse(eventEndDate);
                        }
                        if (!regStart.isEmpty()) {
                            regStartDate = formatDate.parse(regStart);
                        }
                        if (!regEnd.isEmpty()) {
                            regEndDate = formatDate.parse(regEnd);
                        }

                        if (!eventStartTime.isEmpty()) {
                            dateTimeStart = formatTime.parse(strEventDateTimeStart);
                        }
                        if (!eventEndTime.isEmpty()) {
                            dateTimeEnd = formatTime.parse(strEventDateTimeEnd);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    //CHECK FOR DATE AND TIME VALUE:
                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        // isRecurring is true only when eventType is RECURRING in any case, and
                        // isRegRequired only when requiredReg is Y or y.
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }

                    if (requiredReg.equalsIgnoreCase("Y")) {
                        isRegRequired = true;
                    } else {
                        isRegRequired = false;
                    }

                    Date now = new Date();

                    if (eventStatus.equalsIgnoreCase("A")) {
                        isEventActive = true;
                        isEventExpired = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isEventExpired = true;
                        isEventActive = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isEventCancelled = true;
                        isEventActive = false;
                        isEventExpired = false;
                    }

                    // Expired and cancelled events show their dialog; the rest runs only when the
                    // event is active.
                    if (isEventExpired) {
                        showStatusDialog("EXPIRED");
                    } else if (isEventCancelled) {
                        showStatusDialog("CANCELLED");
                    } else if (isEventActive) {
                        // Recurring events are compared with the date-only values eventStart and
                        // eventEnd, so the time of day is not used for them.
                        if (isRecurring) {
                            if ((now.compareTo(eventStart) > 0 || now.compareTo(eventStart) == 0) &&
                                    now.compareTo(eventEnd) < 0 || now.compareTo(eventEnd) == 0) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        } else {
                            // A one-off event counts as happening when now lies between the start
                            // and end date-times, with both ends included. Example: start 10:00 AM
                            // and end 12:00 PM on the same day; now at 11:00 AM means happening
                            // and the STARTED dialog, while 9:00 AM or 1:00 PM means not happening
                            // and the notice is sent.
                            if ((now.compareTo(dateTimeStart) > 0 || now.compareTo(dateTimeStart) == 0) &&
                                    (now.compareTo(dateTimeEnd) < 0 || now.compareTo(dateTimeEnd) == 0)) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        }

                        // Registration counts as closed once now is after regEndDate, which is
                        // midnight at the start of the stored end day.
                        if (isRegRequired) {
                            if (now.compareTo(regEndDate) > 0) {
                                isRegClosed = true;
                            } else {
                                isRegClosed = false;
                            }
                        } else {
                            isRegClosed = false;
                        }

                        //REDIRECT USER TO RESPECTIVE HYPERLINK OR PAGE
                        Log.d("EventSendNoticeFragment", "Response click: " +
                                "\nisEventExpired[" + isEventExpired + "]" +
                                "\nisEventCancelled[" + isEventCancelled + "]" +
                                "\nisEventHappening[" + isEventHappening + "]" +
                                "\nisRegClosed[" + isRegClosed + "]"
                        );

                        // Only an active event that is not happening reaches submitNotice, with
                        // the message and recipients captured by the send button.
                        if (isEventExpired) {
                            showStatusDialog("EXPIRED");
                        } else if (isEventCancelled) {
                            showStatusDialog("CANCELLED");
                        } else if (!isEventHappening) {
                            submitNotice(noticeMessage, recipientsText);
                        } else {
                            showStatusDialog("STARTED");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the notice text and the comma-separated recipients for the event, reads back the new
     * notice id, starts one upload per attachment, then shows the success or failure dialog.
     */
    private class AddEventNoticeTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int eventId;
        private final String message;
        private final String participant;

        AddEventNoticeTask(String action, String token, int eventId, String message, String participant) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.participant = participant;
            // The message goes through CommonUtilities.transformSecureValue once, when the task is
            // built, not on each send.
            this.message = CommonUtilities.transformSecureValue(message);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request.put("sAction", action);
            request.put("sToken", token);
            // sRequestType is GET here, while the attachment upload sends POST; both go through
            // the same invokeProjectService call.
            request.put("sRequestType", "GET");
            request.put("iEventId", eventId);
            request.put("sMessage", message);
            request.put("sParticipant", participant);

            responseMap = webService.invokeProjectService(request);

            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) {
                try {
                    // When several entries come back, noticeId ends up as the last entry's value.
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        noticeId = data.getInt("noticeId");
                    }

                    //upload notice attachment, started on the UI thread, where the upload's
                    //tasks start and its dialogs show
                    if (attachments.size() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each file starts its own AddEventAttachmentTask tagged with the
                                // same noticeId; the loop reads the attachments list as it is when
                                // the runnable runs.
                                for (int j = 0; j < attachments.size(); j++) {
                                    uploadAttachment(attachments.get(j).get("attachmentFile"), noticeId);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventSendNoticeFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventSendNoticeFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loading dialog is closed before any result dialog is shown.
            CommonUtilities.dismissProgressDialog();

            // isAdded() guards against showing a dialog after the fragment has left its activity.
            if (isAdded()) {
                if (requestSuccess) {
                    showResultDialog("SUC");
                } else {
                    showResultDialog("ANN");
                }
            }
        }
    }

    /**
     * Uploads one file to addEventAttachment as attachment1, with sType NOTICE and the notice id
     * as iTypeId. Formats that ImageConvertUtils.needsConversion reports are sent as a temporary
     * JPEG, which is deleted once the upload succeeds.
     */
    private class AddEventAttachmentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String filePath;
        private final int typeId;
        private final String type;

        AddEventAttachmentTask(String action, String token, String type, int typeId, String filePath) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.typeId = typeId;
            this.filePath = filePath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sType", type);
            request.put("iTypeId", typeId);
            request.put("sRequestType", "POST");
            // An empty path sends the request without attachment1.
            if (!TextUtils.isEmpty(filePath)) {
                try {
                    // The format is the text after the last dot: for
                    // /storage/docs/report.final.pdf it is pdf. With no dot, lastIndexOf gives -1
                    // and the whole path becomes the format.
                    String fileFormat = filePath.substring(filePath.lastIndexOf('.') + 1);
                    Log.d("EventSendNoticeFragment", "convertedNoticeImageFormat: " + fileFormat);

                    if (ImageConvertUtils.needsConversion(fileFormat)) {
                        convertedImageFile = ImageConvertUtils.convertToJpeg(getActivity(), filePath);
                        request.put("attachment1", convertedImageFile);
                        Log.d("EventSendNoticeFragment", "Converted jpeg file has uploaded");
                    } else {
                        request.put("attachment1", new File(filePath));
                        Log.d("EventSendNoticeFragment", fileFormat + " file has uploaded");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            responseMap = webService.invokeProjectService(request);

            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            // After a failed upload the converted file and the field are kept as they are.
            if (requestSuccess) {
                if (convertedImageFile != null) {
                    ImageConvertUtils.deleteConvertedFile(convertedImageFile);
                    convertedImageFile = null;
                    Log.d("EventSendNoticeFragment", "convertedNoticeImage cleared");
                }

            } else {
                Log.e("EventSendNoticeFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isAdded()) {
                if (requestSuccess) {

                } else {

                }
            }
        }
    }

    /**
     * Turns a picked content or file Uri into a filesystem path. On KitKat and later, document
     * Uris from the external storage, downloads and media providers are first rewritten; then
     * content Uris are looked up through the DATA column and file Uris return their own path.
     * Returns null for any other scheme, for an empty cursor and whenever the query throws.
     */
    @SuppressLint("NewApi")
    public static String getFilePath(Context context, Uri uri) {
        // Whether the current system is greater than or equal to four point four &&
        // Whether to start processing the file in four point four
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String selection = null;
        String[] selectionArgs = null;
        // 4.4 Media
        if (needToCheckUri && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            // External storage document ids take the form volume:relative/path; for
            // primary:DCIM/photo.jpg this returns the external storage directory plus
            // /DCIM/photo.jpg, always under that directory whatever the volume name is.
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                // The document id is parsed as a long and appended to the public downloads Uri; an
                // id that is not a number throws NumberFormatException to the caller.
                final String id = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                // Media document ids take the form type:rowId; image:42 selects the Images table
                // with _id=? and the argument 42. Any type other than image or video goes to the
                // Audio table.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                // A null cursor or a missing DATA column throws inside the try, and the method
                // then returns null.
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already carries the path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * @return Whether it is a download document type
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @return Whether it is an external storage document type
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @return Whether it is a media library document type
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Opens the system picker for any openable file; the result comes back to onActivityResult
     * with request code 1, and the shared externalActivityLaunched flag is set to true.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Uses the same network and compatibility checks as submitNotice; it is called once per
     * attachment from the runnable that AddEventNoticeTask posts to the UI thread.
     */
    public void uploadAttachment(String filePath, int typeId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new AddEventAttachmentTask(addAttachmentAction, token, "NOTICE", typeId, filePath).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Called from the status check; starts AddEventNoticeTask with the stored eventId and token.
     */
    public void submitNotice(String message, String recipients) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new AddEventNoticeTask(addNoticeAction, token, eventId, message, recipients).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permissionStatus preferences keep the asked flag across launches of the app.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        //get token and user id
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        //token
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // accessRole becomes ADMIN only for Owner or Staff users and stays empty otherwise;
        // userType must not be null here.
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");
        if (isOwner || isStaff) {
            accessRole = "ADMIN";
        }
        //get data from previous page
        Bundle bundle = getArguments();
        // EventId is read with getInt, so the caller must store it as an int; a missing key gives
        // 0.
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            eventId = bundle.getInt("EventId");
            Log.d("EventSendNoticeFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before setupListeners runs, since the listeners use the bound fields.
        View rootView = inflater.inflate(R.layout.fragment_event_send_notice, container, false);
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    /**
     * Handles request code 102 from pickAttachment and its dialogs. A grant opens the picker; a
     * denial that Android still allows explaining shows an allow or deny dialog, whose allow
     * button asks again with 102; otherwise only a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                String message = getResources().getString(R.string.txt_allow_ipjh_storage);
                title.setText(message);
                int _colorId = getResources().getColor(R.color.common_text_color);
                title.setTextColor(_colorId);
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(title);
                String msg = "This lets HomeHub store and access information like photos on your phone and its SD card.";
                alertDialog.setMessage(msg);
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up every view by id, sets up the horizontal attachment list and the page title; must
     * run before setupListeners.
     */
    public void bindViews(View root) {
        hostNameView = root.findViewById(R.id.tv_host_name);
        backButton = root.findViewById(R.id.img_navigate_back);
        noticeLayout = root.findViewById(R.id.ll_notice);
        informEditText = root.findViewById(R.id.edt_inform);
        participantsLayout = root.findViewById(R.id.ll_recipient_participants);
        unitOwnerLayout = root.findViewById(R.id.ll_recipient_unit_owner);
        residentLayout = root.findViewById(R.id.ll_recipient_resident);
        charCountView = root.findViewById(R.id.tv_count_inform_char);
        participantsIcon = root.findViewById(R.id.img_participants);
        unitOwnerIcon = root.findViewById(R.id.img_unit_owner);
        residentIcon = root.findViewById(R.id.img_resident);
        participantsLabel = root.findViewById(R.id.tv_participants);
        unitOwnerLabel = root.findViewById(R.id.tv_unit_owner);
        residentLabel = root.findViewById(R.id.tv_resident);
        attachButton = root.findViewById(R.id.img_add_attachment);
        recipientsLayout = root.findViewById(R.id.ll_recipients);
        errorLayout = root.findViewById(R.id.ll_recipient_error);
        attachmentList = root.findViewById(R.id.rv_attachment);
        scrollView = root.findViewById(R.id.sv_notice);
        sendButton = root.findViewById(R.id.btn_send);

        //ATTACHMENT LIST:
        attachmentList.setHasFixedSize(true);
        // Horizontal, not reversed: attachments appear left to right in the order they were
        // picked.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);

        hostNameView.setText(getResources().getString(R.string.txt_send_notice));
        // PARTICIPANT starts selected so a send works without touching the recipient rows; the
        // first tap on that row removes it.
        selectedRecipients.add("PARTICIPANT");
    }

    private View.OnClickListener recipientClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Each row toggles one code: a selected row turns grey (#999999) with the plain icon
            // and its code is removed; an unselected row turns white with the blue icon and its
            // code is appended.
            switch (id) {
                case R.id.ll_recipient_participants: {
                    if (selectedRecipients.contains("PARTICIPANT")) {
                        participantsIcon.setImageResource(R.drawable.icn_poll_committee);
                        participantsLabel.setTextColor(Color.parseColor("#999999"));
                        int removedIndex = selectedRecipients.indexOf("PARTICIPANT");
                        selectedRecipients.remove(removedIndex);
                    } else {
                        participantsIcon.setImageResource(R.drawable.icn_poll_committee_blue);
                        participantsLabel.setTextColor(Color.parseColor("#ffffff"));
                        selectedRecipients.add("PARTICIPANT");
                    }
                }
                break;

                case R.id.ll_recipient_resident: {
                    if (selectedRecipients.contains("RESIDENT")) {
                        residentIcon.setImageResource(R.drawable.icn_poll_resident);
                        residentLabel.setTextColor(Color.parseColor("#999999"));
                        int removedIndex = selectedRecipients.indexOf("RESIDENT");
                        selectedRecipients.remove(removedIndex);
                    } else {
                        residentIcon.setImageResource(R.drawable.icn_poll_resident_blue);
                        residentLabel.setTextColor(Color.parseColor("#ffffff"));
                        selectedRecipients.add("RESIDENT");
                    }
                }
                break;

                case R.id.ll_recipient_unit_owner: {
                    if (selectedRecipients.contains("RESIDENTOWNER")) {
                        unitOwnerIcon.setImageResource(R.drawable.icn_poll_unitowner);
                        unitOwnerLabel.setTextColor(Color.parseColor("#999999"));
                        int removedIndex = selectedRecipients.indexOf("RESIDENTOWNER");
                        selectedRecipients.remove(removedIndex);
                    } else {
                        unitOwnerIcon.setImageResource(R.drawable.icn_poll_unitowner_blue);
                        unitOwnerLabel.setTextColor(Color.parseColor("#ffffff"));
                        selectedRecipients.add("RESIDENTOWNER");
                    }
                }
                break;
            }

            // The error row follows whether any recipient is left, so removing the last one shows
            // it at once.
            if (selectedRecipients.size() > 0) {
                errorLayout.setVisibility(View.GONE);
            } else {
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    try {
                        // getFilePath may return null; new File(null) then throws a
                        // NullPointerException, and the catch only prints it, so that pick adds
                        // nothing.
                        Uri fileUri = data.getData();
                        attachmentPath = EventSendNoticeFragment.getFilePath(getActivity(), fileUri);
                        File attachFile = new File(attachmentPath);
                        // Whole megabytes with integer division: 26,214,400 bytes gives 25 and is
                        // accepted, while 27 MB gives 27 and opens the ATT dialog; 25.9 MB rounds
                        // down to 25 and is accepted.
                        Long attachFileSize = attachFile.length() / (1024 * 1024);
                        HashMap<String, String> hashMap = new HashMap<>();

                        if (attachFileSize > 25) {
                            showResultDialog("ATT");
                        } else {
                            // fileFormat keeps the dot (.pdf) and is only logged; attachmentType
                            // stores the extension without it (pdf).
                            String fileFormat = attachmentPath.substring(attachmentPath.lastIndexOf("."));
                            Log.d("EventSendNoticeFragment", "format: " + fileFormat);
                            hashMap.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                            hashMap.put("attachmentFile", attachmentPath);
                            hashMap.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                            attachments.add(hashMap);
                            // A new adapter over the same list is set after each pick, so the list
                            // redraws with the added row.
                            attachmentAdapter = new AttachmentAdapter(attachments);
                            attachmentAdapter.notifyDataSetChanged();
                            attachmentList.setAdapter(attachmentAdapter);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        }
    }

    /**
     * Opens the file picker when storage permission is granted; otherwise it explains the
     * permission, sends the user to app settings, or asks the system, depending on the rationale
     * state and the stored flag.
     */
    public void pickAttachment() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        //REQUEST PERMISSIONS
        if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            //CHECK IF USER PREVIOUSLY OPTED TO DENY PERMISSIONS
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                String message = getResources().getString(R.string.txt_allow_ipjh_permissions);
                title.setText(message);
                int _colorId = getResources().getColor(R.color.common_text_color);
                title.setTextColor(_colorId);
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(title);
                String htmlMsg = "<b>Storage</b><br/>This lets HomeHub storage and access information like photos on your phone and its SD card.";
                alertDialog.setMessage((Html.fromHtml(htmlMsg)));
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            } else if (permissionPrefs.getBoolean(storagePermissions[0], false)) {
                // User select "Always don't ask me again" option of permission request,
                //so send user to app settings for manual permission
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                String message = getResources().getString(R.string.txt_allow_ipjh_permissions);
                title.setText(message);
                int _colorId = getResources().getColor(R.color.common_text_color);
                title.setTextColor(_colorId);
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(title);
                String htmlMsg = "<b>Storage</b><br/>This lets HomeHub storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu.";
                alertDialog.setMessage((Html.fromHtml(htmlMsg)));

                alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //ask user to manually enable app permission
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });

                alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            } else {
                // First call: no rationale and the flag is false, so the system prompt is shown
                // with 102. The flag is set just below, so a later call without a rationale takes
                // the app-settings branch.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
            // Set on every call where permission is missing, whichever branch ran; commit writes
            // to disk at once, on this thread.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();
        } else {//ACCESS GRANTED

            // With permission already granted the picker is opened here directly, with the same
            // intent as openFilePicker.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
            CommonUtilities.externalActivityLaunched = true;
        }
    }

    /**
     * Shows one row per attachment map, with an icon chosen by extension, the file name and a
     * remove button. It holds the fragment's attachments list by reference, so removals here
     * change what AddEventNoticeTask uploads.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        private ArrayList<HashMap<String, String>> items;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView typeIcon;
            public ImageView removeButton;
            public TextView nameView;

            public ViewHolder(View itemView) {
                super(itemView);
                typeIcon = (ImageView) itemView.findViewById(R.id.img_photo);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove);
                nameView = (TextView) itemView.findViewById(R.id.tv_attach_name);
            }
        }

        public AttachmentAdapter(ArrayList<HashMap<String, String>> mValues) {
            items = mValues;
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment3, parent, false);
            return new AttachmentAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AttachmentAdapter.ViewHolder holder, int position) {
            //GET ATTACHMENT TYPE TO SORT WITH ATTACHMENT TYPE ICON
            String attachmentType = items.get(position).get("attachmentType");
            String attachmentName = items.get(position).get("attachmentName");
            String attachmentId = items.get(position).get("attachmentId");

            // Extension checks ignore case: PDF and pdf both get the pdf icon, and any extension
            // not listed, jpeg included, gets the generic icon.
            if (attachmentType.equalsIgnoreCase("doc") ||
                    attachmentType.equalsIgnoreCase("docx")) {
                holder.typeIcon.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equalsIgnoreCase("xls") ||
                    attachmentType.equalsIgnoreCase("xlsx")) {
                holder.typeIcon.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equalsIgnoreCase("ppt") ||
                    attachmentType.equalsIgnoreCase("pptx")) {
                holder.typeIcon.setImageResource(R.drawable.resources_ppt);
            } else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.typeIcon.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.typeIcon.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equalsIgnoreCase("png") ||
                    attachmentType.equalsIgnoreCase("jpg")) {
                holder.typeIcon.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("avi") ||
                    attachmentType.equalsIgnoreCase("flv") ||
                    attachmentType.equalsIgnoreCase("wmv") ||
                    attachmentType.equalsIgnoreCase("mov") ||
                    attachmentType.equalsIgnoreCase("mp4")) {
                holder.typeIcon.setImageResource(R.drawable.resources_video);
            } else {
                holder.typeIcon.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // holder.getAdapterPosition() gives the holder's current position, so the right row is removed
                    // even after earlier removals have shifted the indexes.
                    items.remove(holder.getAdapterPosition());
                    // notifyDataSetChanged redraws every row, so the positions shown stay in step
                    // with the list.
                    notifyDataSetChanged();
                }
            });

            holder.nameView.setText(attachmentName);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public void setupListeners() {

        participantsLayout.setOnClickListener(recipientClickListener);
        unitOwnerLayout.setOnClickListener(recipientClickListener);
        residentLayout.setOnClickListener(recipientClickListener);

        informEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length over 250, for example 42 / 250; this
                // watcher only displays it.
                charCountView.setText(String.valueOf(s.length()) + " / 250");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Returns false so the touch still reaches normal handling; the keyboard is hidden only
        // when the touched view itself has focus.
        noticeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Same rule for the scroll view: the keyboard is hidden only if the scroll view has focus,
        // and scrolling continues.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        informEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the message field loses focus, the keyboard is hidden.
                if (b == false) {
                    hideKeyboard(view);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops one entry from the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // With 5 or more attachments the picker is not opened; with 4 it is, so this
                // button lets the list grow to at most 5.
                if (attachments.size() >= 5) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_attachment_upload_alert_msg), Toast.LENGTH_SHORT).show();
                } else {
                    pickAttachment();
                }
            }
        });

        // Checks recipients first, then the message; only when both pass are the recipients joined
        // and the status check started, and that check decides whether the notice is really sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);

                // Reset errors.
                informEditText.setError(null);
                errorLayout.setVisibility(View.GONE);
                recipientsText = "";

                // Store values at the time of the send attempt.
                noticeMessage = informEditText.getText().toString();

                boolean cancel = false;
                boolean noRecipient = false;
                View focusView = null;

                //CHECK UNEXCEPTED INPUT
                if (selectedRecipients.size() == 0) {
                    noRecipient = true;
                    errorLayout.setVisibility(View.VISIBLE);
                    focusView = errorLayout;
                } else {
                    if (TextUtils.isEmpty(noticeMessage)) {
                        informEditText.setError(getString(R.string.error_field_required));
                        cancel = true;
                        focusView = informEditText;
                    }
                }

                // cancel and noRecipient are never both true, because the message is only checked
                // when recipients exist.
                if (cancel) {
                    focusView.requestFocus();
                } else if (noRecipient) {
                    focusView.requestFocusFromTouch();
                    String msg = getResources().getString(R.string.txt_please_select_required_data);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    // Joins codes in selection order with commas and no trailing comma:
                    // [PARTICIPANT, RESIDENT] becomes PARTICIPANT,RESIDENT, and a single code
                    // stays on its own.
                    if (selectedRecipients.size() > 0) {
                        for (int i = 0; i < selectedRecipients.size(); i++) {
                            recipientsText += selectedRecipients.get(i);

                            if (i != (selectedRecipients.size() - 1)) {
                                recipientsText += ",";
                            }
                        }
                    }

                    Log.d("EventSendNoticeFragment", "selected recipient: " + recipientsText);
                    // Nothing is sent here; fetchEventStatus runs the event check, which calls
                    // submitNotice only if it allows.
                    fetchEventStatus(eventId);
                }
            }
        });
    }
}
