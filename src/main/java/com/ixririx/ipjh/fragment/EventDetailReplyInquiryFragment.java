/*
 * Shows one event inquiry with its replies, and lets the user post a reply after the server
 * confirms the event still accepts responses. onCreate reads the session user, role and arguments;
 * onCreateView binds the views, and setListeners fills the inquiry header from the passed JSON and
 * starts loading the replies. Pressing submit runs GetEventStatusTask, whose result either shows a
 * blocking status dialog (expired, cancelled or started) or hands non-empty text to
 * AddEventInquiryResponseTask, which reloads the replies on success. The three AsyncTasks share
 * the fragment's request, response, success and dataArray fields, filling them in doInBackground
 * and reading them in onPostExecute.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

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

import com.nostra13.universalimageloader.core.ImageLoader;

public class EventDetailReplyInquiryFragment extends Fragment {
    SessionManager sessionManager;
    String token, userId, companyId, userType, draftText = "";
    /**
     * Raw result of the latest web service call. Each task writes it on its background thread and
     * reads the matching success flag back in its onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean success;
    String error;
    /**
     * Only GetEventInquiryRepliesTask shows and dismisses this dialog. The send and status tasks
     * use the loading dialog kept by CommonUtilities instead.
     */
    ProgressDialog progressDialog;
    private AlertDialog statusDialog;

    private TextView hostNameText, noRepliesText;
    private ImageButton backButton, submitButton;
    private RecyclerView replyRecycler;
    private RelativeLayout noRepliesLayout;
    private LinearLayout replyLayout, updateTopLayout, replyInquiryLayout, replyBox, parentReplyLayout;
    private ScrollView replyScroll;

    private ImageView photoImage;
    private TextView updaterText, updatedDateText, updateDescText, replyCharCountText;
    private EditText replyEdit;

    private RecyclerView.Adapter replyAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The list the reply adapter is built from. GetEventInquiryRepliesTask swaps in a new list
     * after each successful load.
     */
    ArrayList<HashMap<String, Object>> replies = new ArrayList<>();
    JSONArray inquiriesArray, dataArray;
    ImageLoader photoLoader = ImageLoader.getInstance();
    Bitmap photoBitmap = null;
    /**
     * eventId comes from the arguments. The event fields after it stay null until
     * GetEventStatusTask fills them from the event detail response.
     */
    private String eventId = "", eventType, eventStartDate, eventEndDate, eventStartTime, eventEndTime, eventStatus, fragmentFrom = "", fragmentFromRoot = "";
    private String regRequired, regStartDate, regEndDate;
    private String updaterName = "", updaterGender = "", updaterPhoto = "", updaterMessage = "", updatedTime = "", inquiriesJson = "", replyName, replyGender, replyPhoto, replyMessage, replyCreatedTime, userRole = "";
    /**
     * currentInquiryId is scratch for the loop in loadInquiries. inquiryId is the selected
     * inquiry, read from the "InquirtId" argument and sent with every reply request.
     */
    private int currentInquiryId, inquiryId;
    /**
     * canReply starts true and is cleared in onCreate when the role check denies managing events.
     * The event state flags are recomputed by each status check.
     */
    private boolean hideReplyBox, isRecurring = false, isRegRequired = false, isHappening = false, isRegClosed = false, isActive = false, isExpired = false, isCancelled = false, isAdmin = false, canReply = true;

    /**
     * Each task is constructed with one of these exact String objects and compares its action
     * against the field with ==. A task parses data only when it was given the same reference.
     */
    private String getRepliesAction = "getEventInquiryReplies", addInquiryAction = "addEventInquiryResponse", getEventAction = "getEventDetail";
    /**
     * One parameter set reused by every task. Each task puts its own keys into it just before
     * calling the service.
     */
    RequestParams request = new RequestParams();
    AccountSettingManager accountSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here with the activity, so the fragment must already be attached when onCreate
        // runs.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // The session map supplies the token sent with every request and the user type used below
        // to pick the role.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // RESIDENT and RESIDENTOWNER map to the RESIDENT role, and STAFF and OWNER map to ADMIN.
        // Any other or empty type leaves userRole empty and isAdmin false. userRole is later sent
        // as sType when the event status is fetched.
        if (userType != null && !userType.isEmpty()) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                userRole = "RESIDENT";
                isAdmin = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                userRole = "ADMIN";
                isAdmin = true;
            }
        }

        // The caller passes the inquiry list as a JSON string, the selected inquiry id, the event
        // id and whether the reply box is hidden. Missing string keys come back as null.
        Bundle bundle = this.getArguments();
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        inquiriesJson = bundle.getString("inquiryArr");
        hideReplyBox = bundle.getBoolean("hideReplyBox");
        inquiryId = bundle.getInt("InquirtId");
        eventId = bundle.getString("EventId");
        Log.d("EventDetailReplyInquiryFragment", "bundle: " + bundle);

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettings.getAccountSettingsMap();

        // Replying is blocked only when menu availability has loaded, the role map is non-empty
        // and its NEIGHBOUR_MANAGE_EVENT entry is not allowed. This must run before onCreateView,
        // because bindViews reads canReply.
        if (CommonUtilities.isMenuAvailabilityLoaded && !CommonUtilities.systemRoleManagers.isEmpty() &&
                !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").isAllowed()) {
            canReply = false;
        }
    }

    /**
     * Builds a blocking alert from the shared dialog layout for a status that stops a reply. The
     * OK button is the only way to close it.
     */
    private void showStatusDialog(String status) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(com.ixririx.ipjh.R.layout.dialog_common, null);
        AlertDialog.Builder statusDialogBuilder = new AlertDialog.Builder(getActivity());
        statusDialogBuilder.setView(dialogView);
        // The dialog is not cancelable, so back presses and outside taps do not close it; OK both
        // dismisses it and reloads the replies.
        statusDialogBuilder.setCancelable(false);

        LinearLayout layout = dialogView.findViewById(com.ixririx.ipjh.R.id.layout_root);
        ImageView icon = dialogView.findViewById(com.ixririx.ipjh.R.id.img_icon);
        Button okButton = dialogView.findViewById(com.ixririx.ipjh.R.id.btn_ok);
        TextView message = dialogView.findViewById(com.ixririx.ipjh.R.id.tv_msg);

        // The rounded background drawables are applied only on Lollipop and later. Older devices
        // keep the layout's default backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(com.ixririx.ipjh.R.drawable.common_dialog);
            okButton.setBackgroundResource(com.ixririx.ipjh.R.drawable.common_dialog_button);
        }

        try {
            icon.setImageResource(com.ixririx.ipjh.R.drawable.icon_alert);
            // The prefix depends on the status: EXPIRED and STARTED are matched ignoring case,
            // CANCELLED only in upper case, and anything else gives an empty prefix. For "STARTED"
            // the text is the started message, a space, then the contact-management sentence.
            message.setText(((status.equalsIgnoreCase("EXPIRED")) ?
                    getResources().getString(com.ixririx.ipjh.R.string.txt_unable_to_response_event_expired)
                    : status.equals("CANCELLED") ?
                    getResources().getString(com.ixririx.ipjh.R.string.txt_unable_to_response_event_cancelled)
                    : status.equalsIgnoreCase("STARTED") ?
                    getResources().getString(com.ixririx.ipjh.R.string.txt_unable_to_response_event_started)
                    : "") + " " + getResources().getString(com.ixririx.ipjh.R.string.txt_contact_management_team_for_further_assistancce));
        } catch (Exception e) {
            Log.e("EventDetailReplyInquiryFragment", "" + e.getMessage());
        }

        statusDialog = statusDialogBuilder.create();
        // A transparent window background lets the rounded layout background show instead of the
        // default dialog frame.
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        statusDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusDialog.dismiss();
                // Closing a status dialog reloads the replies, so the list reflects any change
                // made while the user was deciding.
                loadReplies();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.ixririx.ipjh.R.layout.fragment_event_detail_reply_inquiry, container, false);

        // bindViews must run before setListeners, because setListeners calls loadInquiries, which
        // writes into the bound header views.
        bindViews(rootView);
        setListeners();

        return rootView;
    }

    /**
     * Starts the status check that gates every reply. With no network, or when
     * CommonUtilities.isDeviceCompatible is false, it clears any loading dialog and shows a
     * message instead.
     */
    private void refreshEventStatus(String eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetEventStatusTask(getEventAction, token, eventId, userRole).execute();
                // The flag is cleared only when a task is actually started.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                final String msg = getResources().getString(com.ixririx.ipjh.R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            final String msg = getResources().getString(com.ixririx.ipjh.R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Sends the reply text for the current inquiryId. It uses the same network and compatibility
     * guards as refreshEventStatus, and failures show the matching message dialog.
     */
    public void sendReply(String message) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new AddEventInquiryResponseTask(addInquiryAction, token, inquiryId, message).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                final String msg = getResources().getString(com.ixririx.ipjh.R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            final String msg = getResources().getString(com.ixririx.ipjh.R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Fills the header from the inquiries JSON passed in the arguments, taking the entry whose
     * inquiryId equals the selected one.
     */
    public void loadInquiries() {
        try {
            // An empty JSON string skips parsing. The header then keeps the empty defaults and
            // shows the default photo.
            if (!inquiriesJson.equals("")) {
                inquiriesArray = new JSONArray(inquiriesJson);

                for (int i = 0; i < inquiriesArray.length(); i++) {
                    JSONObject obj = inquiriesArray.getJSONObject(i);

                    currentInquiryId = obj.getInt("inquiryId");
                    // Only a matching entry overwrites the header fields. With duplicate ids the
                    // last match wins, and with no match the fields stay empty.
                    if (inquiryId == currentInquiryId) {
                        updaterName = obj.getString("name");
                        updaterGender = obj.getString("gender");
                        updaterPhoto = obj.getString("photo");
                        updaterMessage = obj.getString("message");
                        updatedTime = obj.getString("createdtime");
                    }

                    loadReplies();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("EventDetailReplyInquiryFragment", e.getMessage());
        }

        // A photo value that is empty or the literal text "null" falls back to a default image.
        // Any gender other than F, including empty, gets the male default.
        if (updaterPhoto.equals("null") || updaterPhoto.equals("")) {
            if (updaterGender.equalsIgnoreCase("M") || !updaterGender.equalsIgnoreCase("F"))
                photoImage.setImageResource(com.ixririx.ipjh.R.drawable.default_photo_male_user);
            else
                photoImage.setImageResource(com.ixririx.ipjh.R.drawable.default_photo_female_user);
        } else {
            photoLoader.displayImage(updaterPhoto, photoImage);
        }
        updaterText.setText(updaterName);
        // Converts the server time format to the display format, which only turns the dashes of
        // the date part into spaces.
        updatedDateText.setText(com.ixririx.ipjh.utils.DateUtils.convertDateFormat("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy, hh:mm a", updatedTime));
        // The message passes through CommonUtilities.encodeSecureValue before display, the same
        // step the reply rows use.
        updateDescText.setText(CommonUtilities.encodeSecureValue(updaterMessage));
    }

    /**
     * Looks up every view the fragment touches and applies the reply-box rules that depend on the
     * arguments and on canReply.
     */
    public void bindViews(View vw) {
        hostNameText = vw.findViewById(com.ixririx.ipjh.R.id.tv_host_name);
        backButton = vw.findViewById(com.ixririx.ipjh.R.id.img_navigate_back);
        replyLayout = vw.findViewById(com.ixririx.ipjh.R.id.ll_reply);
        updateTopLayout = vw.findViewById(com.ixririx.ipjh.R.id.ll_update_top);
        replyInquiryLayout = vw.findViewById(com.ixririx.ipjh.R.id.ll_reply_inquiry);
        noRepliesLayout = vw.findViewById(com.ixririx.ipjh.R.id.rl_no_reply);

        photoImage = vw.findViewById(com.ixririx.ipjh.R.id.img_photo);
        submitButton = vw.findViewById(com.ixririx.ipjh.R.id.img_submit);
        updaterText = vw.findViewById(com.ixririx.ipjh.R.id.tv_updater);
        updatedDateText = vw.findViewById(com.ixririx.ipjh.R.id.tv_updated_datetime);
        updateDescText = vw.findViewById(com.ixririx.ipjh.R.id.tv_update_desc);
        replyEdit = vw.findViewById(com.ixririx.ipjh.R.id.edt_reply);
        replyCharCountText = vw.findViewById(com.ixririx.ipjh.R.id.tv_reply_char_count);
        noRepliesText = vw.findViewById(com.ixririx.ipjh.R.id.tv_no_replies);

        replyScroll = vw.findViewById(com.ixririx.ipjh.R.id.sv_reply_inquiry);
        replyBox = vw.findViewById(com.ixririx.ipjh.R.id.ll_replybox);
        replyRecycler = vw.findViewById(com.ixririx.ipjh.R.id.rv_reply);
        parentReplyLayout = vw.findViewById(com.ixririx.ipjh.R.id.ll_parent_reply);

        // Each reload sets a new adapter instead of changing item sizes, so the recycler's own
        // size is treated as fixed.
        replyRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        replyRecycler.setLayoutManager(layoutManager);

        hostNameText.setText(getResources().getString(com.ixririx.ipjh.R.string.txt_inquiry));

        // hideReplyBox removes the box entirely. Otherwise a user without reply permission sees
        // the box disabled with a grey send icon.
        if (hideReplyBox) {
            replyBox.setVisibility(View.GONE);
        } else {
            if (!canReply) {
                replyBox.setEnabled(false);
                replyEdit.setEnabled(false);
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(com.ixririx.ipjh.R.drawable.icn_commentsent_grey);
            }
        }
    }

    /**
     * Starts GetEventInquiryRepliesTask for the current inquiryId. Without network or a compatible
     * device it clears the CommonUtilities loading dialog and shows a message dialog.
     */
    public void loadReplies() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetEventInquiryRepliesTask(getRepliesAction, token, inquiryId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                final String msg = getResources().getString(com.ixririx.ipjh.R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            final String msg = getResources().getString(com.ixririx.ipjh.R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view. Any view attached to the
     * fragment's window will do.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Besides wiring the listeners, this fills the header and starts the first reply load through
     * loadInquiries, so it must follow bindViews.
     */
    public void setListeners() {
        loadInquiries();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the fragment back stack instead of finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Both outer layouts hide the keyboard when touched while they hold focus. Returning false
        // leaves the touch to children and scrolling.
        replyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        parentReplyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Submit does not send directly: it first fetches the event status, and
                // GetEventStatusTask decides whether sendReply runs.
                refreshEventStatus(eventId);
            }
        });
        replyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus in the reply field also hides the keyboard.
                if (!hasFocus) hideKeyboard(v);
            }
        });
        replyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 500 on each change, so 42 typed characters
                // display "42 / 500".
                replyCharCountText.setText(String.valueOf(s.length()) + " / 500");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Binds each reply map to a list_single_inquiry row. It reads the keys name, gender, photo,
     * message and createdtime written by GetEventInquiryRepliesTask.
     */
    public class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.ViewHolder> {
        private ArrayList<HashMap<String, Object>> replyList = new ArrayList<>();

        public ReplyAdapter(ArrayList<HashMap<String, Object>> data) {
            // The adapter keeps the list it was given, so later changes to that list object show
            // up after a notify.
            this.replyList = data;
            Log.d("EventDetailReplyInquiryFragment", "replyList: " + replyList.size() + replyList);
        }

        @Override
        public int getItemCount() {
            return replyList.size();
        }

        @Override
        public void onBindViewHolder(ReplyAdapter.ViewHolder holder, int position) {
            String name = (String) replyList.get(position).get("name"), gender = (String) replyList.get(position).get("gender"),
                    photo = (String) replyList.get(position).get("photo"), message = (String) replyList.get(position).get("message"),
                    dateTime = (String) replyList.get(position).get("createdtime");
            // Converts the server time format to the display format, which only turns the date
            // dashes into spaces.
            String dateTimeForm = com.ixririx.ipjh.utils.DateUtils.convertDateFormat("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy, hh:mm a", dateTime);

            // Both roles get the same row setup: the sender row shows the name, the formatted time
            // and a photo fetched by DownloadProfilePhoto, and the separate time row is hidden.
            if (isAdmin) {
                holder.timeLayout.setVisibility(View.GONE);
                holder.senderLayout.setVisibility(View.VISIBLE);
                holder.senderName.setText(name);
                holder.datetimeText.setText(dateTimeForm);
                // A new DownloadProfilePhoto runs on every bind, including when a recycled row is
                // rebound while scrolling.
                new DownloadProfilePhoto(photo, gender, holder.senderProgress, holder.senderPhoto).execute();
            } else {
                holder.timeLayout.setVisibility(View.GONE);
                holder.senderLayout.setVisibility(View.VISIBLE);
                holder.senderName.setText(name);
                holder.datetimeText.setText(dateTimeForm);
                new DownloadProfilePhoto(photo, gender, holder.senderProgress, holder.senderPhoto).execute();
            }
            // The reply body uses the inquiry text view of the shared row layout, and the layout's
            // own reply line is hidden.
            holder.inquiryText.setText(CommonUtilities.encodeSecureValue(message));
            holder.replyText.setVisibility(View.GONE);
        }

        @Override
        public ReplyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated without attaching, because the RecyclerView adds them itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(com.ixririx.ipjh.R.layout.list_single_inquiry, parent, false);
            ReplyAdapter.ViewHolder vh = new ReplyAdapter.ViewHolder(v);
            return vh;
        }

        /**
         * Caches the row views so binding does not search the layout again. Some fields are looked
         * up here but not read by onBindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout inquiryLayout, senderLayout, timeLayout;
            TextView senderName, inquiryText, datetimeText, datetimeText2, replyText;
            CircleImageView senderPhoto;
            ProgressBar senderProgress;

            public ViewHolder(View v) {
                super(v);

                inquiryLayout = v.findViewById(com.ixririx.ipjh.R.id.ll_inquiry);
                senderLayout = v.findViewById(com.ixririx.ipjh.R.id.ll_sender);
                timeLayout = v.findViewById(com.ixririx.ipjh.R.id.ll_time);

                senderProgress = v.findViewById(com.ixririx.ipjh.R.id.pb_sender_photo);
                senderPhoto = v.findViewById(com.ixririx.ipjh.R.id.iv_sender_photo);
                senderName = v.findViewById(com.ixririx.ipjh.R.id.tv_sender_name);
                inquiryText = v.findViewById(com.ixririx.ipjh.R.id.tv_inquiry);
                datetimeText = v.findViewById(com.ixririx.ipjh.R.id.tv_inquiry_datetime);
                datetimeText2 = v.findViewById(com.ixririx.ipjh.R.id.tv_inquiry_datetime2);
                replyText = v.findViewById(com.ixririx.ipjh.R.id.tv_reply);
            }
        }
    }

    /**
     * Fetches the replies for one inquiry, turns each JSON object into a map in doInBackground,
     * then shows the list or the empty state.
     */
    private class GetEventInquiryRepliesTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action, token;
        private final int inquiryId;

        GetEventInquiryRepliesTask(String action, String token, int inquiryId) {
            this.webService = new WebService();
            this.action = action;
            this.token = token;
            this.inquiryId = inquiryId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The keys are written into the shared request field, overwriting the values of any
            // earlier call that used the same keys.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iInquiryId", inquiryId);
            request.put("sRequestType", "GET");

            response = webService.invokeProjectService(request);
            // A response without a success entry throws here and not inside the JSON try block.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == getRepliesAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // The shared list is replaced only after a successful response, so a failed
                        // reload keeps the previous replies in memory while the view switches to
                        // the empty state.
                        ArrayList<HashMap<String, Object>> loaded = new ArrayList<>();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject temp = dataArray.getJSONObject(i);

                            // These values are also copied into fragment fields, so after the loop
                            // those fields hold the last reply.
                            replyName = temp.getString("name");
                            replyGender = temp.getString("gender");
                            replyPhoto = temp.getString("photo");
                            replyMessage = temp.getString("message");
                            replyCreatedTime = temp.getString("createdtime");

                            HashMap<String, Object> hMap = new HashMap<>();
                            hMap.put("name", replyName);
                            hMap.put("gender", replyGender);
                            hMap.put("photo", replyPhoto);
                            hMap.put("message", replyMessage);
                            hMap.put("createdtime", replyCreatedTime);

                            loaded.add(hMap);
                        }
                        replies = loaded;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventDetailReplyInquiryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void args) {
            super.onPostExecute(args);

            progressDialog.dismiss();

            // isAdded guards the view updates, so a task that finishes after the fragment is
            // detached only dismisses its dialog.
            if (isAdded()) {
                if (success) {
                    replyRecycler.setVisibility(View.VISIBLE);
                    noRepliesLayout.setVisibility(View.GONE);

                    // The reply box is hidden while the last status check found the event
                    // happening or cancelled, and shown otherwise. Before any status check both
                    // flags are false.
                    if (isHappening || isCancelled || isCancelled)
                        replyBox.setVisibility(View.GONE);
                    else
                        replyBox.setVisibility(View.VISIBLE);

                    replyAdapter = new ReplyAdapter(replies);
                    // Positions the list on its last reply; with 3 replies this is position 2, and
                    // an empty list asks for position -1.
                    replyRecycler.scrollToPosition(replies.size() - 1);
                    replyAdapter.notifyDataSetChanged();
                    replyRecycler.setAdapter(replyAdapter);

                    // Posted so the scroll runs after the new adapter has been laid out, bringing
                    // the outer ScrollView to the bottom.
                    replyScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            replyScroll.smoothScrollTo(0, replyScroll.getBottom());
                        }
                    });

                } else {
                    // A failed request shows the no-replies layout in place of the list.
                    replyRecycler.setVisibility(View.GONE);
                    noRepliesLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            // A transparent window background leaves only the custom loading view visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The custom layout is set after show because the dialog builds its default content
            // when it is first shown. Setting it earlier would be overwritten.
            progressDialog.setContentView(com.ixririx.ipjh.R.layout.loading_indicator_view);
        }
    }

    /**
     * Posts one reply for one inquiry and reloads the list when the server accepts it.
     */
    private class AddEventInquiryResponseTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action, token;
        private final int inquiryId;
        private final String encodedMessage;

        AddEventInquiryResponseTask(String action, String token, int inquiryId, String message) {
            this.webService = new WebService();
            this.action = action;
            this.token = token;
            this.inquiryId = inquiryId;
            // The message is transformed by CommonUtilities.transformSecureValue once, on the
            // calling thread, when the task is built.
            this.encodedMessage = CommonUtilities.transformSecureValue(message);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iInquiryId", inquiryId);
            request.put("sMessage", encodedMessage);
            request.put("sRequestType", "GET");

            response = webService.invokeProjectService(request);
            // A failed post is only logged. The text stays in the box so the user can try again.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void args) {
            super.onPostExecute(args);

            // Closes the loading dialog opened in onPreExecute through CommonUtilities.
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                if (success) {
                    // Clearing the box after a successful post also resets the character counter
                    // through the text watcher. The reply list is then reloaded so the new reply
                    // appears.
                    if (!replyEdit.getText().toString().equalsIgnoreCase(""))
                        replyEdit.setText("");
                    loadReplies();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(com.ixririx.ipjh.R.string.loading_progress));
        }
    }

    /**
     * Fetches the event detail and, on the main thread, works out whether the event is expired,
     * cancelled, happening or open for registration. That result decides whether the pending reply
     * is sent.
     */
    private class GetEventStatusTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action, token, type, eventId;

        GetEventStatusTask(String action, String token, String eventId, String type) {
            this.webService = new WebService();
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            request.put("sAction", action);
            request.put("sToken", token);
            // The user's role goes out as sType, so residents and admins may receive different
            // event details.
            request.put("iEventId", eventId);
            request.put("sType", type);

            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            // A response without an error entry throws here, just as a missing success entry does.
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == getEventAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // Each element holds a Detail JSON string. Every detail overwrites the
                        // same fields, so the last detail of the last element wins. If the array
                        // is empty, the fields keep the values of an earlier check.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject temp = dataArray.getJSONObject(i);
                            JSONArray tempNews = new JSONArray(temp.get("Detail").toString());

                            for (int j = 0; j < tempNews.length(); j++) {
                                JSONObject detail = tempNews.getJSONObject(j);

                                eventStatus = detail.getString("eventStatus");
                                eventType = detail.getString("eventType");
                                eventStartDate = detail.getString("eventStartDate");
                                eventStartTime = detail.getString("eventStartTime");
                                eventEndDate = detail.getString("eventEndDate");
                                eventEndTime = detail.getString("eventEndTime");
                                regRequired = detail.getString("requiredReg");
                                regStartDate = detail.getString("regStart");
                                regEndDate = detail.getString("regEnd");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventDetailReplyInquiryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void args) {
            super.onPostExecute(args);

            CommonUtilities.dismissProgressDialog();
            Log.d("EventDetailReplyInquiryFragment", "status: " + success);

            if (success) {
                try {
                    // sdf reads dates alone and gives midnight of that day. sdf2 reads the date
                    // and time joined by a comma, the same format as the strings built below.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH), sdf2 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                    // Every date starts as the current time, so a value that is empty or unparsed
                    // stays as roughly now.
                    Date currentTime = new Date(), eventStart = new Date(), eventEnd = new Date(), currentDate = new Date(), regStart = new Date(), regEnd = new Date(), eventEndDateTime = new Date();
                    // An empty end date falls back to the start date, so a one-day event's end is
                    // its start date joined with the end time.
                    String startDateTime = eventStartDate + ", " + eventStartTime, endDateTime = (eventEndDate.isEmpty() ? eventStartDate : eventEndDate) + ", " + eventEndTime;

                    // The first parse failure skips the remaining parses, and those dates keep
                    // their current-time defaults.
                    try {
                        eventStart = sdf.parse(eventStartDate);
                        if (!eventEndDate.isEmpty()) eventEnd = sdf.parse(eventEndDate);
                        if (!regStartDate.isEmpty()) regStart = sdf.parse(regStartDate);
                        if (!regEndDate.isEmpty()) regEnd = sdf.parse(regEndDate);
                        if (!eventStartTime.isEmpty()) currentDate = sdf2.parse(startDateTime);
                        if (!eventEndTime.isEmpty()) eventEndDateTime = sdf2.parse(endDateTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Only an eventType of RECURRING, in any case, marks the event recurring; a
                    // requiredReg of Y marks registration as required.
                    if (eventType.equalsIgnoreCase("RECURRING"))
                        isRecurring = true;
                    else
                        isRecurring = false;

                    if (regRequired.equalsIgnoreCase("Y"))
                        isRegRequired = true;
                    else
                        isRegRequired = false;

                    // Taken after all the defaults are set, so a defaulted date is slightly
                    // earlier than currentTime. For example, an empty end time makes
                    // eventEndDateTime earlier, so a non-recurring event is treated as not
                    // happening.
                    currentTime = new Date();
                    if (eventStatus.equalsIgnoreCase("A")) {
                        isActive = true;
                        isExpired = false;
                        isCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isExpired = true;
                        isActive = false;
                        isCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isCancelled = true;
                        isActive = false;
                        isExpired = false;
                    }

                    // Expired and cancelled events show their dialog; the rest of the decision,
                    // including sending the reply, happens only for active events.
                    if (isExpired) {
                        showStatusDialog("EXPIRED");
                    } else if (isCancelled) {
                        showStatusDialog("CANCELLED");
                    } else if (isActive) {
                        // Recurring events are compared by date only. Non-recurring events are
                        // compared using the combined start and end date-times.
                        if (isRecurring) {
                            // RECURRING
                            if (((currentTime.compareTo(eventStart) > 0) || (currentTime.compareTo(eventStart) == 0)) && (currentTime.compareTo(eventEnd) < 0) || (currentTime.compareTo(eventEnd) == 0))
                                isHappening = true;
                            else
                                isHappening = false;
                        } else {
                            // NON RECURRING
                            if (((currentTime.compareTo(currentDate) > 0) || (currentTime.compareTo(currentDate) == 0)) && ((currentTime.compareTo(eventEndDateTime) < 0) || (currentTime.compareTo(eventEndDateTime) == 0)))
                                isHappening = true;
                            else
                                isHappening = false;
                        }

                        // regEnd is midnight of the registration end date, so registration counts
                        // as closed from the start of that day. An empty regEnd stays near now and
                        // is treated as closed too.
                        if (isRegRequired) {
                            // REQUIRED REGISTRATION
                            if (currentTime.compareTo(regEnd) > 0)
                                isRegClosed = true;
                            else
                                isRegClosed = false;
                        } else {
                            // NO REQUIRED REGISTRATION
                            isRegClosed = false;
                        }

                        Log.d("EventDetailReplyInquiryFragment", "Response click: \n" + "isEventExpired[" + isExpired + "]\n" + "isEventCancelled[" + isCancelled + "]\n"
                                + "isEventHappening[" + isHappening + "]\n" + "isRegClosed[" + isRegClosed + "]");

                        if (isExpired) {
                            showStatusDialog("EXPIRED");
                        } else if (isCancelled) {
                            showStatusDialog("CANCELLED");
                        } else {
                            // A happening event blocks the reply with the started dialog.
                            // Otherwise any non-empty text is sent, and an empty box only shows a
                            // toast.
                            if (isHappening) {
                                showStatusDialog("STARTED");
                            } else {
                                if (!replyEdit.getText().toString().equalsIgnoreCase("")) {
                                    sendReply(replyEdit.getText().toString());
                                } else {
                                    Toast.makeText(getActivity(), "Please fill in compulsory field.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, including a null field left by an empty response, is only
                    // printed, so neither a dialog nor a send follows.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This loading dialog stays up through a successful send, because
            // AddEventInquiryResponseTask only opens another one through the same CommonUtilities
            // call before closing it.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(com.ixririx.ipjh.R.string.loading_progress));
        }
    }
}
