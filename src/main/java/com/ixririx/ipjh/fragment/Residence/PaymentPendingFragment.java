/*
 * Shows a paged list of the session user's invoices, fetched from a web service, with an optional
 * status filter and a date range search. onCreate reads the token from the session. onCreateView
 * finds the views, starts the first page request and wires the listeners. Three AsyncTask inner
 * classes share one RequestParams object and the fragment-level response, success, error and
 * dataArray fields, and each one shows and dismisses the same progressDialog. GetMyInvoicesTask
 * appends each page to invoicesList, which backs PaymentAdapter; scrolling to the end of a full
 * page asks for the next offset, while refresh or search clears the list and starts again at
 * offset zero.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class PaymentPendingFragment extends Fragment {

    /**
     * These per-invoice fields are scratch space that GetMyInvoicesTask.doInBackground writes on
     * its worker thread before copying them into a row map. After a load they hold only the last
     * invoice parsed.
     */
    private String invoiceId;
    private String invoiceNo;

    private String description;
    private String balance;
    private String invoiceDate;
    private String dueDate;
    private String status;

    /**
     * buzzedTime keeps the last "buzzedtime" from a buzz response. webInvoice keeps the last
     * "webInvoice" from GetMyInvoiceTask, whose onPostExecute appends it to the viewer URL.
     */
    private String buzzedTime;
    private String webInvoice;
    /**
     * Holds the raw "invoices" value of the group being parsed, so the check against the text
     * "null" can run before the value is parsed as an array.
     */
    private String invoicesJson;

    /**
     * The search button sets these, and onScroll reuses them to fetch later pages while searching
     * is true. The spinner listener also writes filterType, but the search button rebuilds it from
     * the selected item text before it is used.
     */
    private String filterType;
    private String searchFrom;
    private String searchTo;

    /**
     * Kept as a field so the cancel, negative and positive listeners built in
     * showBuzzConfirmDialog can dismiss the dialog they belong to.
     */
    private AlertDialog confirmDialog;
    /**
     * Created in onCreate and shared by all three tasks. If two tasks overlap, the first
     * onPostExecute to run dismisses the dialog while the other task is still working.
     */
    ProgressDialog progressDialog;

    /**
     * The date last chosen in either picker. month is zero-based, as DatePicker delivers it.
     * onCreateDialog(2) opens the end picker at this date and uses it as the minimum date, so the
     * end range follows whatever was picked last.
     */
    private int year, month, day;
    private String monthText;

    private LinearLayout paymentLayout;
    private LinearLayout noSubscriptionLayout;
    private LinearLayout arrowUpLayout, arrowDownLayout, searchLayout;
    private RelativeLayout noPaymentLayout;
    private ListView listView;
    private TextView noPaymentText;
    private ImageView noPaymentImage;

    private EditText firstDateEdit, lastDateEdit;
    private Spinner filterSpinner;
    private Button makePaymentButton, buzzButton, searchButton;
    private SwipeRefreshLayout refreshLayout;

    private SessionManager sessionManager;

    /**
     * Written by the doInBackground of whichever task ran last and read by that task's
     * onPostExecute. Overlapping tasks therefore share these values.
     */
    HashMap<String, Object> response;
    Boolean success;
    String error;

    /**
     * The tasks compare the action they were given against these fields with ==. That holds
     * because the request methods pass in these same String references.
     */
    private String getInvoicesAction = "getMyInvoices2";
    private String getInvoiceAction = "getMyInvoice";
    private String sendBuzzAction = "sendPaymentBuzzToManagement";

    /**
     * These stay empty until onCreate copies them from the session map. A key missing from that
     * map leaves the field null instead.
     */
    private String token = "";
    private String companyId = "";
    private String userId = "";
    private String userType = "";

    /**
     * Taken from the "FRAGMENT_FROM" argument and passed on to InvoiceDetailsFragment as
     * "FRAGMENT_FROM_ROOT".
     */
    private String fromFragment = "";

    JSONArray dataArray;
    JSONArray invoiceArray;

    /**
     * Created once for the fragment. A put replaces any earlier value under the same key, so every
     * call sets its own sAction and sToken again.
     */
    RequestParams request = new RequestParams();

    /**
     * The same list instance is handed to PaymentAdapter. Because of that, addAll followed by
     * notifyDataSetChanged shows new rows without building a new adapter, and clear empties the
     * visible list.
     */
    ArrayList<HashMap<String, Object>> invoicesList = new ArrayList<>();

    /**
     * Index 0 is the placeholder prompt. The drop-down hides it, and the search button treats it
     * as "no filter".
     */
    private String[] filterOptions = null;

    //Payment Adapter
    PaymentAdapter paymentAdapter = null;


    /**
     * Only the search button writes this flag, and it only sets it to true. It decides whether
     * onScroll pages with the search parameters and which empty-state message and image are shown.
     */
    private boolean searching = false;

    /**
     * Used both as the request limit and as the step for lastId. A full page is exactly 100 rows,
     * which is what the totalItemCount % pageSize test in onScroll relies on.
     */
    final int pageSize = 100;
    /**
     * lastId is the offset of the next page to request (0, 100, 200, ...). totalCount adds up the
     * rows received across all responses.
     */
    int lastId = 0;
    int totalCount = 0;

    /**
     * Guards onScroll so it cannot start a second page request while one is in flight.
     */
    Boolean loadingMore = false;

    // listener
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        // Stores the chosen date and writes it into the first date field as "dd <month abbr> yyyy
        // " with a trailing space. toIsoDate later parses that text back.
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            // DatePicker months run from 0 to 11, so month+1 turns them into 1 to 12 before
            // CommonString.toMonthAbbr is called.
            monthText = CommonString.toMonthAbbr(month+1);

            // padTwoDigits turns day 5 into "05". A four-digit year passes through unchanged.
            firstDateEdit.setText(new StringBuilder().append(padTwoDigits(day)).append(" ")
                    .append(monthText).append(" ").append(padTwoDigits(year)).append(" "));

            // The end date field is enabled only after a start date has been chosen.
            lastDateEdit.setEnabled(true);
        }
    };

    /**
     * Writes the same shared year, month and day fields as the start listener, so reopening the
     * end picker starts from the end date just chosen.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            monthText = CommonString.toMonthAbbr(month+1);

            lastDateEdit.setText(new StringBuilder().append(padTwoDigits(day)).append(" ")
                    .append(monthText).append(" ").append(padTwoDigits(year)).append(" "));
        }
    };

    //COnvert to date format that can use for query date range
    public static String toIsoDate(String pDate) {
        // The input pattern must match the text the date listeners write: two-digit day, month
        // abbreviation and four-digit year, for example "05 <abbr> 2024 " becomes "2024-..-05".
        // Both formats use the default locale. A parse failure is printed and the method returns
        // null, and that null then becomes the search value.
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
        String result = null;
        try {
            Date date = inputFormat.parse(pDate);
            result = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Builds a custom confirmation dialog from dialog_common_confirm. Because setCancelable(false)
     * is set, only the two buttons close it, and only the positive button sends the buzz.
     */
    private void showBuzzConfirmDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_confirm, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        ImageView iconImageView = dialogView.findViewById(R.id.img_icon);
        TextView descTextView = dialogView.findViewById(R.id.tv_confirm_desc);
        Button positiveButton = dialogView.findViewById(R.id.btn_positive);
        Button negativeButton = dialogView.findViewById(R.id.btn_negative);

        LinearLayout rootView = dialogView.findViewById(R.id.ll_root);

        // The rounded dialog and button backgrounds are applied only on API 21 and above. Older
        // devices keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_alert));
        descTextView.setText(getString(R.string.txt_buzz_confirm_description));

        confirmDialog = dialogBuilder.create();
        // The window background is made transparent so that only the layout's drawable shows
        // around the content.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                confirmDialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This starts the buzz task asynchronously. The dialog is dismissed straight away,
                // without waiting for the response.
                sendBuzzToManagement();
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Finds every view that setListeners and the tasks use. It must run before setListeners, which
     * dereferences these fields.
     */
    private void initViews(View root) {

        paymentLayout = root.findViewById(R.id.ll_payment);
        noSubscriptionLayout = root.findViewById(R.id.ll_no_subscription);

        listView = root.findViewById(R.id.lv_payment);
        noPaymentLayout = root.findViewById(R.id.rl_no_payment);
        noPaymentText = root.findViewById(R.id.tv_no_payment);
        noPaymentImage = root.findViewById(R.id.img_no_payment);

        makePaymentButton = root.findViewById(R.id.btn_make_payment_now);
        buzzButton = root.findViewById(R.id.btn_buzz_management);

        refreshLayout = root.findViewById(R.id.srl_refresh);

        arrowDownLayout = root.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = root.findViewById(R.id.ll_arrow_up);
        searchLayout = root.findViewById(R.id.ll_search);

        searchButton = root.findViewById(R.id.btn_search);
        filterSpinner = root.findViewById(R.id.spin_filterby);

        firstDateEdit = root.findViewById(R.id.edt_first_date);
        lastDateEdit = root.findViewById(R.id.edt_last_date);

        // The search panel starts collapsed. Only the down arrow shows until it is tapped.
        arrowDownLayout.setVisibility(View.VISIBLE);

        // The first page is requested before the spinner is set up and before setListeners runs in
        // onCreateView. The request runs asynchronously, so its result arrives after the views are ready.
        requestInvoices(lastId,pageSize,"","","");
        setupFilterSpinner();
    }

    /**
     * Fetches one invoice's document link. Like the other two request methods, it first checks the
     * network and then CommonUtilities.isDeviceCompatible. On either failure it dismisses
     * CommonUtilities' progress dialog, not this fragment's, and shows a message.
     */
    private void requestInvoice(String id) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                new GetMyInvoiceTask(getInvoiceAction, token, id).execute();
                // pendingLogout is cleared only on the path that actually starts a request.
                CommonUtilities.pendingLogout = false;
            } else {

                CommonUtilities.dismissProgressDialog();
                String message  = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {

            CommonUtilities.dismissProgressDialog();
            String message  = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * lastId is the row offset and limit is the page size. type is the upper-cased filter text or
     * empty, and filter and filter1 are the ISO start and end dates or empty strings.
     */
    private void requestInvoices(int lastId, int limit, String type, String filter, String filter1) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                new GetMyInvoicesTask(getInvoicesAction, token, type, filter, filter1, lastId, limit).execute();
                CommonUtilities.pendingLogout = false;
            } else {

                CommonUtilities.dismissProgressDialog();
                String message  = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {

            CommonUtilities.dismissProgressDialog();
            String message  = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Left-pads values below 10 with one zero: 7 gives "07" and 12 gives "12".
     */
    private static String padTwoDigits(int number) {
        if (number >= 10) {
            return String.valueOf(number);
        } else {
            return "0" + String.valueOf(number);
        }
    }

    /**
     * Sends the buzz request, with the same network and device checks as the invoice requests.
     */
    private void sendBuzzToManagement() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                new SendBuzzToManagementTask(sendBuzzAction, token).execute();
                CommonUtilities.pendingLogout = false;
            } else {

                CommonUtilities.dismissProgressDialog();
                String message  = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {

            CommonUtilities.dismissProgressDialog();
            String message  = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView. initViews starts the first request right away, and
        // that task's onPreExecute needs this dialog.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read, so the token, company, type and user
        // id come from the session it checks.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("PaymentPendingFragment", "bundle: " + bundle + fromFragment);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initViews runs before setListeners because the listeners attach to the views that
        // initViews looks up.
        View root = inflater.inflate(R.layout.fragment_payment_listing, container, false);
        initViews(root);
        setListeners();

        return root;
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard using the window token of the given view, so any attached view
        // in the fragment will do.
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called directly by the date field click listeners with 1 for the start picker and 2 for the
     * end picker. Any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                try {
                    // The start picker opens at today's date and sets no minimum date.
                    final Calendar calendar = Calendar.getInstance();
                    int yy = calendar.get(Calendar.YEAR);
                    int mm = calendar.get(Calendar.MONTH);
                    int dd = calendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog startDate = new DatePickerDialog(this.getActivity(), firstDateListener, yy, mm, dd);
                    DatePicker startPicker = startDate.getDatePicker();

                    Calendar minCalendar = Calendar.getInstance();
                    return startDate;
                } catch (Exception ex) {
                    // If building the picker throws, it falls back to opening at the shared year,
                    // month and day fields.
                    return new DatePickerDialog(this.getActivity(), firstDateListener, year, month, day);
                }
            case 2:
                try {
                    // get the current date
                    final Calendar calendar = Calendar.getInstance();
                    // The later set(year, month, day) call replaces the year, month and day
                    // fields, so the minimum ends up as the last chosen date at the current time
                    // of day.
                    calendar.add(Calendar.YEAR, year);
                    calendar.add(Calendar.MONTH, month);
                    calendar.add(Calendar.DATE, day);
                    calendar.set(year, month, day);  // starting date

                    // The end picker opens at the last chosen date, and setMinDate stops it from
                    // going earlier than that date.
                    DatePickerDialog endDate = new DatePickerDialog(this.getActivity(), lastDateListener, year, month, day);
                    DatePicker endPicker = endDate.getDatePicker();
                    endPicker.setMinDate(calendar.getTimeInMillis());
                    return endDate;
                } catch (Exception e) {
                    return new DatePickerDialog(this.getActivity(), lastDateListener, year, month, day);
                }
        }
        return null;
    }

    public void setListeners() {

        // Returning false lets the touch continue to normal handling after the keyboard is hidden.
        paymentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Hides the keyboard when the start date field loses focus.
        firstDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // The down and up arrow listeners switch between the collapsed arrow and the expanded
        // search panel.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        // Each click builds a new picker dialog through onCreateDialog.
        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onCreateDialog(1).show();
            }
        });

        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onCreateDialog(2).show();
            }
        });

        // Checks the search inputs, converts the dates to ISO form and reloads the list from
        // offset 0 with the chosen filter.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                searching = true;
                // The visible text of the selected spinner item is used, not its position. The
                // placeholder text maps to an empty filter.
                filterType = filterSpinner.getSelectedItem().toString();

                if (filterType.equalsIgnoreCase(getResources().getString(R.string.txt_filter_by))) {
                    filterType = "";
                }

                firstDateEdit.setError(null);
                lastDateEdit.setError(null);

                searchFrom = firstDateEdit.getText().toString();
                searchTo = lastDateEdit.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // A start date with no end date is rejected. An end date alone passes the check
                // and is sent with an empty start.
                if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                    lastDateEdit.setError(getString(R.string.error_field_required));
                    focusView = lastDateEdit;
                    cancel = true;
                }

                if (!cancel) {

                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);

                    // Only non-empty fields are converted. Empty fields go to the request as empty
                    // strings.
                    if (!searchFrom.equals("")) {
                        searchFrom = toIsoDate(searchFrom);
                    }

                    if (!searchTo.equals("")) {
                        searchTo = toIsoDate(searchTo);
                    }

                    // The selected option's text is sent in capitals.
                    filterType = filterType.toUpperCase();

                    // The list is cleared and the offset reset before the request. Then, when that
                    // task sees lastId 0, it builds a fresh adapter.
                    invoicesList.clear();
                    if (paymentAdapter != null) paymentAdapter.notifyDataSetChanged();
                    lastId = 0;
                    requestInvoices(lastId, pageSize, filterType, searchFrom, searchTo);

                    // The inputs are cleared only after their values have been captured in
                    // searchFrom, searchTo and filterType, which onScroll reuses for later pages.
                    firstDateEdit.setText("");
                    lastDateEdit.setText("");
                    filterSpinner.setSelection(0);

                } else {
                    // There was an error; focus the field with the error.
                    focusView.requestFocus();
                }
            }
        });

        // Pull-to-refresh reloads the first page with no filter or dates. searching is left as it
        // was.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {

                        refreshLayout.setRefreshing(true);
                        invoicesList.clear();
                        if (paymentAdapter != null) paymentAdapter.notifyDataSetChanged();
                        lastId = 0;

                        requestInvoices(lastId, pageSize,"","","");

                        CommonUtilities.pendingLogout = false;
                    } else {

                        CommonUtilities.dismissProgressDialog();
                        String message  = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {

                    CommonUtilities.dismissProgressDialog();
                    String message  = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                // This runs as soon as the task has started, so the swipe indicator stops at once
                // and the progress dialog covers the wait.
                refreshLayout.setRefreshing(false);
            }
        });

        // The buzz button only opens the confirmation dialog. The request itself is sent from its
        // positive button.
        buzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showBuzzConfirmDialog();
            }
        });

        // Loads the next page when the last row comes into view. Any scroll state change hides the
        // keyboard.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Every condition must hold. Take one full page: totalCount and totalItemCount are
                // both 100, the rows overflow the screen, the last row is visible, 100 % 100 == 0
                // and nothing is loading, so the offset 100 is requested. A short page such as 60
                // rows makes the total 160, 160 % 100 is not 0, and paging stops.
                if (totalCount >= totalItemCount && totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount &&
                        totalItemCount != 0 && totalItemCount % pageSize == 0  && !loadingMore) {

                    // loadingMore is set to true here and is cleared when a page request
                    // succeeds, so only one page loads at a time.
                    loadingMore = true;
                    lastId += pageSize;

                    if (searching) {
                        requestInvoices(lastId, pageSize, filterType, searchFrom, searchTo);
                    } else {
                        requestInvoices(lastId, pageSize,"","","");
                    }
                }
            }
        });
    }

    /**
     * Fills the three filter options, sets the text size of the selected view, and hides the
     * placeholder row in the drop-down.
     */
    public void setupFilterSpinner() {

        filterOptions = new String[3];
        filterOptions[0] = getString(R.string.txt_filter_by);
        filterOptions[1] = getString(R.string.txt_pending_filter);
        filterOptions[2] = getString(R.string.txt_paid_filter);

        // Position 0 leaves filterType as it was. Positions 1 and 2 set fixed codes, which the
        // search button then overwrites from the item text.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The dimension is in pixels, so it is applied with COMPLEX_UNIT_PX to keep the
                // size unscaled.
                float textSize = getResources().getDimension(R.dimen.common_font_size);
                if (view != null) {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                if (position == 1) {

                    filterType = "PENDING";
                } else if (position == 2) {

                    filterType = "PAID";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });

        ArrayAdapter<String> filterTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_white_font, filterOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view;

                // The placeholder row becomes a zero-height GONE TextView, so it appears only as
                // the closed spinner's text and never as a choice.
                if (position == 0) {

                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {

                    // A null convertView is passed so that a recycled zero-height placeholder view
                    // is never reused for a real option.
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        filterTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterTypeAdapter);
    }

    /**
     * A SimpleAdapter built with empty from and to arrays. getView binds every field by hand from
     * the row map.
     */
    private class PaymentAdapter extends SimpleAdapter {

        private Context context;
        private ArrayList<HashMap<String, Object>> invoices = new ArrayList<HashMap<String, Object>>();

        public LayoutInflater inflater=null;

        PaymentAdapter(Context ctx, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

            super(ctx, data, resource, from, to);
            context = ctx;
            // This is the same list as the fragment's invoicesList, so changes to it show up after
            // notifyDataSetChanged.
            invoices = (ArrayList) data;

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("PaymentPendingFragment", "invoice list: " + invoices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            try {

                ViewHolder viewHolder;

                // On a new row the layout is inflated and its child views are cached in a
                // ViewHolder tag. Recycled rows reuse that tag.
                if(convertView == null){

                    view = inflater.inflate(R.layout.list_single_payment_new, null);
                    viewHolder = new ViewHolder();

                    viewHolder.monthIcon = (ImageView) view.findViewById(R.id.iv_month);
                    viewHolder.monthText = (TextView) view.findViewById(R.id.tv_month);
                    viewHolder.invoiceDateText = (TextView) view.findViewById(R.id.tv_invoice_date);
                    viewHolder.invoiceNoText = (TextView) view.findViewById(R.id.tv_invoice_no);
                    viewHolder.descriptionText = (TextView) view.findViewById(R.id.tv_description);
                    viewHolder.balanceText = (TextView) view.findViewById(R.id.tv_balance);
                    viewHolder.statusText = (TextView) view.findViewById(R.id.tv_status);

                    view.setTag(viewHolder);

                } else {

                    view = convertView;

                    viewHolder = (ViewHolder)view.getTag();
                }

                // Each item is one of the maps built in GetMyInvoicesTask, with String values
                // under the keys read below.
                HashMap<String, Object> invoice = (HashMap<String, Object>)getItem(position);

                final String id = (String)invoice.get("invoiceId");
                String no = (String)invoice.get("invoiceNo");
                String des = (String)invoice.get("description");
                String bal = (String)invoice.get("balance");
                String date = (String)invoice.get("invoiceDate");
                String due = (String)invoice.get("dueDate");
                String stat = (String)invoice.get("status");

                // The pattern has a trailing space and uses the English locale, so invoiceDate
                // must match it. If parsing fails, month_name stays empty and the raw date is
                // still shown.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM yyyy ", java.util.Locale.ENGLISH);
                java.text.SimpleDateFormat sdf1 = new java.text.SimpleDateFormat("MMM", java.util.Locale.ENGLISH);

                Date convertedDate = new Date();

                String month_name = "";
                try {

                    convertedDate = sdf.parse(date);
                    month_name = sdf1.format(convertedDate).toUpperCase();

                } catch (ParseException e) {

                    e.printStackTrace();
                }

                Log.d("PaymentPendingFragment", "parse date: " + convertedDate);
                Log.d("PaymentPendingFragment", "month text: " + month_name);

                viewHolder.invoiceDateText.setText(date);
                viewHolder.monthText.setText(month_name);
                viewHolder.invoiceNoText.setText(" " + no);
                viewHolder.descriptionText.setText(des);
                // The balance is shown in bold after an "RM" prefix, and the "[date]" placeholder
                // in txt_due_on is replaced with the due date.
                viewHolder.balanceText.setText(Html.fromHtml(getResources().getString(R.string.txt_balance) + " <b>RM" + bal + "</b> " +
                        getResources().getString(R.string.txt_due_on).replace("[date]", due)));

                // Only "Pending" and "Paid" (any case) are handled. Any other status leaves the
                // status text empty and keeps the balance visibility and icon the view already
                // had.
                String status = "";

                if (stat.equalsIgnoreCase("Pending")) {

                    viewHolder.balanceText.setVisibility(View.VISIBLE);
                    viewHolder.monthIcon.setImageResource(R.drawable.shape_circle_month);
                    status = getResources().getString(R.string.txt_status2) + " <font color='#fdb62c'>" + stat + "</font>";

                } else if (stat.equalsIgnoreCase("Paid")) {

                    viewHolder.balanceText.setVisibility(View.GONE);
                    viewHolder.monthIcon.setImageResource(R.drawable.shape_circle_grey);
                    status = getResources().getString(R.string.txt_status2) + " <font color='#999999'>" + stat + "</font>";
                }

                viewHolder.statusText.setText(Html.fromHtml(status));

                // The listener is set again on every bind, so a recycled view always opens the
                // document of the invoice it now shows.
                viewHolder.invoiceNoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        requestInvoice(id);
                    }
                });

                return view;

            } catch (Exception ex) {

                ex.printStackTrace();
            }

            return view;
        }

        private class ViewHolder{

            ImageView monthIcon;

            TextView monthText;
            TextView invoiceDateText;
            TextView invoiceNoText;
            TextView descriptionText;
            TextView balanceText;
            TextView statusText;
        }
    }

    /**
     * Loads one page of invoices. The query values are copied into final fields at construction,
     * so a later search cannot change a request that is already running.
     */
    private class GetMyInvoicesTask extends AsyncTask<Void, Void, Void> {


        WebService webService = new WebService();

        private final String invoicesAction;
        private final String token;
        private final String filterType;
        private final String searchFrom;
        private final String searchTo;
        private final int lastId;
        private final int limit;
        /**
         * Each task gathers its own rows and hands them over only in onPostExecute on the main
         * thread.
         */
        private final ArrayList<HashMap<String, Object>> pageList = new ArrayList<>();

        GetMyInvoicesTask(String action, String token, String filterType, String searchFrom, String searchTo, int lastId, int limit){

            this.invoicesAction = action;
            this.token = token;
            this.filterType = filterType;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.lastId = lastId;
            this.limit = limit;

        }

        @Override
        protected Void doInBackground(Void... params) {

            // request is a single RequestParams shared by all three tasks. Keys set by an earlier
            // call, such as sType or iInvoiceId, may still be present when a different action is
            // sent.
            request.put("sAction", invoicesAction);
            request.put("sToken", token);
            request.put("sType", filterType);
            request.put("sSearchFrom", searchFrom);
            request.put("sSearchTo", searchTo);
            request.put("iLastId", lastId);
            request.put("iLimit", limit);

            // The call blocks this worker thread. The response map must contain "success" and
            // "error", because both are read with toString.
            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    if (invoicesAction == getInvoicesAction) {

                        // "data" is an array of groups, and each group carries an "invoices"
                        // array.
                        dataArray = new JSONArray(response.get("data").toString());
                        // totalCount adds up the number of invoices from every response in
                        // onPostExecute. It is never reset on refresh or search, so it keeps
                        // growing for the life of the fragment.

                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject result = dataArray.getJSONObject(i);

                            // The server returns a group with no invoices as the text "null"
                            // rather than as an empty array, which is why this is a string
                            // comparison. invoicesJson keeps the value from the last group only.
                            invoicesJson = result.getString("invoices");

                            if (!invoicesJson.equalsIgnoreCase("null")) {

                                // Each invoice becomes a map keyed by the names that
                                // PaymentAdapter.getView reads.
                                invoiceArray = new JSONArray(result.get("invoices").toString());

                                for (int j = 0; j < invoiceArray.length(); j++) {

                                    JSONObject invoice = invoiceArray.getJSONObject(j);

                                    invoiceId = invoice.getString("invoiceId");
                                    invoiceNo = invoice.getString("invoiceNo");
                                    description = invoice.getString("description");
                                    balance = invoice.getString("balance");
                                    invoiceDate = invoice.getString("invoiceDate");
                                    dueDate = invoice.getString("dueDate");
                                    status = invoice.getString("status");

                                    HashMap<String, Object> map = new HashMap<String, Object>();

                                    map.put("invoiceId", invoiceId);
                                    map.put("invoiceNo", invoiceNo);
                                    map.put("description", description);
                                    map.put("balance", balance);
                                    map.put("invoiceDate", invoiceDate);
                                    map.put("dueDate", dueDate);
                                    map.put("status", status);

                                    pageList.add(map);

                                }

                                Log.d("PaymentPendingFragment", "Invoice List" + pageList);

                            }

                        }

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("PaymentPendingFragment", "Fail to catch json data. ");
                }

            } else {

                Log.e("PaymentPendingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            progressDialog.dismiss();
            // A failed response leaves loadingMore true, so scrolling does not request further
            // pages after a failure.
            loadingMore = !success;
            // The page is appended and counted before the isAdded check, so the list grows even if
            // the fragment has been detached.
            invoicesList.addAll(pageList);
            totalCount += pageList.size();

            Log.d("PaymentPendingFragment", "status: " + success);

            if (isAdded()) {

                if (success) {

                    // The list is shown whenever any invoices have been loaded.
                    if (!invoicesList.isEmpty()) {

                        refreshLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        noPaymentLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);

                        try {

                            // This is the task's own lastId, not the fragment's. The adapter is
                            // created only for the first page, and later pages just notify the
                            // existing adapter.
                            if (lastId == 0) {

                                paymentAdapter = new PaymentAdapter(getActivity(),
                                        invoicesList,
                                        R.layout.list_single_payment_new,
                                        new String[]{},
                                        new int[]{});

                                listView.setAdapter(paymentAdapter);
                            }

                            paymentAdapter.notifyDataSetChanged();

                            // Reattached after every successful page. A tap opens
                            // InvoiceDetailsFragment for that row's id and status.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    searchLayout.setVisibility(View.GONE);
                                    arrowDownLayout.setVisibility(View.VISIBLE);

                                    HashMap<String, Object> invoiceData = (HashMap<String, Object>) paymentAdapter.getItem(position);

                                    String invoiceId = (String) invoiceData.get("invoiceId");
                                    String status = (String) invoiceData.get("status");
                                    Bundle b = new Bundle();

                                    b.putString("FRAGMENT_FROM", "PaymentPendingFragment");
                                    b.putString("FRAGMENT_FROM_ROOT", fromFragment);
                                    b.putString("invoiceId", invoiceId);
                                    b.putString("invoiceStatus", status);

                                    Fragment mContent = new InvoiceDetailsFragment();
                                    mContent.setArguments(b);

                                    // The parent fragment is hidden, not replaced, and the details
                                    // fragment is added to frame_container on the back stack, so
                                    // pressing back shows the list again.
                                    getActivity().getSupportFragmentManager().beginTransaction().hide(getParentFragment())
                                            .add(R.id.frame_container, mContent).addToBackStack("PaymentPendingFragment").commit();
                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {

                        // A successful response with no rows at all shows the empty state. Its
                        // image and message depend on whether a search was ever run.
                        listView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);
                        noPaymentLayout.setVisibility(View.VISIBLE);

                        if (!searching) {

                            noPaymentImage.setImageResource(R.drawable.icn_question_grey);
                            noPaymentText.setText(getResources().getString(R.string.txt_no_invoice_yet));
                        } else {

                            noPaymentImage.setImageResource(R.drawable.ic_questiongrey);
                            noPaymentText.setText(getResources().getString(R.string.txt_no_invoice_found_msg));
                        }
                    }
                }
                else {
                    // A failure after rows have already arrived is shown as "no more payments" in
                    // a toast, and the list stays as it is.
                    if (totalCount != 0){
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_payment), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // A failure with nothing loaded shows the same empty state as an empty
                        // success.
                        listView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);
                        noPaymentLayout.setVisibility(View.VISIBLE);

                        if (!searching) {

                            noPaymentImage.setImageResource(R.drawable.icn_question_grey);
                            noPaymentText.setText(getResources().getString(R.string.txt_no_invoice_yet));
                        } else {

                            noPaymentImage.setImageResource(R.drawable.ic_questiongrey);
                            noPaymentText.setText(getResources().getString(R.string.txt_no_invoice_found_msg));
                        }
                    }
                }
            }
        }

        /**
         * The dialog is made non-cancelable and transparent, and is shown before setContentView so
         * that its content is replaced by loading_indicator_view.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Looks up one invoice's "webInvoice" link and opens it in an external viewer.
     */
    private class GetMyInvoiceTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String invoiceAction;
        private final String token;
        private final String invoiceId;

        GetMyInvoiceTask(String action, String token, String invoiceId){

            this.invoiceAction = action;
            this.token = token;
            this.invoiceId = invoiceId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            request.put("sAction", invoiceAction);
            request.put("sToken", token);
            // This adds iInvoiceId to the shared request, on top of any paging keys left by
            // earlier calls.
            request.put("iInvoiceId", invoiceId);

            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    if (invoiceAction == getInvoiceAction) {

                        dataArray = new JSONArray(response.get("data").toString());

                        // If several objects come back, only the last one's webInvoice is kept.
                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject result = dataArray.getJSONObject(i);

                            webInvoice = result.getString("webInvoice");
                        }

                        Log.d("PaymentPendingFragment", "Url: " + webInvoice);

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("PaymentPendingFragment", "Fail to catch json data. ");
                }

            } else {

                Log.e("PaymentPendingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            progressDialog.dismiss();

            if (success) {

                try {

                    // webInvoice is appended to the viewer URL without encoding, and an
                    // ACTION_VIEW intent opens it. Nothing happens when the request failed.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://drive.google.com/viewerng/viewer?embedded=true&url=" + webInvoice));
                    getActivity().startActivity(i);

                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Sends the buzz action with only the token set on the shared request.
     */
    private class SendBuzzToManagementTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String buzzAction;
        private final String token;

        SendBuzzToManagementTask(String action, String token){

            this.buzzAction = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {

            request.put("sAction", buzzAction);
            request.put("sToken", token);

            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    if (buzzAction == sendBuzzAction) {

                        dataArray = new JSONArray(response.get("data").toString());

                        // If several entries come back, only the last "buzzedtime" is kept.
                        for (int i = 0; i < dataArray.length(); i++){

                            JSONObject buzz = dataArray.getJSONObject(i);

                            buzzedTime = buzz.getString("buzzedtime");
                        }

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("PaymentPendingFragment", "Fail to catch json data. ");
                }

            } else {

                Log.e("PaymentPendingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Dismisses the progress dialog; the success branch does nothing else.
         */
        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            progressDialog.dismiss();

            if (success) {


            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

}
