/*
 * Collects one or two future date-and-time slots and an optional remark for a joint inspection,
 * then submits them to the project web service. onCreate reads the session and the arguments.
 * bindViews then sets the title and description for the schedule type, and the submit listener
 * checks the slots before converting them to server formats. For types "AB" and "US", a batch
 * update task runs first, and on success it chains into the add task; the other types go straight
 * to the add task. Both tasks write the shared request, response and success fields on a
 * background thread, and onPostExecute reads them back on the UI thread.
 */
package com.ixririx.ipjh.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DateUtils;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import com.loopj.android.http.RequestParams;

/**
 * A simple {@link Fragment} subclass.
 */
public class DefectReportJointInspectionScheduleFragment extends Fragment {

    private TextView tvCountRemark;
    private TextView toolbarTitle;
    private TextView tvDescription;
    private EditText edtRemark, edtDateTime1, edtDateTime2;
    private CheckBox cbDisclaimer;
    private Button btnSubmit;
    private LinearLayout llRoot, llDisclaimer;
    private ImageButton toolbarBackBtn;
    private View toolbarView;
    /**
     * These are overwritten in onCreate from the session map, so any key missing from that map
     * leaves the field null rather than "".
     */
    private String token = "", userId = "", userName = "", userType = "";
    private String condoId, companyId;
    private SessionManager sessionManager;
    /**
     * They come from the fragment arguments. bindViews and submitByScheduleType call equals on
     * scheduleType, so the arguments must carry schedule_type.
     */
    private String fragmentFrom, scheduleType, ticketId, inspectionId;
    /**
     * It stays false unless the user type is STAFF or OWNER. It decides whether the disclaimer
     * shows on reschedule, the role sent to the server, and the success message.
     */
    private boolean isAdmin = false;
    /**
     * Sent as sAction by addInspectionTask.
     */
    private String addAction = "addDefectInspection";
    /**
     * Sent as sAction by updateInspectionBatchTask.
     */
    private String updateBatchAction = "updtDefectInspectionBatch";
    /**
     * Both tasks replace this shared field with a fresh instance on every run, so parameters from
     * the batch call never leak into the add call.
     */
    private RequestParams requestParams = new RequestParams();
    private HashMap<String, Object> response;
    /**
     * They are null until a task's doInBackground sets them, and onPostExecute reads them after
     * that.
     */
    private Boolean addSuccess, updateSuccess;
    private String errorMessage;
    /**
     * The submit handler fills these in server format just before submitting. date2 and time2 are
     * blank when only one slot was chosen.
     */
    private String date1 = "", time1 = "", date2 = "", time2 = "", remark = "";
    /**
     * Kept as a field so the OK button listener, created after show(), can dismiss the dialog.
     */
    private AlertDialog successDialog;

    public DefectReportJointInspectionScheduleFragment() {
        // Required empty public constructor
    }

