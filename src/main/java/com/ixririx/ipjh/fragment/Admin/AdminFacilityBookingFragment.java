/*
 * An admin screen that lists facility bookings page by page, searches them by keyword, and lets
 * the user approve or decline pending ones. loadBookings checks connectivity and starts a
 * GetFacilitiesTask. That task calls the web service off the main thread and turns each JSON
 * booking into a map. Its post step then appends those maps to bookingList and either builds the
 * adapter on the first page or refreshes it. Each row drawn by the adapter wires its approve and
 * decline buttons to dialogs that call updateBookingStatus, and a successful update reloads the
 * list from the first page. Both tasks write the shared requestParams, response and isSuccess
 * fields in their background step, and their post step reads isSuccess from there.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AdminFacilityBookingFragment extends Fragment {
    Fragment currentFragment = null;

    /**
     * Result of the latest web service call: the background step of a task writes these fields and
     * the task's post step reads isSuccess.
     */
    HashMap<String, Object> response;
    Boolean isSuccess;
    String errorMessage;

    /**
     * JSON rows of the most recently fetched booking page; the post step also logs its length on a
     * first-page load.
     */
    JSONArray bookingsArray;
    /**
     * Scratch fields overwritten for each booking in the parse loop before their values are copied
     * into that booking's map.
     */
    private String facilityId, facilityName, facilityType, facilityIcon, bookingStatus, bookingRemark, bookingDate, residentName, unit;
    private int bookingId;
    private String latestTime;
    /**
     * Action names sent as sAction; getBookingAction is also compared in doInBackground to decide
     * whether the response rows are parsed.
     */
    private String getBookingAction = "getFacilityBookings", updateBookingAction = "updtBookingStatus";
    /**
     * One params object reused by both tasks; each request puts its own keys onto it just before
     * the service call.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Backing list for the adapter. The adapter keeps this same list instance, so clearing or
     * appending here and then calling notifyDataSetChanged changes the rows shown.
     */
    ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
    /**
     * Filled from the session in onCreate only when the user is logged in; otherwise they stay
     * empty strings and the empty token is sent.
     */
    private String companyId = "", userId = "", token = "";
    private Boolean isSessionValid = false;

    SessionManager sessionManager;

    private TextView toolbarTitle, noBookingText;
    private ImageView toolbarIcon;
    private EditText searchInput;
    private LinearLayout facilityLayout;
    private RelativeLayout noBookingLayout;

    private AccountSettingManager accountSettingManager;
    private AlertDialog dialog;

    /**
     * Caller name read from the FRAGMENT_FROM argument; stays empty when the fragment has no
     * arguments.
     */
    private String fragmentFrom = "";
    ListView listView;
    CustomAdminFacilityAdapter adapter;

    /**
     * Rows per page. Scrolling only asks for another page when the row count is an exact multiple
     * of this value.
     */
    final int pageSize = 20;
    /**
     * pageOffset is the row offset sent as iLastId for the next request; previousTotalCount is the
     * list size after the last successful load and gates the scroll trigger.
     */
    int pageOffset = 0, previousTotalCount;
    /**
     * True while a scroll-triggered page request is outstanding, so repeated scroll events start
     * one request at a time.
     */
    Boolean isLoadingMore = false;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set to false in onCreate when the role check denies booking management; getView then
     * disables every row's approve and decline buttons.
     */
    private boolean canManageBookings = true;

    /**
     * Builds the list screen, wires keyboard hiding, search on Enter and load-on-scroll, then
     * starts the first page load. It relies on onCreate having already set the token and
     * canManageBookings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_admin_facility_booking, container, false);

        toolbarTitle = (TextView)rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_manage_facility_booking));

        toolbarIcon = (ImageButton)rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);
        ImageButton backBtn = (ImageButton)rootView.findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns to whatever fragment is below this one on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Keeps the soft keyboard closed when the screen opens, even though the search box is the
        // first input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInput = (EditText)rootView.findViewById(R.id.edt_input_search);
        listView = (ListView) rootView.findViewById(R.id.lv_facilities);
        facilityLayout = (LinearLayout)rootView.findViewById(R.id.ll_facility);

        noBookingLayout = (RelativeLayout)rootView.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView)rootView.findViewById(R.id.tv_no_booking);

        // loadBookings reads its keyword from this box, so emptying it first makes the initial
        // load unfiltered.
        if(!searchInput.getText().toString().equals("")){
            searchInput.setText("");
        }

        // Leaving the search box hides the keyboard.
        searchInput.setOnFocusChangeListener((view, b) -> {
            if(!b) {
                hideKeyboard(view);
            }
        });

        // Touching the facility area while it has focus hides the keyboard; returning false lets
        // the touch reach other handlers.
        facilityLayout.setOnTouchListener((view, motionEvent) -> {
            if (view.hasFocus()) {
                hideKeyboard(view);
            }
            return false;
        });

        // Only Enter on key down starts a search; every other key returns false, so normal typing
        // goes through to the box.
        searchInput.setOnKeyListener((view, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // A search reloads from the first page with the typed keyword, and
                        // returning true consumes the Enter key.
                        pageOffset = 0;
                        loadBookings(pageOffset, pageSize);
                        hideKeyboard(view);
                        return true;
                    }
                }
            }
            return false;
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state (start, fling, stop) hides the keyboard.
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only when the last row is visible, the list overflows the
                // screen, nothing was added since the last load, and the row count is a whole
                // number of pages. Example: the first page gives 20 rows, so previousTotalCount is
                // 20; scrolling to row 20 passes 20 >= 20 and 20 % 20 == 0, and offset 20 is
                // requested. If that page brings 13 rows, the total is 33, 33 % 20 != 0, and no
                // further page is asked for.
                if (previousTotalCount >= totalItemCount && totalItemCount > visibleItemCount && (firstVisibleItem+visibleItemCount == totalItemCount) && totalItemCount != 0 && totalItemCount % pageSize == 0) {
                    // The flag is set before the request starts and set back to false in the post
                    // step of a successful load.
                    if(isLoadingMore == false){
                        isLoadingMore = true;
                        pageOffset += pageSize;
                        loadBookings(pageOffset, pageSize);
                    }
                }
            }
        });

        // First load at the current pageOffset, which is 0 for a new fragment.
        loadBookings(pageOffset, pageSize);

        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        sessionManager = new SessionManager(getActivity());
        // Token, company and user ids are copied only for a logged-in session.
        if(sessionManager.isLoggedIn()){
            isSessionValid = true;

            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();

            this.token = user.get("token");
            this.companyId = user.get("companyid");
            this.userId = user.get("userid");

        }

        Bundle args = this.getArguments();
        if (args != null) {
            fragmentFrom = args.getString("FRAGMENT_FROM");
            Log.d("AdminFacilityBookingFragment", "bundle: " + args);
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();

        // Booking actions stay enabled unless menu availability has been loaded, the role table
        // has entries, and its manage-booking entry reports not allowed.
        if (CommonUtilities.isMenuAvailabilityLoaded
                && !CommonUtilities.systemRoleManagers.isEmpty()
                && !CommonUtilities.systemRoleManagers.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
            canManageBookings = false;
        }
    }

    /**
     * lastId is the row offset (pageOffset) and nbRow the page size, which becomes the task's
     * count. The keyword is taken from the search box at call time. With no network it shows the
     * no-internet message, and when the device check fails it shows the lost-connection message.
     * Both paths close any open progress dialog first.
     */
    public void loadBookings(int lastId, int nbRow) {
        String msg;
        String keyword = searchInput.getText().toString();

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The list is emptied before a first-page request; later pages are appended to it.
                if (lastId == 0) {
                    bookingList.clear();
                    // The adapter is null until the first successful load; when it exists,
                    // notifying it makes the list show empty while the new request runs.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // The task copies its arguments into final fields, so later changes to pageOffset
                // or the search box do not affect a request already started.
                new GetFacilitiesTask(getBookingAction, token,lastId, nbRow, keyword).execute();
                // Clears the shared pendingLogout flag each time a request is started.
                CommonUtilities.pendingLogout = false;
                return;
            }
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.lost_connection_to_host);
        } else {
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
        }
        // Reached only when no request was started; the message dialog explains why.
        CommonUtilities.showMessageDialog(getActivity(), msg, false);
    }

    /**
     * Hides the soft keyboard for the window that holds the given view, so any view on the screen
     * can be passed in.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sends a status change for one booking: the approve dialog passes "A" with an empty remark,
     * and the decline dialog passes "R" with the typed reason. It uses the same connectivity and
     * device checks, with the same messages, as loadBookings.
     */
    public void updateBookingStatus(String status, int bookingId, String remark) {
        String msg;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new UpdateBookingTask(updateBookingAction, token, bookingId, status, remark).execute();
                CommonUtilities.pendingLogout = false;
                return;
            }
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.lost_connection_to_host);
        } else {
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
        }
        CommonUtilities.showMessageDialog(getActivity(), msg, false);
    }

    /**
     * Non-cancelable yes/no dialog; yes approves the booking whose id was captured when the row's
     * button was bound.
     */
    private void showApproveDialog(final int bookingId){
        View approveDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder approveDialogBuilder = new AlertDialog.Builder(getActivity());
        approveDialogBuilder.setView(approveDialogView);
        approveDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout)approveDialogView.findViewById(R.id.layout_root);
        Button btnNegative = (Button)approveDialogView.findViewById(R.id.btn_negative);
        Button btnPositive = (Button)approveDialogView.findViewById(R.id.btn_positive);
        TextView tvMsg = (TextView)approveDialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView)approveDialogView.findViewById(R.id.img_icon);

        //Set button design depend on os version
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // A failure while setting the text or icon is only logged, and the dialog is still shown.
        try{
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            tvMsg.setText(getResources().getString(R.string.txt_approve_booking));
        } catch(Exception e){
            Log.e("AdminFacilityBookingFragment", "" + e.getMessage());
        }

        // The dialog is kept in the shared field so the button listeners can dismiss it; the
        // transparent window background lets the layout's own background drawable show instead of
        // the default frame.
        dialog = approveDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update request starts before the dialog closes; its post step reloads the
                // list on success.
                updateBookingStatus("A", bookingId, "");
                dialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Non-cancelable dialog that declines a booking only when a reason has been typed; the reason
     * is sent as the booking remark.
     */
    private void showDeclineDialog(final int bookingId){
        View declineDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_decline_booking, null);
        AlertDialog.Builder declineDialogBuilder = new AlertDialog.Builder(getActivity());
        declineDialogBuilder.setView(declineDialogView);
        declineDialogBuilder.setCancelable(false);

        Button btnPositive = (Button)declineDialogView.findViewById(R.id.btn_positive);
        Button btnNegative = (Button)declineDialogView.findViewById(R.id.btn_negative);
        TextView tvMsg = (TextView)declineDialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView)declineDialogView.findViewById(R.id.img_icon);
        EditText edtReason = (EditText)declineDialogView.findViewById(R.id.edt_reason);
        LinearLayout layoutRoot = (LinearLayout)declineDialogView.findViewById(R.id.layout_root);

        //Set button design depend on os version
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_decline_booking));
        } catch(Exception e){
            Log.e("AdminFacilityBookingFragment", "" + e.getMessage());
        }

        dialog = declineDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any error from an earlier attempt before checking the reason again.
                edtReason.setError(null);
                String reason = edtReason.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // A decline reason is required.
                if (TextUtils.isEmpty(reason)) {
                    edtReason.setError(getString(R.string.error_field_required));
                    focusView = edtReason;
                    cancel = true;
                }

                // With an empty reason the dialog stays open and focus moves to the reason box, so
                // the user can type and press yes again.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Declined bookings are sent with status "R" and the typed reason.
                    updateBookingStatus("R", bookingId, reason);
                    dialog.dismiss();
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches one page of bookings. Rows are built into loadedList on the background thread and
     * merged into bookingList only in onPostExecute on the main thread, where the adapter reads
     * them.
     */
    private class GetFacilitiesTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, keyword;
        private final int lastId, count;
        /**
         * Rows parsed by this task alone, kept apart from bookingList until the post step appends
         * them.
         */
        private final ArrayList<HashMap<String, Object>> loadedList = new ArrayList<>();

        GetFacilitiesTask(String action, String token, int lastId, int count, String keyword) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.count = count;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opens before the background step runs and is closed at the start
            // of onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The request carries the action, the session token, the page offset as iLastId and
            // the search text as sKeyword.
            requestParams.put("sAction", action);

            requestParams.put("sToken", token);

            requestParams.put("iLastId", lastId);

            requestParams.put("sKeyword", keyword);

            response = webService.invokeProjectService(requestParams);
            // parseBoolean yields true only for the text "true" in any case, so any other value of
            // success goes down the failure path.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));
            if (isSuccess) {
                try {
                    // Only the booking-list action has its data parsed into rows.
                    if (action == getBookingAction) {
                        bookingsArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < bookingsArray.length(); i++) {
                            JSONObject obj = bookingsArray.getJSONObject(i);

                            // getInt and getString throw JSONException when a key is missing. The
                            // catch below then ends the loop, and the rows added before that point
                            // are kept.
                            bookingId = obj.getInt("bookingid");
                            facilityId = obj.getString("facilityid");
                            bookingStatus = obj.getString("bookingstatus");
                            bookingRemark = obj.getString("bookingremark");
                            bookingDate = obj.getString("bookingdate");
                            facilityName = obj.getString("facilityname");
                            facilityType = obj.getString("facilitytype");
                            facilityIcon = obj.getString("facilityicon");
                            residentName = obj.getString("residentname");
                            unit = obj.getString("unit");

                            latestTime = obj.getString("latesttime");

                            // slot arrives as a JSON string and is parsed into an array; its
                            // length becomes slotcount.
                            JSONArray slotArr = new JSONArray(obj.getString("slot"));

                            HashMap<String, Object> bookingMap = new HashMap<>();
                            // The id is stored as text; the row click and getView turn it back
                            // into an int with Integer.parseInt.
                            bookingMap.put("bookingid", Integer.toString(bookingId));
                            bookingMap.put("facilityid", facilityId);
                            bookingMap.put("bookingstatus", bookingStatus);
                            bookingMap.put("bookingremark", bookingRemark);
                            bookingMap.put("bookingdate", bookingDate);
                            bookingMap.put("facilityname", facilityName);
                            bookingMap.put("facilitytype", facilityType);

                            // The icon is fetched synchronously here on the background thread.
                            // When the URL is empty or the literal text "null", bm stays null and
                            // getView falls back to an icon chosen by facility type.
                            Bitmap bm = null;
                            if(!facilityIcon.equals("null") && !facilityIcon.equals("")) {
                                bm = imageLoader.loadImageSync(facilityIcon);
                            }

                            bookingMap.put("urlfacilityicon", facilityIcon);
                            bookingMap.put("bitmapfacilityicon", bm);
                            bookingMap.put("residentname", residentName);
                            bookingMap.put("unit", unit);
                            bookingMap.put("latesttime", latestTime);
                            bookingMap.put("slot", slotArr);
                            // Stored as text; getView appends "..." to the shown time when this
                            // count is above 1.
                            bookingMap.put("slotcount", Integer.toString(slotArr.length()));

                            loadedList.add(bookingMap);
                        }
                    }
                } catch (JSONException e) {
                    // isSuccess stays true, so rows parsed before the error are still appended and
                    // shown.
                    e.printStackTrace();
                    Log.d("AdminFacilityBookingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AdminFacilityBookingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // Success shows the list even if the page is empty, appends this page and refreshes or
            // creates the adapter.
            if (isSuccess) {
                listView.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);
                bookingList.addAll(loadedList);
                // The first page gets a new adapter over bookingList and the click listener; later
                // pages only notify the existing adapter.
                if (lastId == 0) {
                    Log.d("Robin", String.valueOf(bookingsArray.length()));
                    try {
                        // Empty from/to arrays leave SimpleAdapter nothing to bind itself; getView
                        // fills every row.
                        adapter = new CustomAdminFacilityAdapter(getActivity(), bookingList, R.layout.list_single_facility_admin, new String[]{}, new int[]{});
                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            // Open the booking details
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // getItem returns the booking map held in bookingList at that
                                // position.
                                HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(i);

                                int bookingId = Integer.parseInt(map.get("bookingid").toString());
                                int facilityId = Integer.parseInt(map.get("facilityid").toString());

                                String bookingStatus = (String) map.get("bookingstatus");
                                String bookingRemark = (String) map.get("bookingremark");
                                String bookingDate = (String) map.get("bookingdate");
                                String facilityName = (String) map.get("facilityname");
                                String facilityType = (String) map.get("facilitytype");
                                String facilityIcon = (String) map.get("urlfacilityicon");
                                String residentName = (String) map.get("residentname");
                                String unit = (String) map.get("unit");
                                String latestTime = (String) map.get("latesttime");
                                JSONArray slotArr = (JSONArray) map.get("slot");
                                // The details screen receives only the booking id and this
                                // fragment's name.
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", "AdminFacilityBookingFragment");
                                bundle.putInt("bookingid", bookingId);

                                Fragment detailsFragment = new AdminFacilityBookingDetailsFragment();
                                detailsFragment.setArguments(bundle);
                                // This fragment is hidden rather than replaced, so popping the
                                // back stack shows the same list with its rows and scroll position
                                // still in place.
                                getActivity().getSupportFragmentManager().beginTransaction().hide(AdminFacilityBookingFragment.this).add(R.id.frame_container, detailsFragment).addToBackStack("AdminFacilityBookingFragment").commit();
                            }
                        });
                    } catch (Exception e) {
                        Log.e("AdminFacilityBookingFragment", "Error :" + e.getMessage());
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Re-arms the scroll trigger and records the new list size that the next scroll
                // check compares against.
                isLoadingMore = false;
                previousTotalCount = bookingList.size();
            } else if (lastId == 0) {
                listView.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);
                // A non-empty keyword shows the no-result text; otherwise the plain no-booking
                // text is shown.
                if(!keyword.equals("")){
                    noBookingText.setText(getResources().getString(R.string.txt_no_result_found));
                }else{
                    noBookingText.setText(getResources().getString(R.string.txt_no_booking));
                }
            }
        }
    }

    /**
     * Sends one status change for a booking and reloads the list when the server reports success.
     */
    private class UpdateBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, status, remark;
        private final int bookingId;

        UpdateBookingTask(String action, String token,  int bookingId, String status, String remark) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
            this.status = status;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);

            requestParams.put("sToken", token);

            // Booking id, status code and remark are put on the shared params for this request.
            requestParams.put("iBookingId", bookingId);
            requestParams.put("sStatus", status);
            requestParams.put("sRemark", remark);

            response = webService.invokeProjectService(requestParams);
            // Only the success flag is read from the update response.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (isSuccess) {
                // On success the list is reloaded from the first page, so the changed status
                // shows. On failure nothing is reloaded.
                pageOffset = 0;
                loadBookings(pageOffset, pageSize);
            }
        }
    }

    /**
     * Row adapter with its own getView; the inherited SimpleAdapter binding is left empty.
     */
    public class CustomAdminFacilityAdapter extends SimpleAdapter {
        /**
         * Views found once per inflated row and kept as the row's tag, so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            ImageView photo, resultIcon;
            ProgressBar photoProgress;
            TextView residentUnitText, facilityNameText, bookingDateText, bookingTimeText;
            LinearLayout pendingLayout, statusLayout;
            Button approveButton, declineButton;
        }

        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomAdminFacilityAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // Cast of the data list, which is the fragment's bookingList, so items.size() follows
            // that list as pages are added.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            try {
                // A recycled row reuses the holder stored on it as a tag.
                if (vi != null){
                    holder = (ViewHolder) vi.getTag();
                    if(progressBars.size() < items.size() && progressBars.size() == position) {
                        progressBars.add(position, holder.photoProgress);
                    }
                } else{
                    // A new row is inflated and each child view is looked up once into a new
                    // holder.
                    vi = inflater.inflate(R.layout.list_single_facility_admin,null);
                    holder = new ViewHolder();
                    holder.photo = (ImageView) vi.findViewById(R.id.iv_photo);
                    holder.facilityNameText = (TextView) vi.findViewById(R.id.tv_facility_name);
                    holder.bookingDateText = (TextView) vi.findViewById(R.id.tv_booking_date);
                    holder.bookingTimeText = (TextView) vi.findViewById(R.id.tv_booking_time);
                    holder.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    holder.resultIcon = (ImageView)vi.findViewById(R.id.img_result);
                    holder.residentUnitText = (TextView)vi.findViewById(R.id.tv_resname_unitno);
                    holder.pendingLayout = (LinearLayout)vi.findViewById(R.id.ll_pending_approve);
                    holder.statusLayout = (LinearLayout)vi.findViewById(R.id.ll_status);
                    holder.approveButton = (Button)vi.findViewById(R.id.btn_approve);
                    holder.declineButton = (Button)vi.findViewById(R.id.btn_decline);
                    vi.setTag(holder);
                    // Tag the image with its position
                    if(progressBars.size() < items.size()) {
                        holder.photo.setTag(position);
                        progressBars.add(position, holder.photoProgress);
                    }
                }

                // getItem returns the booking map built by GetFacilitiesTask for this position.
                HashMap<String, Object> obj = (HashMap<String, Object>) getItem(position);

                Bitmap photoPic = (Bitmap)obj.get("bitmapfacilityicon");
                final String facilityId = (String)obj.get("facilityid");
                final String facilityType = (String)obj.get("facilitytype");
                String facilityName = (String)obj.get("facilityname");
                String residentName = (String)obj.get("residentname");
                String unit = (String)obj.get("unit");
                final int bookingId = Integer.parseInt(obj.get("bookingid").toString());
                String bookingStatus = (String)obj.get("bookingstatus");
                String bookingDate = (String)obj.get("bookingdate");
                String latestTime = (String)obj.get("latesttime");
                int slotCount = Integer.parseInt(obj.get("slotcount").toString());

                // A downloaded bitmap wins. Without one, an empty or "null" type gets the generic
                // facility icon, and a known type gets its own drawable.
                if(photoPic != null){
                    holder.photo.setImageBitmap(photoPic);
                }else{
                    if(facilityType.equals("null") || facilityType.equals("")){
                        holder.photo.setImageResource(R.drawable.icn_facility);
                    }else{
                        switch (facilityType) {
                            case "BADMINTON":
                                holder.photo.setImageResource(R.drawable.icn_badminton);
                                break;
                            case "SQUASH":
                                holder.photo.setImageResource(R.drawable.icn_squash);
                                break;
                            case "TENNIS":
                                holder.photo.setImageResource(R.drawable.icn_tennis);
                                break;
                            case "BASKETBALL":
                                holder.photo.setImageResource(R.drawable.icn_basketball);
                                break;
                            case "SWIMMING_POOL":
                                holder.photo.setImageResource(R.drawable.icn_pool);
                                break;
                            case "SAUNAS":
                                holder.photo.setImageResource(R.drawable.icn_sauna);
                                break;
                            case "GYM":
                                holder.photo.setImageResource(R.drawable.icn_gymroom);
                                break;
                            case "YOGA_ROOM":
                                holder.photo.setImageResource(R.drawable.icn_yoga);
                                break;
                            case "CHILD_PLAYGROUND":
                                holder.photo.setImageResource(R.drawable.icn_playground);
                                break;
                            case "BARBEQUE_PIT":
                                holder.photo.setImageResource(R.drawable.icn_bbqpit);
                                break;
                            case "LAUNDRY_SERVICE":
                                holder.photo.setImageResource(R.drawable.icn_laundry);
                                break;
                            case "OTHER":
                                holder.photo.setImageResource(R.drawable.icn_facility);
                                break;
                        }
                    }
                }


                final ViewHolder finalHolder = holder;
                // After one second the photo is shown and its progress bar hidden; the handler is
                // created here on the main thread, where getView runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalHolder.photo.setVisibility(View.VISIBLE);
                        finalHolder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);

                // The disabled look and state are set only when management is not allowed;
                // canManageBookings is fixed after onCreate, so every row is treated the same way.
                if(!canManageBookings){
                    holder.approveButton.setEnabled(false);
                    holder.declineButton.setEnabled(false);

                    holder.approveButton.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    holder.declineButton.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));

                    holder.approveButton.setBackgroundResource(R.drawable.button_border_grey);
                    holder.declineButton.setBackgroundResource(R.drawable.button_border_grey);
                }

                // "P" shows the approve and decline buttons. "A" and "AT" show the approve icon,
                // while "R", "C", "T" and "NA" show the decline icon.
                switch(bookingStatus){
                    case "P":
                        holder.pendingLayout.setVisibility(View.VISIBLE);
                        holder.statusLayout.setVisibility(View.GONE);
                        break;
                    case "A":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultIcon.setImageResource(R.drawable.icn_approve);
                        break;
                    case "R":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultIcon.setImageResource(R.drawable.icn_decline);
                        break;
                    case "C":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultIcon.setImageResource(R.drawable.icn_decline);
                        break;
                    case "AT":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultIcon.setImageResource(R.drawable.icn_approve);
                        break;
                    case "T":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultIcon.setImageResource(R.drawable.icn_decline);
                        break;
                    case "NA":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultIcon.setImageResource(R.drawable.icn_decline);
                        break;
                }

                holder.facilityNameText.setText(facilityName);
                holder.bookingDateText.setText(bookingDate);
                // Several slots show the latest time followed by "..."; one slot shows the time
                // alone.
                if(slotCount > 1){
                    holder.bookingTimeText.setText(latestTime + "...");
                }else{
                    holder.bookingTimeText.setText(latestTime);
                }

                // With a unit the line reads name (unit); an empty unit shows the name alone.
                if(!unit.equalsIgnoreCase("")){
                    holder.residentUnitText.setText(residentName + " (" +unit +")");
                }else{
                    holder.residentUnitText.setText(residentName);
                }

                // Listeners are set again on every bind, so a recycled row acts on the booking it
                // currently shows.
                holder.approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showApproveDialog(bookingId);
                    }
                });

                holder.declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeclineDialog(bookingId);
                    }
                });
            }
            catch (Exception e) {
                // Any error while binding is logged, and the row is returned as far as it was
                // filled.
                Log.e("CustomAdminFacilityAdapter", "Error :" + e.getMessage());
            }

            return vi;
        }
    }
}
