/*
 * Lets a user write an inquiry about one event and send it to the server, but only after a fresh
 * status check shows the event can still take one. The submit click checks that the text is not
 * empty, then GetEventStatusTask fetches the event's status and dates. Its onPostExecute either
 * shows an unavailable dialog or starts AddEventInquiryTask, whose success dialog leads back to
 * EventDetailsFragment. Both tasks write their request and response into shared fragment fields
 * (requestParams, responseMap, success), and the status task fills the event fields that its own
 * onPostExecute then reads. Session values and the event id must be loaded in onCreate before any
 * click uses them.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class EventDetailAddInquiryFragment extends Fragment {

    SessionManager sessionManager;

    /**
     * Sent as sAction by AddEventInquiryTask; getEventDetailAction below is sent by the status
     * task and also compared inside it to decide whether to parse event details.
     */
    private String addInquiryAction = "addEventInquiry";
    String getEventDetailAction = "getEventDetail";

    /**
     * Shared by both tasks and never cleared, so each request carries every key put so far, with
     * later puts replacing values under the same key.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * responseMap and success are written by whichever task ran last in its background thread and
     * read in that task's onPostExecute.
     */
    HashMap<String, Object> responseMap;
    JSONArray eventDataArray;
    String errorMessage;
    Boolean success;

    private SharedPreferences permissionPrefs;
    /**
     * The event flags are recomputed in GetEventStatusTask.onPostExecute on each submit click and
     * decide whether the inquiry may be sent.
     */
    private boolean isRecurring = false;
    private boolean isDialogShown = false;
    private boolean isEventHappening = false;
    private boolean isRegistrationOpen = false;
    private boolean isEventActive = false;
    private boolean isEventExpired = false;
    private boolean isEventCancelled = false;

    private TextView hostNameText;
    private TextView charCountText;
    private ImageButton backButton;
    private LinearLayout addInquiryLayout;
    private EditText inquiryEditText;
    private ScrollView scrollView;
    private Button submitButton;
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String accessLevel = "";
    private String userRole;
    private String eventStatus;
    private String eventType;
    private String eventStartDate;
    private String eventStartTime;
    private String eventEndDate;
    private String eventEndTime;
    private String requiredReg;
    private String regStart;
    private String regEnd;
    private String fragmentFrom = "";
    private String fragmentFromRoot = "";
    private String inquiryMessage = "";
    private boolean isPermissionRequested = false;
    /**
     * Read as an int argument in onCreate, sent as iEventId, and handed to EventDetailsFragment as
     * a string.
     */
    private int eventId;

    /**
     * Holds whichever of the two dialogs was created last; each OK listener dismisses through this
     * field.
     */
    private AlertDialog dialog;

    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // The token, user id, company id and user type come from the stored session; the token is
        // sent as sToken with both requests.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");

        userType = user.get("usertype");
        // Only Owner and Staff users get accessLevel ADMIN; every other user type leaves it as the
        // empty string.
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");
        if (isOwner || isStaff) {
            accessLevel = "ADMIN";
        }

        // userRole is sent as sType with the status request: RESIDENT or RESIDENTOWNER map to
        // RESIDENT, STAFF or OWNER map to ADMIN, and any other type leaves it null.
        if (userType != null && !userType.isEmpty()) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                userRole = "RESIDENT";
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                userRole = "ADMIN";
            }
        }

        Bundle bundle = this.getArguments();

        // Without an argument bundle, eventId stays 0 and fragmentFromRoot stays empty, which
        // sends the final navigation down the index-1 pop path.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            eventId = bundle.getInt("EventId");
            Log.d("EventDetailAddInquiryFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_event_detail_add_inquiry, container, false);
        bindViews(view);
        setListeners();

        return view;
    }

    /**
     * Pops back to the entry at the given index, removing it too. With a stack of three entries,
     * index 0 empties the stack, while index 1 leaves only the bottom entry.
     */
    private void popBackStackToIndex(int index) {
        FragmentManager fragManager = getActivity().getSupportFragmentManager();
        // An empty back stack is left as it is, since there is no entry to look up.
        if (fragManager.getBackStackEntryCount() > 0) {
            int backStackId = fragManager.getBackStackEntryAt(index).getId();
            // 1 pops the entry itself as well as everything above it
            fragManager.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Called only from GetEventStatusTask.onPostExecute once the event is active and not
     * happening; it sends the text saved in inquiryMessage at click time.
     */
    public void submitEventInquiry() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Internet connection is available, check with server
            if (CommonUtilities.isDeviceCompatible()) {

                // The task is created with the current token, eventId and inquiryMessage, so later
                // changes to those fields do not affect this request.
                new AddEventInquiryTask(addInquiryAction, token, eventId, inquiryMessage).execute();

                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String error_message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), error_message, false);

            }
        } else {
            // No internet connection
            CommonUtilities.dismissProgressDialog();
            String error_message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), error_message, false);

        }
    }

    /**
     * Must run before setListeners, which attaches listeners to the views stored here.
     */
    public void bindViews(View view) {
        hostNameText = view.findViewById(R.id.tv_host_name);
        backButton = view.findViewById(R.id.img_navigate_back);
        addInquiryLayout = view.findViewById(R.id.ll_add_inquiry);
        inquiryEditText = view.findViewById(R.id.edt_inquiry);
        charCountText = view.findViewById(R.id.tv_count_inquiry_char);
        scrollView = view.findViewById(R.id.sv_add_inquiry);
        submitButton = view.findViewById(R.id.btn_submit);

        // The header shows the inquiry title instead of a host name.
        hostNameText.setText(getResources().getString(R.string.txt_inquiry));
    }

    public void hideKeyboard(View view) {
        // The window token of any view in the fragment's window is enough to close the soft
        // keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners() {
        inquiryEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // The counter shows the current length against 250, so 12 typed characters show "12 /
            // 250 characters".
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                int max_char = 250;
                charCountText.setText(String.valueOf(s.length()) + " / " + max_char + " characters");
            }
        });

        // Set on Touch Listener for addInquiryLayout to capture touch events
        addInquiryLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Set on Touch Listener for ScrollView to capture touch events
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Set on Focus Change Listener for inquiryEditText to hide keyboard when focus is lost
        inquiryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back one step without sending anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                // Clears an error left by an earlier empty submit before the text is checked
                // again.
                inquiryEditText.setError(null);

                // Saved in a field because it is sent only after the asynchronous status check
                // finishes.
                inquiryMessage = inquiryEditText.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a inquiry message
                if (TextUtils.isEmpty(inquiryMessage)) {
                    inquiryEditText.setError(getString(R.string.error_field_required));
                    focusView = inquiryEditText;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Only the status check starts here; the inquiry itself is sent from that
                    // task's onPostExecute.
                    fetchEventStatus(eventId);
                }

            }
        });
    }

    /**
     * Sends the inquiry text for eventId; on success it shows the confirmation dialog, and on
     * failure it only logs.
     */
    private class AddEventInquiryTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int eventId;
        private final String message;

        AddEventInquiryTask(String action, String token, int eventId, String message) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            // The message is passed through transformSecureValue once, when the task is built, so
            // doInBackground sends the transformed text.
            this.message = CommonUtilities.transformSecureValue(message);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sMessage", message);

            // A blocking call, made here on the background thread; the result is read by
            // onPostExecute through the shared fields.
            responseMap = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!success) {
                Log.e("EventDetailAddInquiryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // Once the fragment is detached, getActivity returns null, so the dialog is shown only
            // while the fragment is added.
            if (isAdded()) {
                if (success) {
                    showInquirySentDialog();
                }
            }

        }
    }

    /**
     * Tells the user the inquiry was sent, and its OK button leaves this screen.
     */
    private void showInquirySentDialog() {
        final View customViewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(customViewDialog);
        // Back or an outside tap closes the dialog without running the OK listener, so the user
        // stays on this screen.
        builder.setCancelable(true);

        LinearLayout root = (LinearLayout) customViewDialog.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) customViewDialog.findViewById(R.id.img_icon);
        Button okButton = (Button) customViewDialog.findViewById(R.id.btn_ok);
        TextView message = (TextView) customViewDialog.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            icon.setImageResource(R.drawable.icon_alert);
            icon.setImageResource(R.drawable.dialog_icon_thick);
            message.setText(getResources().getString(R.string.txt_send_inquiry_success_msg));
        } catch (Exception e) {
            Log.e("EventDetailAddInquiryFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        // A transparent window lets the custom dialog_common background and its shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // When the flow started from NotificationDialogActivity, OK simply goes back
                // instead of opening event details.
                if (fragmentFromRoot.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {

                    Fragment fragment = new EventDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "EventDetailAddInquiryFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    // EventDetailsFragment gets the id as a string, not as the int this fragment
                    // read.
                    bundle.putString("EventId", String.valueOf(eventId));
                    fragment.setArguments(bundle);

                    // Home and notification roots clear the whole back stack; other roots keep the
                    // bottom entry, and the new details screen is pushed on top.
                    if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                        popBackStackToIndex(0);
                    } else {
                        popBackStackToIndex(1);
                    }

                    FragmentManager frgManager = getActivity().getSupportFragmentManager();
                    frgManager.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack("EventDetailAddInquiryFragment")
                            .commit();
                }

            }
        });
    }

    /**
     * Same network and device checks as submitEventInquiry, but it starts the status request that
     * must pass before an inquiry is sent.
     */
    private void fetchEventStatus(int eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Internet connection is available, check with server
            if (CommonUtilities.isDeviceCompatible()) {

                // userRole may be null for user types outside the four mapped in onCreate.
                new GetEventStatusTask(getEventDetailAction, token, eventId, userRole).execute();

                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String error_message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), error_message, false);
            }
        } else {
            // No internet connection
            CommonUtilities.dismissProgressDialog();
            String error_message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), error_message, false);

        }
    }

    /**
     * Fetches the event's detail for the user's role and stores its status, type, dates and
     * registration values in the fragment's fields.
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
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", type);

            responseMap = webService.invokeProjectService(requestParams);

            // The error text is read on every response, whether or not it succeeded.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {

                    // fetchEventStatus passes the same getEventDetailAction reference, so this
                    // check holds for every task it starts.
                    if (this.action == getEventDetailAction) {
                        eventDataArray = new JSONArray(responseMap.get("data").toString());

                        // Each data entry holds a "Detail" array; fields are overwritten per inner
                        // object, so the last detail object read supplies the values.
                        for (int i = 0; i < eventDataArray.length(); i++) {
                            JSONObject menuObject = eventDataArray.getJSONObject(i);
                            JSONArray eventObject = new JSONArray(menuObject.get("Detail").toString()); // detail array
                            for (int j = 0; j < eventObject.length(); j++) {
                                JSONObject innerObject = eventObject.getJSONObject(j);
                                eventStatus = innerObject.getString("eventStatus");
                                eventType = innerObject.getString("eventType");
                                eventStartDate = innerObject.getString("eventStartDate");
                                eventStartTime = innerObject.getString("eventStartTime");
                                eventEndDate = innerObject.getString("eventEndDate");
                                eventEndTime = innerObject.getString("eventEndTime");
                                requiredReg = innerObject.getString("requiredReg");
                                regStart = innerObject.getString("regStart");
                                regEnd = innerObject.getString("regEnd");
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventDetailAddInquiryFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("EventDetailAddInquiryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            Log.d("EventDetailAddInquiryFragment", "status: " + success);

            if (success) {

                try {
                    // Date-only strings parse to midnight of that day; the second format parses a
                    // date joined with a time such as "09:30 PM".
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat sdfWithTime = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // Each default is the moment it was created, just before todayDate, and stays
                    // in place when its string is empty or fails to parse.
                    Date eventStartDateText = new Date();
                    Date eventEndDateText = new Date();
                    Date regStartDateText = new Date();
                    Date regEndDateText = new Date();
                    Date eventStartTimeText = new Date();
                    Date eventEndTimeText = new Date();

                    String startDateTimeText = eventStartDate + ", " + eventStartTime;
                    // With no end date, the end time is joined with the start date, so a
                    // single-day event ends on the day it starts.
                    String endDateTimeText = (eventEndDate.isEmpty() ? eventStartDate : eventEndDate) + ", " + eventEndTime;

                    // The first ParseException stops the remaining parses, and those values keep
                    // their defaults.
                    try {
                        eventStartDateText = sdf.parse(eventStartDate);
                        if (!eventEndDate.isEmpty()) {
                            eventEndDateText = sdf.parse(eventEndDate);
                        }
                        if (!regStart.isEmpty()) {
                            regStartDateText = sdf.parse(regStart);
                        }
                        if (!regEnd.isEmpty()) {
                            regEndDateText = sdf.parse(regEnd);
                        }
                        if (!eventStartTime.isEmpty()) {
                            eventStartTimeText = sdfWithTime.parse(startDateTimeText);
                        }
                        if (!eventEndTime.isEmpty()) {
                            eventEndTimeText = sdfWithTime.parse(endDateTimeText);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }

                    Date todayDate = new Date();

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
                        isEventExpired = false;
                        isEventActive = false;
                    }

                    // Expired and cancelled events show their dialog; the date checks and the
                    // inquiry submission run only for status "A".
                    if (isEventExpired) {
                        showEventUnavailableDialog("EXPIRED");
                    } else if (isEventCancelled) {
                        showEventUnavailableDialog("CANCELLED");
                    } else if (isEventActive) {
                        if (isRecurring) {
                            // Because && binds tighter than ||, the event counts as happening when
                            // today is on or after the start and before the end, or exactly equals
                            // the end. For example, at 10:00 with the end date parsed as midnight
                            // today, both end checks fail and the event does not count as
                            // happening.
                            if ((todayDate.compareTo(eventStartDateText) > 0 || todayDate.compareTo(eventStartDateText) == 0)
                                    && todayDate.compareTo(eventEndDateText) < 0
                                    || todayDate.compareTo(eventEndDateText) == 0) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }

                        } else {
                            // A one-off event is happening when now lies between its start and end
                            // date-times, both inclusive. An empty end time keeps its default,
                            // just before now, so the event does not count as happening.
                            if (todayDate.compareTo(eventStartTimeText) > 0 || todayDate.compareTo(eventStartTimeText) == 0) {
                                if (todayDate.compareTo(eventEndTimeText) < 0 || todayDate.compareTo(eventEndTimeText) == 0) {
                                    isEventHappening = true;
                                } else {
                                    isEventHappening = false;
                                }
                            } else {
                                isEventHappening = false;
                            }
                        }

                        Log.d("EventDetailAddInquiryFragment", "Response click: " +
                                "\nisEventExpired[" + isEventExpired + "]" +
                                "\nisEventCancelled[" + isEventCancelled + "]" +
                                "\nisEventHappening[" + isEventHappening + "]");

                        // An event that is already happening blocks the inquiry, and the user is
                        // sent back to the event details.
                        if (isEventExpired) {
                            showEventUnavailableDialog("EXPIRED");
                        } else if (isEventCancelled) {
                            showEventUnavailableDialog("CANCELLED");
                        } else if (isEventHappening) {
                            showEventUnavailableDialog("STARTED");
                        } else {
                            // Only an active event that is not happening reaches the actual
                            // inquiry request.
                            submitEventInquiry();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Explains why the inquiry cannot be sent; the message argument is one of EXPIRED, CANCELLED
     * or STARTED.
     */
    private void showEventUnavailableDialog(final String message) {
        final View customViewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(customViewDialog);
        // Not cancelable, so the OK button, which returns to event details, is the only way to
        // close it.
        builder.setCancelable(false);

        LinearLayout root = (LinearLayout) customViewDialog.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) customViewDialog.findViewById(R.id.img_icon);
        Button okButton = (Button) customViewDialog.findViewById(R.id.btn_ok);
        TextView messageText = (TextView) customViewDialog.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            icon.setImageResource(R.drawable.icon_alert);

            String msg = "";

            // Any other value leaves msg empty, so only the contact-the-management text is shown,
            // after a leading space.
            if (message.equalsIgnoreCase("EXPIRED")) {
                msg = getResources().getString(R.string.txt_unable_to_response_event_expired);
            } else if (message.equals("CANCELLED")) {
                msg = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            } else if (message.equalsIgnoreCase("STARTED")) {
                msg = getResources().getString(R.string.txt_unable_to_response_event_started);
            }

            // Every reason gets the same closing sentence pointing to the management team.
            msg = msg + " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce);

            messageText.setText(msg);
        } catch (Exception e) {
            Log.e("EventDetailAddInquiryFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Fragment fragment = new EventDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "EventDetailAddInquiryFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("EventId", String.valueOf(eventId));
                fragment.setArguments(bundle);

                // This uses the same pop-then-replace navigation as the success dialog, so both
                // dialogs end on the same details screen.
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                    popBackStackToIndex(0);
                } else {
                    popBackStackToIndex(1);
                }

                FragmentManager frgManager = getActivity().getSupportFragmentManager();
                frgManager.beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack("EventDetailAddInquiryFragment")
                        .commit();

            }
        });
    }
}
