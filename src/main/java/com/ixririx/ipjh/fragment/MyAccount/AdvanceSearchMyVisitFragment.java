/*
 * Runs an advanced search over the signed-in user's visits, filtered by a keyword and a date
 * range, and shows the matches in a paged list. The user picks both dates in date picker dialogs,
 * which fill the fields in a day, month-abbreviation and year form; performSearch checks that both
 * are filled, converts them to yyyy-MM-dd and resets the paging state. loadVisitors checks the
 * network and device, then starts a GetVisitors task that posts the query with the session token
 * and adds the returned rows to visitList. Scrolling to the bottom of a full page requests the
 * next page of 20. Tapping a row opens that visit's detail fragment on top of this one.
 */
package com.ixririx.ipjh.fragment.MyAccount;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.MyVisitsAdapter;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class AdvanceSearchMyVisitFragment extends Fragment {
    // Private Parameter for Date Picker
    private int pickerYear;
    /**
     * Year, month and day from whichever picker was confirmed last. Both listeners write to these
     * fields, and the last-date picker opens on them and uses them as its minimum date.
     */
    private int pickerMonth;
    private int pickerDay;
    private String monthText;
    /**
     * The keyword and the converted dates of the current search, kept so scroll-triggered pages
     * repeat the same query.
     */
    private String keyword, firstDate, lastDate;
    private SessionManager sessionManager;
    ProgressDialog progressDialog;
    /**
     * Read from the session in onCreate; the token goes with every request as sToken.
     */
    private String token = "", userId = "", companyId = "";

    private Button searchButton;
    private EditText firstDateField, lastDateField, searchInput;
    private TextView messageText;
    private LinearLayout messageLayout, searchLayout;
    private ImageButton backButton;
    private ListView listView;

    HashMap<String, Object> response;
    boolean success;
    /**
     * Replaced with a new instance on every background run, so no parameters carry over between
     * pages.
     */
    RequestParams request = new RequestParams();
    JSONArray dataArray;
    String networkMessage;
    MyVisitsAdapter visitsAdapter;

    // set visitor list
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<>();

    // Pagination
    final int pageSize = 20;
    /**
     * Offset of the next page, 0 for a new search and raised by 20 for each scroll-triggered page.
     */
    int lastId = 0;
    /**
     * Set when a page request starts from scrolling and cleared in onPostExecute once a page
     * loads, so repeated scroll events at the bottom do not start duplicate requests.
     */
    Boolean loading = false;
    /**
     * Running count of rows received for the current search, added to on the background thread and
     * reset to 0 by performSearch.
     */
    int totalCount;


    // Pads a number below 10 with a leading zero
    private static String padTwoDigits(int number) {
        // For example, 7 becomes "07" and 12 stays "12"; a four-digit year passes through
        // unchanged.
        if (number < 10) {
            return "0" + String.valueOf(number);
        } else {
            return String.valueOf(number);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declare Progress Dialog
        progressDialog = new ProgressDialog(getActivity());

        //Get Current Data from session
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read, so the token, user and company ids come from a
        // logged-in session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advance_search, container, false);
        //Declare element in layout
        listView = (ListView) view.findViewById(R.id.listview);
        firstDateField = (EditText) view.findViewById(R.id.edt_first_date);
        lastDateField = (EditText) view.findViewById(R.id.edt_last_date);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        backButton = (ImageButton) view.findViewById(R.id.ib_navigate_back);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard as soon as the search box loses focus.
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        searchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false, so the touch is not consumed and the layout's normal touch
                // handling still runs.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        //Navigate Back
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go back
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //Click On First Date Field to Load The Date Picker
        firstDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1 builds the first-date picker and id 2 the last-date picker; see
                // createDatePicker.
                createDatePicker(1).show();
            }
        });

        //Click On Last Date Field to Load The Date Picker
        lastDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(2).show();
            }
        });

        //Click On Search Button
        searchButton = (Button) view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hides the keyboard from whichever view holds focus before searching; any
                    // exception in the click is logged, not thrown.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                    }
                    performSearch("Search");
                } catch (Exception e) {
                    Log.e("AdvanceSearchVisitorFragment", "Error :" + e);
                }

            }
        });

        //Pre Load data when scroll down
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Requests a page only when the rows received cover the rows shown, the list is
                // scrolled to its last row, and it holds more rows than fit on screen.
                if (totalCount < totalItemCount) {
                    //do nothing
                } else {
                    if (visibleItemCount < totalItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                            // A row count that is a multiple of 20 means the last page came back
                            // full, so another page may exist. With 20 rows, the first visible row
                            // at 12 and 8 visible, 12 + 8 = 20 and 20 % 20 = 0, so the offset
                            // moves to 20 and a load starts. A short page, say 33 rows in all,
                            // stops further loads.
                            if (totalItemCount % pageSize == 0) {
                                if (loading == false) {
                                    loading = true;
                                    // Raises the offset by 20 (the page size) before the request
                                    // goes out.
                                    lastId = lastId + 20;
                                    loadVisitors(lastId, pageSize, keyword, firstDate, lastDate);
                                }
                            }
                        }
                    }
                }

            }
        });
        return view;
    }

    public void performSearch(String submit) {
        // Acts only on the "Search" command; any other value does nothing.
        if (submit.equals("Search")) {
            //Reset errors
            firstDateField.setError(null);
            lastDateField.setError(null);

            View focusView = null;
            boolean cancel = false;

            //get Input from user
            keyword = searchInput.getText().toString();
            firstDate = firstDateField.getText().toString();
            lastDate = lastDateField.getText().toString();

            //Field Validation

            if (TextUtils.isEmpty(firstDate)) {
                firstDateField.setError(getString(R.string.error_field_required));
                focusView = firstDateField;
                cancel = true;
            }

            // Both fields are checked so each shows its own error; when both are empty, focus goes
            // to the last-date field because it is assigned last.
            if (TextUtils.isEmpty(lastDate)) {
                lastDateField.setError(getString(R.string.error_field_required));
                focusView = lastDateField;
                cancel = true;
            }


            // On any validation error no request is made, and the list and paging state stay as
            // they are.
            if (cancel) {
                // There was an error; don't search and focus the
                // form field with an error.
                focusView.requestFocus();

            } else {
                // Converts the displayed dates to yyyy-MM-dd for the request; a value that fails
                // to parse becomes null.
                firstDate = toIsoDate(firstDate);
                lastDate = toIsoDate(lastDate);

                // A new search starts from scratch. The list, the offset, the loading flag and the
                // running count are cleared, so the first page is loaded at offset 0 and
                // onPostExecute builds a new adapter.
                visitList.clear();
                if (visitsAdapter != null) visitsAdapter.notifyDataSetChanged();
                lastId = 0;
                loading = false;
                totalCount = 0;

                loadVisitors(0, pageSize, keyword, firstDate, lastDate);
            }

        }
    }

    public static String toIsoDate(String date) {
        // Parses the field text with English month abbreviations, so the abbreviation written by
        // the date listeners has to match that form for the conversion to succeed.
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date dateDisplay = null;
        String isoDate = null;
        try {
            // DateFormat.parse(String) stops once the pattern is matched, so the trailing space
            // the date listeners add does not make parsing fail.
            dateDisplay = displayFormat.parse(date);
            isoDate = parseFormat.format(dateDisplay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Null when the input could not be parsed; the exception is printed, not rethrown.
        return isoDate;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //Method To load the Date picker
    protected Dialog createDatePicker(int id) {

        // Any id other than 1 or 2 returns null.
        switch (id) {
            case 1:
                try {
                    Calendar currentDate = Calendar.getInstance();
                    int year = currentDate.get(Calendar.YEAR);
                    int month = currentDate.get(Calendar.MONTH);
                    int day = currentDate.get(Calendar.DAY_OF_MONTH);

                    final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), firstDateListener, year, month, day);
                    final DatePicker datePicker = datePickerDialog.getDatePicker();
                    final Calendar calendar = Calendar.getInstance();
                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), firstDateListener, pickerYear, pickerMonth, pickerDay);
                }

            case 2:
                try {
                    Calendar currentUpdate = Calendar.getInstance();
                    currentUpdate.add(Calendar.YEAR, pickerYear);
                    currentUpdate.add(Calendar.MONTH, pickerMonth);
                    currentUpdate.add(Calendar.DAY_OF_MONTH, pickerDay);
                    // set overrides the add calls just above, so the minimum date ends up as the
                    // last date confirmed in either picker.
                    currentUpdate.set(pickerYear, pickerMonth, pickerDay);
                    final DatePickerDialog datePickerDialog;
                    datePickerDialog = new DatePickerDialog(getActivity(), lastDateListener, pickerYear, pickerMonth, pickerDay);
                    DatePicker datePicker;
                    datePicker = datePickerDialog.getDatePicker();
                    // Blocks picking a last date earlier than the date last confirmed, normally
                    // the first date.
                    datePicker.setMinDate(currentUpdate.getTimeInMillis());
                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, pickerYear, pickerMonth, pickerDay);
                }
        }
        return null;
    }

    // Listener for the first date field
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Stores the choice in the shared picker fields; the month is 0-based here, so 1 is
            // added before looking up its abbreviation.
            pickerYear = year;
            pickerMonth = month;
            pickerDay = day;
            monthText = CommonString.toMonthAbbr(pickerMonth + 1);
            // Writes day, month abbreviation and year separated by spaces, with a trailing space
            // that toIsoDate tolerates.
            firstDateField.setText(new StringBuilder()
                    .append(padTwoDigits(pickerDay)).append(" ")
                    .append(monthText).append(" ")
                    .append(padTwoDigits(pickerYear)).append(" "));

        }
    };

    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Same as the first-date listener but fills the last-date field; it also overwrites
            // the shared picker fields.
            pickerYear = year;
            pickerMonth = month;
            pickerDay = day;
            monthText = CommonString.toMonthAbbr(pickerMonth + 1);
            lastDateField.setText(new StringBuilder()
                    .append(padTwoDigits(pickerDay)).append(" ")
                    .append(monthText).append(" ")
                    .append(padTwoDigits(pickerYear)).append(" "));

        }
    };

    private void loadVisitors(int lastId, int pageSize, String name, String startDate, String endDate) {

        // A request starts only when the network is available and the device passes the
        // compatibility check; otherwise a message dialog explains why.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            boolean isCompatible = CommonUtilities.isDeviceCompatible();

            if (isCompatible) {
                // Each page uses a new task instance, since an AsyncTask can be executed only
                // once.
                GetVisitors moveTome = new GetVisitors(lastId, pageSize, name, startDate, endDate);
                moveTome.execute();
            } else {
                //dismiss progress dialog
                CommonUtilities.dismissProgressDialog();

                // An incompatible device is reported with the lost-connection message.
                String incompatibleMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), incompatibleMsg, false);
            }

        } else {
            //dismiss progress dialog
            CommonUtilities.dismissProgressDialog();

            //display message to alert user to check the internet connection
            networkMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), networkMessage, false);
        }
    }

    /**
     * Fetches one page of matching visits. It reads the rows on a background thread, then
     * appends them to visitList and updates the list on the UI thread.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {

        /**
         * Offset this page was requested with; onPostExecute uses 0 to tell a fresh search, which
         * needs a new adapter, from a follow-up page.
         */
        private final int lastIdOffset;
        private final int limit;
        private final String action = "searchMyVisits";
        private String name, startDate, endDate;
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        //WebService API and Response init
        WebService webService = new WebService();

        /**
         * Stores the query for one page; the rows are collected into pageRows and reach visitList
         * only in onPostExecute.
         */
        GetVisitors(int lastId, int pageSize, String name, String startDate, String endDate) {
            this.lastIdOffset = lastId;
            this.limit = pageSize;
            this.name = name;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user, so the screen stays blocked until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {


            //Add param to API
            request = new RequestParams();
            // Builds the query: action, session token, offset, page size, keyword and the two
            // yyyy-MM-dd dates.
            request.put("sAction", action);
            request.put("sToken", token);
            // These two values come from the fragment's lastId and pageSize fields.
            request.put("iLastId", lastId);
            request.put("iLimit", pageSize);
            request.put("sName", name);
            request.put("sStartDate", startDate);
            request.put("sEndDate", endDate);

            //Get Response from API
            response = webService.invokeProjectService(request);
            // The parsed success flag is stored on the fragment, where onPostExecute reads it to
            // pick a branch.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                // Getting Array of DataArray
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // Adds the size of this page to the running count before the rows are copied;
                    // the scroll listener compares that count with the rows shown.
                    totalCount = totalCount + dataArray.length();
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Storing json items in variable
                        JSONObject c = dataArray.getJSONObject(i);

                        String visitorId = c.getString("VisitorId");
                        String hostName = c.getString("OwnerName");
                        String visitDate = c.getString("VisitDate");
                        String visitTime = c.getString("VisitTime");
                        String trackingNo = c.getString("TrackingNo");
                        String status = c.getString("Status");
                        String hostGender = c.getString("OwnerGender");
                        String hostPhoto = c.getString("Photo");

                        HashMap<String, Object> visitorItem = new HashMap<String, Object>();

                        visitorItem.put("VisitorId", visitorId);
                        visitorItem.put("residentName", hostName);
                        visitorItem.put("visitDate", visitDate);
                        visitorItem.put("visitTime", visitTime);
                        visitorItem.put("TrackingNo", trackingNo);
                        visitorItem.put("status", status);
                        visitorItem.put("residentGender", hostGender);
                        visitorItem.put("residentPhoto", hostPhoto);
                        // Each row holds the names MyVisitsAdapter reads (residentName, ...); the
                        // click handler reads "VisitorId".
                        pageRows.add(visitorItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("AdvanceSearchVisitorFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AdvanceSearchVisitorFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        // Update data in UI
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //Dismiss Progress BAR DIALOG
            progressDialog.dismiss();

            //Load Success
            if (success) {
                // Rows are added on the UI thread, so the adapter's list changes only where the
                // list view reads it.
                visitList.addAll(pageRows);
                // The first page of a search gets a new adapter and click listener; later pages
                // only notify the existing adapter.
                if (lastIdOffset == 0) {
                    messageLayout.setVisibility(View.GONE);
                    try {
                        listView.setVisibility(View.VISIBLE);
                        visitsAdapter = new MyVisitsAdapter(getActivity(), visitList, R.layout.list_single_resident_visitor_item, new String[]{},
                                new int[]{});
                        // update listview
                        listView.setAdapter(visitsAdapter);
                        listView.setTextFilterEnabled(true);
                        visitsAdapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The flag gates navigation and is cleared on the first tap, so
                                // later taps are only logged until it is set to true again.
                                if (CommonUtilities.isAdvertisementEnabled) {
                                    CommonUtilities.isAdvertisementEnabled = false;

                                    String visitId = (String) ((HashMap) visitsAdapter.getItem(position)).get("VisitorId");
                                    Fragment fragment = new MyVisitDetail2();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID", visitId);
                                    bundle.putString("caller", "searchmyvisit");
                                    fragment.setArguments(bundle);
                                    // Hides this fragment instead of replacing it, so the list and
                                    // its scroll position remain when the detail is popped off the
                                    // back stack.
                                    fragmentManager.beginTransaction()
                                            .hide(AdvanceSearchMyVisitFragment.this)
                                            .add(R.id.frame_container, fragment)
                                            .addToBackStack("MyVisitSearch")
                                            .commit();
                                } else {
                                    Log.d("AdvanceSearchVisitorFragment", "flag disable");
                                }
                            }

                        });

                    } catch (Exception e) {
                        Log.e("AdvanceSearchVisitorFragment", "ERROR :" + e.getMessage());
                    }
                } else {
                    // Later pages were appended to the list the adapter already holds, so a
                    // refresh is enough.
                    visitsAdapter.notifyDataSetChanged();
                }
                // Cleared only on success, which allows the next scroll-triggered page.
                loading = false;

            } else if (response.get("error").equals("No Record")) {
                // Show the empty message when nothing was loaded
                if (totalCount == 0) {
                    // Shown only when the search returned nothing at all; a "No Record" reply for
                    // a later page keeps the rows already listed.
                    listView.setVisibility(View.GONE);
                    messageLayout.setVisibility(View.VISIBLE);
                    messageText.setText(getActivity().getResources().getString(R.string.txt_no_search_result));
                }
            }

        }

    }

}
