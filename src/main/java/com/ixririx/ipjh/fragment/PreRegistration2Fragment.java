/*
 * Collects the second step of a visit registration. It takes the visit target from its arguments,
 * lets the user pick visit type, purpose, vehicle details and dates or a weekly schedule, and on
 * Next validates the entries. It then passes them with the target to PreRegistration3Fragment in a
 * new Bundle. At creation it requests company form settings that decide which vehicle rows appear.
 * A sign-in dialog runs a login task, saves the session, then runs an account-setting task that
 * opens the next activity. All three network tasks share the requestParams, responseMap, success
 * and dataArray fields.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.activity.ChooseLoginProfileActivityNew;
import com.ixririx.ipjh.activity.ForgotPasswordActivity;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.AlertDialogManager;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Lifecycle order matters here: onCreate reads the session and arguments and starts the
 * form-settings request, then onCreateView binds the views, fills the spinners and default texts,
 * and attaches listeners. Many fields below are scratch state shared by listeners, picker dialogs
 * and background tasks, so a change to one handler can change what another one later reads or
 * writes.
 */
public class PreRegistration2Fragment extends Fragment {

    /**
     * Sign-in dialog created in showLoginDialog; it is held in a field so that the button
     * listeners, which run later, can dismiss it after it has been assigned.
     */
    private AlertDialog loginDialog;
    /**
     * Stores saveLogin and username between runs so the sign-in dialog can pre-fill the email
     * field; the editor below is reused by the login button listener.
     */
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPreferencesEditor;
    /**
     * Retry dialog shown when the form-settings task is cancelled; its buttons dismiss it through
     * this field.
     */
    private AlertDialog timeoutDialog;
    /**
     * Non-null only while a login request is in progress; RequestLoginTask sets it back to null
     * both when it finishes and when it is cancelled.
     */
    private RequestLoginTask loginTask = null;
    private String progressMessage;
    /**
     * Filled by loadAppVersionInfo right before each login request and sent with it as
     * sAppVersion, in the form v, versionName, then the build code in parentheses.
     */
    String appVersion;
    /**
     * Android release name followed by the API level in parentheses, sent as sDeviceVersion with
     * the login request.
     */
    String osVersion;

    // Button(s)
    private Button cancelButton, nextButton, signInButton;
    private ImageButton backButton;

    // Layout(s)
    private LinearLayout rootLayout, regularVisitLayout, visitDateTimeLayout, departureDateTimeLayout,
            vehicleGroupLayout, subPurposeLayout, vehicleTypeLayout, vehicleNoLayout, signInLayout;
    private ScrollView scrollView;
    private RadioGroup checkInByGroup;
    private RadioButton vehicleRadio, walkInRadio;

    // Edit Text(s)
    private EditText visitDateEdit, visitTimeEdit, departureDateEdit, departureTimeEdit,
            startDateEdit, endDateEdit, vehicleNoEdit, otherPurposeEdit;

    // Spinner(s)
    private Spinner visitTypeSpinner, checkInTypeSpinner, purposeSpinner, subPurposeSpinner,
            vehicleTypeSpinner;

    // CheckBox(es)
    private CheckBox sundayCheck, mondayCheck, tuesdayCheck, wednesdayCheck, thursdayCheck,
            fridayCheck, saturdayCheck;

    // Time view(s)
    private TextView sundayTimeView, mondayTimeView, tuesdayTimeView, wednesdayTimeView,
            thursdayTimeView, fridayTimeView, saturdayTimeView;

    // Value(s)
    private String visitType, checkInType, purposeOfVisit, otherPurpose, checkInBy, vehicleType, vehicleNo,
            visitDate, visitTime, departureDate, departureTime, userAccountCount, endDate;

    /**
     * Y or N per weekday for recurring visits. saveRecurringDays resets them to N and rebuilds
     * them on each submit, and they go to the next step as RECURRING_* keys only for REGULAR
     * visits.
     */
    private String sundayRecurring = "N", mondayRecurring = "N", tuesdayRecurring = "N",
            wednesdayRecurring = "N", thursdayRecurring = "N", fridayRecurring = "N",
            saturdayRecurring = "N";

    /**
     * Time text copied from each ticked weekday label, in the HH:mm:ss form the weekday listeners
     * write; empty for days that are not ticked.
     */
    private String sundayTime = "", mondayTime = "", tuesdayTime = "", wednesdayTime = "",
            thursdayTime = "", fridayTime = "", saturdayTime = "";

    // Spinner option(s)
    private String[] visitTypeOptions = null;
    private String[] checkInTypeOptions = null;
    private String[] purposeOptions = null;
    /**
     * Rebuilt every time a purpose is selected; it has five entries for purpose index 1 and is
     * empty for every other purpose.
     */
    private String[] subPurposeOptions = null;
    private String[] vehicleTypeOptions = null;

    // Variable(s)
    private int selectedHour;
    /**
     * Hour, minute and second last chosen in any time picker. Every time listener overwrites them,
     * so a picker that opens from these values starts at the last time picked anywhere on the
     * form, not at the time of its own field.
     */
    private int selectedMinute;
    private int selectedSecond;
    /**
     * Date last chosen in the end-date or departure-date picker, since both listeners write here.
     * These also seed the fallback dialogs used when the visit or departure date text cannot be
     * parsed.
     */
    private int pickerYear;
    private int pickerMonth;
    private int pickerDay;
    /**
     * Start date of a recurring visit. Opening the start-date dialog resets it to today before the
     * user picks, and the end-date dialog reads it to set its minimum and maximum.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    /**
     * Written by the visit-date listener; the visit-date dialog itself reads the field text
     * instead of these values.
     */
    private int visitYear;
    private int visitMonth;
    private int visitDay;
    /**
     * Scratch text reused by every date listener and setDefaultDateTime; it holds
     * CommonString.toMonthAbbr of the one-based month, and the resulting date text must parse with
     * the English dd-MMM-yyyy pattern used in validation.
     */
    private String monthString;
    /**
     * Outcome of the time checks in validateAndSubmit. Only the last check block that runs decides
     * it, and Next shows a toast instead of moving on while it is false.
     */
    private boolean timeValid = true;
    /**
     * Back stack size recorded when the views are bound. Zero means this form is the first screen
     * in the container, so the back button is hidden and Cancel replaces the container content
     * rather than popping.
     */
    private int backStackCount;

    /**
     * Caller tag from the arguments. The value FavouriteVisitorDetailFragment forces both vehicle
     * rows visible and makes Cancel pop a single entry; the tag is forwarded unchanged to the next
     * step.
     */
    private String fragmentFrom = "";

    private Intent launchIntent = null;

    AlertDialogManager alertDialogManager = new AlertDialogManager();
    private AccountSettingManager accountSettingManager;

    // Login response value(s)
    String token;
    /**
     * Values parsed from the login response by RequestLoginTask on its worker thread and read in
     * its onPostExecute to save the session; token and profileKey are also sent with the
     * account-setting request.
     */
    String userId;
    String companyId;
    String cloudCompanyId;
    String userType;
    String companyType;
    String profileKey;
    String errorMessage;
    String userName;
    String userGender;
    String userIdentityNo;
    String companyName;
    String neighbourCompanyId;
    String companyLogo;
    String userPhoto;
    /**
     * Raw PROFILE text from the login response, stored in the session as it came; the literal
     * string null marks a login without profiles.
     */
    String profileJson = "";
    String userJson;
    String userLanguage;
    /**
     * Unit details stay empty unless the login returns exactly one profile with a UNIT entry.
     */
    String profileUnitId = "";
    String unit = "";
    /**
     * Taken from the stored session in onCreate when a session exists and sent as iProfileId with
     * the account-setting request; it is not assigned when no session exists.
     */
    String profileId;
    String lotNo = "";
    /**
     * COUNT of the last entry in the login data. It chooses the next screen and whether the full
     * or the basic session is saved.
     */
    int accountCount = 0;

    private SessionManager sessionManager;
    private Locale locale;

    /**
     * sAction values for the three requests. GetAccountSettingTask compares its action with
     * accountSettingAction using ==; startAccountSettingTask passes this very field, so the
     * comparison holds for that call.
     */
    private String companySettingAction = "getCompanySetting";
    private String loginAction = "Login2";
    private String accountSettingAction = "getAccountSetting";

    /**
     * True when a session existed at creation; bindViews then hides the sign-in row.
     */
    private Boolean sessionActive = Boolean.FALSE;
    /**
     * Opened only when no session exists at creation. The login path writes languageCode to it,
     * and that path is reachable only through the sign-in row, which is hidden when a session
     * exists.
     */
    private SharedPreferences appPreferences;

    // Current login user details
    private String userAccountCountText;
    private String accountUserCount = "";
    private String unitNo = "";
    private String unitId = "";

    // Dynamic form setting(s)
    private String formVehicleNo;
    /**
     * Company form flags from the form-settings response; the exact string 1 shows the vehicle
     * type or vehicle number row. formPhoto is passed to the next step as SETTING_PHOTO and is not
     * interpreted here.
     */
    private String formVehicleType;
    private String formPhoto;

    // Visit details passed from the previous step
    private String visitCompanyId;
    /**
     * Target of the visit, read from the arguments in onCreate and copied unchanged into the next
     * step's Bundle. visitCompanyId also selects whose form settings are requested.
     */
    private String visitCompanyName;
    private String visitPersonId;
    private String visitPersonName;
    private String visitPersonEmail;
    private String visitUnitId;
    private String visitUnitNo;
    private String visitBlock;
    private String visitLevel;
    private String visitStreet;

    // RequestParams
    RequestParams requestParams = new RequestParams();
    /**
     * Shared by all three tasks together with the single requestParams instance: each task puts
     * its keys into requestParams, so keys from an earlier request remain unless overwritten, and
     * each writes these response fields in doInBackground and reads them in its own onPostExecute.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;

    /**
     * Pops every back stack entry by popping up to and including the first one; with an empty back
     * stack it does nothing.
     */
    private void popToRoot() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Left-pads single-digit values with a zero: 7 gives 07, 12 stays 12, and a four-digit year
     * passes through unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Runs before any view exists. It collects session and argument data and starts the
     * form-settings request, whose result later toggles views that onCreateView creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        // With an active session the user details come from it; without one the app preference
        // file is opened, because the sign-in path needs it to store the chosen language.
        if (sessionManager.isLoggedIn()) {
            sessionActive = Boolean.TRUE;
            sessionManager.requireLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();

            // Retrieve current login user details
            userAccountCountText = user.get("useraccountcount");
            unitNo = user.get("unitno");
            unitId = user.get("unitid");
            profileId = user.get("profileid");
        } else {
            appPreferences = getActivity().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // Arguments are required: containsKey below is called on this Bundle directly, so a
        // fragment created without arguments fails here.
        Bundle bundle = getArguments();

        // fragment_from is optional and fragmentFrom keeps its empty default when absent; the
        // VISIT_* keys are read unconditionally and become null when missing.
        if (bundle.containsKey("fragment_from")) {
            this.fragmentFrom = bundle.getString("fragment_from");
        }

        this.visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
        this.visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
        this.visitPersonId = bundle.getString("VISIT_PERSON_ID");
        this.visitPersonName = bundle.getString("VISIT_PERSON_NAME");
        this.visitPersonEmail = bundle.getString("VISIT_PERSON_EMAIL");
        this.visitUnitId = bundle.getString("VISIT_UNIT_ID");
        this.visitUnitNo = bundle.getString("VISIT_UNIT_NO");
        this.visitBlock = bundle.getString("VISIT_BLOCK");
        this.visitLevel = bundle.getString("VISIT_LEVEL");
        this.visitStreet = bundle.getString("VISIT_STREET");

        // Logs the whole arguments Bundle for debugging under the form's tag.
        Log.d("Pre-RegistrationForm", "bundle: " + bundle);

        // Must come after visitCompanyId is assigned, because the request is keyed on it.
        loadDynamicForm();
    }

