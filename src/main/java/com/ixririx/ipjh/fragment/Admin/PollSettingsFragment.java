/*
 * Collects the settings for a new poll (who may take part, the minimum number of responses, a
 * winning percentage and an expiry date and hour) and uploads them with the title, description,
 * questions and options received as fragment arguments. Tapping the expiry field opens a bounded
 * date picker, whose callback writes the day with a default of 12 AM and then opens an hour dialog
 * that rewrites the hour and AM/PM. On upload the fields are validated, the expiry text is
 * reparsed into a 24-hour timestamp, and AddPollingTask posts everything to the web service. The
 * task and the fragment share the requestParams, response and isSuccess fields; a success dialog
 * then sends the user either to a new poll or to the polling tab.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import com.loopj.android.http.RequestParams;

public class PollSettingsFragment extends Fragment {

    private LinearLayout pollLayout, minusLayout, expiryLayout;
    private ImageButton navigateBackButton, plusButton;
    private Button backButton, uploadButton;
    private TextView titleText,percentageText;
    private EditText expiryEditText, minResponseEditText;
    private Spinner participantSpinner;
    private AlertDialog successDialog,percentageDialog;

    /**
     * Sent as sAction on every upload from this screen.
     */
    private String action = "addPolling";
    /**
     * Result map of the last service call, written by AddPollingTask on its worker thread and then
     * read for its "success" entry.
     */
    HashMap<String, Object> response;
    /**
     * One params object reused for every upload; each put replaces the value under the same key,
     * so a retry sends the latest values.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written in doInBackground and read in onPostExecute, which the AsyncTask runs after the
     * background step has finished.
     */
    Boolean isSuccess;
    SessionManager session;
    private String[] participantOptions = null;
    private String[] participantLabels = null;

    /**
     * participantType is set only by the spinner listener; expiryDateTime and minResponse are
     * captured from the fields when upload is pressed.
     */
    private String participantType,expiryDateTime,minResponse;

    private int selectedYear, selectedMonth, selectedDay;
    private String monthString;
    /**
     * Assigned each time their dialog is built; setExpiryTime reads hourPicker, so it is valid
     * only after showHourPicker has run.
     */
    private NumberPicker hourPicker,tensPicker,unitsPicker;

    /**
     * companyId and token come from the session; when no user is logged in, companyId stays empty
     * and token stays null and is sent as is.
     */
    private String companyId = "", token, fragmentFrom = "";
    /**
     * Start values for the fallback date picker and for the time picker dialog; hour12 is also
     * rewritten by timeSetListener.
     */
    private int defaultYear, defaultMonth, defaultDay, hour12,defaultMinute ;
    /**
     * Poll content from the arguments, forwarded unchanged to the upload.
     */
    private String pollingTitle,pollingDesc,questionList,optionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity());
        // Credentials are read only for a logged-in session, after requireLogin.
        if (session.isLoggedIn()) {
            // Fetching user details from session.
            session.requireLogin();
            HashMap<String, String> user = session.getUserDetails();
            companyId = user.get("companyid");
            token = user.get("token");
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key leaves the matching field null, and that null is passed straight to
            // the request.
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            pollingTitle = bundle.getString("pollingTittle");
            pollingDesc = bundle.getString("pollingDesc");
            questionList = bundle.getString("questionlist");
            optionList = bundle.getString("optionlist");
            Log.d("PollSettingsFragment","bundle: "+ bundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poll_settings, container, false);
        // Views must be bound before setListeners runs, because every listener uses these fields.
        bindViews(rootView);
        setListeners();

        return rootView;
    }

    /**
     * Starts the upload only when the network is available and the device check passes. Otherwise
     * it closes any open progress dialog and shows the matching message without calling the
     * service. The response parameter here is the minimum response count, not the response field.
     */
    public void addPolling(String title, String description, String participant, String response, String winPercentage, String expiryDate, String questions, String options){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {
                new AddPollingTask(action, token, title, description, participant, response, winPercentage, expiryDate,questions,options).execute();
                // The flag is cleared as soon as the task starts, before the call has returned.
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
     * Copies every value into final fields at construction, so later edits to the form do not
     * change a running upload.
     */
    private class AddPollingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, title, description,participant,response,winPercentage,expiryDate,questions,options;

        AddPollingTask(String action,String token, String title, String description, String participant, String response,String winPercentage, String expiryDate, String questions, String options) {
            this.action = action;
            this.token = token;
            this.title=title;
            this.description=description;
            this.participant=participant;
            this.response=response;
            this.winPercentage=winPercentage;
            this.expiryDate=expiryDate;
            this.questions=questions;
            this.options=options;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes into the fragment's shared requestParams rather than into a new object, so
            // values from an earlier upload are replaced key by key.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sTittle", title);
            requestParams.put("sDescription", description);
            requestParams.put("sParticipant", participant);
            requestParams.put("sResponse",response);
            requestParams.put("sWinPercentage", winPercentage);
            requestParams.put("sExpiryDate", expiryDate);
            requestParams.put("sQuestions", questions);
            requestParams.put("sOptions", options);
            // Blocking service call on the worker thread; the map it returns becomes the
            // fragment's response field.
            PollSettingsFragment.this.response = webService.invokeProjectService(requestParams);

            // Boolean.parseBoolean yields true only for the text "true" in any case; any other
            // value counts as failure.
            isSuccess = Boolean.parseBoolean(PollSettingsFragment.this.response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(PollSettingsFragment.this.response));

            if (!isSuccess) {
                Log.e("PollSettingsFragment","Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // On failure the progress dialog closes but no message is shown; the error is only
            // logged. The success dialog needs the activity, so it shows only while the fragment
            // is added.
            if (isAdded() && isSuccess) {
                showSuccessDialog();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading dialog stays up for the
            // whole call until onPostExecute dismisses it.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

    }

    /**
     * Looks up every view the listeners need, sets the title, starts the minimum response at 10
     * under a filter limited to 10..100, and fills the participant spinner.
     */
    public void bindViews(View rootView) {

        percentageText = rootView.findViewById(R.id.tv_selectedPercentage);
        titleText = rootView.findViewById(R.id.tv_fragment_name);
        navigateBackButton = rootView.findViewById(R.id.img_navigate_back);
        backButton = rootView.findViewById(R.id.btn_back);
        uploadButton = rootView.findViewById(R.id.btn_upload);
        expiryEditText = rootView.findViewById(R.id.edt_expiry_datetime);
        minResponseEditText = rootView.findViewById(R.id.edt_min_response);
        participantSpinner = (Spinner) rootView.findViewById(R.id.spin_participant_type);
        minusLayout = rootView.findViewById(R.id.ll_minus);
        plusButton = rootView.findViewById(R.id.img_plus);
        pollLayout = rootView.findViewById(R.id.ll_poll);
        expiryLayout = rootView.findViewById(R.id.ll_poll_expiry);
        titleText.setText(getResources().getString(R.string.txt_settings));

        minResponseEditText.setText("10");
        // The filter also applies to setText, so values written by the plus and minus buttons pass
        // through it too.
        minResponseEditText.setFilters(new InputFilter[]{ new InputFilterMinMax("10", "100")});

        setupParticipantSpinner();

    }

    //Min Max Edit Text
    public class InputFilterMinMax implements InputFilter {

        private int minValue;
        private int maxValue;

        /**
         * Both bounds are parsed from text, so a non-numeric bound throws NumberFormatException
         * here.
         */
        public InputFilterMinMax(String min, String max) {
            this.minValue = Integer.parseInt(min);
            this.maxValue = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate value is the text as the edit leaves it. An empty field, or a
                // number below the minimum whose next digits can still bring it into 10..100, is
                // kept while typing (the upload refuses it); anything else is rejected by
                // returning an empty replacement.
                String text = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                // Returning null accepts the edit unchanged; an empty result, for example after
                // deleting every digit, is allowed.
                if (text.isEmpty())
                    return null;
                int input = Integer.parseInt(text);
                // Examples with bounds 10..100: typing "5" gives 5, which is kept as a possible
                // start of 50; typing "0" in an empty field gives 0, which is rejected; adding "1"
                // to "10" makes 101, which is rejected. Non-digit input fails parseInt and reaches
                // the rejection below.
                if (isInRange(minValue, maxValue, input) || input > 0 && input < minValue)
                    return null;
            } catch (NumberFormatException nfe) { }
            // An empty replacement drops the inserted characters, so the field keeps its previous
            // text.
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Accepts the bounds in either order: isInRange(10, 100, 50) and isInRange(100, 10,
            // 50) are both true.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Pads to two digits for the date text: 5 becomes "05", while 12 stays "12".
     */
    private static String padZero(int val) {
        String padded = null;
        if (val >= 10) {
            padded = String.valueOf(val);
        } else {
            padded = "0" + String.valueOf(val);
        }
        return padded;
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Id 1 builds a date picker limited to dates from three days ahead to three months after that;
     * id 2 builds a 12-hour time picker. Any other id yields null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                try {
                    Calendar cal = Calendar.getInstance();
                    int mYear = cal.get(Calendar.YEAR);
                    int mMonth = cal.get(Calendar.MONTH);
                    // Adding 3 can run past the end of the month; the Calendar arithmetic below
                    // absorbs that.
                    int mDay = cal.get(Calendar.DAY_OF_MONTH) + 3;
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, mYear, mMonth,
                            mDay);
                    DatePicker picker = dialog.getDatePicker();
                    // The lenient Calendar rolls overflow into the next month: on day 30 of a
                    // 31-day month, mDay is 33, and the minimum becomes day 2 of the next month.
                    cal.set(mYear, mMonth, mDay);
                    picker.setMinDate(cal.getTimeInMillis());
                    Calendar threeMonthsLater = Calendar.getInstance();
                    // Month and day overflow roll the same way, so the latest selectable day is
                    // three months after the minimum date.
                    threeMonthsLater.set(mYear, mMonth + 3, mDay);
                    picker.setMaxDate(threeMonthsLater.getTimeInMillis());
                    return dialog;
                } catch (Exception e){
                    // If building the bounded picker throws, a picker at the default fields is
                    // returned instead, with no minimum or maximum date.
                    return new DatePickerDialog(getActivity(), dateSetListener, defaultYear,
                            defaultMonth, defaultDay);
                }

            case 2:
                // The last argument false asks for a 12-hour view.
                return new TimePickerDialog(getActivity(), timeSetListener, hour12, defaultMinute, false);

        }
        return null;
    }

    /**
     * Writes the chosen day as dd-month-year with a default hour of 12 AM, then opens the hour
     * dialog so the hour can be replaced.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            // DatePicker months are zero-based, so one is added before looking up the
            // abbreviation.
            monthString = CommonString.toMonthAbbr(selectedMonth + 1);
            String selectedDate = padZero(selectedDay) + "-" + monthString + "-"
                    + padZero(selectedYear);
            Log.d("PollSettingsFragment","datepicker: "+ selectedDate);
            // The two spaces before the hour match the "dd-MMM-yyyy  h a" pattern that
            // setExpiryTime and the upload parse.
            expiryEditText.setText(selectedDate+"  12 AM");
            showHourPicker();
        }
    };

    /**
     * Converts the 24-hour value to 12-hour form and appends it to the current expiry text: 15
     * becomes "3 PM", 12 stays "12 PM" and 9 stays "9 AM".
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
            hour12 = hourOfDay;
            String amPmVal = " AM";
            if(hour12 > 12) {
                hour12 -= 12;
                amPmVal = " PM";
            }
            else if(hour12 == 12) {
                amPmVal = " PM";
            }
            String selectedTime = expiryEditText.getText().toString();
            expiryEditText.setText(selectedTime+ " " + hour12+amPmVal);
            Log.d("PollSettingsFragment","timepicker: "+hour12);
        }
    };


    // Listen for views
    public void setListeners() {
        // Hides the keyboard when the poll layout itself holds focus; returning false lets the
        // touch go on to the views below.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent mv) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each field hides the keyboard when it loses focus.
        expiryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        minResponseEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        minusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 10, and any result outside 10..100 snaps back to 10: 50
                // becomes 49, while 10 stays 10 and a partly typed 5 becomes 10.
                int value = minResponseEditText.getText().toString().equals("") ? 10 : Integer.parseInt(minResponseEditText.getText().toString());
                value--;
                if (value < 10 || value >100)
                    value = 10;

                minResponseEditText.setText(String.valueOf(value));
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 10, and any result outside 10..100 snaps to 100: 50
                // becomes 51 and 100 stays 100, but a partly typed 5 becomes 6 and then jumps to
                // 100.
                int value = minResponseEditText.getText().toString().equals("") ? 10 : Integer.parseInt(minResponseEditText.getText().toString());
                value++;
                if (value > 100 || value < 10)
                    value = 100;

                minResponseEditText.setText(String.valueOf(value));
            }
        });

        expiryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the bounded date picker; the hour dialog follows from its callback.
                onCreateDialog(1).show();
            }
        });

        percentageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPercentagePicker();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Validates the expiry and the minimum response, converts the expiry text into "yyyy-MM-dd
        // H:00:00" and starts the upload. On a validation failure it marks the field and moves
        // focus there instead.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                expiryEditText.setError(null);
                minResponseEditText.setError(null);

                boolean cancel = false;
                View focusView = null;

                // Get Input Values At This Time

                expiryDateTime = expiryEditText.getText().toString();
                minResponse = minResponseEditText.getText().toString();
                // The percentage is sent as the label text without its "%" sign, so "75%" is sent
                // as "75".
                String cleanPercent = percentageText.getText().toString().replace("%","");


                //  Validate Input
                if (TextUtils.isEmpty(expiryDateTime)) {
                    expiryEditText.setError(getString(R.string.error_field_required));
                    focusView = expiryEditText;
                    cancel = true;
                } else if (TextUtils.isEmpty(minResponse)) {
                    minResponseEditText.setError(getString(R.string.error_field_required));
                    focusView = minResponseEditText;
                    cancel = true;
                } else if (Integer.parseInt(minResponse) < 10) {
                    minResponseEditText.setError(getString(R.string.error_invalid_value));
                    focusView = minResponseEditText;
                    cancel = true;
                }

                if (!cancel) {

                    // origFormat reads the text written by the pickers; the other formats pull out
                    // the date, the AM/PM marker and the 12-hour hour.
                    SimpleDateFormat origFormat = new SimpleDateFormat("dd-MMM-yyyy  h a",Locale.ENGLISH);
                    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
                    SimpleDateFormat onlyHour = new SimpleDateFormat("a",Locale.ENGLISH);
                    SimpleDateFormat onlyMin = new SimpleDateFormat("h",Locale.ENGLISH);
                    String formattedDateString;
                    String amPm;
                    String min;
                    String onceAgain;
                    int hour12=0;
                    int hour24;

                    try {

                        Date date = origFormat.parse(expiryDateTime);
                        formattedDateString = newFormat.format(date).toUpperCase();
                        amPm = onlyHour.format(date).toUpperCase();
                        min = onlyMin.format(date);
                        hour12 = Integer.parseInt(min);
                        Log.d("PollSettingsFragment","expiry:"+expiryDateTime+" after parse:"+formattedDateString+" "+amPm+" "+hour12);

                        // 12 AM maps to 0 and 12 PM stays 12; any other PM hour adds 12, so 3 PM
                        // gives 15 and 9 AM stays 9.
                        if (amPm.equalsIgnoreCase("PM")) {
                            hour24 = hour12 == 12 ? 12 : hour12 + 12;
                        }else{
                            hour24 = hour12 == 12 ? 0 : hour12;
                        }
                        // The hour is not zero-padded, so 9 AM produces "<yyyy-MM-dd> 9:00:00" and
                        // 3 PM produces "<yyyy-MM-dd> 15:00:00".
                        onceAgain = formattedDateString +" "+hour24 +":00:00";

                        Log.d("PollSettingsFragment","afteragain: "+onceAgain);

                        expiryDateTime = onceAgain;


                    } catch (ParseException e) {
                        // If parsing fails, expiryDateTime still holds the raw field text, and
                        // that text is what gets uploaded.
                        e.printStackTrace();
                    }

                    // participantType holds the last spinner choice; it stays null if no listed
                    // position has been selected yet.
                    addPolling(pollingTitle,pollingDesc,participantType,minResponse,cleanPercent,expiryDateTime,questionList,optionList);
                } else if (cancel) {
                    focusView.requestFocus();
                }
            }
        });
    }

    /**
     * Reparses the expiry text, keeps only its day part and appends the hour from hourPicker with
     * the given " AM" or " PM". If the text cannot be parsed, the field stays as it was.
     */
    private void setExpiryTime(String amOrpm){

        String selectedTime = expiryEditText.getText().toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy  h a",Locale.ENGLISH);
        SimpleDateFormat onlyDay = new SimpleDateFormat("dd-MMM-yyyy",Locale.ENGLISH);

        try {
            Date date = simpleDateFormat.parse(selectedTime);
            // Uppercasing the month abbreviation does not stop it from parsing again later.
            String afterParseDay = onlyDay.format(date).toUpperCase();
            // Writes the same two-space layout that the parsers expect, for example "<day>  7 PM".
            expiryEditText.setText(afterParseDay+"  "+String.valueOf(hourPicker.getValue())+amOrpm);
            Log.d("PollSettingsFragment","expiry time: "+expiryEditText.getText().toString());

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a dialog that the user cannot cancel, so one of its two buttons must be used to leave
     * it. Both buttons replace this screen in frame_container without adding to the back stack and
     * pass FRAGMENT_FROM to the next fragment.
     */
    private void showSuccessDialog() {
        // Get your layout
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnNegative = (Button) view.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) view.findViewById(R.id.btn_positive);

        TextView txtMsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);

        // The custom drawables are applied only on Lollipop and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnNegative.setText(getResources().getString(R.string.txt_create_more));
            btnPositive.setText(getResources().getString(R.string.txt_close));
            txtMsg.setText(getResources().getString(R.string.txt_success_upload_poll));
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
        }catch (Exception e){
            Log.e("PollSettingsFragment",""+e.getMessage());
        }

        successDialog = builder.create();
        // The transparent window background leaves only the layout's own background visible.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        // "Create more" opens a new NewPollFragment.
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM","PollSettingsFragment");
                NewPollFragment newPollFragment = new NewPollFragment();
                newPollFragment.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, newPollFragment).commit();
            }
        });

        // "Close" returns to the polling tab.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM","PollSettingsFragment");
                TabEPollingFragment pollingFragment = new TabEPollingFragment();
                pollingFragment.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, pollingFragment).commit();
            }
        });

    }

    /**
     * Builds a new dialog on each call and stores its wheel in hourPicker for setExpiryTime.
     * Closing the dialog without pressing AM or PM keeps the 12 AM written by the date callback.
     */
    private void showHourPicker() {

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_number_picker);

        TextView am = dialog.findViewById(R.id.tv_am);
        TextView pm = dialog.findViewById(R.id.tv_pm);

        hourPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // Hours run 1..12 and wrap, matching the h pattern used in parsing.
        hourPicker.setMaxValue(12);
        hourPicker.setMinValue(1);
        hourPicker.setWrapSelectorWheel(true);

        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                Log.d("PollSettingsFragment","old: "+oldVal+" new: "+newVal);
            }
        });

        // Each label applies the chosen hour with its marker and then closes the dialog.
        am.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setExpiryTime(" AM");
                dialog.dismiss();
            }
        });

        pm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setExpiryTime(" PM");
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Builds the dialog each time, so the wheels always start at their minimums rather than at the
     * current percentage.
     */
    private void showPercentagePicker() {
        // Get your layout
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_number_picker_2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(getContext().getResources().getString(R.string.txt_percentage));

        percentageDialog = builder.create();
        try {
            percentageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException e) {

        }
        percentageDialog.show();

        tensPicker = (NumberPicker) view.findViewById(R.id.numberPickerLeft);
        // Tens run 5..10; with tens at 5, units run 1..9, so the lowest pick is 51.
        tensPicker.setMaxValue(10);
        tensPicker.setMinValue(5);
        tensPicker.setWrapSelectorWheel(true);

        unitsPicker = (NumberPicker) view.findViewById(R.id.numberPickerRight);
        unitsPicker.setMaxValue(9);
        unitsPicker.setMinValue(1);
        unitsPicker.setWrapSelectorWheel(true);

        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        tensPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // Reads the picker's current value: tens 5 allows units 1..9, tens 10 allows only
                // 0, and any other tens allows 0..9. Together these limit the result to 51..100.
                if(tensPicker.getValue()==5){
                    unitsPicker.setMaxValue(9);
                    unitsPicker.setMinValue(1);
                } else {
                    if(tensPicker.getValue()==10){
                        unitsPicker.setMaxValue(0);
                    }
                    else{
                        unitsPicker.setMaxValue(9);
                    }
                    unitsPicker.setMinValue(0);
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joins the two wheel values as text: tens 7 and units 5 give "75%", and tens 10
                // and units 0 give "100%".
                percentageText.setText(Integer.toString(tensPicker.getValue()) +  Integer.toString(unitsPicker.getValue()) + "%");
                percentageDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                percentageDialog.dismiss();
            }
        });


    }

    /**
     * Position 0 is a "please select" label that is hidden from the dropdown; position 1 maps to
     * OWNER and position 2 to ALL.
     */
    public void setupParticipantSpinner(){
        participantLabels = new String[3];
        participantLabels[0] = getResources().getString(R.string.txt_please_select);
        participantLabels[1] = getResources().getString(R.string.txt_only_unit_owner);
        participantLabels[2] = getResources().getString(R.string.txt_unit_owner_residents);
        participantSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 has no case, so selecting it leaves participantType unchanged.
                switch(position){
                    case 1:
                        participantType="OWNER";
                        break;
                    case 2:
                        participantType="ALL";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        //Set ArrayAdapter
        ArrayAdapter<String> spinnerModuleArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, participantLabels){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView ;
                // The placeholder row is replaced by a hidden view of zero height, so it cannot be
                // picked from the dropdown.
                if (position == 0){
                    TextView textView = new TextView(getContext());
                    textView.setHeight(0);
                    textView.setVisibility(View.GONE);
                    mView = textView;
                }else{
                    // Passing null instead of convertView stops the hidden placeholder view from
                    // being reused for a real row.
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        spinnerModuleArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        participantSpinner.setAdapter(spinnerModuleArrayAdapter);

        // Preselects the owners-and-residents entry, which the listener maps to ALL once the
        // selection callback fires.
        int checkSelection =spinnerModuleArrayAdapter.getPosition(participantLabels[2]);

        participantSpinner.setSelection(checkSelection);

    }

}
