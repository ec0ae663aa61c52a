/*
 * Lists key collection bookings with the PENDING status and lets an approver approve or reject
 * them, one at a time or in bulk. onCreate reads the session token and the approver and feature
 * flags. onCreateView binds the views and starts GetPendingTask, whose rows are appended to
 * bookingList and shown through KeyCollectionPendingAdapter. Bulk selection lives in static fields
 * (selectionMode, selectedBookingIds, selectedCount, allSelected, selectAllCheckBox) that both the
 * fragment's listeners and the adapter's row checkboxes read and write, with ids kept as a
 * comma-terminated string such as "a,b,". Approve and reject both go through updateBookingStatus
 * and updateKcBookingTask; on success a result dialog appears, and its OK button clears the list
 * and selection and fetches the pending list again.
 */
package com.ixririx.ipjh.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * onCreate must run before onCreateView, because the toolbar icon's visibility is chosen from
 * canApprove and keyCollectionEnabled, and those are only set in onCreate.
 */
public class KeyCollectionPendingFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noHistoryLayout;
    private RelativeLayout selectAllLayout, bottomActionLayout;
    private LinearLayout swipeWrapLayout, swipeContainer;
    private ImageButton toolbarIcon, backButton;
    private TextView titleText;
    private KeyCollectionPendingAdapter adapter;
    private ListView listView;
    /**
     * Static, so this state is shared with the adapter's getView and outlives any one instance;
     * selectionMode decides whether rows show a checkbox, and allSelected records that the
     * select-all box filled in the ids.
     */
    public static boolean selectionMode = false, allSelected;
    /**
     * selectedBookingIds holds each selected id followed by a comma, or null when nothing is
     * selected; submittedBookingIds is that list with whitespace and the outer commas removed, in
     * the form sent to the service.
     */
    public static String selectedBookingIds, submittedBookingIds;

    /**
     * Number of checked rows; it is compared with the list size to keep the select-all box in step
     * with the rows.
     */
    public static int selectedCount;
    /**
     * Values of the sAction request parameter for the list fetch and the status update;
     * GetPendingTask compares its own action with getListAction before it parses any data.
     */
    private String getListAction = "getKCAppointments", updateAction = "updtKCBooking";

    private SessionManager sessionManager;

    /**
     * requestParams, response and success are shared by both tasks: each doInBackground overwrites
     * them and each onPostExecute reads success.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean success;

    /**
     * Status sent with the list request, plus the sType values for reject and approve;
     * updateKcBookingTask's switch matches the same literal strings, so only these two values set
     * dialogMessage.
     */
    private String token = "", dialogMessage, pendingStatus = "PENDING", rejectType = "ADMIN_REJECT", approveType = "ADMIN_APPROVE";
    private String userId = "", companyId = "", userType = "";

    /**
     * Array from the last successful fetch; the title count shows its length.
     */
    JSONArray pendingData;

    /**
     * Holds whichever of the result or reason dialog was created last; the button handlers of both
     * dialogs dismiss through this field.
     */
    private AlertDialog dialog;

    Fragment visitorFragment = null;

    int loadedCount = 0;
    Boolean loading = false;
    final int pageSize = 20;
    int pageIndex = 0;

    /**
     * Static so that row checkboxes can tick or untick it when the selection reaches or leaves the
     * full count.
     */
    public static CheckBox selectAllCheckBox;

    private Button positiveButton, negativeButton;
    private String remark;
    /**
     * canApprove comes from the account settings and keyCollectionEnabled from the role table;
     * keyCollectionEnabled stays true when role data isn't loaded.
     */
    private boolean canApprove, keyCollectionEnabled = true;
    private AccountSettingManager accountSettingManager;
    /**
     * Backing list for every adapter this fragment creates; each adapter keeps this same reference
     * as its items, so clearing or appending here is what the list shows after a rebind.
     */
    private ArrayList<HashMap<String,Object>> bookingList = new ArrayList<>();

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        //inflate resources layout
        View view = inflater.inflate(R.layout.fragment_key_collection_history, container, false);

        //toolbar initialized and binding views
        View toolbarMy = view.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbarMy.findViewById(R.id.toolbar_back_btn);
        toolbarIcon = toolbarMy.findViewById(R.id.toolbar_icon);
        // The overflow icon, which enters selection mode, is only offered to approvers who have
        // the feature enabled.
        if (canApprove && keyCollectionEnabled) toolbarIcon.setBackgroundResource(R.drawable.ic_more_vert_white_24dp);
        toolbarIcon.setVisibility(canApprove && keyCollectionEnabled ? View.VISIBLE : View.GONE);
        backButton.setBackgroundResource(R.drawable.ic_chevron_left_white_24dp);
        titleText = (TextView) toolbarMy.findViewById(R.id.toolbar_title);
        titleText.setText(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_pending_approval));

        //binding views
        bindViews(view);
        // a new screen starts with nothing selected
        clearSelection();
        // set onClickListeners
        setupClickListeners();
        // load the pending bookings
        loadPendingBookings();

        setupRefreshListener();

        return view;
    }

    /**
     * Must run before clearSelection and setupClickListeners, which use selectAllCheckBox, the
     * buttons and the layouts found here; because selectAllCheckBox is static, rebinding it here
     * also points the adapter rows at this view's box.
     */
    private void bindViews(@NonNull View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeKcHistory);
        noHistoryLayout = view.findViewById(R.id.ll_no_kc_history);
        swipeWrapLayout = view.findViewById(R.id.ll_wrap_swipe);
        listView = view.findViewById(R.id.lv_kc_history);
        selectAllLayout = view.findViewById(R.id.rl_select_all);
        selectAllCheckBox = view.findViewById(R.id.cb_select_all);
        positiveButton = view.findViewById(R.id.btn_positive);
        negativeButton = view.findViewById(R.id.btn_negative);
        bottomActionLayout = view.findViewById(R.id.just_fill_views);
        swipeContainer = view.findViewById(R.id.ll_swipe_refresh);
    }

    /**
     * Checks connectivity and device compatibility first; if either fails it shows a message
     * dialog and starts no request. Otherwise it fetches the pending list with an empty keyword.
     * The task appends to bookingList, so callers that want a fresh list clear it first, as the
     * refresh and result-dialog paths do.
     */
    private void loadPendingBookings() {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            String message_no_internet_connection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message_no_internet_connection, false);
            return;
        }
        if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.dismissProgressDialog();
            String message_lost_conection_to_host = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showMessageDialog(getActivity(), message_lost_conection_to_host, false);
            return;
        }
        new GetPendingTask(getListAction, token, pendingStatus, "").execute();
        CommonUtilities.pendingLogout = false;
    }

    private void setupRefreshListener() {
        // Pull-to-refresh resets pageIndex, empties bookingList and reloads; on every branch the
        // spinner is switched off once the handler finishes, and progress is shown by the task's
        // loading dialog instead.
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // Check for network connectivity
                    if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                        CommonUtilities.dismissProgressDialog();
                        String message_no_internet_connection = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), message_no_internet_connection, false);
                    } else if (!CommonUtilities.isDeviceCompatible()) {
                        CommonUtilities.dismissProgressDialog();
                        String message_lost_conection_to_host = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message_lost_conection_to_host, false);
                    } else {
                        swipeRefreshLayout.setRefreshing(true);
                        // reset the list and reload it
                        pageIndex = 0;
                        bookingList.clear();
                        // Notifying here empties the visible rows at once, before the new fetch
                        // arrives.
                        if (adapter != null) adapter.notifyDataSetChanged();
                        loadPendingBookings();
                        CommonUtilities.pendingLogout = false;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                }
        );
    }

    /**
     * Resets the shared selection to nothing chosen. If the box was ticked, unticking it fires its
     * listener, which returns early because selectedCount is already 0 and so differs from the
     * list size, unless the list is empty.
     */
    private void clearSelection() {
        selectedBookingIds = null;
        selectedCount = 0;
        allSelected = false;
        selectAllCheckBox.setChecked(false);
    }

    /**
     * Wires the back button, the overflow icon, select-all and the two bulk action buttons; all of
     * them work on the static selection state shared with the adapter rows.
     */
    private void setupClickListeners() {
        // arrow back button
        backButton.setOnClickListener(
                v -> {
                    // A hidden toolbar icon is read as being in selection mode, so back first
                    // leaves selection mode and only pops the fragment when not in it. With one
                    // booking or fewer, or without approval rights, back always pops.
                    if (canApprove && keyCollectionEnabled && toolbarIcon.getVisibility() != View.VISIBLE && bookingList != null && bookingList.size() > 1) {
                        selectionMode = false;
                        clearSelection();
                        toolbarIcon.setVisibility(View.VISIBLE);
                        // Weight 1 gives the list the full height again once the bottom action bar
                        // is hidden.
                        LinearLayout.LayoutParams loading_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        swipeContainer.setLayoutParams(loading_params);
                        bottomActionLayout.setVisibility(View.GONE);
                        selectAllLayout.setVisibility(View.GONE);
                        // Setting the adapter again makes every row rebind, which is how the rows
                        // switch back from checkboxes to approve and reject buttons.
                        listView.setAdapter(adapter);
                    } else {
                        Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
                    }
                }
        );
        // 3 dot button
        toolbarIcon.setOnClickListener(
                v -> {
                    // Enters selection mode; the rows rebind with checkboxes in place of the
                    // approve and reject buttons.
                    selectionMode = true;
                    toolbarIcon.setVisibility(View.GONE);
                    selectAllLayout.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);
                    // Weight 0.9 leaves room under the list for the bottom bar with the bulk
                    // approve and reject buttons.
                    LinearLayout.LayoutParams loading_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.9f);
                    swipeContainer.setLayoutParams(loading_params);
                    bottomActionLayout.setVisibility(View.VISIBLE);
                }
        );
        selectAllCheckBox.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    // Both branches return early when the change came from a row checkbox. A row
                    // that completes the selection ticks this box when selectedCount already
                    // equals the list size, and a row unchecked from a full selection unticks it
                    // when the count is already one lower. Any other change is treated as a tap on
                    // this box and rewrites the ids.
                    if (selectAllCheckBox.isChecked()) {
                        if (selectedCount == bookingList.size()) return;
                        allSelected = true;
                        // Select-all rebuilds the id list from every booking, including rows that
                        // are off screen.
                        StringBuilder ids = new StringBuilder();
                        // For bookings 7 and 9 this builds "7,9,", the same comma-terminated form
                        // that the rows append to.
                        for (HashMap<String, Object> booking : bookingList) ids.append(booking.get("bookingId")).append(",");
                        selectedBookingIds = ids.toString();
                    } else {
                        if (selectedCount != bookingList.size()) return;
                        allSelected = false;
                        selectedBookingIds = null;
                    }
                    // Rows only show the selection when rebound, so the count is set here.
                    selectedCount = allSelected ? bookingList.size() : 0;
                    listView.setAdapter(adapter);
                }
        );
        //positive button
        positiveButton.setOnClickListener(
                v -> {
                    // null is the only "nothing selected" value, because the rows reset an emptied
                    // selection to null rather than to the empty string.
                    if (selectedBookingIds == null) {
                        Toast.makeText(getActivity(), "Please select at least one checkbox to proceed", Toast.LENGTH_SHORT).show();
                    } else {
                        // Whitespace and the outer commas are stripped before sending; for example
                        // "7,9," becomes "7,9", and that text is also shown in the toast.
                        submittedBookingIds = selectedBookingIds.replaceAll("\\s+", "").trim();
                        if (submittedBookingIds.endsWith(",")) submittedBookingIds = submittedBookingIds.substring(0, submittedBookingIds.length() - 1);
                        if (submittedBookingIds.startsWith(",")) {
                            submittedBookingIds = submittedBookingIds.substring(1);
                        }
                        Toast.makeText(getActivity(), submittedBookingIds, Toast.LENGTH_SHORT).show();
                        // Bulk approve sends no remark.
                        updateBookingStatus(submittedBookingIds, approveType, "");
                    }
                }
        );
        //negative button
        negativeButton.setOnClickListener(
                v -> {
                    // Same guard and trimming as approve, but reject goes through the reason
                    // dialog, which sends the request itself.
                    if (selectedBookingIds == null) {
                        Toast.makeText(getActivity(), "Please select at least one checkbox to proceed", Toast.LENGTH_SHORT).show();
                    } else {
                        submittedBookingIds = selectedBookingIds.replaceAll("\\s+", "").trim();
                        if (submittedBookingIds.endsWith(",")) submittedBookingIds = submittedBookingIds.substring(0, submittedBookingIds.length() - 1);
                        if (submittedBookingIds.startsWith(",")) submittedBookingIds = submittedBookingIds.substring(1);
                        showCancelReasonDialog(submittedBookingIds, Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_cancel_reason));
                    }
                }
        );
    }

    //put Array string like bookingId = "a,b,c,d"
    private void updateBookingStatus(String bookingIds, String type, String remark) {
        // Same checks as loadPendingBookings. bookingIds is either a single id from a row button
        // or the trimmed comma list from the bulk buttons; type is ADMIN_APPROVE or ADMIN_REJECT,
        // and remark is empty for approvals.
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            String message_no_internet_connection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message_no_internet_connection, false);
            return;
        }
        if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.dismissProgressDialog();
            String message_lost_conection_to_host = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showMessageDialog(getActivity(), message_lost_conection_to_host, false);
            return;
        }
        // The task reports back only on success, through showResultDialog.
        new updateKcBookingTask(updateAction, token, bookingIds, type, remark).execute();
        CommonUtilities.pendingLogout = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before onCreateView, so the token and both flags are ready when the toolbar and
        // list are set up.
        super.onCreate(savedInstanceState);
        //class obj initialized
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token read here is sent with every request from both tasks.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        canApprove = accountSettingManager.isApprover();

        // The feature flag is only read once menu availability has loaded and the role table has
        // entries; requireNonNull then throws if the table has no NEIGHBOUR_KEY_COLLECTION entry.
        if (CommonUtilities.isMenuAvailabilityLoaded && !CommonUtilities.systemRoleManagers.isEmpty()) {
            keyCollectionEnabled = Objects.requireNonNull(CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION")).isAllowed();
        }

    }

    @SuppressLint("StringFormatInvalid")
    public void showResultDialog(String message) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        LinearLayout llDialog = view.findViewById(R.id.layout_root);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        ImageView iv_icon = view.findViewById(R.id.img_icon);
        // The rounded backgrounds are applied only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llDialog.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            iv_icon.setImageResource(R.drawable.dialog_icon_thick);
            tv_msg.setText(message);
        } catch (Exception e) {
            Log.e("KeyCollectionPendingFragment", "" + e.getMessage());
        }
        dialog = builder.create();
        // A transparent window background lets the layout's own drawable form the visible shape.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btn_ok.setOnClickListener(
                v -> {
                    // The adapter is detached and dropped before bookingList is cleared; the
                    // selection is then cleared, and the new fetch builds a fresh adapter in
                    // GetPendingTask.onPostExecute.
                    dialog.dismiss();
                    // reset the list and reload it
                    pageIndex = 0;
                    listView.setAdapter(null);
                    adapter.notifyDataSetChanged();
                    adapter = null;
                    bookingList.clear();
                    clearSelection();
                    loadPendingBookings();
                }
        );
    }

    @SuppressLint("StringFormatInvalid")
    public void showCancelReasonDialog(String bookingIds, String message) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        LinearLayout llDialog = view.findViewById(R.id.ll_visitor_pass);
        Button btn_btn1, btn_btn2;
        btn_btn1 = view.findViewById(R.id.btn_check_in1);
        btn_btn2 = view.findViewById(R.id.btn_check_in_cancel);
        TextView tv_title = view.findViewById(R.id.tv_title_dialog);
        EditText editText = view.findViewById(R.id.edt_txt_dialog);
        ImageView ivIcon = view.findViewById(R.id.img_icon);
        ImageView ivImgExit = view.findViewById(R.id.img_exit2);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llDialog.setBackgroundResource(R.drawable.common_dialog);
            btn_btn1.setBackgroundResource(R.drawable.common_dialog_button_left);
            btn_btn2.setBackgroundResource(R.drawable.common_dialog_button_right);
        }
        try {
            ivIcon.setVisibility(View.VISIBLE);
            ivImgExit.setVisibility(View.GONE);
            ivIcon.setImageResource(R.drawable.icon_alert);
            btn_btn2.setText(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_continue));
            btn_btn1.setText(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_action_cancel));
            // Centers the title inside its RelativeLayout parent.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_title.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            tv_title.setLayoutParams(layoutParams);
            tv_title.setGravity(Gravity.CENTER_HORIZONTAL);
            tv_title.setText(message);
            // Typing is capped at 100 characters for the remark.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        } catch (Exception e) {
            Log.e("KeyCollectionPendingFragment", "" + e.getMessage());
        }
        dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btn_btn2.setOnClickListener(
                v -> {
                    // The remark is read at the moment of the tap; an empty box sends an empty
                    // string.
                    remark = String.valueOf(editText.getText());
                    updateBookingStatus(bookingIds, rejectType, remark);
                    dialog.dismiss();
                }
        );
        btn_btn1.setOnClickListener(
                v -> dialog.dismiss()
        );
    }

    /******************************************************
     * ASYNCTASK - GET APPOINTMENTs
     ******************************************************/
    public class GetPendingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Parameters of one list request, captured at construction. fetchedBookings collects
         * parsed rows on the background thread, so bookingList itself only changes in
         * onPostExecute on the main thread.
         */
        private final String action;
        private final String token;
        private final String status;
        private final String keyword;
        private final ArrayList<HashMap<String, Object>> fetchedBookings = new ArrayList<>();

        WebService webService = new WebService();

        GetPendingTask(String action, String token, String status, String keyword) {
            this.action = action;
            this.token = token;
            this.status = status;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opened here is closed in onPostExecute, but only while the
            // fragment is still added.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A new RequestParams per request, because the field is shared with
            // updateKcBookingTask.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sStatus", status);
            requestParams.put("sKeyword", keyword);

            response = webService.invokeProjectService(requestParams);

            // The service's success value is read as text, so anything other than "true" (ignoring
            // case) counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action.equals(getListAction)) {
                        // data is parsed from its string form as a JSON array; loadedCount keeps a
                        // running total across fetches.
                        pendingData = new JSONArray(response.get("data").toString());
                        loadedCount = loadedCount + pendingData.length();
                        for (int i = 0; i < pendingData.length(); i++) {
                            JSONObject rawData = pendingData.getJSONObject(i);

                            // Every field is required: a missing key throws JSONException, which
                            // ends the loop, while rows parsed before it stay in fetchedBookings.
                            String bookingId = rawData.getString("bookingId");
                            String date = rawData.getString("date");
                            String status = rawData.getString("status");
                            String residentName = rawData.getString("residentName");
                            String residentMobile = rawData.getString("residentMobile");
                            String unit = rawData.getString("unit");
                            String outstandingAmount = rawData.getString("outstandingAmount");
                            // Each booking becomes a map with these seven string keys, which
                            // getView and the item click read back.
                            HashMap<String, Object> input = new HashMap<>();
                            input.put("bookingId", bookingId);
                            input.put("date", date);
                            input.put("status", status);
                            input.put("residentName", residentName);
                            input.put("residentMobile", residentMobile);
                            input.put("unit", unit);
                            input.put("outstandingAmount", outstandingAmount);
                            fetchedBookings.add(input);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("KeyCollectionPendingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("KeyCollectionPendingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Appends even when the fragment is no longer added, so bookingList grows across
            // fetches until a caller clears it.
            bookingList.addAll(fetchedBookings);

            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (success) {
                    String simpleString = getActivity().getResources().getString(R.string.txt_pending_approval);
                    // The count shown is the size of this fetch's array; since every shown load
                    // path starts from an empty bookingList, it matches the number of rows.
                    titleText.setText(simpleString + " (" + pendingData.length() + ")");
                    swipeWrapLayout.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);
                    Log.d("KeyCollectionPendingFragment", "onPostExecute: " + String.valueOf(pendingData.length()));

                    try {
                        if(getActivity() != null) {
                            // Here the overflow icon needs at least two bookings, while onResume
                            // shows it for one.
                            if (bookingList != null && bookingList.size() > 1 && canApprove && keyCollectionEnabled) {
                                toolbarIcon.setVisibility(View.VISIBLE);
                            }
                            // Each successful fetch makes a new adapter wrapping the same
                            // bookingList; the empty from and to arrays leave all binding to
                            // getView.
                            adapter = new KeyCollectionPendingAdapter(getActivity(), bookingList, R.layout.list_item_collections, new String[]{}, new int[]{});
                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            // Tapping a row opens KeyCollectionVisitorFragment with the booking id
                            // and resident name. It is added on top while this fragment is hidden,
                            // not replaced, and the back stack entry makes back return here.
                            listView.setOnItemClickListener((parent, view, position, id) -> {
                                @SuppressWarnings("unchecked")
                                final HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
                                // Open the visitor fragment for the selected booking
                                final String bookingId = (String) item.get("bookingId");
                                String residentName = (String) item.get("residentName");
                                visitorFragment = new KeyCollectionVisitorFragment();

                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                Bundle args = new Bundle();
                                args.putString("bundle_bookingId", bookingId);
                                args.putString("bundle_residentName", residentName);
                                args.putString("FRAGMENT_FROM", "KeyCollectionPendingFragment");
                                visitorFragment.setArguments(args);
                                fm.beginTransaction()
                                        .add(R.id.frame_container, visitorFragment)
                                        .hide(KeyCollectionPendingFragment.this)
                                        .addToBackStack("KeyCollectionPendingFragment")
                                        .commit();
                            });
                        }
                    } catch (Exception e) {
                        Log.e("KeyCollectionPendingFragment", "onPostExecute:  Error:" + e.getMessage());
                    }
                    loading = false;
                } else {
                    Log.d("KeyCollectionPendingFragment", "onPostExecute: " + String.valueOf(loadedCount));
                    // On failure the empty-state layout replaces the list area, and the title
                    // loses its count.
                    swipeWrapLayout.setVisibility(View.GONE);
                    noHistoryLayout.setVisibility(View.VISIBLE);
                    titleText.setText(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_pending_approval));
                }
            }
        }
    }

    public class updateKcBookingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fields for one status update; bookingIds is sent as arrBookingId in its comma-separated
         * form, such as "7,9".
         */
        private final String action;
        private final String token;
        private final String bookingIds;
        private final String type;
        private final String remark;

        WebService webService = new WebService();

        updateKcBookingTask(String action, String token, String bookingIds, String type, String remark) {
            this.action = action;
            this.token = token;
            this.bookingIds = bookingIds;
            this.type = type;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("arrBookingId", bookingIds);
            requestParams.put("sType", type);
            requestParams.put("sRemark", remark);

            response = webService.invokeProjectService(requestParams);

            // Same success parsing as the list task; the whole response is logged either way.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                Log.d("KeyCollectionPendingFragment", "Status update success");
            } else {
                Log.e("KeyCollectionPendingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (success) {
                    // Picks the message from the sType that was sent; Html.fromHtml turns the
                    // <br/> into a line break between the heading and the detail text.
                    switch (type) {
                        case "ADMIN_APPROVE":
                            dialogMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.success) + "</b>" + "<br/>" + getResources().getString(R.string.txt_apt_approved)));
                            break;
                        case "ADMIN_REJECT":
                            dialogMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.txt_rejected) + "</b>" + "<br/>" + getResources().getString(R.string.txt_apt_declined)));
                            break;
                    }
                    // Broadcasts a calendar refresh with show_progress false, then shows the
                    // result dialog, whose OK reloads this list.
                    Intent intent = new Intent("com.ixririx.ipjh.refresh_calendar");
                    intent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(intent);
                    showResultDialog(dialogMessage);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Recomputes the toolbar icon on every resume. It is shown for approvers with the feature
        // on and at least one loaded booking, and hidden otherwise; this also overrides the
        // VISIBLE that onStop sets without conditions.
        super.onResume();
        if (canApprove && keyCollectionEnabled && !bookingList.isEmpty()) {
            toolbarIcon.setBackgroundResource(R.drawable.ic_more_vert_white_24dp);
            toolbarIcon.setVisibility(View.VISIBLE);
        }
        else
            toolbarIcon.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        Log.d("KeyCollectionPendingFragment", "onStopBack: ");
        // Leaving the screen ends selection mode and clears the selection, restoring the
        // full-height list and hiding both bulk bars, so a return starts outside selection mode.
        super.onStop();
        selectionMode = false;
        clearSelection();
        toolbarIcon.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams loading_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        swipeContainer.setLayoutParams(loading_params);
        bottomActionLayout.setVisibility(View.GONE);
        selectAllLayout.setVisibility(View.GONE);
        // Setting the adapter again makes the rows rebind without checkboxes.
        listView.setAdapter(adapter);
    }

    /******************************************************
     * ADAPTER - LIST BOOKINGS
     ******************************************************/
    @SuppressWarnings("unchecked")
    public class KeyCollectionPendingAdapter extends SimpleAdapter {

        /**
         * context supplies the reject prompt's string. items is the very list passed in
         * (bookingList), so its size is the total that selectedCount is compared with.
         */
        private final Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public LayoutInflater inflater = null;

        private KeyCollectionPendingAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                                            int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast relies on the caller passing an ArrayList of HashMaps, as GetPendingTask
            // does.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @SuppressLint("SetTextI18n")
        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // a recycled row reuses its holder, and every row is bound again on each call
            final ViewHolder holder = convertView == null ? new ViewHolder() : (ViewHolder) convertView.getTag();
            if (holder != null) {
                try {
                    if (vi == null) vi = inflater.inflate(R.layout.list_item_collections, null);
                    // Locate the views in list_item_collections.xml
                    holder.dateText = vi.findViewById(R.id.tv_date);
                    holder.unitText = vi.findViewById(R.id.tv_block_unit);
                    holder.nameText = vi.findViewById(R.id.tv_name);
                    holder.statusText = vi.findViewById(R.id.tv_status);
                    holder.approveRejectLayout = vi.findViewById(R.id.ll_approve_reject);
                    holder.approveButton = vi.findViewById(R.id.img_approve);
                    holder.rejectButton = vi.findViewById(R.id.img_reject);
                    holder.statusLayout = vi.findViewById(R.id.ll_status);
                    holder.selectLayout = vi.findViewById(R.id.rl_selective);
                    holder.selectCheckBox = vi.findViewById(R.id.cb_select);


                    vi.setTag(holder);
                    HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                    final String date = (String) item.get("date");
                    String unit = (String) item.get("unit");
                    String residentName = (String) item.get("residentName");
                    final String status = (String) item.get("status");
                    final String bookingId = (String) item.get("bookingId");

                    holder.statusLayout.setVisibility(View.GONE);
                    // Row controls follow three cases: a checkbox in selection mode for approvers;
                    // approve and reject buttons for approvers with the feature on; neither
                    // otherwise. The status area is always hidden.
                    if (selectionMode && canApprove) {
                        holder.approveRejectLayout.setVisibility(View.GONE);
                        holder.selectLayout.setVisibility(View.VISIBLE);

                    } else if (canApprove && keyCollectionEnabled){
                        holder.selectLayout.setVisibility(View.GONE);
                        holder.approveRejectLayout.setVisibility(View.VISIBLE);

                    } else {
                        holder.selectLayout.setVisibility(View.GONE);
                        holder.approveRejectLayout.setVisibility(View.GONE);
                    }

                    // Row approve and reject send just this booking's id and leave the bulk
                    // selection alone.
                    holder.approveButton.setOnClickListener(
                            view -> updateBookingStatus(bookingId, "ADMIN_APPROVE", "")
                    );

                    holder.rejectButton.setOnClickListener(
                            view -> showCancelReasonDialog(bookingId, context.getResources().getString(R.string.txt_cancel_reason))
                    );

                    // Capture date into TextView
                    if (date != null) {
                        // The literal text "null" and empty text both show as a dash; a missing
                        // key skips setting the text at all.
                        if (date.equals("null") || TextUtils.isEmpty(date)) {
                            holder.dateText.setText("-");
                        } else {
                            holder.dateText.setText(date);
                        }
                    }
                    // Capture unit into TextView
                    if (unit != null) {
                        if (unit.equals("null") || TextUtils.isEmpty(unit)) {
                            holder.unitText.setText("-");
                        } else {
                            holder.unitText.setText(unit);
                        }
                    }
                    // Capture resident name into TextView
                    if (residentName != null) {
                        if (residentName.equals("null") || TextUtils.isEmpty(residentName)) {
                            holder.nameText.setText("-");
                        } else {
                            holder.nameText.setText(residentName);
                        }
                    }

                    // booking id entry in the comma-separated selection
                    final String bookingKey = bookingId + ",";
                    // The checkbox shows whether this row's id is selected. The old listener is
                    // removed first, so binding changes neither the ids nor the count.
                    holder.selectCheckBox.setOnCheckedChangeListener(null);
                    // Both strings get a leading comma so an id cannot match inside a longer one:
                    // with ids "112,5," and key "12,", the string ",112,5," does not contain
                    // ",12,".
                    holder.selectCheckBox.setChecked(selectedBookingIds != null && ("," + selectedBookingIds).contains("," + bookingKey));
                    holder.selectCheckBox.setOnCheckedChangeListener(
                            (buttonView, isChecked) -> {
                                // Checking appends the key and counts up. When the count reaches
                                // items.size(), the select-all box is ticked, and its listener
                                // returns early because the count already matches.
                                if (holder.selectCheckBox.isChecked()) {
                                    if (selectedBookingIds == null){
                                        selectedCount++;
                                        selectedBookingIds = bookingKey ;
                                        if (selectedCount != items.size()) return;
                                    } else {
                                        selectedBookingIds = selectedBookingIds + (selectedBookingIds.endsWith(",") ? bookingKey : ",");
                                        selectedCount++;
                                        if (selectedCount != items.size()) return;
                                    }
                                    selectAllCheckBox.setChecked(true);
                                } else {
                                    // Unchecking counts down, then removes the key by replacing
                                    // ",key," with one comma and dropping the added leading comma:
                                    // with ids "7,9,12," and key "9,", ",7,9,12," becomes ",7,12,"
                                    // and then "7,12,".
                                    if (selectedBookingIds == null) return;
                                    selectedCount--;
                                    if (("," + selectedBookingIds).contains("," + bookingKey)) {
                                        selectedBookingIds = ("," + selectedBookingIds).replace("," + bookingKey, ",").substring(1);
                                    }

                                    // An emptied selection goes back to null, which is the value
                                    // the bulk buttons test for.
                                    if (selectedBookingIds.equals("")) {
                                        selectedBookingIds = null;
                                    }
                                    // Unticking select-all from here reaches its listener with the
                                    // count already below the list size, so it returns without
                                    // clearing the ids.
                                    selectAllCheckBox.setChecked(false);
                                }
                            }
                    );

                } catch (Exception e) {
                    Log.e("KeyCollectionPendingFragment", "Error Message: " + e.getMessage());
                }
            }

            return vi;
        }

        /**
         * View references cached as the row's tag; getView reassigns every field on each bind.
         */
        private class ViewHolder {
            TextView dateText;
            TextView unitText;
            TextView nameText;
            TextView statusText;
            RelativeLayout selectLayout;
            LinearLayout approveRejectLayout;
            LinearLayout statusLayout;
            ImageButton approveButton;
            ImageButton rejectButton;
            CheckBox selectCheckBox;
        }

    }
}
