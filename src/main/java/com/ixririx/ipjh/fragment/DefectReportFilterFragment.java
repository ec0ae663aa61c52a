/*
 * Fragment that shows a filter form for a defect report listing, with a keyword box, start and end
 * dates chosen through date picker dialogs, a day-taken range spinner and a status spinner.
 * onCreate requires a login and reads the session's user details. The spinner listeners turn each
 * choice into a code stored in the dayTaken and status fields. On search the displayed dates are
 * converted to yyyy-MM-dd, the fragment pops itself off the back stack and broadcasts an intent
 * carrying every filter value. Both date listeners write the shared selectedYear/Month/Day fields,
 * and the end picker reads them back as its starting and minimum date.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DefectReportFilterFragment extends Fragment
{
    private SessionManager sessionManager;

    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId;
    private String companyId;

    /**
     * Last date picked in either dialog, with a zero-based month as DatePicker reports it. The
     * fields start at 0 and each pick in either dialog overwrites all three.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    private String reservedText1 = "";
    private String reservedText2 = "";
    private String reservedText3 = "";

    /**
     * Codes sent in the broadcast. dayTaken is "1" to "4" once its spinner reports a selection;
     * status is "" for no status filter or an uppercase status code.
     */
    private String dayTaken = "";
    private String status = "";

    private LinearLayout rootLayout;
    private View toolbarView;
    private ImageButton backButton;
    private TextView titleView;
    private EditText searchEditText;
    private EditText startDateEditText;
    private EditText endDateEditText;
    private Spinner dayTakenSpinner;
    private Spinner statusSpinner;
    private Button searchButton;

    private ArrayList<String> dayTakenOptions;
    private ArrayList<String> statusOptions;

    /**
     * Holds the result of CommonString.toMonthAbbr for the 1-based month of the latest pick,
     * reused when building the date text.
     */
    private String selectedMonthText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initial session manager and check login
        sessionManager = new SessionManager(requireActivity().getApplicationContext());
        sessionManager.requireLogin();

        /*** Get user details ***/
        HashMap<String, String> user = sessionManager.getUserDetails();
        // HashMap.get returns null for a missing key, so any absent entry replaces the field's
        // empty-string default with null.
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("DRFilterFragment", "usertype: "+userType);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound first because the listener and spinner setup below dereference the bound
        // fields.
        View itemView = inflater.inflate(R.layout.fragment_defect_report_filter, container, false);

        // Bind views
        bindViews(itemView);

        // Set listeners
        setListeners();

        // Setup day taken spinner
        setupDayTakenSpinner();

        // Setup status spinner
        setupStatusSpinner();

        return itemView;
    }

    private void bindViews(View itemView) {
        // Toolbar
        toolbarView = itemView.findViewById(R.id.layout_toolbar);
        // The back button and title are looked up inside the toolbar view rather than the fragment
        // root.
        backButton = toolbarView.findViewById(R.id.toolbar_back_btn);
        rootLayout = itemView.findViewById(R.id.ll_root);
        titleView = toolbarView.findViewById(R.id.toolbar_title);

        searchEditText = itemView.findViewById(R.id.edt_search);
        startDateEditText = itemView.findViewById(R.id.edt_start_date);
        endDateEditText = itemView.findViewById(R.id.edt_end_date);
        dayTakenSpinner = itemView.findViewById(R.id.spin_day_taken);
        statusSpinner = itemView.findViewById(R.id.spin_status);
        searchButton = itemView.findViewById(R.id.btn_search);

        // Toolbar title
        titleView.setText(getResources().getString(R.string.txt_filter));
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void goBack(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Returning false leaves the touch unconsumed, so the root layout's normal touch handling
     * still runs after the keyboard is hidden.
     */
    private boolean hideKeyboardOnTouch(View view, MotionEvent motionEvent) {
        if (view.hasFocus())
            hideKeyboard(view);
        return false;
    }

    /**
     * Each focus listener hides the keyboard only when its field loses focus, using that field's
     * window token.
     */
    private void hideKeyboardOnSearchFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    private void hideKeyboardOnStartFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    private void hideKeyboardOnEndFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    /**
     * The id passed to createDatePickerDialog selects its branch: 1 for the start date, 2 for the
     * end date.
     */
    private void showStartDatePicker(View view) {
        Dialog dialog = createDatePickerDialog(1);
        dialog.show();
    }

    private void showEndDatePicker(View view) {
        Dialog dialog = createDatePickerDialog(2);
        dialog.show();
    }

    private void applyFilter(View view) {
        String searchKeyword = searchEditText.getText().toString();
        String startDateString = startDateEditText.getText().toString();
        String endDateString = endDateEditText.getText().toString();
        String startDate = "";
        String endDate = "";

        // An empty date field is sent as "", otherwise it is converted. DateFormat.parse(String)
        // ignores the trailing space the date listeners append, and text that fails to parse
        // becomes null.
        if (!TextUtils.isEmpty(startDateString))
            startDate = toIsoDate(startDateString);
        else
            startDate = startDateString;

        if (!TextUtils.isEmpty(endDateString))
            endDate = toIsoDate(endDateString);
        else
            endDate = endDateString;

        Intent intent = new Intent("com.ixririx.ipjh.defect_report.refresh_report_listing");
        intent.putExtra("show_progress", true);
        intent.putExtra("from_filter", true);
        intent.putExtra("day_taken", dayTaken);
        intent.putExtra("keyword", searchKeyword);
        intent.putExtra("start_date", startDate);
        intent.putExtra("end_date", endDate);
        intent.putExtra("filter_status", status);
        // The pop and the broadcast both happen on every search tap. dayTaken and status come from
        // the spinner fields, not from reading the spinners here.
        requireActivity().getSupportFragmentManager().popBackStack();
        requireActivity().sendBroadcast(intent);
    }

    /**
     * Prefixes a zero only below 10, so 5 gives "05", 12 gives "12" and a year such as 2021 passes
     * through unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    private void setListeners() {
        backButton.setOnClickListener(this::goBack);

        // The root layout hides the keyboard on any touch while it has focus, and the three fields
        // hide it when they lose focus.
        rootLayout.setOnTouchListener((view, motionEvent) -> hideKeyboardOnTouch(view, motionEvent));
        searchEditText.setOnFocusChangeListener((view, hasFocus) -> hideKeyboardOnSearchFocusChange(view, hasFocus));
        startDateEditText.setOnFocusChangeListener((view, hasFocus) -> hideKeyboardOnStartFocusChange(view, hasFocus));
        endDateEditText.setOnFocusChangeListener((view, hasFocus) -> hideKeyboardOnEndFocusChange(view, hasFocus));

        startDateEditText.setOnClickListener(this::showStartDatePicker);
        endDateEditText.setOnClickListener(this::showEndDatePicker);

        searchButton.setOnClickListener(this::applyFilter);
    }

    private void setupDayTakenSpinner() {
        // Initial data
        dayTakenOptions = new ArrayList<>();
        dayTakenOptions.add(getResources().getString(R.string.txt_please_select));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_1_10_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_11_20_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_21_30_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_more_than_30_days));

        // Positions follow the order of dayTakenOptions. Position 0, the "please select" entry,
        // maps to the same "1" as position 1, so once the initial selection is reported dayTaken
        // is never empty.
        dayTakenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                    case 1:
                        dayTaken = "1";
                        break;
                    case 2:
                        dayTaken = "2";
                        break;
                    case 3:
                        dayTaken = "3";
                        break;
                    case 4:
                        dayTaken = "4";
                        break;
                    default:
                        dayTaken= "1";
                        break;
                }

                Log.d("DRFilterFragment", "selected day taken: "+dayTaken);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        ArrayAdapter<String> dayTakenAdapter =
                new ArrayAdapter<String>(requireActivity(), R.layout.spinner_with_front_change, dayTakenOptions) {
        };

        dayTakenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dayTakenSpinner.setAdapter(dayTakenAdapter);
        // The listener is attached before the adapter and the selection, so the initial position 0
        // reaches it like a user choice.
        dayTakenSpinner.setSelection(0);
    }

    private void setupStatusSpinner() {
        // Initial data
        statusOptions = new ArrayList<>();
        statusOptions.add(getResources().getString(R.string.txt_please_select));
        statusOptions.add(getResources().getString(R.string.txt_pending_verification));
        statusOptions.add(getResources().getString(R.string.txt_new));
        statusOptions.add(getResources().getString(R.string.txt_in_progress_dash));
        statusOptions.add(getResources().getString(R.string.txt_rectified));
        statusOptions.add(getResources().getString(R.string.txt_non_defect));
        statusOptions.add(getResources().getString(R.string.txt_closed));

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions must stay in step with the order of statusOptions; for example,
                // position 4 (the rectified label) sends "PENDING_SIGNATURE". Position 0 clears
                // the status filter.
                switch (position) {
                    case 0:
                        status = "";
                        break;
                    case 1:
                        status = "PENDING";
                        break;
                    case 2:
                        status = "NEW";
                        break;
                    case 3:
                        status = "IN_PROGRESS";
                        break;
                    case 4:
                        status = "PENDING_SIGNATURE";
                        break;
                    case 5:
                        status = "NON_DEFECT";
                        break;
                    case 6:
                        status = "CLOSED";
                        break;
                    default:
                        status = "";
                        break;
                }

                Log.d("DRFilterFragment", "selected status: "+status);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        ArrayAdapter<String> statusAdapter =
                new ArrayAdapter<String>(requireActivity(), R.layout.spinner_with_front_change, statusOptions) {
        };

        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setSelection(0);
    }

    /**
     * Locale.ENGLISH lets the month abbreviation parse whatever the device locale is. The
     * formatters are built on every call, and on a ParseException the stack trace is printed and
     * null is returned.
     */
    private static String toIsoDate(String displayDateStr) {
        // Input date format (e.g., "22 Sep 2021")
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        // Output date format (e.g., "2021-09-22")
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        String isoDateStr = null;

        try {
            // Parse the display date string to a Date object
            Date displayDate = inputFormat.parse(displayDateStr);

            // Format the Date object to the ISO date string
            isoDateStr = outputFormat.format(displayDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isoDateStr;
    }

    /**
     * DatePicker months are zero-based, hence the +1 before abbreviating. With year 2021, month 8
     * and day 5 the text becomes "05 ", then toMonthAbbr(9), then " 2021 ", ending in a trailing
     * space.
     */
    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;

            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);
            startDateEditText.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ")
                    .append(selectedMonthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Also overwrites the shared selected fields, so reopening the end picker afterwards starts
     * from, and is limited by, the end date just picked rather than the start date.
     */
    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;

            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);
            endDateEditText.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ")
                    .append(selectedMonthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Builds the dialog for id 1 (start) or 2 (end). Any exception while building it falls back to
     * a dialog opened on the stored selected fields.
     */
    protected Dialog createDatePickerDialog(int id) {
        DatePickerDialog dpd;

        // Case 1 opens on today's date with no limits and always returns from its try or catch, so
        // control never falls into case 2.
        switch (id) {
            case 1:
                try {

                    final Calendar c;

                    c = Calendar.getInstance();

                    int y = c.get(Calendar.YEAR);
                    int m = c.get(Calendar.MONTH);
                    int d = c.get(Calendar.DAY_OF_MONTH);

                    dpd = new DatePickerDialog(requireActivity(),
                            startDateListener, y, m, d);

                    dpd.getDatePicker();
                    Calendar.getInstance();

                    return dpd;
                } catch (Exception ex) {

                    return new DatePickerDialog(requireActivity(),
                            startDateListener, selectedYear, selectedMonth, selectedDay);

                }

            case 2:
                try {

                    final Calendar c;
                    c = Calendar.getInstance();

                    // Start from the last picked date and disallow earlier dates
                    if (selectedYear != 0 && selectedMonth != 0 && selectedDay != 0) {
                        c.set(Calendar.YEAR, selectedYear);
                        c.set(Calendar.MONTH, selectedMonth);
                        c.set(Calendar.DAY_OF_MONTH, selectedDay);
                        dpd = new DatePickerDialog(requireActivity(),
                                endDateListener, selectedYear,
                                selectedMonth, selectedDay);
                        // Sets the minimum date from the picked day; the calendar keeps the
                        // current time of day, so the minimum falls within that day.
                        c.set(selectedYear, selectedMonth, selectedDay);
                        dpd.getDatePicker().setMinDate(c.getTimeInMillis());
                    } else {
                        int y = c.get(Calendar.YEAR);
                        int m = c.get(Calendar.MONTH);
                        int d = c.get(Calendar.DAY_OF_MONTH);
                        dpd = new DatePickerDialog(requireActivity(), endDateListener, y, m, d);
                    }

                    return dpd;
                } catch (Exception ex) {

                    return new DatePickerDialog(requireActivity(),
                            endDateListener, selectedYear, selectedMonth,
                            selectedDay);

                }

        }

        // Reached only for ids other than 1 and 2; the two show methods in this class pass only
        // those.
        return null;
    }
}
