/*
 * Lets a logged-in user pick a bookable facility, a date and court slots, then books them through
 * the project web service. onCreate reads the session and the caller's arguments, then starts
 * GetFacilitiesTask to fill the spinner and getUserDetail to fill the name field. Choosing a date,
 * or a facility once a date is set, runs GetAvailableSlotTask, whose result is drawn as per-court
 * checkboxes that feed selectedSlotIds; the book button validates the form and runs
 * BookFacilityTask2. All tasks share the requestParams, response, success and dataArray fields,
 * and spinner position 0 is a placeholder, so facility entry i sits at position i + 1.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.MyBookingFragment;
import com.ixririx.ipjh.fragment.Residence.MyCalendarDetailsFragment;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.DateFormat;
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

public class FacilityBookingFragment extends Fragment {

    private TextView titleText, slotNameView, noBookingText;
    private ImageButton navigateBackButton;
    private Button bookButton;
    private EditText bookingDateEdit, nameEdit, unitNoEdit;
    private LinearLayout facilityLayout, slotsParent, noSlotsLayout;
    ProgressDialog progressDialog;
    private ScrollView facilityScrollView;
    private RelativeLayout noBookingLayout;

    //collect data from previous fragment
    private int facilityId;
    /**
     * fromFragment picks the facility source: "CustomFacilityAdapter" uses the bundle's facilityId
     * and closeDay for one fixed facility, while "MyBookingFragment", "MyCalendarFragment" and
     * "MyCalendarDetails" read the facilities entry behind the spinner. The empty defaults hold
     * only when no arguments bundle is set.
     */
    private String facilityName, facilityType, closeDay, advanceBookingDays, autoApproval, rootFragment = "", fromFragment = "", selectedDateArg, selectedDate, selectedDayArg;

    //date picker
    private int defaultYear, defaultMonth, defaultDay, selectedYear, selectedMonth, selectedDay;
    /**
     * Month abbreviation for the picked date, taken from CommonString.toMonthAbbr with a 1-based
     * month.
     */
    private String selectedMonthText;
    private boolean initialized = true;

    //user's input
    private String inputName, inputUnitNo, inputDate;

    //web service
    private String getFacilitiesAction = "getFacilities", getUserAction = "getUser2", getSlotAction = "getFacilityAvailableSlot", bookAction = "addBookFacility2";
    /**
     * Supplies the token, user id, company id and unit number read in onCreate.
     */
    private SessionManager session;
    /**
     * One parameter object shared by every task; keys are put and never cleared here, so a later
     * request also carries keys left from an earlier one, e.g. the slot request still holds
     * iLastId and iLimit from the facilities request.
     */
    RequestParams requestParams;
    /**
     * Last web-service reply, its parsed data array and its success flag; each task overwrites
     * them in doInBackground and reads success again in onPostExecute.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    Boolean success;

    //session data
    private String token, userId;

    //user detail
    private String userName, userUnit;

    //for get facilities
    ArrayList<HashMap<String, Object>> facilities;

    //get all facility name
    private ArrayList<String> facilityNames;
    /**
     * Spinner labels: index 0 is the "please select" text and the rest are bookable facility names
     * in server order; null until GetFacilitiesTask succeeds.
     */
    private String[] facilityNameArray;
    private Spinner facilitySpinner;
    /**
     * Scratch values for the facility being parsed, overwritten per JSON item; unitNo instead
     * comes from the session and pre-fills the unit field.
     */
    private String currentFacilityId, currentFacilityName, currentCloseDay, enableBooking, currentAdvanceDays, allowToBook, unitNo;
    /**
     * Holds a dayNameToIndex value (1 for Sunday to 7 for Saturday, 0 for "-" or unknown) so
     * onDateSet can compare it with the chosen date's weekday.
     */
    private int closeDayIndex;//index of the close facility day
    /**
     * Page size and starting id for the single facilities request made in onCreate.
     */
    final int pageLimit = 20;
    int lastId = 0;
    Boolean isLoading = false;

    //for get available slot for selected facility and date
    private TextView noSlotsMsg;
    /**
     * One map per court from the latest slot reply; keys are courtid, courtname, slotcount and,
     * for each slot j, slotid j and slotname j, so a court with two slots has slotid0, slotname0,
     * slotid1 and slotname1.
     */
    ArrayList<HashMap<String, Object>> slotCourts;
    /**
     * Scratch values for the court and slot being parsed; the maps in slotCourts keep the copies
     * that are used later.
     */
    private String courtId, courtName, slotId, slotName;
    /**
     * Selected slot ids joined by commas, as sent in iSlotsId.
     */
    private String slotIdList;
    /**
     * Error text of the last slot reply, shown in the no-slots message when that request fails.
     */
    private String slotError;

    //selected slot
    private ArrayList<Integer> selectedSlotIds;

    //slots view
    private CheckBox slotCheckBox;
    /**
     * Re-created with one entry per court on each slot reply; each icon listener closes over its
     * own court index to swap that icon.
     */
    private ImageView moreDetailIcons[];//expand/collapse icon of every court
    /**
     * A single flag serves every court's icon: a tap hides or shows that court's slot list
     * according to this flag and then flips it.
     */
    private Boolean slotsExpanded = true;//whether the slots are shown

    //for book facility
    private String bookError;
    /**
     * Holds whichever success or fail dialog was built last, so its OK button can dismiss it.
     */
    private AlertDialog dialog;

    private String companyId = "";

    /**
     * Fragments need a public no-argument constructor for the system to recreate them; the lists
     * are created here so the tasks and listeners can add to them before any reply arrives.
     */
    public FacilityBookingFragment() {
        requestParams = new RequestParams();
        facilities = new ArrayList<>();
        facilityNames = new ArrayList<>();
        facilityNameArray = null;
        slotCourts = new ArrayList<>();
        selectedSlotIds = new ArrayList<>();
    }


    /**
     * Pops the back stack through the name of its bottom entry, inclusive; with distinct entry
     * names that leaves it empty. Does nothing when the stack is already empty.
     */
    private void popToFirstEntry(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String tag = fm.getBackStackEntryAt(0).getName();
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Same as popToFirstEntry but uses the name of the entry at index 1, so the bottom entry stays
     * when entry names are distinct.
     */
    private void popToSecondEntry(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String tag = fm.getBackStackEntryAt(1).getName();
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Left-pads to two characters: 7 gives "07", 12 gives "12", and a four-digit year passes
     * through unchanged.
     */
    private static String padTwoDigits(int number) {
        if (number >= 10){
            return String.valueOf(number);
        }else {
            String result = "0" + String.valueOf(number);
            return result;
        }
    }

    /**
     * Maps an English weekday abbreviation, in any case, to Calendar.DAY_OF_WEEK numbering: "sun"
     * gives 1 and "Sat" gives 7; "-" and any other text give 0, so a facility without a close day
     * never matches a real weekday (1 to 7). A null name throws from toUpperCase.
     */
    public int dayNameToIndex(String dayName) {
        int result = 0;
        switch (dayName.toUpperCase()) {
            case "SUN":
                result = 1;
                break;
            case "MON":
                result = 2;
                break;
            case "TUE":
                result = 3;
                break;
            case "WED":
                result = 4;
                break;
            case "THU":
                result = 5;
                break;
            case "FRI":
                result = 6;
                break;
            case "SAT":
                result = 7;
                break;
            case "-":
                result = 0;
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created with the activity so GetAvailableSlotTask can show and dismiss it later.
        progressDialog = new ProgressDialog(getActivity());

        //user session manager
        session = new SessionManager(getActivity());

        // Everything below runs only for a logged-in session; otherwise no request starts and the
        // token, ids and facility lists stay unset or empty.
        if (session.isLoggedIn()) {
            session.requireLogin();

            //get user details
            HashMap<String, String> userDetails = session.getUserDetails();
            token = userDetails.get("token");
            userId = userDetails.get("userid");
            companyId = userDetails.get("companyid");
            unitNo = userDetails.get("unitno");

            //get bundle data
            Bundle bundle = getArguments();
            // Arguments are optional; without them facilityId stays 0 and the string fields keep
            // their defaults.
            if (bundle != null) {
                facilityId = bundle.getInt("id");
                facilityName = bundle.getString("name");
                facilityType = bundle.getString("type");
                closeDay = bundle.getString("closeday");
                advanceBookingDays = bundle.getString("advancbookingday");
                autoApproval = bundle.getString("autoapproval");
                rootFragment = bundle.getString("FRAGMENT_FROM_ROOT");
                fromFragment = bundle.getString("fragment_from");

                // Only the calendar-details caller supplies dates; selectedDate and selectedDayArg
                // are handed back to MyCalendarDetailsFragment after a successful booking.
                if (fromFragment.equalsIgnoreCase("MyCalendarDetails")){
                    selectedDateArg = bundle.getString("SELECTED_DATE");
                    selectedDate = bundle.getString("selected_date");
                    selectedDayArg = bundle.getString("selected_day");
                }
                Log.d("FacilityBookingFragment", "bundle: " + bundle);
            }

            // check network connection
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                // Both tasks use execute(), which on AsyncTask's default serial executor runs
                // their background work one after the other, facilities first, so they do not fill
                // the shared response fields at the same moment.
                if (CommonUtilities.isDeviceCompatible()) {
                    // Requests one page starting at id 0 with limit pageLimit (20) and an empty
                    // keyword; no later page is fetched in this class.
                    new GetFacilitiesTask(getFacilitiesAction, token, lastId, pageLimit, "").execute();
                    new getUserDetail(getUserAction, token, userId).execute();
                    CommonUtilities.pendingLogout = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }
            } else {
                String msg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), msg, true);
            }
        }
    }

    /**
     * Views are wired here, but the spinner gets its adapter only when GetFacilitiesTask finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate view
        View view = inflater.inflate(R.layout.fragment_facility_booking, container, false);

        //init view
        initViews(view);
        setListeners();

        return view;
    }

    /**
     * The slot area and its no-slot message start hidden until a slot reply arrives; the unit
     * field starts with the session's unit number.
     */
    public void initViews(View view) {


        titleText = (TextView) view.findViewById(R.id.tv_fragment_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        facilitySpinner = (Spinner) view.findViewById(R.id.spin_facility);
        bookButton = (Button) view.findViewById(R.id.btn_book);
        bookingDateEdit = (EditText) view.findViewById(R.id.edt_booking_date);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        unitNoEdit = (EditText) view.findViewById(R.id.edt_unit_no);
        facilityLayout = (LinearLayout) view.findViewById(R.id.ll_facility);
        facilityScrollView = (ScrollView) view.findViewById(R.id.sv_facility);
        slotsParent = (LinearLayout) view.findViewById(R.id.linear_slots_parent);
        noSlotsLayout = (LinearLayout) view.findViewById(R.id.linear_no_slots);
        noSlotsMsg = (TextView) view.findViewById(R.id.tv_no_slots_msg);
        noBookingLayout = (RelativeLayout) view.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView) view.findViewById(R.id.tv_no_booking);

        //set text
        titleText.setText(getResources().getString(R.string.txt_facility_booking));

        unitNoEdit.setText(unitNo);
        slotsParent.setVisibility(View.GONE);
        noSlotsLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard for the window that holds v.
     */
    public void hideKeyboard(View v){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Limits the picker to today through the same day twelve months on; Calendar.set with month +
     * 12 rolls into the next year, e.g. month index 3 becomes month index 3 of the following year.
     * On any exception a picker with no limits opens at defaultYear, defaultMonth and defaultDay.
     */
    protected Dialog createDatePickerDialog() {

        try {
            // Get current date by calender
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Show current date in the dialog
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
            DatePicker dp = datePicker.getDatePicker();
            // Using the current instant as the minimum keeps past days from being chosen.
            dp.setMinDate(c.getTimeInMillis());
            Calendar date = Calendar.getInstance();
            date.set(year, month + 12, day);
            dp.setMaxDate(date.getTimeInMillis());
            return datePicker;

        } catch (Exception e) {
            // Show current date in the dialog
            return new DatePickerDialog(getActivity(), dateSetListener, defaultYear,
                    defaultMonth, defaultDay);
        }
    }

    /**
     * Fires when a date is chosen: it writes the date text, works out the weekday, and either
     * shows the closed message or loads slots for the chosen facility.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {

            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            selectedMonthText = CommonString.toMonthAbbr(selectedMonth + 1);
            // The text is padTwoDigits(day), the month abbreviation and the four-digit year joined
            // by hyphens, with a trailing space; this same text is later sent as sDate.
            bookingDateEdit.setText("" + padTwoDigits(selectedDay) + "-" + selectedMonthText + "-" + padTwoDigits(selectedYear) + " ");

            // get day name based on given date
            DateFormat day_name = new SimpleDateFormat("EEE", Locale.ENGLISH);
            Date date = new Date(selectedYear, selectedMonth, selectedDay-1);
            String day_name_result = day_name.format(date);
            // Converted to the 1-7 scale so it compares directly with closeDayIndex.
            int dayIndex = dayNameToIndex(day_name_result);

            //check date on selected facility
            final String date_of_booking = bookingDateEdit.getText().toString();
            int position = facilitySpinner.getSelectedItemPosition();

            // Needs both a date and a real facility, since spinner position 0 is the placeholder.
            if (!date_of_booking.equals("") && position != 0) {

                //get close day
                if (fromFragment.equalsIgnoreCase("CustomFacilityAdapter")) {
                    closeDayIndex = dayNameToIndex(closeDay);
                }
                else if (fromFragment.equalsIgnoreCase("MyBookingFragment") || fromFragment.equalsIgnoreCase("MyCalendarFragment") || fromFragment.equalsIgnoreCase("MyCalendarDetails")){
                    String closeday = facilities.get(position-1).get("closeday").toString();
                    closeDayIndex = dayNameToIndex(closeday);
                }

                Calendar cal = Calendar.getInstance();
                // advancbookingday must be an integer string; other text throws
                // NumberFormatException here.
                cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(facilities.get(position-1).get("advancbookingday").toString()));
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                String strDate = df.format(cal.getTime());

                Date date1 = new Date(strDate);
                Date date2 = new Date(date_of_booking);


                // A date that falls on the facility's close day hides the slot area and shows the
                // closed message without asking the server.
                if(dayIndex == closeDayIndex){
                   slotsParent.setVisibility(View.GONE);
                   noSlotsLayout.setVisibility(View.VISIBLE);
                   String msg = getResources().getString(R.string.txt_facility_close);
                   noSlotsMsg.setText(msg);

                }else{
                    bookingDateEdit.setError(null);

                    // This local shadows the field, hence the explicit
                    // FacilityBookingFragment.this.facilityId; for an unknown caller it stays 0.
                    int facilityId = 0;
                    //get facility id based on fragment caller
                    if (fromFragment.equalsIgnoreCase("CustomFacilityAdapter")) {
                        facilityId = FacilityBookingFragment.this.facilityId;
                    }
                    else if (fromFragment.equalsIgnoreCase("MyBookingFragment") || fromFragment.equalsIgnoreCase("MyCalendarFragment") || fromFragment.equalsIgnoreCase("MyCalendarDetails")){
                        facilityId = Integer.parseInt(facilities.get(position-1).get("id").toString());
                    }

                    //load available slot
                    loadAvailableSlots(facilityId, date_of_booking);
                }
            }
        }
    };

    /**
     * Starts GetAvailableSlotTask only when the network is up and
     * CommonUtilities.isDeviceCompatible() passes; otherwise it shows the matching message dialog
     * instead.
     */
    public void loadAvailableSlots(int facilityId, String date_of_booking){

        // check network connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetAvailableSlotTask(getSlotAction, token, facilityId, date_of_booking).execute();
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
     * Registers every view listener; called once from onCreateView.
     */
    public void setListeners() {
        // Returning false lets the touch reach the views beneath, so scrolling and taps still work
        // while the keyboard is being closed.
        facilityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (v.hasFocus())
                    hideKeyboard(v);

                return false;
            }
        });

        facilityScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if(v.hasFocus())
                    hideKeyboard(v);

                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        unitNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        bookingDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        //button listener
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back stack entry, returning to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The picker opens only once a facility is chosen, since onDateSet needs that facility's
        // close day and advance days.
        bookingDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (facilitySpinner.getSelectedItemPosition() != 0) {
                    Dialog dialog = createDatePickerDialog();
                    dialog.show();
                }else{
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Checks in order unit number, name, date, then at least one slot; the first missing one
        // wins. Empty text fields get an error and focus, while a missing facility or slot gets
        // focus-from-touch and a toast.
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                hideKeyboard(v);
                boolean cancel = false;
                boolean missingSelection = false;
                View focusView = null;

                nameEdit.setError(null);
                bookingDateEdit.setError(null);
                unitNoEdit.setError(null);

                //get user inputs
                inputName = nameEdit.getText().toString();
                inputUnitNo = unitNoEdit.getText().toString();
                inputDate = bookingDateEdit.getText().toString();
                int facilityIndex = facilitySpinner.getSelectedItemPosition();

                if (facilityIndex != 0) {
                    if (TextUtils.isEmpty(inputUnitNo)) {
                        unitNoEdit.setError(getString(R.string.error_field_required));
                        focusView = unitNoEdit;
                        cancel = true;

                    } else if (TextUtils.isEmpty(inputName)) {
                        nameEdit.setError(getString(R.string.error_field_required));
                        focusView = nameEdit;
                        cancel = true;

                    } else if (TextUtils.isEmpty(inputDate)) {
                        bookingDateEdit.setError(getString(R.string.error_field_required));
                        focusView = bookingDateEdit;
                        cancel = true;

                    } else if (selectedSlotIds.size() == 0) {
                        focusView = slotsParent;
                        missingSelection = true;
                    }

                } else {
                    focusView = facilitySpinner;
                    missingSelection = true;
                }

                Log.d("FacilityBookingFragment","focus: " + focusView);

                if (cancel) {
                    // There was an error; focus the first form field with an error.
                    focusView.requestFocus();

                } else if (missingSelection) {
                    // No facility or slot selected.
                    focusView.requestFocusFromTouch();
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT);
                    toast.show();

                } else {

                    //put slots id into string list
                    slotIdList = "";
                    // Joins ids in the order they were checked, e.g. [12, 15, 20] gives
                    // "12,15,20"; the comma is skipped after the last id.
                    for (int i = 0; i < selectedSlotIds.size(); i++) {
                        slotIdList += selectedSlotIds.get(i).toString();
                        if (i != selectedSlotIds.size() - 1) {
                            slotIdList += ",";
                        }
                    }

                    // check network connection
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            Log.d("FacilityBookingFragment", "idslot: " + slotIdList);

                            // Same caller rule as in onDateSet: the argument id for the
                            // fixed-facility caller, the facilities entry at spinner position - 1
                            // for the listed callers, and 0 otherwise.
                            int fac_id = 0;
                            //get facility id based on fragment caller
                            if (fromFragment.equalsIgnoreCase("CustomFacilityAdapter")) {
                                fac_id = facilityId;
                            }
                            else if (fromFragment.equalsIgnoreCase("MyBookingFragment") || fromFragment.equalsIgnoreCase("MyCalendarFragment") || fromFragment.equalsIgnoreCase("MyCalendarDetails")){
                                fac_id = Integer.parseInt(facilities.get(facilityIndex-1).get("id").toString());
                            }
                            // inputDate is the picker text, trailing space included, sent as
                            // sDate.
                            new BookFacilityTask2(bookAction, token, fac_id, inputDate, slotIdList).execute();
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
            }
        });
    }

    /**
     * Called from GetFacilitiesTask.onPostExecute once facilityNameArray is built. Picking a
     * facility after a date is set reloads that facility's slots; at first load the date field is
     * empty, so the spinner's initial selection starts no request.
     */
    public void setupFacilitySpinner() {

        //facility spinner
        facilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                //check date on selected facility
                final String date_of_booking = bookingDateEdit.getText().toString();
                if (!date_of_booking.equals("") && position != 0) {

                    bookingDateEdit.setError(null);

                    int facilityId = 0;
                    //get facility id based on fragment caller
                    if (fromFragment.equalsIgnoreCase("CustomFacilityAdapter")) {
                        facilityId = FacilityBookingFragment.this.facilityId;
                    }
                    else if (fromFragment.equalsIgnoreCase("MyBookingFragment") || fromFragment.equalsIgnoreCase("MyCalendarFragment") || fromFragment.equalsIgnoreCase("MyCalendarDetails")){
                        facilityId = Integer.parseInt(facilities.get(position-1).get("id").toString());
                    }

                    //load available slot
                    loadAvailableSlots(facilityId, date_of_booking);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        //hide the first empty view
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, facilityNameArray) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                // Hides the drop-down list's vertical scroll bar.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        facilitySpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Built not cancelable, so only its OK button closes it and moves on to the follow-up screen.
     */
    private void showBookingSuccessDialog(){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout llRoot=(LinearLayout) view.findViewById(R.id.layout_root);
        final Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);

        //for Android 5.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        //get string
        try {
            String msg = getResources().getString(R.string.txt_booking_success);
            tvMsg.setText(msg);
        } catch (Exception e) {
            Log.e("FacilityBookingFragment", "" + e.getMessage());
        }

        dialog = builder.create();

        // A transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment frag = new MyBookingFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft;
                // The fixed-facility caller pops through entry 1 and shows MyBookingFragment under
                // the name "FacilitiesFragment"; the calendar-details caller pops through entry 0
                // and reopens MyCalendarDetailsFragment with selectedDate and selectedDay; a
                // calendar caller or either named root pops through entry 0 and stacks
                // MyBookingFragment; any other pops through entry 1 and shows MyBookingFragment
                // without a back stack entry.
                if (fromFragment.equalsIgnoreCase("CustomFacilityAdapter")){
                    popToSecondEntry();
                    ft = fm.beginTransaction().replace(R.id.frame_container, frag).addToBackStack("FacilitiesFragment");
                }
                else if (fromFragment.equalsIgnoreCase("MyCalendarDetails")){
                    popToFirstEntry();
                    frag = new MyCalendarDetailsFragment();
                    Bundle bundle = new Bundle();

                    bundle.putString("selectedDate", selectedDate);
                    bundle.putString("selectedDay", selectedDayArg);
                    frag.setArguments(bundle);

                    ft = fm.beginTransaction().replace(R.id.frame_container, frag).addToBackStack("FacilityBookingFragment");
                }
                else {
                    if (fromFragment.equalsIgnoreCase("MyCalendarFragment") || rootFragment.equalsIgnoreCase("MoreUserMenuFragment") || rootFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")){
                        popToFirstEntry();
                        ft = fm.beginTransaction().replace(R.id.frame_container, frag).addToBackStack("FacilityBookingFragment");
                    }else{
                        popToSecondEntry();
                        ft = fm.beginTransaction().replace(R.id.frame_container, frag);
                    }
                }
                ft.commit();
            }
        });
   }

   /**
    * Unless msg is exactly "Book limit reached", the message is replaced with the not-yet-approved
    * text; with that exact message the layout's default text stays. A null msg throws inside the
    * try, is logged, and also leaves the default text.
    */
   private void showBookingFailDialog(String msg){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_fail, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout llRoot=(LinearLayout) view.findViewById(R.id.layout_root);
        final Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);

        //for Android 5.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        //get string
        try {
            if (!msg.equals("Book limit reached")){
                tvMsg.setText(getResources().getString(R.string.txt_not_allow_to_book_not_yet_approved));
            }
        } catch (Exception e) {
            Log.e("FacilityBookingFragment", "" + e.getMessage());
        }

        dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //get facilities web service
    private class GetFacilitiesTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token;
        private final int lastId, limit;
        private final String keyword;

        GetFacilitiesTask(String action, String token, int lastId, int limit, String keyword) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Starts the shared requestParams with the page and keyword keys.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("sKeyword", keyword);

            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {
                    // Compares references; it holds because onCreate passes this same
                    // getFacilitiesAction field.
                    if (action == getFacilitiesAction) {

                        dataArray = new JSONArray(response.get("data").toString());

                        // The placeholder is added first so spinner position p maps to facilities
                        // entry p - 1.
                        facilityNames.add(getResources().getString(R.string.txt_please_select));
                        // count starts at 1 for the placeholder and rises per kept facility, e.g.
                        // three items with only the first and third bookable give count 3, names
                        // [placeholder, first, third] and facilities [first, third].
                        int count = 1;
                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject dataObject = dataArray.getJSONObject(i);
                            currentFacilityId  = dataObject.getString("id");
                            currentFacilityName = dataObject.getString("name");
                            currentCloseDay = dataObject.getString("closeday");
                            enableBooking = dataObject.getString("enablebooking");
                            currentAdvanceDays = dataObject.getString("advancbookingday");
                            allowToBook = dataObject.getString("allowToBook");

                            HashMap<String, Object> item = new HashMap<String, Object>();
                            item.put("id", currentFacilityId);
                            item.put("name", currentFacilityName);
                            item.put("closeday", currentCloseDay);
                            item.put("advancbookingday", currentAdvanceDays);
                            item.put("allowToBook", allowToBook);
                            // Only facilities with both enablebooking and allowToBook equal to
                            // "Y", in any case, are kept, and they go into both lists together to
                            // keep the offset of one.
                            if (enableBooking.equalsIgnoreCase("Y") && allowToBook.equalsIgnoreCase("Y")) {
                                facilityNames.add(currentFacilityName);
                                facilities.add(item);
                                count++;
                            }
                        }

                        //set facility name to string array
                        facilityNameArray = new String[count];
                        for (int i=0; i<count; i++) {
                            facilityNameArray[i] = facilityNames.get(i);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("FacilityBookingFragment", "" + "Fail to catch json data. ");
                    // Marking failure here makes onPostExecute show the no-facility message;
                    // facilities may already hold items parsed before the bad one.
                    success = false;
                }
            }
            else {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // && short-circuits, so a failed request never reads facilityNameArray, which then
            // stays null; success also needs at least one facility beyond the placeholder.
            if (success && facilityNameArray.length>1) {
                facilityScrollView.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);
                setupFacilitySpinner();
                if (fromFragment.equalsIgnoreCase("CustomFacilityAdapter")) {
                    // The fixed-facility caller preselects the facility whose name matches the
                    // argument and locks the spinner.
                    facilitySpinner.setSelection(facilityNames.indexOf(facilityName));
                    facilitySpinner.setEnabled(false);
                }else {
                    facilitySpinner.setEnabled(true);
                }

            }else{
                facilityScrollView.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);
                String msg = getResources().getString(R.string.txt_no_facility_provided);
                noBookingText.setText(msg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    //get user detail web service
    private class getUserDetail extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, userId;

        getUserDetail(String action, String token, String userId) {
            this.action = action;
            this.token = token;
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only action and token are set here; keys left in requestParams by the facilities
            // task go along too.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject dataObject = dataArray.getJSONObject(0);
                    userName = dataObject.getString("name");
                    userUnit = dataObject.getString("unit");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("FacilityBookingFragment", "" + "Fail to catch json data. ");
                }
            }
            else {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (success) {
                nameEdit.setText(userName);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    //provide slot details based on facility and date of booking
    private class GetAvailableSlotTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token;
        private final int facilityId;
        private final String date;

        GetAvailableSlotTask(String action, String token, int facilityId, String date) {
            this.action = action;
            this.token = token;
            this.facilityId = facilityId;
            this.date = date;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // iFacilityId and sDate overwrite any values left by an earlier slot or booking
            // request in the shared params.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iFacilityId", facilityId);
            requestParams.put("sDate", date);

            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            // The error field is read on every reply, so it holds the text shown when the request
            // fails.
            slotError = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == getSlotAction) {

                        dataArray = new JSONArray(response.get("data").toString());
                        // Cleared only on a successful reply, right before refilling, so a failed
                        // request leaves the previous courts in the list, though they are not
                        // drawn.
                        slotCourts.clear();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);

                            //get court detail
                            Log.d("FacilityBookingFragment", "courts: " + dataObject);
                            courtId = dataObject.getString("courtid");
                            courtName = dataObject.getString("courtname");

                            //get slot detail
                            String slots = dataObject.getString("CourtChild");
                            // CourtChild is read as a string and parsed again as its own JSON
                            // array of slots.
                            JSONArray slotObjectArray = new JSONArray(slots);

                            HashMap<String, Object> item = new HashMap<String, Object>();
                            item.put("courtid", courtId);
                            item.put("courtname", courtName);
                            item.put("slotcount", slotObjectArray.length());

                            //get slots
                            for (int j = 0; j < slotObjectArray.length(); j++) {

                                JSONObject childObject = slotObjectArray.getJSONObject(j);
                                Log.d("FacilityBookingFragment", "joChild: " + childObject);

                                slotId = childObject.getString("slotid");
                                slotName = childObject.getString("slotname");

                                // Slot j is stored under indexed keys so one flat map holds a
                                // whole court; slotcount tells the drawing loop how many indices
                                // exist.
                                item.put("slotid" + j, slotId);
                                item.put("slotname" + j, slotName);
                            }

                            slotCourts.add(item);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("FacilityBookingFragment", "" + "Fail to catch json data. ");
                }
            }
            else {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the fragment's own progressDialog shown in onPreExecute, not the
            // CommonUtilities one.
            progressDialog.dismiss();
            // Ids picked from the old checkboxes are dropped because those views are replaced
            // below; after a failed reply the list also stays empty.
            selectedSlotIds.clear();

            if (success) {
                // Old court views are removed before the new ones are added. Ids previously in
                // selectedSlotIds were cleared above.
                slotsParent.removeAllViews();

                moreDetailIcons = new ImageView[slotCourts.size()];
                // Each court adds two children in order: the header view with its name and icon,
                // then a vertical layout holding one checkbox per slot.
                for (int i = 0; i < slotCourts.size(); i++) {

                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View view = inflater.inflate(R.layout.list_single_slot, null, true);

                    slotNameView = (TextView) view.findViewById(R.id.tv_slot_name);
                    moreDetailIcons[i] = (ImageView) view.findViewById(R.id.img_more_detail);

                    final LinearLayout layout = new LinearLayout(getContext());
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setOrientation(LinearLayout.VERTICAL);

                    slotNameView.setText(slotCourts.get(i).get("courtname").toString());
                    int slotCount = Integer.parseInt(slotCourts.get(i).get("slotcount").toString());

                    // Copied into finals so each listener keeps its own court and slot index.
                    final int courtPosition = i;

                    for (int j = 0; j < slotCount; j++) {
                        LayoutInflater inf = LayoutInflater.from(getContext());
                        View v = inf.inflate(R.layout.list_single_checkbox, null, true);

                        slotCheckBox = (CheckBox) v.findViewById(R.id.cb_slot);
                        slotCheckBox.setText(slotCourts.get(i).get("slotname" + j).toString());

                        final int slotPosition = j;
                        slotCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                try {
                                    // Checking adds the slot id; unchecking finds its position
                                    // with indexOf and removes by that position, since remove(int)
                                    // works by index. An id not found gives -1, whose
                                    // IndexOutOfBoundsException is caught and printed.
                                    if (isChecked) {
                                        selectedSlotIds.add(Integer.parseInt(slotCourts.get(courtPosition).get("slotid" + slotPosition).toString()));
                                    } else {
                                        int pos = selectedSlotIds.indexOf(Integer.parseInt(slotCourts.get(courtPosition).get("slotid" + slotPosition).toString()));
                                        selectedSlotIds.remove(pos);
                                    }
                                }catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        layout.addView(v);
                    }

                    // Besides hiding or showing the list, swaps the icon: horizontal dots while
                    // hidden, vertical dots while shown.
                    moreDetailIcons[courtPosition].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (slotsExpanded) {
                                layout.setVisibility(View.GONE);
                                slotsExpanded = false;
                                moreDetailIcons[courtPosition].setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                            } else {
                                layout.setVisibility(View.VISIBLE);
                                slotsExpanded = true;
                                moreDetailIcons[courtPosition].setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                            }
                        }
                    });
                    slotsParent.addView(view);
                    slotsParent.addView(layout);
                }
                // The slot area is shown after any successful reply, even one with no courts.
                slotsParent.setVisibility(View.VISIBLE);
                noSlotsLayout.setVisibility(View.GONE);
            } else {
                // On failure the server's error text replaces the slot area.
                slotsParent.setVisibility(View.GONE);
                noSlotsLayout.setVisibility(View.VISIBLE);
                noSlotsMsg.setText(slotError);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            // setContentView comes after show() because ProgressDialog installs its own layout
            // when first shown, which would replace one set earlier; the transparent window leaves
            // only the custom indicator visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    //book facility web service
    private class BookFacilityTask2 extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token;
        private final int facilityId;
        private final String date, slotIds;

        BookFacilityTask2(String action, String token, int facilityId, String date, String slotIds) {
            this.action = action;
            this.token = token;
            this.facilityId = facilityId;
            this.date = date;
            this.slotIds = slotIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These keys go into the shared requestParams, so they overwrite the facility and date
            // values left by the last slot request.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iFacilityId", facilityId);
            requestParams.put("sDate", date);
            requestParams.put("iSlotsId", slotIds);

            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (!success){
                bookError = response.get("error").toString();
            }

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Closes the loading dialog opened in onPreExecute before the result dialog appears.
            CommonUtilities.dismissProgressDialog();
            if (success) {
                showBookingSuccessDialog();
            }else{
                showBookingFailDialog(bookError);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