    /**
     * bindViews must run before setListeners, since the listeners are attached to the view fields
     * that bindViews fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_registration2, container, false);

        bindViews(view);
        setListeners();

        return view;
    }

    /**
     * Does nothing unless status is Submit. Field errors set cancel and show setError; an
     * unselected spinner or no ticked weekday sets visitTypeCancel. Later checks overwrite
     * focusView, so the last failing check decides which view gets focus. Time checks run only for
     * layouts that are visible, so the visit type picked earlier decides which checks apply.
     */
    public void validateAndSubmit(String status) {
        View focusView = null;
        boolean visitTypeCancel = false;
        boolean cancel = false;

        if (status.equals("Submit")) {
            // Reset errors.
            otherPurposeEdit.setError(null);
            vehicleNoEdit.setError(null);
            startDateEdit.setError(null);
            endDateEdit.setError(null);

            // Check if check-in type and purpose are selected
            if (checkInTypeSpinner.getSelectedItemPosition() == 0) {
                // Position 0 of both spinners is the hidden placeholder, so it means no choice was
                // made yet.
                visitTypeCancel = true;
                focusView = checkInTypeSpinner;
            }

            if (purposeSpinner.getSelectedItemPosition() == 0) {
                visitTypeCancel = true;
                focusView = purposeSpinner;
            }

            // Check for a vehicle no.
            if (vehicleGroupLayout.getVisibility() == View.VISIBLE) {
                // The number is read and required only when both the vehicle group and the number
                // row are visible; the vehicle type comes from the spinner listener and is not
                // checked here.
                if (vehicleNoEdit.getVisibility() == View.VISIBLE) {
                    vehicleNo = vehicleNoEdit.getText().toString();
                    if (TextUtils.isEmpty(vehicleNo)) {
                        vehicleNoEdit.setError(getString(R.string.error_field_required));
                        focusView = vehicleNoEdit;
                        cancel = true;
                    }
                }
            } else {
                // Walk-in visits send an empty vehicle type instead of whatever the spinner last
                // set.
                vehicleType = "";
            }

            // Check for a value in Purpose of Visit for other option
            if (otherPurposeEdit.getVisibility() == View.VISIBLE) {
                // The free text replaces purposeOfVisit whenever the box is shown, overriding
                // anything the purpose or sub-purpose listeners set before.
                otherPurpose = otherPurposeEdit.getText().toString();
                purposeOfVisit = otherPurpose;
                if (TextUtils.isEmpty(otherPurpose)) {
                    otherPurposeEdit.setError(getString(R.string.error_field_required));
                    focusView = otherPurposeEdit;
                    cancel = true;
                }
            }

            // Check for recurring visit
            if (regularVisitLayout.getVisibility() == View.VISIBLE) {
                // Regular visits have no single visit time to compare with now, so the time check
                // passes by default on this path.
                timeValid = true;
                // Rebuilt before reading so that days unticked since the last submit go out as N
                // with an empty time.
                saveRecurringDays();
                userAccountCount = startDateEdit.getText().toString();
                // formatDate turns dd-MMM-yyyy text, such as day 05 of Mar, into yyyy-03-05 and
                // returns null when the text does not parse; TextUtils.isEmpty treats that null as
                // missing, so an unreadable date shows the required error.
                userAccountCount = formatDate(userAccountCount);
                if (TextUtils.isEmpty(userAccountCount)) {
                    startDateEdit.setError(getString(R.string.error_field_required));
                    focusView = startDateEdit;
                    cancel = true;
                }
                endDate = endDateEdit.getText().toString();
                endDate = formatDate(endDate);
                if (TextUtils.isEmpty(endDate)) {
                    endDateEdit.setError(getString(R.string.error_field_required));
                    focusView = endDateEdit;
                    cancel = true;
                }
                // Ticking no weekday counts as a selection error, like an unset spinner: the panel
                // gets touch focus and a toast is shown instead of a field error.
                if (!mondayCheck.isChecked() && !tuesdayCheck.isChecked()
                        && !wednesdayCheck.isChecked() && !thursdayCheck.isChecked()
                        && !fridayCheck.isChecked() && !saturdayCheck.isChecked()
                        && !sundayCheck.isChecked()) {
                    visitTypeCancel = true;
                    focusView = regularVisitLayout;
                }
            }

            // Check that the visit time is not in the past
            if (visitDateTimeLayout.getVisibility() == View.VISIBLE) {
                // The visit date and time texts are joined and parsed with the same 12-hour
                // pattern used to format now; formatting now and parsing it again drops its
                // milliseconds, so both sides compare at whole seconds.
                visitDate = visitDateEdit.getText().toString();
                visitTime = visitTimeEdit.getText().toString();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());
                Date visitDateNTime, currentDateNTime = null;
                try {
                    String visitDateAndTime = visitDate + " " + visitTime;
                    currentDateNTime = sdf.parse(currentDateAndTime);
                    visitDateNTime = sdf.parse(visitDateAndTime);
                } catch (ParseException e) {
                    // Second attempt with the AM and PM markers rewritten as a.m. and p.m. before
                    // parsing again.
                    try {
                        visitTime = visitTime.replace("PM", "p.m.");
                        visitTime = visitTime.replace("AM", "a.m.");
                        String visitDateAndTime = visitDate + " " + visitTime;
                        currentDateNTime = sdf.parse(currentDateAndTime);
                        visitDateNTime = sdf.parse(visitDateAndTime);
                    } catch (ParseException e2) {
                        e2.printStackTrace();
                        visitDateNTime = null;
                    }
                }
                // Date.after is strict, so a visit time equal to now passes, while any earlier
                // time sets timeValid to false.
                if (currentDateNTime.after(visitDateNTime)) {
                    timeValid = false;
                } else {
                    timeValid = true;
                }
                // Converted to 24-hour HH:mm:ss for the next step, e.g. 01:30:00 PM becomes
                // 13:30:00; the result is null if the text does not parse.
                visitTime = formatTime(visitTime);
            }

            // Check that the visit is in the future and not after the departure
            if (departureDateTimeLayout.getVisibility() == View.VISIBLE) {
                // Only MULTIPLE visits show this layout, and they also show the visit layout, so
                // the block above has already run; this block re-reads the raw field texts and its
                // result replaces timeValid.
                visitDate = visitDateEdit.getText().toString();
                visitTime = visitTimeEdit.getText().toString();
                departureDate = departureDateEdit.getText().toString();
                departureTime = departureTimeEdit.getText().toString();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());
                Date visitDateNTime = null, departureDateNTime = null, currentDateNTime = null;
                try {
                    String visitDateAndTime = visitDate + " " + visitTime;
                    String departureDateAndTime = departureDate + " " + departureTime;
                    visitDateNTime = sdf.parse(visitDateAndTime);
                    departureDateNTime = sdf.parse(departureDateAndTime);
                    currentDateNTime = sdf.parse(currentDateAndTime);
                } catch (ParseException e) {
                    try {
                        visitTime = visitTime.replace("PM", "p.m.");
                        visitTime = visitTime.replace("AM", "a.m.");
                        String visitDateAndTime = visitDate + " " + visitTime;
                        String departureDateAndTime = departureDate + " " + departureTime;
                        visitDateNTime = sdf.parse(visitDateAndTime);
                        departureDateNTime = sdf.parse(departureDateAndTime);
                    } catch (ParseException e2) {
                        e2.printStackTrace();
                    }
                }
                // Valid when the visit is strictly after now and not after departure, so a
                // departure equal to the visit time passes, e.g. visit and departure both at
                // 10:00:00 AM on the same day.
                if (visitDateNTime.after(currentDateNTime) && !visitDateNTime.after(departureDateNTime)) {
                    timeValid = true;
                } else {
                    timeValid = false;
                }
                // Both times go out in 24-hour form; visitTime was re-read from its field above,
                // so it is converted only once on this path.
                departureTime = formatTime(departureTime);
                visitTime = formatTime(visitTime);
            }