    /**
     * This runs before onCreateView, so isAdmin and scheduleType are ready when bindViews picks
     * the labels.
     */
    @SuppressLint("LongLogTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The login check comes before the user details are read, which is why the fields start as
        // "".
        sessionManager.requireLogin();
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");
        userType = userDetails.get("usertype");
        userId = userDetails.get("userid");
        userName = userDetails.get("username");
        condoId = userDetails.get("condoid");
        companyId = userDetails.get("companyid");

        Log.d("DRJointInspectionScheduleFragment", "usertype: "+ userType);

        // An empty or unrecognised user type leaves isAdmin false, so the screen behaves as it
        // does for a resident.
        if(!TextUtils.isEmpty(userType)){
            if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){
                isAdmin = false;
            }
            else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){
                isAdmin = true;
            }
        }

        Bundle bundle = this.getArguments();
        if(bundle != null){
            fragmentFrom = bundle.getString("fragment_from");
            scheduleType = bundle.getString("schedule_type");
            ticketId = bundle.getString("ticket_id");
            inspectionId = bundle.getString("inspection_id");

            // Turns a missing or empty inspection id into "" so the batch request always gets a
            // string for iInspectionId.
            if(TextUtils.isEmpty(inspectionId)){
                inspectionId = "";
            }

            Log.d("DRJointInspectionScheduleFragment", "bundle: "+ bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_defect_report_joint_inspection_schedule, container, false);

        // Views must be bound first, because setListeners attaches to the fields that bindViews
        // assigns.
        bindViews(view);
        setListeners();

        return view;
    }

    /**
     * For "AB" and "US" the batch update goes first, and the add is chained from its
     * onPostExecute. Any other type, such as SCHEDULE or RESCHEDULE, adds directly. Both paths
     * show the progress dialog.
     */
    private void submitByScheduleType(){
        if(scheduleType.equals("AB") || scheduleType.equals("US")){
            updateInspectionBatch(true);
        }
        else{
            submitAddInspection(true);
        }
    }

    /**
     * Checks the network, then device compatibility, and launches the add task only if both pass.
     * On either failure it dismisses any open progress dialog, which matters when the batch task
     * calls this with its dialog still up, and then shows the matching message.
     */
    private void submitAddInspection(boolean showProgress){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if(CommonUtilities.isDeviceCompatible()){
                new addInspectionTask(showProgress, addAction, token, ticketId, date1, time1, date2, time2, remark).execute();
                // Reset only on the path that actually starts the request.
                CommonUtilities.pendingLogout = false;
            }
            else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * If the connection check fails, only the progress dialog is dismissed here, and no task is
     * started.
     */
    private void updateInspectionBatch(boolean showProgress){
        if (NetworkUtils.checkConnectionAndShowError(getActivity(), true, false)) {
            new updateInspectionBatchTask(showProgress, updateBatchAction, token, ticketId, inspectionId, scheduleType).execute();
        }
        else{
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Pops the entry at index and every entry above it, using that entry's name with the inclusive
     * flag. Example: with 4 entries (0 to 3) and index 2, entries 2 and 3 are removed. The index
     * must lie between 0 and count minus 1.
     */
    private void navigateBackTo(int index) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        int fragmentCount = fragmentManager.getBackStackEntryCount();
        if(fragmentCount > 0){
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void bindViews(View view) {
        toolbarView = view.findViewById(R.id.layout_toolbar);
        toolbarBackBtn = toolbarView.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = toolbarView.findViewById(R.id.toolbar_title);

        tvDescription = view.findViewById(R.id.tv_description);
        tvCountRemark = view.findViewById(R.id.tv_count_remark);
        llRoot = view.findViewById(R.id.ll_root);
        llDisclaimer = view.findViewById(R.id.ll_disclaimer);

        edtDateTime1 = view.findViewById(R.id.edt_date_time_1);
        edtDateTime2 = view.findViewById(R.id.edt_date_time_2);
        edtRemark = view.findViewById(R.id.edt_remark);
        cbDisclaimer = view.findViewById(R.id.cb_disclaimer);

        btnSubmit = view.findViewById(R.id.btn_submit);


        // Only RESCHEDULE sets the disclaimer's visibility; the other types leave the layout's
        // default. The submit handler checks the checkbox only while the disclaimer is visible.
        if(scheduleType.equals("SCHEDULE")){
            toolbarTitle.setText(getResources().getString(R.string.txt_joint_inspection));
            tvDescription.setText(getResources().getString(R.string.txt_schedule_joint_inspection_with_resident));
        }
        else if(scheduleType.equals("RESCHEDULE")){
            toolbarTitle.setText(getResources().getString(R.string.txt_reschedule));
            if(isAdmin){
                tvDescription.setText(getResources().getString(R.string.txt_admin_reschedule_joint_inspection));
                llDisclaimer.setVisibility(View.GONE);
            }
            else{
                tvDescription.setText(getResources().getString(R.string.txt_unit_owner_reschedule_joint_inspection));
                llDisclaimer.setVisibility(View.VISIBLE);
            }
        }
        else if(scheduleType.equals("AB")){
            toolbarTitle.setText(getResources().getString(R.string.txt_absent));
            tvDescription.setText(getResources().getString(R.string.txt_joint_inspection_absent_reschedule_message));
        }
        else if(scheduleType.equals("US")){
            toolbarTitle.setText(getResources().getString(R.string.txt_unsatisfied));
            tvDescription.setText(getResources().getString(R.string.txt_joint_inspection_unsatisfied_reschedule_message));
        }

        // Starts the counter at zero by filling the "[count]" placeholder.
        tvCountRemark.setText(getResources().getString(R.string.txt_count_per_100_characters).replace("[count]", "0"));
    }

    private void hideKeyboard(View view){
        InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setListeners() {

        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Hides the keyboard when the root is touched while it has focus. Returning false lets the
        // touch continue to other handlers.
        llRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()){
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Each input hides the keyboard as it loses focus.
        edtDateTime1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) hideKeyboard(view);
            }
        });

        edtDateTime2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) hideKeyboard(view);
            }
        });

        edtRemark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) hideKeyboard(view);
            }
        });

        edtRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current remark length in the same placeholder text on every change.
                // Nothing here limits the length.
                tvCountRemark.setText(getResources().getString(R.string.txt_count_per_100_characters).replace("[count]", String.valueOf(s.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping a field opens the date picker first. After a date is chosen, the time picker for
        // the same field follows.
        edtDateTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(1);
            }
        });

        edtDateTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(2);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears errors left over from the previous attempt before checking again.
                edtDateTime1.setError(null);
                edtDateTime2.setError(null);

                String selectedDateTime1 = edtDateTime1.getText().toString();
                String selectedDateTime2 = edtDateTime2.getText().toString();

                boolean dateTimeError = false;

                // Blocks only when both slots are empty, so either slot alone is enough.
                if (TextUtils.isEmpty(selectedDateTime1) && TextUtils.isEmpty(selectedDateTime2)) {
                    edtDateTime1.setError(getResources().getString(R.string.txt_please_select_date_and_time));
                    dateTimeError = true;
                }

                if(dateTimeError){
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_date_and_time), Toast.LENGTH_SHORT).show();
                    return;
                }

                remark = edtRemark.getText().toString();
                if(remark == null){ remark = ""; }

                int result1;
                int result2;

                // When only the second slot is filled, its value is sent as the first slot (date1,
                // time1), and the second pair stays blank.
                if(TextUtils.isEmpty(selectedDateTime1)){
                    result2 = DateUtils.compareWithNow("dd MMM yyyy, hh:mm a", selectedDateTime2);

                    // A result of zero or less counts as not in the future, and the submission
                    // stops with a toast.
                    if(result2 <= 0){
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_selected_time_has_already_passed), Toast.LENGTH_SHORT).show();
                    }
                    else{

                        // The disclaimer is checked only after the time test passes, so a
                        // past-time error shows first. Returning leaves the fields as they are, so
                        // the user can tick the box and resubmit.
                        if(llDisclaimer.getVisibility() == View.VISIBLE && !cbDisclaimer.isChecked()){
                            cbDisclaimer.requestFocusFromTouch();
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_mark_disclaimer_message), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        date1 = formatDateTime(selectedDateTime2, "DATE");
                        time1 = formatDateTime(selectedDateTime2, "TIME");
                        date2 = "";
                        time2 = "";

                        submitByScheduleType();
                    }
                }
                else{

                    if(!TextUtils.isEmpty(selectedDateTime2)){
                        // Compares the two display strings. Both are built in the same format, so
                        // equal text means the same slot.
                        if(selectedDateTime1.equals(selectedDateTime2)){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_date_and_time_should_not_be_the_same), Toast.LENGTH_SHORT).show();
                        }
                        else if(DateUtils.compareWithNow("dd MMM yyyy, hh:mm a", selectedDateTime1) <= 0
                                || DateUtils.compareWithNow("dd MMM yyyy, hh:mm a", selectedDateTime2) <= 0){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_selected_time_has_already_passed), Toast.LENGTH_SHORT).show();
                        }
                        else{

                            if(llDisclaimer.getVisibility() == View.VISIBLE && !cbDisclaimer.isChecked()){
                                cbDisclaimer.requestFocusFromTouch();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_mark_disclaimer_message), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            date1 = formatDateTime(selectedDateTime1, "DATE");
                            time1 = formatDateTime(selectedDateTime1, "TIME");
                            date2 = formatDateTime(selectedDateTime2, "DATE");
                            time2 = formatDateTime(selectedDateTime2, "TIME");

                            submitByScheduleType();
                        }
                    }
                    else{
                        // Only the first slot is filled, so it is checked alone and the second
                        // pair is sent blank.
                        result1 = DateUtils.compareWithNow("dd MMM yyyy, hh:mm a", selectedDateTime1);
                        if(result1 <= 0){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_selected_time_has_already_passed), Toast.LENGTH_SHORT).show();
                        }
                        else{

                            if(llDisclaimer.getVisibility() == View.VISIBLE && !cbDisclaimer.isChecked()){
                                cbDisclaimer.requestFocusFromTouch();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_mark_disclaimer_message), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            date1 = formatDateTime(selectedDateTime1, "DATE");
                            time1 = formatDateTime(selectedDateTime1, "TIME");
                            date2 = "";
                            time2 = "";

                            submitByScheduleType();
                        }
                    }

                }


            }
        });
    }

    /**
     * x chooses the field: 1 fills the first slot and 2 fills the second. The picker opens on
     * today and allows dates from today up to the same day next year.
     */
    private void showDatePicker(final int x){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only year, month and day change here, so the written text carries the current
                // clock time until the time picker replaces it.
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.set(Calendar.YEAR, year);
                selectedCalendar.set(Calendar.MONTH, month);
                selectedCalendar.set(Calendar.DAY_OF_MONTH, day);

                // The display uses the same full pattern that showTimePicker and the submit checks
                // parse back.
                SimpleDateFormat sdfDatetime = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
                Date date = selectedCalendar.getTime();
                try {
                    String datetime = sdfDatetime.format(date);
                    if(x == 1){
                        edtDateTime1.setText(datetime);
                    }
                    else if(x == 2){
                        edtDateTime2.setText(datetime);
                    }
                    // If the time dialog is cancelled, the field keeps the picked date with the
                    // time from the moment the date was set.
                    showTimePicker(x);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, year, month, day);

        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(calendar.getTimeInMillis());

        Calendar maxDate = Calendar.getInstance();
        maxDate.set(Calendar.YEAR, year + 1);
        datePicker.setMaxDate(maxDate.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * Opens at the current time in 12-hour mode. On set, it parses the field's existing text,
     * keeps only its date part, and appends the new time. Example: text ending ", 09:15 AM" with
     * 14:05 picked becomes the same date followed by ", 02:05 PM".
     */
    private void showTimePicker(final int x){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selectedCalendar.set(Calendar.MINUTE, minute);

                SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfDatetimeFrom = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfDatetimeTo = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                Date date = new Date();
                date = selectedCalendar.getTime();
                try {
                    // Forces the marker to upper case so the text matches the "hh:mm a" pattern
                    // used to parse it back later.
                    String time = sdfTime.format(date).replace("am", "AM").replace("pm", "PM");
                    String datetime;
                    if(x == 1){
                        // If the field text does not parse, the exception is caught below and the
                        // field is left unchanged.
                        datetime = sdfDatetimeTo.format(sdfDatetimeFrom.parse(edtDateTime1.getText().toString()));
                        datetime = datetime +", "+time;
                        edtDateTime1.setText(datetime);
                    }
                    else if(x == 2){
                        datetime = sdfDatetimeTo.format(sdfDatetimeFrom.parse(edtDateTime2.getText().toString()));
                        datetime = datetime +", "+time;
                        edtDateTime2.setText(datetime);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, hour, minute, false);

        timePickerDialog.show();

    }

    /**
     * Sends the batch update with the values captured at construction. On success it starts the
     * add request without a second progress dialog. On failure it closes the dialog and shows a
     * toast.
     */
    private class updateInspectionBatchTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final boolean showProgress;
        private final String action, token, ticketId, inspectionId, type;

        updateInspectionBatchTask(boolean showProgress, String action, String token, String ticketId, String inspectionId, String type){
            this.showProgress = showProgress;
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.inspectionId = inspectionId;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("iInspectionId", inspectionId);
            requestParams.put("sType", type);

            response = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean gives true only for "true" in any case, so any other value
            // counts as failure.
            updateSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (!updateSuccess)
            {
                Log.e("DRJointInspectionScheduleFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(showProgress){
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // When the fragment is no longer attached, the progress dialog is still closed, but
            // nothing that needs resources or the activity is touched.
            if(isAdded()){
                if(updateSuccess){
                    // Passes false because the batch step's progress dialog is still showing. The
                    // add task's onPostExecute closes it.
                    submitAddInspection(false);
                }
                else{
                    CommonUtilities.dismissProgressDialog();
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
            else{
                CommonUtilities.dismissProgressDialog();
            }
        }
    }

    /**
     * Posts the chosen slots and the remark. On success it broadcasts a refresh request and shows
     * the success dialog.
     */
    private class addInspectionTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final boolean showProgress;
        private final String action, token, ticketId, date1, time1, date2, time2, userRole;
        private final String remark;

        addInspectionTask(boolean showProgress, String action, String token, String ticketId, String date1, String time1, String date2, String time2, String remark){
            this.showProgress = showProgress;
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.date1 = date1;
            this.time1 = time1;
            this.date2 = date2;
            this.time2 = time2;
            // The remark goes through CommonUtilities.transformSecureValue before it is stored for
            // sending.
            this.remark = CommonUtilities.transformSecureValue(remark);

            // The role is fixed when the task is built. In this request sType carries the role,
            // while in the batch request it carries the schedule type.
            this.userRole = isAdmin ? "ADMIN" : "RESIDENT";
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("sType", userRole);
            requestParams.put("sDate1", date1);
            requestParams.put("sTime1", time1);
            requestParams.put("sDate2", date2);
            requestParams.put("sTime2", time2);
            requestParams.put("sRemark", remark);

            response = webService.invokeProjectService(requestParams);
            addSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (!addSuccess)
            {
                Log.e("DRJointInspectionScheduleFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(showProgress){
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The dialog is closed before the isAdded check, so it closes even if the fragment has
            // been detached.
            CommonUtilities.dismissProgressDialog();
            if(isAdded()){
                if(addSuccess){
                    // Ask the details screen to reload the defect data
                    Intent intent = new Intent("com.ixririx.ipjh.defect_report.get_defect_details");
                    intent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(intent);

                    showSuccessDialog();
                }
                else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds a dialog from dialog_common that cannot be dismissed by touching outside or pressing
     * back. It shows a message chosen by isAdmin, and its OK button is the only way out, leading
     * back through the back stack.
     */
    private void showSuccessDialog(){
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(alertDialogView);
        alertDialog.setCancelable(false);

        LinearLayout llRoot = alertDialogView.findViewById(R.id.layout_root);
        Button dbBtnOK = alertDialogView.findViewById(R.id.btn_ok);
        TextView dbTxtMsg = alertDialogView.findViewById(R.id.tv_msg);
        ImageView imgVwIcon = alertDialogView.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only on Lollipop and later; older versions keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            dbBtnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }


        // A failure while setting the icon or message is logged, and the dialog is still shown
        // with the layout's defaults.
        try{
            imgVwIcon.setImageResource(R.drawable.dialog_icon_thick);
            String message;

            if(isAdmin){
                message = getResources().getString(R.string.txt_joint_inspection_success_proposed_to_unit_owner_msg);
            }
            else{
                message = getResources().getString(R.string.txt_joint_inspection_success_proposed_to_admin_msg);
            }

            dbTxtMsg.setText(message);

        } catch (Exception e){
            Log.e("DRJointInspectionScheduleFragment", ""+ e.getMessage());
        }

        successDialog = alertDialog.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        dbBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                // When coming from the select-time screen, index is the count minus 2, so two
                // entries are popped. Example: with 5 entries, index 3 removes entries 3 and 4.
                // From any other screen only the top entry is popped.
                if(fragmentFrom.equals("DRJointInspectionSelectTimeFragment")) {
                    Log.d("DRJointInspectionScheduleFragment", "here");
                    int index = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1 - 1;
                    navigateBackTo(index);
                }
                else{
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Parses the display text and reformats it: type "DATE" gives yyyy-MM-dd, and any other type
     * gives hh:mm a. Example: text ending ", 02:30 PM" with "TIME" returns "02:30 PM". If parsing
     * fails it returns null.
     */
    private static String formatDateTime(String dateTimeStr, String type) {
        String pattern = "hh:mm a";

        if(type.equals("DATE")){
            pattern = "yyyy-MM-dd";
        }

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        String result = null;

        try {
            Date date1 = dateTimeFormat.parse(dateTimeStr);
            result = outputDateFormat.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }
}