            // Field errors take precedence over selection errors, and the time result only matters
            // once neither kind of error is present.
            if (!cancel && !visitTypeCancel) {
                if (timeValid) {
                    // The next step is added on top while this fragment is only hidden, so popping
                    // the VisitorPreRegistration entry shows this form again with its entries
                    // intact.
                    PreRegistration3Fragment preRegistrationFragment = new PreRegistration3Fragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();

                    bundle.putString("fragment_from", this.fragmentFrom);
                    bundle.putString("VISIT_PERSON_ID", this.visitPersonId);
                    bundle.putString("VISIT_PERSON_NAME", this.visitPersonName);
                    bundle.putString("VISIT_PERSON_EMAIL", this.visitPersonEmail);
                    bundle.putString("VISIT_COMPANY_ID", this.visitCompanyId);
                    bundle.putString("VISIT_COMPANY_NAME", this.visitCompanyName);
                    bundle.putString("VISIT_UNIT_ID", this.visitUnitId);
                    bundle.putString("VISIT_UNIT_NO", this.visitUnitNo);
                    bundle.putString("VISIT_BLOCK", this.visitBlock);
                    bundle.putString("VISIT_LEVEL", this.visitLevel);
                    bundle.putString("VISIT_STREET", this.visitStreet);

                    // Null when the form-settings request has not returned or did not succeed.
                    bundle.putString("SETTING_PHOTO", formPhoto);

                    bundle.putString("VISIT_TYPE", visitType);
                    bundle.putString("CHECK_IN_TYPE", checkInType);
                    bundle.putString("PURPOSE_VISIT", purposeOfVisit);
                    bundle.putString("CHECK_IN_BY", checkInBy);
                    bundle.putString("VEHICLE_TYPE", vehicleType);
                    bundle.putString("VEHICLE_NO", vehicleNo);
                    bundle.putString("VISIT_DATE", visitDate);
                    bundle.putString("VISIT_TIME", visitTime);
                    // Departure values are sent for every visit type; they hold whatever the
                    // departure block last stored, or null if it has not run.
                    bundle.putString("DEPARTURE_DATE", departureDate);
                    bundle.putString("DEPARTURE_TIME", departureTime);

                    // The schedule is added only for REGULAR visits; START_DATE carries the
                    // yyyy-MM-dd start date that userAccountCount holds at this point.
                    if (visitType.equals("REGULAR")) {
                        bundle.putString("START_DATE", userAccountCount);
                        bundle.putString("END_DATE", endDate);
                        bundle.putString("RECURRING_SUNDAY", sundayRecurring);
                        bundle.putString("RECURRING_MONDAY", mondayRecurring);
                        bundle.putString("RECURRING_TUESDAY", tuesdayRecurring);
                        bundle.putString("RECURRING_WEDNESDAY", wednesdayRecurring);
                        bundle.putString("RECURRING_THURSDAY", thursdayRecurring);
                        bundle.putString("RECURRING_FRIDAY", fridayRecurring);
                        bundle.putString("RECURRING_SATURDAY", saturdayRecurring);
                        bundle.putString("RECURRING_SUNDAY_TIME", sundayTime);
                        bundle.putString("RECURRING_MONDAY_TIME", mondayTime);
                        bundle.putString("RECURRING_TUESDAY_TIME", tuesdayTime);
                        bundle.putString("RECURRING_WEDNESDAY_TIME", wednesdayTime);
                        bundle.putString("RECURRING_THURSDAY_TIME", thursdayTime);
                        bundle.putString("RECURRING_FRIDAY_TIME", fridayTime);
                        bundle.putString("RECURRING_SATURDAY_TIME", saturdayTime);
                    }

                    preRegistrationFragment.setArguments(bundle);
                    fragmentManager.beginTransaction().hide(this).addToBackStack("VisitorPreRegistration")
                            .add(R.id.frame_container, preRegistrationFragment).commit();
                } else {
                    // The form stays open; only a toast explains that the requested time is not
                    // accepted.
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_request_time_invalid), Toast.LENGTH_LONG).show();
                }
            } else if (cancel) {
                // There was an error; don't attempt navigation to next page and focus the
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Spinners and the weekday panel cannot show setError, so they get touch focus and
                // a general required-field toast instead.
                focusView.requestFocusFromTouch();
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resets all seven days to N with empty times, then marks each ticked box Y and copies its
     * label text, which the weekday listeners fill in HH:mm:ss form. It reads the checkbox state,
     * not whether the label is visible.
     */
    public void saveRecurringDays() {
        sundayRecurring = mondayRecurring = tuesdayRecurring = wednesdayRecurring = thursdayRecurring = fridayRecurring = saturdayRecurring = "N";
        sundayTime = mondayTime = tuesdayTime = wednesdayTime = thursdayTime = fridayTime = saturdayTime = "";
        if (sundayCheck.isChecked()) {
            sundayRecurring = "Y";
            sundayTime = sundayTimeView.getText().toString();
            String duration = sundayCheck.getText().toString();
        }
        if (mondayCheck.isChecked()) {
            mondayRecurring = "Y";
            mondayTime = mondayTimeView.getText().toString();
            String duration = mondayCheck.getText().toString();
        }
        if (tuesdayCheck.isChecked()) {
            tuesdayRecurring = "Y";
            tuesdayTime = tuesdayTimeView.getText().toString();
            String duration = tuesdayCheck.getText().toString();
        }
        if (wednesdayCheck.isChecked()) {
            wednesdayRecurring = "Y";
            wednesdayTime = wednesdayTimeView.getText().toString();
            String duration = wednesdayCheck.getText().toString();
        }
        if (thursdayCheck.isChecked()) {
            thursdayRecurring = "Y";
            thursdayTime = thursdayTimeView.getText().toString();
            String duration = thursdayCheck.getText().toString();
        }
        if (fridayCheck.isChecked()) {
            fridayRecurring = "Y";
            fridayTime = fridayTimeView.getText().toString();
            String duration = fridayCheck.getText().toString();
        }
        if (saturdayCheck.isChecked()) {
            saturdayRecurring = "Y";
            saturdayTime = saturdayTimeView.getText().toString();
            String duration = saturdayCheck.getText().toString();
        }
    }

    /**
     * Apart from finding views, it applies an AllCaps filter to the vehicle number so the
     * submitted value is upper case, then runs the setup steps: default texts first, so every date
     * and time field has parsable text before any picker or check reads it, then the spinners,
     * whose listeners toggle the layouts found here.
     */
    public void bindViews(View view) {
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        nextButton = (Button) view.findViewById(R.id.btn_next);
        signInButton = (Button) view.findViewById(R.id.btn_sign_in);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        visitTypeSpinner = (Spinner) view.findViewById(R.id.spin_visit_type);
        checkInTypeSpinner = (Spinner) view.findViewById(R.id.spin_check_in_type);
        purposeSpinner = (Spinner) view.findViewById(R.id.spin_purpose_of_visit);
        subPurposeSpinner = (Spinner) view.findViewById(R.id.spin_sub_purpose_of_visit);
        otherPurposeEdit = (EditText) view.findViewById(R.id.edt_other_sub_purpose);
        vehicleNoEdit = (EditText) view.findViewById(R.id.edt_vehicle_no);
        vehicleTypeSpinner = (Spinner) view.findViewById(R.id.spin_vehicle_type);
        checkInByGroup = (RadioGroup) view.findViewById(R.id.radioGrp_check_in_by);
        vehicleRadio = (RadioButton) view.findViewById(R.id.radio_vehicle);
        walkInRadio = (RadioButton) view.findViewById(R.id.radio_walk_in);
        scrollView = (ScrollView) view.findViewById(R.id.sv_content);
        rootLayout = (LinearLayout) view.findViewById(R.id.linear_root);
        vehicleGroupLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_group);
        subPurposeLayout = (LinearLayout) view.findViewById(R.id.linear_sub_purpose);
        regularVisitLayout = (LinearLayout) view.findViewById(R.id.linear_regular_visit);
        departureDateTimeLayout = (LinearLayout) view.findViewById(R.id.linear_departure_date_time);
        visitDateTimeLayout = (LinearLayout) view.findViewById(R.id.linear_visit_date_time);
        vehicleTypeLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_type);
        vehicleNoLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_no);
        signInLayout = (LinearLayout) view.findViewById(R.id.linear_sign_in);
        // Edittext(s)
        visitDateEdit = (EditText) view.findViewById(R.id.edt_visit_date);
        visitTimeEdit = (EditText) view.findViewById(R.id.edt_visit_time);
        departureDateEdit = (EditText) view.findViewById(R.id.edt_departure_date);
        departureTimeEdit = (EditText) view.findViewById(R.id.edt_departure_time);
        startDateEdit = (EditText) view.findViewById(R.id.edt_start_date);
        endDateEdit = (EditText) view.findViewById(R.id.edt_end_date);
        sundayCheck = (CheckBox) view.findViewById(R.id.chkSunday);
        mondayCheck = (CheckBox) view.findViewById(R.id.chkMonday);
        tuesdayCheck = (CheckBox) view.findViewById(R.id.chkTuesday);
        wednesdayCheck = (CheckBox) view.findViewById(R.id.chkWednesday);
        thursdayCheck = (CheckBox) view.findViewById(R.id.chkThursday);
        fridayCheck = (CheckBox) view.findViewById(R.id.chkFriday);
        saturdayCheck = (CheckBox) view.findViewById(R.id.chkSaturday);
        // Time view(s)
        sundayTimeView = (TextView) view.findViewById(R.id.tvSunday);
        mondayTimeView = (TextView) view.findViewById(R.id.tvMonday);
        tuesdayTimeView = (TextView) view.findViewById(R.id.tvTuesday);
        wednesdayTimeView = (TextView) view.findViewById(R.id.tvWednesday);
        thursdayTimeView = (TextView) view.findViewById(R.id.tvThursday);
        fridayTimeView = (TextView) view.findViewById(R.id.tvFriday);
        saturdayTimeView = (TextView) view.findViewById(R.id.tvSaturday);

        //Change Vehicle No. to UpperCase
        vehicleNoEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        setDefaultDateTime();
        setupVisitTypeSpinner();
        setupCheckInTypeSpinner();
        setupPurposeSpinner();
        setupVehicleTypeSpinner();
        // Applies the radio state from the layout now and registers the listener for later
        // changes.
        setupVehicleToggle();

        // A logged-in user has no use for the sign-in row, so it is removed from the layout.
        if (sessionActive) {
            signInLayout.setVisibility(View.GONE);
        }

        // Counted once when the view is built, not when a button is pressed; zero hides back
        // navigation.
        backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount == 0) {
            backButton.setVisibility(View.GONE);
        }
    }


    /**
     * Second half of sign-in: after the session is saved it requests account settings with the
     * login token and profile key, and only that task starts launchIntent. The module and system
     * role flags are cleared first so they read true only if this response carries them. With no
     * network or an incompatible device the loading dialog from login is closed and a message
     * shown instead.
     */
    public void startAccountSettingTask(Intent launchIntent) {
        String message = "";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                CommonUtilities.isModuleSettingLoaded = false;
                CommonUtilities.isSystemRoleLoaded = false;
                new GetAccountSettingTask(accountSettingAction, token, profileKey, launchIntent, profileId).execute();
                CommonUtilities.firstLaunch = Boolean.FALSE;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Runs the account-setting request. Each section of the first data object is a string; the
     * literal text null means absent, otherwise most sections are parsed as a JSON array and its
     * first element read. Absent values stay empty strings, and all of them are handed to
     * AccountSettingManager.saveAccountSettings on success.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, type, profileId;
        private final Intent launchIntent;
        WebService webService = new WebService();
        private String facilityAvailable = "";
        private String facilityRequireBooking = "";
        private String smartLockAvailable = "";
        private String epiCameraAvailable = "";
        private String ble2Available = "";
        private String block = "";
        private String iadvEnable = "", iadvSuspended = "";
        private String iadvSetting = "";
        private String popupFullscreen = "", bottomBanner = "", scrollerAdv = "";
        private String bleLiftAvailable = "";
        private String emergencyContact = "";
        private String panicEnable = "", panicLatitude = "", panicLongitude = "", panicRadius = "";
        private String systemRole = "";
        private String blockLevel = "";
        private String moduleSetting = "";
        private String defectReport = "";
        private String keyCollection = "";

        /**
         * The parameter named url carries the sAction value, and profileKey is stored as type and
         * sent as sType.
         */
        GetAccountSettingTask(String url, String token, String profileKey, Intent launchIntent, String profileId) {
            this.action = url;
            this.token = token;
            this.type = profileKey;
            this.launchIntent = launchIntent;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These keys go into the fragment-wide requestParams, which still holds any keys an
            // earlier task put there.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iProfileId", profileId);

            responseMap = webService.invokeProjectService(requestParams);
            // The success entry is parsed with Boolean.parseBoolean, so any text other than true,
            // ignoring case, counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    // startAccountSettingTask passes the accountSettingAction field itself, so
                    // this reference comparison is true for that call.
                    if (action == accountSettingAction) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        JSONObject settingsObject = dataArray.getJSONObject(0);

                        // getString throws when a key is missing; that jumps to the catch and
                        // leaves every later section at its empty default.
                        if (!settingsObject.getString("FACILITY").equalsIgnoreCase("null")) {
                            String key = settingsObject.getString("FACILITY");
                            JSONArray jsonArray = new JSONArray(key);
                            JSONObject jObj = jsonArray.getJSONObject(0);

                            facilityAvailable = jObj.getString("available");
                            facilityRequireBooking = jObj.getString("facilityRequireBooking");
                        }

                        if (!settingsObject.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String key = settingsObject.getString("SMART_LOCK");
                            JSONArray jsonArray = new JSONArray(key);
                            JSONObject jObj = jsonArray.getJSONObject(0);

                            smartLockAvailable = jObj.getString("available");
                        }

                        if (!settingsObject.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String key = settingsObject.getString("EPI_CAMERA");
                            JSONArray jsonArray = new JSONArray(key);
                            JSONObject jObj = jsonArray.getJSONObject(0);

                            epiCameraAvailable = jObj.getString("available");
                        }

                        if (!settingsObject.getString("BLE2").equalsIgnoreCase("null")) {
                            String key = settingsObject.getString("BLE2");
                            JSONArray jsonArray = new JSONArray(key);
                            JSONObject jObj = jsonArray.getJSONObject(0);

                            ble2Available = jObj.getString("available");
                        }

                        // IADV holds a nested setting object of its own, guarded by a second null
                        // check before the three display flags are read.
                        if (!settingsObject.getString("IADV").equalsIgnoreCase("null")) {
                            String key = settingsObject.getString("IADV");
                            JSONArray jsonArray = new JSONArray(key);
                            JSONObject jObj = jsonArray.getJSONObject(0);

                            iadvEnable = jObj.getString("enable");
                            iadvSuspended = jObj.getString("suspended");

                            if (!jObj.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = jObj.getString("setting");
                                JSONObject jsonObject = new JSONObject(iadvSetting);

                                popupFullscreen = jsonObject.getString("popup_fullscreen");
                                bottomBanner = jsonObject.getString("bottom_banner");
                                scrollerAdv = jsonObject.getString("scroller_adv");
                            }
                        }

                        if (!settingsObject.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String key = settingsObject.getString("BLE_LIFT");
                            JSONArray jsonArray = new JSONArray(key);
                            JSONObject jObj = jsonArray.getJSONObject(0);

                            bleLiftAvailable = jObj.getString("available");
                        }

                        // Emergency contact and panic data are read only for the two resident
                        // profile keys; owner and staff keys read block, system role and block
                        // level instead.
                        if ("RESIDENTOWNER".equalsIgnoreCase(type) || "RESIDENT".equalsIgnoreCase(type)) {
                            if (!settingsObject.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = settingsObject.getString("EMERGENCY_CONTACT");
                            }

                            if (!settingsObject.getString("PANIC").equalsIgnoreCase("null")) {
                                String key = settingsObject.getString("PANIC");
                                JSONArray jsonArray = new JSONArray(key);
                                JSONObject jObj = jsonArray.getJSONObject(0);

                                panicEnable = jObj.getString("enablePanic");
                                panicLatitude = jObj.getString("latitude");
                                panicLongitude = jObj.getString("longitude");
                                panicRadius = jObj.getString("radius");
                            }
                        }


                        if ("OWNER".equalsIgnoreCase(type) || "STAFF".equalsIgnoreCase(type)) {
                            if (!settingsObject.getString("BLOCK").equalsIgnoreCase("null")) {
                                block = settingsObject.getString("BLOCK");
                            }

                            if (!settingsObject.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = settingsObject.getString("SYSTEM_ROLE");
                                // Marks that the system role arrived in this response;
                                // startAccountSettingTask cleared the flag before the request.
                                CommonUtilities.isSystemRoleLoaded = true;
                            }

                            if (!settingsObject.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = settingsObject.getString("BLOCK_LEVEL");
                            }
                        }

                        if (!settingsObject.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = settingsObject.getString("MODULE_SETTING");
                            // Same flag pattern for module settings, which are read for every
                            // profile key.
                            CommonUtilities.isModuleSettingLoaded = true;
                        }

                        if (!settingsObject.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = settingsObject.getString("DEFECT_REPORT");
                        }

                        if (!settingsObject.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                            keyCollection = settingsObject.getString("KEY_COLLECTION");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error leaves success true, so onPostExecute still saves whatever was
                    // read before the error and moves on to the next screen.
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }
            } else {
                Log.e("Pre-RegistrationForm", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // accountSettingLoaded is set whether or not the request succeeded; only success saves
            // the settings and leaves this screen.
            CommonUtilities.dismissProgressDialog();

            CommonUtilities.accountSettingLoaded = true;

            if (success) {
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable, epiCameraAvailable, ble2Available,
                        block, iadvEnable, iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv, bleLiftAvailable, emergencyContact,
                        panicEnable, panicLatitude, panicLongitude, panicRadius, systemRole, blockLevel, moduleSetting, defectReport, keyCollection);
                // Starts the screen chosen by the login task, then finishes the host activity so
                // this form is not kept behind it.
                startActivity(launchIntent);
                getActivity().finish();
            }
        }

    }

    /**
     * Requests the form settings for visitCompanyId. It is called from onCreate and again from the
     * retry button of the timeout dialog; with no network it only shows a message and no task
     * starts.
     */
    public void loadDynamicForm() {
        String message = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetDynamicForm(companySettingAction, visitCompanyId).execute();
                CommonUtilities.firstLaunch = Boolean.FALSE;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, true);
        }
    }

    /**
     * Fetches the company form configuration. onPreExecute shows a loading dialog and registers
     * the task with CommonUtilities.startTaskTimeout; onPostExecute closes the dialog and cancels
     * the timer; onCancelled offers a retry.
     */
    private class GetDynamicForm extends AsyncTask<Void, Void, Void> {
        private final String action, companyId;
        WebService webService = new WebService();
        /**
         * Reference to this task, handed to startTaskTimeout from onPreExecute.
         */
        private GetDynamicForm self;

        GetDynamicForm(String url, String companyId) {
            this.action = url;
            this.companyId = companyId;
            self = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("iCompanyId", companyId);

            responseMap = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    // Without a data entry the form flags stay null, so the settings show no
                    // vehicle row.
                    if (responseMap.get("data") != null) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // Only the first element of the data array is read.
                        JSONObject jsonObject = dataArray.getJSONObject(0);

                        formVehicleNo = jsonObject.getString("VehicleNo");
                        formVehicleType = jsonObject.getString("VehicleType");
                        formPhoto = jsonObject.getString("Photo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }
            } else {
                Log.e("Pre-RegistrationForm", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            CommonUtilities.startTaskTimeout(self);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.cancelTaskTimer();

            // Arriving from a favourite visitor always shows both vehicle rows, whatever the
            // company settings say; this runs before the isAdded check.
            if (!fragmentFrom.equalsIgnoreCase("") && fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                vehicleTypeLayout.setVisibility(View.VISIBLE);
                vehicleNoLayout.setVisibility(View.VISIBLE);
            }
            // Guards against touching views after the fragment has been removed while the request
            // ran.
            if (isAdded()) {
                if (success) {
                    // Only the exact string 1 shows a row; any other value, null included, leaves
                    // the row as the layout defines it.
                    if ("1".equals(formVehicleType)) {
                        vehicleTypeLayout.setVisibility(View.VISIBLE);
                    }
                    if ("1".equals(formVehicleNo)) {
                        vehicleNoLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the loading dialog is closed here and the
            // timeout dialog lets the user retry or leave.
            CommonUtilities.dismissProgressDialog();
            showRequestTimeoutDialog();
        }

    }

    /**
     * Builds appVersion as v plus versionName plus the version code in a Build suffix; if the
     * package lookup throws, appVersion keeps its previous value. osVersion is always rebuilt from
     * the release name and API level.
     */
    public void loadAppVersionInfo() {
        String versionName = "";
        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            versionName = "v" + packageInfo.versionName + " (Build " + packageInfo.versionCode + ")";
            appVersion = versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        osVersion = Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")";
    }

    /**
     * Hides the soft keyboard using the window token of the given view, so any attached view of
     * this screen works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the picker for an id: 1 visit date, 2 visit time, 3 to 9 Sunday to Saturday times in
     * 24-hour mode, 10 end date, 11 departure date, 12 departure time, 13 start date; other ids
     * return null. time is the visit date and time text for ids 11 and 12 and null otherwise.
     * Cases that parse field text fall back to a plain dialog when parsing throws.
     */
    protected Dialog createPickerDialog(int id, String time) {
        switch (id) {
            case 1:
                try {
                    Calendar today = Calendar.getInstance();
                    Calendar c2 = Calendar.getInstance();
                    Calendar c3 = Calendar.getInstance();

                    today.get(Calendar.YEAR);
                    today.get(Calendar.MONTH);
                    today.get(Calendar.DATE);
                    int nextYear = c2.get(Calendar.YEAR);
                    int nextMonth = c2.get(Calendar.MONTH);
                    int nextDate = c2.get(Calendar.DATE);

                    // Opens on the date in the visit field; a parse failure lands in the catch,
                    // which opens on pickerYear, pickerMonth and pickerDay with no limits.
                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    Date myDate = format.parse(visitDateEdit.getText().toString());
                    c3.setTime(myDate);
                    int visitYear = c3.get(Calendar.YEAR);
                    int visitMonth = c3.get(Calendar.MONTH);
                    int visitDate = c3.get(Calendar.DATE);

                    // The range runs from today to one year from today, e.g. opened on day 10 of
                    // month 3, the latest selectable date is day 10 of month 3 of the next year.
                    c2.set(nextYear + 1, nextMonth, nextDate);
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), visitDateListener, visitYear, visitMonth, visitDate);
                    DatePicker picker = dialog.getDatePicker();
                    picker.setMinDate(today.getTimeInMillis());
                    picker.setMaxDate(c2.getTimeInMillis());
                    return dialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), visitDateListener, pickerYear, pickerMonth, pickerDay);
                }
            case 2:
                try {
                    Calendar today = Calendar.getInstance();
                    // With a time string the picker opens at its hour and minute, otherwise at the
                    // current clock time; the dialog shows 12-hour mode.
                    if (time != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                        Date myDate = sdf.parse(time);
                        today.setTime(myDate);
                    }
                    int hour = today.get(Calendar.HOUR_OF_DAY);
                    int minute = today.get(Calendar.MINUTE);

                    today.set(Calendar.HOUR_OF_DAY, hour);

                    return new TimePickerDialog(getActivity(), visitTimeListener, hour, minute, false);
                } catch (Exception e) {
                    return new TimePickerDialog(getActivity(), visitTimeListener, selectedHour, selectedMinute, false);
                }

            case 3:
                // Weekday pickers open at the last time chosen in any picker and use 24-hour mode,
                // matching the HH:mm:ss labels they fill.
                return new TimePickerDialog(getActivity(), sundayTimeListener, selectedHour, selectedMinute, true);

            case 4:
                return new TimePickerDialog(getActivity(), mondayTimeListener, selectedHour, selectedMinute, true);

            case 5:
                return new TimePickerDialog(getActivity(), tuesdayTimeListener, selectedHour, selectedMinute, true);

            case 6:
                return new TimePickerDialog(getActivity(), wednesdayTimeListener, selectedHour, selectedMinute, true);

            case 7:
                return new TimePickerDialog(getActivity(), thursdayTimeListener, selectedHour, selectedMinute, true);

            case 8:
                return new TimePickerDialog(getActivity(), fridayTimeListener, selectedHour, selectedMinute, true);

            case 9:
                return new TimePickerDialog(getActivity(), saturdayTimeListener, selectedHour, selectedMinute, true);

            case 10:
                try {
                    // End-date dialog, opened on pickerYear, pickerMonth and pickerDay; its limits
                    // come from the start date fields.
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), endDateListener, pickerYear, pickerMonth, pickerDay);
                    DatePicker picker = dialog.getDatePicker();

                    Calendar today = Calendar.getInstance();
                    today.add(Calendar.YEAR, startYear);
                    today.add(Calendar.MONTH, startMonth);
                    today.add(Calendar.DAY_OF_MONTH, startDay);
                    // The set call fixes year, month and day to the start date, so the earliest
                    // selectable end date is the start day.
                    today.set(startYear, startMonth, startDay);
                    picker.setMinDate(today.getTimeInMillis());

                    Calendar c2 = Calendar.getInstance();
                    c2.add(Calendar.YEAR, startYear);
                    c2.add(Calendar.MONTH, startMonth);
                    c2.add(Calendar.DAY_OF_MONTH, startDay);
                    // The latest end date is three months after the start; Calendar rolls months
                    // past December into the next year, e.g. start month index 10 plus 3 gives
                    // index 1 of the following year.
                    c2.set(startYear, startMonth + 3, startDay);
                    picker.setMaxDate(c2.getTimeInMillis());

                    return dialog;
                } catch (Exception e) {
                    try {
                        // Fallback: the start fields are reset to today and any end date from
                        // today on may be picked.
                        Calendar today = Calendar.getInstance();
                        startYear = today.get(Calendar.YEAR);
                        startMonth = today.get(Calendar.MONTH);
                        startDay = today.get(Calendar.DATE);

                        DatePickerDialog dialog = new DatePickerDialog(getActivity(), endDateListener, startYear, startMonth, startDay);
                        DatePicker picker = dialog.getDatePicker();
                        picker.setMinDate(today.getTimeInMillis());
                        return dialog;
                    } catch (Exception ee) {
                        // Last resort when even the fallback throws: a dialog on the start fields
                        // with no limits.
                        return new DatePickerDialog(getActivity(), endDateListener, startYear, startMonth, startDay);
                    }
                }

            case 11:
                try {
                    Calendar today = Calendar.getInstance();
                    Calendar c2 = Calendar.getInstance();
                    Calendar c3 = Calendar.getInstance();
                    // The earliest departure date is the visit date and time passed in, so
                    // departure cannot be picked before the visit day; the latest is one year from
                    // now.
                    if (time != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                        Date myDate = sdf.parse(time);
                        today.setTime(myDate);
                    }
                    int presentYear = today.get(Calendar.YEAR);
                    int presentMonth = today.get(Calendar.MONTH);
                    int PresentDate = today.get(Calendar.DATE);
                    int nextYear = c2.get(Calendar.YEAR);
                    int nextMonth = c2.get(Calendar.MONTH);
                    int nextDate = c2.get(Calendar.DATE);

                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    // Opens on the date currently in the departure field.
                    Date myDate = format.parse(departureDateEdit.getText().toString());
                    c3.setTime(myDate);
                    int departureYear = c3.get(Calendar.YEAR);
                    int departureMonth = c3.get(Calendar.MONTH);
                    int departureDate = c3.get(Calendar.DATE);

                    c2.set(nextYear + 1, nextMonth, nextDate);
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), departureDateListener, departureYear, departureMonth, departureDate);
                    DatePicker picker = dialog.getDatePicker();
                    picker.setMinDate(today.getTimeInMillis());
                    picker.setMaxDate(c2.getTimeInMillis());

                    return dialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), departureDateListener, pickerYear, pickerMonth, pickerDay);
                }
            case 12:
                try {
                    Calendar today = Calendar.getInstance();
                    if (time != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                        Date myDate = sdf.parse(time);
                        today.setTime(myDate);
                    }
                    int hour = today.get(Calendar.HOUR_OF_DAY);
                    int minute = today.get(Calendar.MINUTE);

                    today.set(Calendar.HOUR_OF_DAY, hour);

                    // Opens five minutes after the hour and minute of the visit time passed in,
                    // e.g. a visit at 09:10 opens the picker at 09:15.
                    RangeTimePickerDialog dialog = new RangeTimePickerDialog(getActivity(), departureTimeListener, hour, minute + 5, false);

                    String vDate = visitDateEdit.getText().toString();
                    String dDate = departureDateEdit.getText().toString();

                    // The lower bound applies only when both date fields hold the same text,
                    // meaning departure on the visit day; times earlier than the visit hour and
                    // minute then snap back.
                    if (dDate.equals(vDate)) {
                        dialog.setMinimumTime(hour, minute);
                    }

                    return dialog;
                } catch (Exception e) {
                    // Fallback without limits, seeded from the last time picked anywhere.
                    return new TimePickerDialog(getActivity(), departureTimeListener, selectedHour, selectedMinute, false);
                }
            case 13:
                try {
                    Calendar today = Calendar.getInstance();

                    // Opening this dialog resets the start fields to today before the user picks;
                    // the end-date dialog reads them later.
                    startYear = today.get(Calendar.YEAR);
                    startMonth = today.get(Calendar.MONTH);
                    startDay = today.get(Calendar.DATE);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), startDateListener, startYear, startMonth, startDay);

                    DatePicker picker = dialog.getDatePicker();
                    picker.setMinDate(today.getTimeInMillis());
                    Calendar c2 = Calendar.getInstance();
                    c2.add(Calendar.YEAR, startYear);
                    c2.add(Calendar.MONTH, startMonth);
                    c2.add(Calendar.DAY_OF_MONTH, startDay);
                    // The latest start date is twelve months after today; month overflow rolls
                    // into the year, e.g. month index 5 plus 12 becomes index 5 of the next year.
                    c2.set(startYear, startMonth + 12, startDay);

                    picker.setMaxDate(c2.getTimeInMillis());
                    return dialog;
                } catch (Exception e) {
                    // Fallback without limits, opening on the start fields set above.
                    return new DatePickerDialog(getActivity(), startDateListener, startYear, startMonth, startDay);
                }
            default:
                return null;
        }
    }

    /**
     * Writes the picked date as dd-MMM-yyyy and, when the departure date text is earlier, copies
     * the visit date into it so departure never starts before the visit day.
     */
    private DatePickerDialog.OnDateSetListener visitDateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year,
                                      int month, int day) {
                    visitYear = year;
                    visitMonth = month;
                    visitDay = day;
                    // The picker month is zero-based, hence the +1 before the month abbreviation
                    // lookup.
                    monthString = CommonString.toMonthAbbr(visitMonth + 1);
                    String visitDate = padTwoDigits(visitDay) + "-" + monthString + "-" + padTwoDigits(visitYear);
                    visitDateEdit.setText(visitDate);
                    String departureDate = departureDateEdit.getText().toString();
                    String pattern = "dd-MMM-yyyy";
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                    try {
                        // Move the departure date along if it is before the new visit date
                        if (sdf.parse(visitDate).after(sdf.parse(departureDate))) {
                            departureDateEdit.setText(visitDate);
                        }
                    } catch (ParseException e1) {
                        // If either date text fails to parse, the departure date is left as it
                        // was.
                        e1.printStackTrace();
                    }
                }
            };

    /**
     * Writes the chosen end date with a trailing space and also stores it in the shared picker
     * fields, which the departure and fallback dialogs read; formatDate ignores the trailing space
     * when it parses the date.
     */
    private DatePickerDialog.OnDateSetListener endDateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                    pickerYear = selectedYear;
                    pickerMonth = selectedMonth;
                    pickerDay = selectedDay;
                    monthString = CommonString.toMonthAbbr(pickerMonth + 1);
                    endDateEdit.setText(new StringBuilder().append(padTwoDigits(pickerDay)).append("-").append(monthString).append("-").append(padTwoDigits(pickerYear)).append(" "));
                }
            };

    /**
     * Writes the chosen start date with a trailing space; the start fields set here define the
     * end-date dialog's minimum and maximum.
     */
    private DatePickerDialog.OnDateSetListener startDateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                    startYear = selectedYear;
                    startMonth = selectedMonth;
                    startDay = selectedDay;
                    monthString = CommonString.toMonthAbbr(startMonth + 1);
                    startDateEdit.setText(new StringBuilder().append(padTwoDigits(startDay)).append("-").append(monthString).append("-").append(padTwoDigits(startYear)).append(" "));
                }
            };

    /**
     * Writes the departure date and, when the visit now comes after the departure, only shows a
     * short toast; the value is kept and validateAndSubmit rejects the pair later.
     */
    private DatePickerDialog.OnDateSetListener departureDateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                    pickerYear = selectedYear;
                    pickerMonth = selectedMonth;
                    pickerDay = selectedDay;
                    monthString = CommonString.toMonthAbbr(pickerMonth + 1);
                    String selectedDate = padTwoDigits(pickerDay) + "-" + monthString + "-" + padTwoDigits(pickerYear);
                    departureDateEdit.setText(selectedDate);

                    String visitDate = visitDateEdit.getText().toString();
                    String visitTime = visitTimeEdit.getText().toString();
                    String departureDate = departureDateEdit.getText().toString();
                    String departureTime = departureTimeEdit.getText().toString();
                    String pattern = "dd-MMM-yyyy hh:mm:ss a";
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                    try {
                        Date vDate = sdf.parse(visitDate + " " + visitTime);
                        Date dDate = sdf.parse(departureDate + " " + departureTime);
                        if (vDate.after(dDate)) {
                            Toast.makeText(getActivity(), "Error!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
            };

    /**
     * Turns the 24-hour picker hour into 12-hour text with AM or PM, e.g. 13:05 gives 01:05:00 PM,
     * 12:30 gives 12:30:00 PM and 09:00 gives 09:00:00 AM; seconds are always 00. When the new
     * visit time is after the departure, the departure time takes the same text.
     */
    private TimePickerDialog.OnTimeSetListener visitTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {
                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    String ampm = "";
                    // Hour 0 keeps the text 00 with AM.
                    if (selectedHour > 12) {// If the time is after 12:00
                        // pm or 13:00 in 24 hour format
                        selectedHour = selectedHour - 12;
                        ampm = " PM";
                    } else if (selectedHour == 12) {// If the time is
                        // 12:00 pm
                        ampm = " PM";
                    } else if (selectedHour == 0) {// If the time is 0:00
                        // or 12:00 am
                        ampm = " AM";
                    } else {
                        ampm = " AM";
                    }
                    visitTimeEdit.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)).append(ampm));
                    String visitDate = visitDateEdit.getText().toString();
                    String visitTime = visitTimeEdit.getText().toString();
                    String departureDate = departureDateEdit.getText().toString();
                    String departureTime = departureTimeEdit.getText().toString();
                    String pattern = "dd-MMM-yyyy hh:mm:ss a";
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                    try {
                        Date vDate = sdf.parse(visitDate + " " + visitTime);
                        Date dDate = sdf.parse(departureDate + " " + departureTime);
                        if (vDate.after(dDate)) {
                            // Visit and departure become equal rather than inverted, and equal
                            // times pass the check in validateAndSubmit.
                            departureTimeEdit.setText(visitTime);
                        }
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
            };

    /**
     * Same 12-hour formatting as the visit time listener; if the result puts departure before the
     * visit it only warns with a toast and keeps the chosen time.
     */
    private TimePickerDialog.OnTimeSetListener departureTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {
                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    String ampm = "";
                    if (selectedHour > 12) {// If the time is after 12:00
                        // pm or 13:00 in 24 hour format
                        selectedHour = selectedHour - 12;
                        ampm = " PM";
                    } else if (selectedHour == 12) {// If the time is
                        // 12:00 pm
                        ampm = " PM";
                    } else if (selectedHour == 0) {// If the time is 0:00
                        // or 12:00 am
                        ampm = " AM";
                    } else {
                        ampm = " AM";
                    }
                    departureTimeEdit.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)).append(ampm));

                    String visitDate = visitDateEdit.getText().toString();
                    String visitTime = visitTimeEdit.getText().toString();
                    String departureDate = departureDateEdit.getText().toString();
                    String departureTime = departureTimeEdit.getText().toString();
                    String pattern = "dd-MMM-yyyy hh:mm:ss a";
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                    try {
                        Date vDate = sdf.parse(visitDate + " " + visitTime);
                        Date dDate = sdf.parse(departureDate + " " + departureTime);
                        if (vDate.after(dDate)) {
                            Toast.makeText(getActivity(), "Error!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
            };

    /**
     * Writes the 24-hour time as HH:mm:ss with no AM or PM, e.g. 18:45 gives 18:45:00;
     * saveRecurringDays sends this text as RECURRING_SUNDAY_TIME. It also updates the shared
     * selected time fields, so the next weekday picker opens at this time.
     */
    private TimePickerDialog.OnTimeSetListener sundayTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {
                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    sundayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
                }
            };

    /**
     * Monday version of the weekday listener, same format and same shared fields.
     */
    private TimePickerDialog.OnTimeSetListener mondayTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {
                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    mondayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
                }
            };

    /**
     * Tuesday version of the weekday listener, same format and same shared fields.
     */
    private TimePickerDialog.OnTimeSetListener tuesdayTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {

                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    tuesdayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
                }
            };

    /**
     * Wednesday version of the weekday listener, same format and same shared fields.
     */
    private TimePickerDialog.OnTimeSetListener wednesdayTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {
                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    wednesdayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
                }
            };

    /**
     * Thursday version of the weekday listener, same format and same shared fields.
     */
    private TimePickerDialog.OnTimeSetListener thursdayTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {

                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    thursdayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));

                }
            };

    /**
     * Friday version of the weekday listener, same format and same shared fields.
     */
    private TimePickerDialog.OnTimeSetListener fridayTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {
                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    fridayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));

                }
            };

    /**
     * Saturday version of the weekday listener, same format and same shared fields.
     */
    private TimePickerDialog.OnTimeSetListener saturdayTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHours,
                                      int selectedMinutes) {

                    selectedHour = selectedHours;
                    selectedMinute = selectedMinutes;
                    selectedSecond = 0;
                    saturdayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));

                }
            };

    /**
     * Builds and shows a non-cancelable sign-in dialog, pre-filling a remembered username when
     * saveLogin is stored. Login writes the username to loginPrefs, removes any stored password,
     * starts login and closes the dialog; Forgot password closes it and opens
     * ForgotPasswordActivity; Cancel only closes it.
     */
    private void showLoginDialog() {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View view = layoutInflaterAndroid.inflate(R.layout.dialog_login_form, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(view);
        alertDialogBuilderUserInput.setCancelable(false);

        Button loginButton = (Button) view.findViewById(R.id.btnLogin);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        final EditText emailEdit = (EditText) view.findViewById(R.id.txt_email);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.txt_password);
        Button forgotPasswordBTN = (Button) view.findViewById(R.id.btnForgot);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        // The rounded dialog backgrounds are applied only from Lollipop on; older versions keep
        // the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);

            loginButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPreferencesEditor = loginPreferences.edit();

        Boolean saveLogin = loginPreferences.getBoolean("saveLogin", false);

        if (saveLogin) {
            String username = loginPreferences.getString("username", "");

            emailEdit.setText(username);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               View focusView = null;
                                               boolean cancel = false;

                                               // Reset errors.
                                               emailEdit.setError(null);
                                               passwordEdit.setError(null);

                                               String email = emailEdit.getText().toString();
                                               String password = passwordEdit.getText().toString();

                                               // Password is checked before email, so when both are
                                               // empty the email field is the one that ends up
                                               // focused.
                                               if (TextUtils.isEmpty(password)) {
                                                   passwordEdit.setError(getString(R.string.error_field_required));
                                                   focusView = passwordEdit;
                                                   cancel = true;
                                               }
                                               if (TextUtils.isEmpty(email)) {
                                                   emailEdit.setError(getString(R.string.error_field_required));
                                                   focusView = emailEdit;
                                                   cancel = true;
                                               }

                                               if (cancel) {
                                                   // There was an error; don't attempt login and focus the first
                                                   // form field with an error.
                                                   focusView.requestFocus();
                                               } else {
                                                   loginPreferencesEditor.putBoolean("saveLogin", true);
                                                   loginPreferencesEditor.putString("username", email);
                                                   loginPreferencesEditor.remove("password");
                                                   // commit writes synchronously, so the username is
                                                   // stored before the login request starts.
                                                   loginPreferencesEditor.commit();

                                                   // login shows its own loading dialog; this dialog is
                                                   // dismissed straight after the request starts.
                                                   login(email, password);
                                                   loginDialog.dismiss();
                                               }
                                           }
                                       }
        );

        loginDialog = alertDialogBuilderUserInput.create();
        // A transparent window lets the layout's rounded background show instead of the default
        // dialog frame.
        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        loginDialog.show();

        // Attached after show; the click reads the loginDialog field, which is already assigned by
        // then.
        cancelButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                loginDialog.dismiss();
                                            }
                                        }
        );

        forgotPasswordBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
                Intent forgotPasswordIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
                startActivity(forgotPasswordIntent);
            }
        });
    }

    /**
     * Converts dd-MMM-yyyy text with an English month abbreviation into yyyy-MM-dd, e.g.
     * 09-Dec-yyyy becomes yyyy-12-09. Text after the date, such as the trailing space the pickers
     * add, is ignored by parse. Returns null when the text cannot be parsed.
     */
    public static String formatDate(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String formattedDate = null;
        try {
            formattedDate = outputFormat.format(inputFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Converts 12-hour hh:mm:ss a text into 24-hour HH:mm:ss, e.g. 01:30:00 PM becomes 13:30:00
     * and 12:15:00 AM becomes 00:15:00; returns null when parsing fails.
     */
    public static String formatTime(String time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String formattedTime = null;
        try {
            if (time != "null") {
                formattedTime = outputFormat.format(inputFormat.parse(time));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedTime;
    }

    /**
     * Shown when the form-settings task is cancelled. OK retries loadDynamicForm, and Cancel pops
     * the back stack, leaving this step.
     */
    private void showRequestTimeoutDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View layoutView = layoutInflaterAndroid.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(layoutView);
        alertDialogBuilderUserInput.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) layoutView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) layoutView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) layoutView.findViewById(R.id.btn_positive);
        TextView messageText = (TextView) layoutView.findViewById(R.id.tv_msg);
        ImageView iconView = (ImageView) layoutView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // A failure while setting texts is only logged; the dialog is still shown with the
        // layout's defaults.
        try {
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            positiveButton.setText(getResources().getString(R.string.txt_action_ok));
            messageText.setText(getResources().getString(R.string.txt_request_time_out));
            iconView.setImageResource(R.drawable.icn_pjh_logo);
        } catch (Exception e) {
            Log.e("Pre-RegistrationForm", "" + e.getMessage());
        }
        timeoutDialog = alertDialogBuilderUserInput.create();
        timeoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        timeoutDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  timeoutDialog.dismiss();

                                                  loadDynamicForm();
                                              }
                                          }
        );

        negativeButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  timeoutDialog.dismiss();
                                                  getActivity().getSupportFragmentManager().popBackStack();
                                              }
                                          }
        );
    }

    /**
     * Entry point from the sign-in dialog. Version strings are refreshed first because the task
     * constructor captures them. If the network or device check fails, no task starts and a
     * message replaces any loading dialog.
     */
    public void login(String username, String password) {
        //validate network connection
        String message = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            //check web service connection
            if (CommonUtilities.isDeviceCompatible()) {
                loadAppVersionInfo();

                CommonUtilities.showLoadingDialog(getActivity(), progressMessage);
                loginTask = new RequestLoginTask(loginAction, username, password,
                        CommonUtilities.deviceModel, osVersion, appVersion);
                loginTask.execute((Void) null);
                CommonUtilities.firstLaunch = Boolean.FALSE;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Sends the login request and, on success, parses each data entry into the fragment's login
     * fields and chooses nextIntent. onPostExecute then sets the language, saves the session and
     * hands over to startAccountSettingTask.
     */
    private class RequestLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String action, userName, password, deviceModel, deviceVersion, appVersion;
        WebService webService = new WebService();
        /**
         * Screen to open after login; it stays null when no profile maps to a home screen.
         */
        private Intent nextIntent = null;

        RequestLoginTask(String action, String name, String pass, String deviceModel,
                         String deviceVersion, String appVersion) {
            this.action = action;
            userName = name;
            password = pass;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersion = appVersion;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("sUserName", userName);
            // Only the md5Hex form of the password is put into the request parameters.
            requestParams.put("sPassword", CommonUtilities.md5Hex(password));
            requestParams.put("sDeviceModel", deviceModel);
            requestParams.put("sDeviceVersion", deviceVersion);
            requestParams.put("sAppVersion", appVersion);

            responseMap = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            // The login response carries the session token, so only the result is logged
            Log.d("RESPONSE", String.valueOf(success));
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // Each entry overwrites the same fields, so with several entries the last one
                    // decides.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject accountObject = dataArray.getJSONObject(i);
                        token = accountObject.getString("TOKEN");
                        accountCount = accountObject.getInt("COUNT");
                        userJson = accountObject.getString("USER");
                        profileJson = accountObject.getString("PROFILE");

                        // USER and PROFILE arrive as JSON text; the literal string null marks them
                        // as absent.
                        if (!userJson.equalsIgnoreCase("null")) {
                            JSONObject userObject = new JSONObject(userJson);

                            userId = userObject.getString("userId");
                            // Qualified because this task has its own userName field holding the
                            // typed login name.
                            PreRegistration2Fragment.this.userName = userObject.getString("userName");
                            userGender = userObject.getString("userGender");
                            userIdentityNo = userObject.getString("userIdentityNo");
                            userPhoto = userObject.getString("userPhoto");
                            userLanguage = userObject.getString("userLanguage");
                        }

                        if (!profileJson.equalsIgnoreCase("null")) {
                            JSONArray userProfileObj = new JSONArray(profileJson);

                            // Company and unit details are read only when exactly one profile
                            // exists; profileKey ends as the last key of that profile object,
                            // which the switch below maps to a role.
                            if (userProfileObj.length() == 1) {
                                for (int j = 0; j < userProfileObj.length(); j++) {
                                    JSONObject profileObj = userProfileObj.getJSONObject(j);

                                    Iterator<String> iterator = profileObj.keys();
                                    while (iterator.hasNext()) {
                                        profileKey = iterator.next();
                                        String key = profileObj.getString(profileKey);
                                        JSONObject profileDetails = new JSONObject(key);

                                        if (!profileDetails.getString("COMPANY").equalsIgnoreCase("null")) {
                                            String companyJson = profileDetails.getString("COMPANY");
                                            JSONObject companyObj = new JSONObject(companyJson);

                                            companyId = companyObj.getString("companyId");
                                            cloudCompanyId = companyObj.getString("cloudCompanyId");
                                            companyType = companyObj.getString("companyType");
                                            companyName = companyObj.getString("companyName");
                                            companyLogo = companyObj.getString("companyLogo");
                                        }

                                        if (!profileDetails.getString("UNIT").equalsIgnoreCase("null")) {
                                            String unitJson = profileDetails.getString("UNIT");
                                            JSONObject unitObj = new JSONObject(unitJson);

                                            profileUnitId = unitObj.getString("unitId");
                                            unit = unitObj.getString("unit");
                                            lotNo = unitObj.getString("lotNo");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With one account the profile key picks the home activity: RESIDENT or
                    // RESIDENTOWNER go to ResidenceHomeActivityBM, OWNER or STAFF to
                    // CommitteeHomeActivityBM, any other key to none. More than one account goes
                    // to ChooseLoginProfileActivityNew. A count of 0 leaves nextIntent null.
                    if (accountCount > 0) {
                        int accountId = 0;

                        if (accountCount == 1) {
                            switch (profileKey) {
                                case "STAFF":
                                    accountId = 3;
                                    break;
                                case "OWNER":
                                    accountId = 2;
                                    break;
                                case "RESIDENTOWNER":
                                    accountId = 1;
                                    break;
                                case "RESIDENT":
                                    accountId = 0;
                                    break;
                                default:
                                    accountId = -1;
                                    break;
                            }
                            //Go straight into the main menu if user only have either resident, or owner or staff account
                            if (accountId == 0 || accountId == 1) {
                                nextIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                            } else if (accountId == 2 || accountId == 3) {
                                nextIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                            }
                        } else {
                            //Go to ChooseLoginProfileActivity if user have more than one profile
                            nextIntent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                            // Tells the profile chooser which screen started it.
                            nextIntent.putExtra("FRAGMENT_FROM", "Pre-RegistrationForm");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }
            } else {
                // On failure the server's error text is kept in errorMessage.
                errorMessage = responseMap.get("error").toString();
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new login can start whatever happens below.
            loginTask = null;
            CommonUtilities.dismissProgressDialog();

            if (success) {
                if (action.equalsIgnoreCase(loginAction)) {
                    try {
                        // Navigate to the corresponding page
                        if (nextIntent == null) {
                            // No next screen means no usable profile for this login; a message is
                            // shown and no session is saved.
                            String message = getResources().getString(R.string.error_no_neighbourhood_assigned);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        } else {
                            // appPreferences was opened in onCreate for logged-out users, the only
                            // state in which the sign-in row is visible.
                            appPreferences.edit().putString("languageCode", userLanguage).commit();

                            // Server language codes map to locale language codes, e.g. SP to es
                            // and MY to ms; any unknown code falls back to en.
                            if (userLanguage.equalsIgnoreCase("EN")) {
                                setLocale("en");
                            } else if (userLanguage.equalsIgnoreCase("SP")) {
                                setLocale("es");
                            } else if (userLanguage.equalsIgnoreCase("IN")) {
                                setLocale("in");
                            } else if (userLanguage.equalsIgnoreCase("MY")) {
                                setLocale("ms");
                            } else if (userLanguage.equalsIgnoreCase("SC")) {
                                setLocale("zh");
                            } else if (userLanguage.equalsIgnoreCase("TC")) {
                                setLocale("za");
                            } else if (userLanguage.equalsIgnoreCase("TH")) {
                                setLocale("th");
                            } else if (userLanguage.equalsIgnoreCase("AR")) {
                                setLocale("ar");
                            } else if (userLanguage.equalsIgnoreCase("VI")) {
                                setLocale("vi");
                            } else if (userLanguage.equalsIgnoreCase("HI")) {
                                setLocale("hi");
                            } else if (userLanguage.equalsIgnoreCase("TK")) {
                                setLocale("tr");
                            } else if (userLanguage.equalsIgnoreCase("NE")) {
                                setLocale("ne");
                            } else {
                                setLocale("en");
                            }

                            // One account saves the full session with company and unit details and
                            // userType NEIGHBOUR; several accounts save only the user part and
                            // leave the profile choice to the next screen.
                            if (accountCount > 0) {
                                if (accountCount == 1) {
                                    userType = "NEIGHBOUR";
                                    neighbourCompanyId = companyId;

                                    sessionManager.saveFullSession(token, userId, companyId, cloudCompanyId, userType,
                                            companyType, profileKey, PreRegistration2Fragment.this.userName, userGender, userIdentityNo,
                                            companyName, neighbourCompanyId, companyLogo, userPhoto,
                                            profileJson, String.valueOf(accountCount), unit, profileUnitId, profileId, lotNo);

                                    Log.d("Pre-RegistrationForm", "here2");
                                } else {
                                    Log.d("Pre-RegistrationForm", "here1");

                                    sessionManager.saveBasicSession(token, userId, PreRegistration2Fragment.this.userName,
                                            userGender, userIdentityNo, userPhoto, profileJson, String.valueOf(accountCount));
                                }
                            }

                            CommonUtilities.loginRequired = false;
                            // Navigation waits for the account-setting task, which starts
                            // nextIntent and finishes the host activity.
                            startAccountSettingTask(nextIntent);
                        }
                    } catch (Exception e) {
                        // Any runtime error in this block, such as a null userLanguage, is only
                        // logged and the user stays on the form.
                        Log.e("Pre-RegistrationForm", "ERROR:Undefine user type login." + e.getMessage());
                    }
                } else if (action.equalsIgnoreCase(loginAction)) {
                    alertDialogManager.showDialog(getActivity(), getResources().getString(R.string.error_login), errorMessage, null);
                }
            } else {
                // A failed login shows the invalid username or password message regardless of the
                // server's error text.
                errorMessage = responseMap.get("error").toString();
                String message = getResources().getString(R.string.error_invalid_username_password);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled login clears the task reference and closes the loading dialog without
            // any message.
            loginTask = null;
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * checkInBy is Y for vehicle and N for walk-in, and the vehicle group is visible only for Y.
     * The initial state comes from whichever radio the layout checks; with neither checked,
     * checkInBy stays null until the user picks.
     */
    public void setupVehicleToggle() {
        if (vehicleRadio.isChecked()) {
            vehicleGroupLayout.setVisibility(View.VISIBLE);
            checkInBy = "Y";
        } else if (walkInRadio.isChecked()) {
            vehicleGroupLayout.setVisibility(View.GONE);
            checkInBy = "N";
        }
        checkInByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_vehicle:
                        vehicleGroupLayout.setVisibility(View.VISIBLE);
                        checkInBy = "Y";
                        break;
                    case R.id.radio_walk_in:
                        vehicleGroupLayout.setVisibility(View.GONE);
                        checkInBy = "N";
                        break;
                }
            }
        });
    }

    /**
     * Only purpose index 1 offers sub-purposes; positions 0 to 3 map to fixed codes and the last
     * shows the free-text box. Any other purpose gets an empty list and an INVISIBLE row, which
     * keeps its space in the layout.
     */
    public void setupSubPurposeSpinner(int selectedPurposeIndex) {
        if (selectedPurposeIndex == 1) {
            subPurposeOptions = new String[5];
            subPurposeOptions[0] = getResources().getString(R.string.txt_carpenter);
            subPurposeOptions[1] = getResources().getString(R.string.txt_gas);
            subPurposeOptions[2] = getResources().getString(R.string.txt_tutor);
            subPurposeOptions[3] = getResources().getString(R.string.txt_wiringman);
            subPurposeOptions[4] = getResources().getString(R.string.txt_other);

            subPurposeLayout.setVisibility(View.VISIBLE);
        } else {
            subPurposeOptions = new String[0];
            subPurposeLayout.setVisibility(View.INVISIBLE);
        }

        subPurposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The code set here is replaced by the free text in validateAndSubmit whenever the
                // box is visible.
                if (position == 0) {
                    purposeOfVisit = "CARPENTER";
                    otherPurposeEdit.setVisibility(View.GONE);
                } else if (position == 1) {
                    purposeOfVisit = "GAS";
                    otherPurposeEdit.setVisibility(View.GONE);
                } else if (position == 2) {
                    purposeOfVisit = "TUTOR";
                    otherPurposeEdit.setVisibility(View.GONE);
                } else if (position == 3) {
                    purposeOfVisit = "WIRINGMAN";
                    otherPurposeEdit.setVisibility(View.GONE);
                } else {
                    // The last option asks for free text; purposeOfVisit is then read from the box
                    // at submit.
                    otherPurposeEdit.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // A new adapter replaces the previous list each time a purpose is selected.
        ArrayAdapter<String> subPurposeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, subPurposeOptions) {};

        subPurposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subPurposeSpinner.setAdapter(subPurposeAdapter);
    }

    /**
     * Maps positions 0 to 3 to MOTORCYCLE, CAR, VAN and LORRY. There is no placeholder, so the
     * first item counts as chosen once the spinner selects it.
     */
    public void setupVehicleTypeSpinner() {
        vehicleTypeOptions = new String[4];
        vehicleTypeOptions[0] = getResources().getString(R.string.txt_motorcycle);
        vehicleTypeOptions[1] = getResources().getString(R.string.txt_car);
        vehicleTypeOptions[2] = getResources().getString(R.string.txt_van);
        vehicleTypeOptions[3] = getResources().getString(R.string.txt_lorry);

        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    vehicleType = "MOTORCYCLE";
                } else if (position == 1) {
                    vehicleType = "CAR";
                } else if (position == 2) {
                    vehicleType = "VAN";
                } else if (position == 3) {
                    vehicleType = "LORRY";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> vehicleTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleTypeOptions) {};

        vehicleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(vehicleTypeAdapter);
    }

    /**
     * Position 0 is a placeholder hidden from the drop-down and rejected by validateAndSubmit.
     * Positions 2 to 4 set fixed codes, 5 shows the free-text box, and 1 only hides the box and
     * relies on the sub-purpose spinner. Every selection rebuilds the sub-purpose list.
     */
    public void setupPurposeSpinner() {
        purposeOptions = new String[6];
        purposeOptions[0] = getResources().getString(R.string.txt_select_type);
        purposeOptions[1] = getResources().getString(R.string.txt_contractor);
        purposeOptions[2] = getResources().getString(R.string.txt_family);
        purposeOptions[3] = getResources().getString(R.string.txt_friend);
        purposeOptions[4] = getResources().getString(R.string.txt_open_house_party);
        purposeOptions[5] = getResources().getString(R.string.txt_other);

        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    otherPurposeEdit.setVisibility(View.GONE);
                } else if (position == 2) {
                    purposeOfVisit = "FAMILY";
                    otherPurposeEdit.setVisibility(View.GONE);
                } else if (position == 3) {
                    purposeOfVisit = "FRIEND";
                    otherPurposeEdit.setVisibility(View.GONE);
                } else if (position == 4) {
                    purposeOfVisit = "OPEN HOUSE";
                    otherPurposeEdit.setVisibility(View.GONE);
                } else if (position == 5) {
                    otherPurposeEdit.setVisibility(View.VISIBLE);
                }

                // Called for every position, so moving away from index 1 empties and hides the
                // sub-purpose row.
                setupSubPurposeSpinner(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> purposeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, purposeOptions) {
            // Hide the placeholder item from the drop-down list
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownView;
                // The placeholder gets a zero-height GONE view instead of a normal row, so it
                // cannot be picked from the list while the closed spinner can still show it.
                if (position == 0) {
                    TextView hiddenView = new TextView(getContext());
                    dropDownView = hiddenView;
                    hiddenView.setHeight(0);
                    hiddenView.setVisibility(View.GONE);
                } else {
                    // Passing null instead of convertView makes a fresh row, so a recycled hidden
                    // placeholder view is never reused for a real item.
                    dropDownView = super.getDropDownView(position, null, parent);
                }
                // Scrollbars are turned off on the drop-down list each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return dropDownView;
            }
        };

        purposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(purposeAdapter);
    }

    /**
     * ONE shows only the visit date and time; MULTIPLE also shows departure; REGULAR shows the
     * weekday panel and hides the single visit. MULTIPLE and REGULAR force check-in type to index
     * 1 and lock the spinner.
     */
    public void setupVisitTypeSpinner() {
        visitTypeOptions = new String[3];
        visitTypeOptions[0] = getResources().getString(R.string.txt_one_time);
        visitTypeOptions[1] = getResources().getString(R.string.txt_multiple_inout);
        visitTypeOptions[2] = getResources().getString(R.string.txt_recurring);

        visitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    visitType = "ONE";
                    checkInTypeSpinner.setEnabled(true);
                    regularVisitLayout.setVisibility(View.GONE);
                    visitDateTimeLayout.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    visitType = "MULTIPLE";
                    checkInTypeSpinner.setSelection(1);
                    checkInTypeSpinner.setEnabled(false);
                    regularVisitLayout.setVisibility(View.GONE);
                    visitDateTimeLayout.setVisibility(View.VISIBLE);
                    departureDateTimeLayout.setVisibility(View.VISIBLE);
                    // Returns early so the departure layout shown just above is not hidden by the
                    // shared line at the end.
                    return;
                } else if (position == 2) {
                    visitType = "REGULAR";
                    checkInTypeSpinner.setSelection(1);
                    checkInTypeSpinner.setEnabled(false);
                    regularVisitLayout.setVisibility(View.VISIBLE);
                    visitDateTimeLayout.setVisibility(View.GONE);
                } else {
                    // Positions beyond the three options change nothing.
                    return;
                }
                // Reached only for ONE and REGULAR.
                departureDateTimeLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> parcelAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, visitTypeOptions) {};

        parcelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitTypeSpinner.setAdapter(parcelAdapter);
    }

    /**
     * Position 1 gives INDIVIDUAL and 2 gives GROUP; position 0 is the hidden placeholder and
     * leaves checkInType unchanged.
     */
    public void setupCheckInTypeSpinner() {
        checkInTypeOptions = new String[3];
        checkInTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        checkInTypeOptions[1] = getResources().getString(R.string.txt_individual);
        checkInTypeOptions[2] = getResources().getString(R.string.txt_group);

        checkInTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    checkInType = "INDIVIDUAL";
                } else if (position == 2) {
                    checkInType = "GROUP";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> checkInTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, checkInTypeOptions) {
            // Hide the placeholder item from the drop-down list
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownView;
                // Same placeholder hiding as the purpose spinner, so position 0 cannot be picked
                // from the list.
                if (position == 0) {
                    TextView hiddenView = new TextView(getContext());
                    dropDownView = hiddenView;
                    hiddenView.setHeight(0);
                    hiddenView.setVisibility(View.GONE);
                } else {
                    dropDownView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return dropDownView;
            }
        };

        checkInTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        checkInTypeSpinner.setAdapter(checkInTypeAdapter);
    }

    /**
     * TimePickerDialog that can refuse times before a minimum by snapping back to the last
     * accepted time. It reaches the dialog's private mTimePicker field by reflection to receive
     * every wheel change; where that field is not found, it behaves like a plain TimePickerDialog.
     */
    public class RangeTimePickerDialog extends TimePickerDialog {
        /**
         * Minimums of -1 accept every time, and the maximums of 25 lie above any hourOfDay from 0
         * to 23, so with the shown code only the minimum can reject a time. hour and minute hold
         * the last accepted value.
         */
        private int minHour = -1, minMinute = -1, maxHour = 25, maxMinute = 25, hour = 0, minute = 0;
        private Calendar calendar = Calendar.getInstance();
        private DateFormat timeFormat;

        public RangeTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);

            this.hour = hourOfDay;
            this.minute = minute;
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            // Listen to the inner picker so out-of-range times can be reverted
            try {
                // The superclass of this class is TimePickerDialog, where the private field is
                // looked up.
                Class<?> superclass = getClass().getSuperclass();
                Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
                mTimePickerField.setAccessible(true);
                TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
                // The dialog itself is registered as the listener, since TimePickerDialog
                // implements OnTimeChangedListener, so onTimeChanged below receives every change.
                mTimePicker.setOnTimeChangedListener(this);

            } catch (NoSuchFieldException e) {
                // Range limits are not applied
            } catch (IllegalArgumentException e) {
                // Range limits are not applied
            } catch (IllegalAccessException e) {
                // Range limits are not applied
            }
        }

        /**
         * Shows the accepted time as the dialog title in the device's short time format.
         */
        private void updateTitle(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            setTitle(timeFormat.format(calendar.getTime()));
        }

        /**
         * Sets the lower bound; the departure picker calls this when departure falls on the visit
         * day.
         */
        public void setMinimumTime(int hourOfDay, int minute) {
            minHour = hourOfDay;
            minMinute = minute;
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            boolean validTime = true;
            // Earlier than the minimum is rejected, e.g. with a minimum of 14:30, both 14:10 and
            // 13:59 fail while 14:30 passes.
            if (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute)) {
                validTime = false;
            }
            if (hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute)) {
                validTime = false;
            }

            if (validTime) {
                this.hour = hourOfDay;
                this.minute = minute;
            }

            // The accepted time is always pushed back to the picker, so a rejected change snaps
            // back to the previous valid time.
            updateTime(hour, this.minute);
            updateTitle(view, hour, this.minute);
        }
    }

    /**
     * Pre-fills visit and departure with today and the current time, and every weekday label with
     * the same hour, minute and second text without a suffix, so pickers and validation always
     * find parsable text. Dates get a trailing space; visit and departure times use 12-hour text,
     * e.g. 15:20:07 becomes 03:20:07 PM.
     */
    public void setDefaultDateTime() {
        Calendar myCal = Calendar.getInstance();
        myCal.add(Calendar.MINUTE, 0);

        // The shared picker fields start at today, so fallback date dialogs open on today.
        pickerYear = myCal.get(Calendar.YEAR);
        pickerMonth = myCal.get(Calendar.MONTH);
        pickerDay = myCal.get(Calendar.DATE);

        selectedHour = myCal.get(Calendar.HOUR_OF_DAY);
        selectedMinute = myCal.get(Calendar.MINUTE);
        selectedSecond = myCal.get(Calendar.SECOND);

        String ampm;

        monthString = CommonString.toMonthAbbr(pickerMonth + 1);
        visitDateEdit.setText(new StringBuilder().append(padTwoDigits(pickerDay)).append("-").append(monthString).append("-").append(padTwoDigits(pickerYear)).append(" "));
        if (selectedHour > 12) {// If the time is after 12:00 pm or 13:00
            // in 24 hour format
            selectedHour = selectedHour - 12;
            ampm = " PM";
        } else if (selectedHour == 12) {// If the time is 12:00 pm
            ampm = " PM";
        } else if (selectedHour == 0) {// If the time is 0:00 or 12:00 am
            ampm = " AM";
        } else {
            ampm = " AM";
        }
        visitTimeEdit.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)).append(ampm));
        departureDateEdit.setText(new StringBuilder().append(padTwoDigits(pickerDay)).append("-").append(monthString).append("-").append(padTwoDigits(pickerYear)).append(" "));
        departureTimeEdit.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)).append(ampm));
        sundayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
        mondayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
        tuesdayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
        wednesdayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
        thursdayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
        fridayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
        saturdayTimeView.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":").append(padTwoDigits(selectedMinute)).append(":").append(padTwoDigits(selectedSecond)));
    }

    /**
     * Replaces the locale in this fragment's Resources configuration, so strings loaded through it
     * afterwards use that language; views already shown are not rebuilt here.
     */
    public void setLocale(String language) {
        locale = new Locale(language);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration configuration = res.getConfiguration();
        configuration.locale = locale;
        res.updateConfiguration(configuration, dm);
    }

    /**
     * Wires every interactive view. The touch listeners on the root, scroll view and spinners hide
     * the keyboard and return false, so the touch still reaches the view's own handling.
     */
    public void setListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        checkInTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        visitTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        purposeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        subPurposeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Hides the keyboard when the text box loses focus; the vehicle number box below does the
        // same.
        otherPurposeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        vehicleNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // With an empty back stack at bind time, this form is replaced by
        // SearchNeighbourhoodFragmentNew after popToRoot clears any entries added since. From a
        // favourite visitor one entry is popped; otherwise the stack is popped back to and
        // including the SearchNeighbourhoodFragmentNew entry.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backStackCount == 0) {
                    SearchNeighbourhoodFragmentNew searchNeighbourhoodFragment = new SearchNeighbourhoodFragmentNew();
                    popToRoot();

                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, searchNeighbourhoodFragment).commit();
                } else {
                    if (fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStackImmediate("SearchNeighbourhoodFragmentNew", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Runtime errors from validation are only logged, so Next then does nothing
                    // visible.
                    validateAndSubmit("Submit");
                } catch (Exception e) {
                    Log.e("Pre-RegistrationForm", "Error :" + e);
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginDialog();
            }
        });

        // Back pops one entry; it is hidden when the form started with an empty back stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        visitTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideKeyboard(arg0);
                // time is null, so the visit time picker opens at the current clock time rather
                // than at the field's time.
                createPickerDialog(2, null).show();
            }
        });

        visitDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                createPickerDialog(1, null).show();
            }
        });

        departureDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // The visit date and time are passed so the departure date cannot be set before
                // the visit day.
                String currentDateAndTime = visitDateEdit.getText().toString() + " " + visitTimeEdit.getText().toString();
                createPickerDialog(11, currentDateAndTime).show();
            }
        });

        departureTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                String currentDateAndTime = visitDateEdit.getText().toString() + " " + visitTimeEdit.getText().toString();
                // The same text sets the picker's starting time and, on the visit day, the
                // earliest allowed departure time.
                createPickerDialog(12, currentDateAndTime).show();
            }
        });

        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                createPickerDialog(13, null).show();

                // The end date field is enabled as the start picker opens, so the end-date limits
                // come from a start date.
                endDateEdit.setEnabled(true);
                endDateEdit.setClickable(true);
            }
        });

        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                createPickerDialog(10, null).show();
            }
        });

        // Each weekday label opens its own picker id, 3 for Sunday through 9 for Saturday.
        sundayTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                createPickerDialog(3, null).show();
            }
        });

        mondayTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                createPickerDialog(4, null).show();
            }
        });

        tuesdayTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                createPickerDialog(5, null).show();
            }
        });

        wednesdayTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                createPickerDialog(6, null).show();
            }
        });

        thursdayTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                createPickerDialog(7, null).show();
            }
        });

        fridayTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                createPickerDialog(8, null).show();
            }
        });

        saturdayTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                createPickerDialog(9, null).show();
            }
        });

        // Ticking shows the day's time label and unticking hides it; submission reads the checkbox
        // state, so the text of a hidden label is simply not sent.
        sundayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    sundayTimeView.setVisibility(View.VISIBLE);
                } else {

                    sundayTimeView.setVisibility(View.GONE);
                }

            }
        });

        // Monday checkbox, same show and hide rule for its label.
        mondayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    mondayTimeView.setVisibility(View.VISIBLE);

                } else {

                    mondayTimeView.setVisibility(View.GONE);
                }
            }
        });

        // Tuesday checkbox, same show and hide rule for its label.
        tuesdayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    tuesdayTimeView.setVisibility(View.VISIBLE);

                } else {

                    tuesdayTimeView.setVisibility(View.GONE);
                }
            }
        });

        // Wednesday checkbox, same show and hide rule for its label.
        wednesdayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    wednesdayTimeView.setVisibility(View.VISIBLE);

                } else {

                    wednesdayTimeView.setVisibility(View.GONE);
                }
            }
        });

        // Thursday checkbox, same show and hide rule for its label.
        thursdayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    thursdayTimeView.setVisibility(View.VISIBLE);

                } else {

                    thursdayTimeView.setVisibility(View.GONE);
                }
            }
        });

        // Friday checkbox, same show and hide rule for its label.
        fridayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    fridayTimeView.setVisibility(View.VISIBLE);

                } else {

                    fridayTimeView.setVisibility(View.GONE);
                }
            }
        });

        // Saturday checkbox, same show and hide rule for its label.
        saturdayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    saturdayTimeView.setVisibility(View.VISIBLE);

                } else {

                    saturdayTimeView.setVisibility(View.GONE);
                }

            }
        });
    }
}
