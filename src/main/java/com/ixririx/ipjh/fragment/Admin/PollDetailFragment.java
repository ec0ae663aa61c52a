/*
 * Loads one poll from the project web service and shows it in an expandable list, with a
 * poll-details group and a questions or overview group. Depending on the status passed in, the
 * user can vote on each question, and the poll's creator can cancel it or change its expiry.
 * onCreate reads the session user and the argument bundle. onCreateView binds the views, starts
 * GetPollingTask and attaches listeners. GetPollingTask refills shared lists and maps (groupList,
 * childMap, pollDetails, overviewList, questionData) on a background thread, then builds
 * PollDetailAdapter, whose question rows use QuestionAdapter to record picks in selectedOptionIds.
 * Voting, editing and cancelling each pass a network check, then run an AsyncTask that shares
 * requestParams, responseMap and successFlag. After success, an edit reloads the poll, while a
 * vote or cancel navigates to PollListingFragment.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.shawnlin.numberpicker.NumberPicker;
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
import java.util.Locale;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Poll detail screen. Its parsed data, selections and dialogs live in fields shared by the inner
 * AsyncTasks and the two adapters, so those inner classes read and write fragment state directly
 * instead of passing values around.
 */
public class PollDetailFragment extends Fragment {

    /**
     * Tag used for every log call here. CancelPollingTask also passes it as FRAGMENT_FROM to the
     * listing screen it opens.
     */
    private final String fragmentTag = "PollDetailFragment";
    /**
     * Values sent as the sAction request parameter. getAction is also compared inside
     * GetPollingTask to decide whether the response is parsed.
     */
    private String cancelAction = "cancelPolling";
    private String voteAction = "doPolling2";
    private String getAction = "getPolling2";
    private String editAction = "editPolling";
    /**
     * Values copied from the fragment arguments in onCreate. bindViews calls methods on
     * bundleFragmentFromRoot and bundleStatus, so both arguments must be present. bundleStatus is
     * compared against the txt_vote, txt_view, txt_voted and txt_result strings throughout to pick
     * the layout and the parsing mode.
     */
    private String bundleFragmentFrom;
    private String bundleFragmentFromRoot;
    private String bundlePollingId;
    private String bundleStatus;
    private String bundleCreatorId;

    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId;
    private String companyId;
    private ImageButton backButton;
    private TextView hostNameView, pollTitleView, pollDescriptionView, cancelDateView;
    private ExpandableListView pollList;
    private LinearLayout rootLayout, voteLayout, cancelDateLayout, pollTitleLayout;
    /**
     * Scratch fields that GetPollingTask overwrites for every poll, question and option it parses,
     * so after a fetch they hold the values of the last item seen. modifiedTime, pollTitle and
     * pollDescription start as empty strings.
     */
    private String pollingStatus, expiryDays, modifiedTime = "", canVote, voted, creatorName, responseCreatorId, pollingExpiry,
            hasAdmin, hasCommittee, hasResidentOwner, hasResident, errorMessage, questionTextValue, questionNum, optionIdValue,
            questionText, answerValue, optionId, optionText, optionAnswer, optionResponse, responsePercentage, pollIdValue,
            minimumResponse, maximumResponse, totalResponse, winPercentage, pollTitle = "", pollDescription = "",
            optionLetter, optionAnswerValue, optionResponseValue, responsePercentageValue, selectedAnswer;
    private String userRole = "";
    /**
     * Human-readable list of participant roles built in GetPollingTask, for example
     * "Administrator, Committee and Resident". It is reset to empty at the start of each fetch.
     */
    private String participants = "";
    /**
     * One chosen option id per answered question, kept in the order each question was first
     * answered. The vote button compares its size with the number of questions. The group headers
     * in PollDetailAdapter clear it when groups are drawn in certain states.
     */
    private ArrayList<String> selectedOptionIds = new ArrayList<>();
    /**
     * Comma-joined option ids built from selectedOptionIds when the vote button is tapped, and
     * sent as iOptionsId.
     */
    private String selectedOptionsText = "";
    /**
     * pickedYear, pickedMonth and pickedDay are written by the date picker, and pickedHour by the
     * time picker. pickedHour and pickedMinute also seed the time picker dialog. The fallback
     * fields are read only when building the normal date picker throws.
     */
    private int pickedYear, fallbackYear, pickedMonth, fallbackMonth, pickedDay, fallbackDay, pickedHour, pickedMinute;
    private String monthName, expiryText;
    private ArrayList<String> roleNames;
    /**
     * questionArray holds the questions of the last poll parsed. The vote button uses its length
     * as the number of answers required.
     */
    JSONArray pollArray, questionArray;

    /**
     * pollDetails holds one summary map per poll, which become the children of the details group.
     * overviewList holds one title, description and question map per poll, for the second group.
     * groupList holds the group header maps, each keyed by groupTitle. questionData holds one
     * flattened map per question, with suffixed option keys A to E, for QuestionAdapter.
     */
    ArrayList<HashMap<String, Object>> pollDetails;
    ArrayList<HashMap<String, Object>> questionList;
    ArrayList<HashMap<String, Object>> optionList;
    ArrayList<HashMap<String, Object>> overviewList;
    ArrayList<HashMap<String, Object>> groupList;
    ArrayList<HashMap<String, Object>> questionData;

    /**
     * Response of the most recent service call. It is shared by all four tasks, so only one
     * request's result is held at a time.
     */
    HashMap<String, Object> responseMap;
    /**
     * Maps a group's title string to its child rows. PollDetailAdapter looks children up with the
     * groupTitle value of each group map, so the keys must match those titles exactly.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childMap;

    /**
     * Created once in onCreate and reused by the get, edit and cancel tasks. VotePollingTask uses
     * CommonUtilities' loading dialog instead.
     */
    ProgressDialog progressDialog;
    /**
     * One parameter set reused by every request. put replaces a key of the same name, but keys
     * added by an earlier task, such as iOptionsId or sExpiryDate, stay in it for later requests.
     */
    RequestParams requestParams = new RequestParams();
    Boolean successFlag;
    /**
     * The alert dialog currently shown by showCancelDialog, showEditDialog or showSuccessDialog.
     * Each of them reassigns it, and their button listeners dismiss whatever this field holds when
     * they run.
     */
    AlertDialog dialog;

    PollDetailAdapter pollAdapter;
    RecyclerView.Adapter questionAdapter;
    RecyclerView.LayoutManager layoutManager;
    ImageButton cancelButton;
    /**
     * Points at the expiry input inside the poll-details child view. PollDetailAdapter assigns it
     * when that view is first inflated, and the date picker listener, time picker listener,
     * updateExpiryTime and the edit confirmation all read or write it.
     */
    EditText expiryEditText;
    Button voteButton;
    TextView errorView;
    /**
     * Assigned each time showNumberPickerDialog runs. updateExpiryTime reads its current value as
     * the hour.
     */
    NumberPicker numberPicker;

    SessionManager sessionManager;

    /**
     * Runs before any view exists. It loads the logged-in user's session values and the navigation
     * arguments, and creates the empty collections that GetPollingTask later fills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin is called before getUserDetails, so the token and ids read next come from a
        // logged-in session.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d(fragmentTag,"usertype: "+userType);


        //retrieve bundle
        Bundle bundle = this.getArguments();
        // Without arguments, every bundle field stays null, and bindViews would then fail on
        // bundleFragmentFromRoot.
        if (bundle != null) {
            bundleFragmentFrom = bundle.getString("FRAGMENT_FROM");
            bundleFragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            // The poll id arrives as an int and is kept as a string for the request parameters. A
            // missing key gives Bundle.getInt's default of 0, which becomes "0".
            bundlePollingId = String.valueOf(bundle.getInt("pollingId"));
            bundleStatus = bundle.getString("status");
            bundleCreatorId = bundle.getString("creatorId");

            Log.d(fragmentTag,"bundle: "+bundle);
        }

        //initialize data structures
        pollDetails = new ArrayList<>();
        questionList = new ArrayList<>();
        optionList = new ArrayList<>();
        overviewList = new ArrayList<>();
        groupList = new ArrayList<>();
        childMap = new HashMap<>();
        questionData = new ArrayList<>();
        roleNames = new ArrayList<>();
    }

    /**
     * Looks up the views, sets which controls are visible for the current status and origin, and
     * starts loading the poll. It is called from onCreateView before setListeners.
     */
    public void bindViews(View view){
        backButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);
        cancelButton = view.findViewById(R.id.ib_cancel);
        pollList = view.findViewById(R.id.lv_poll);
        rootLayout = view.findViewById(R.id.ll_root);
        voteLayout = view.findViewById(R.id.ll_vote);
        cancelDateLayout = view.findViewById(R.id.ll_cancel_date);
        pollTitleLayout = view.findViewById(R.id.ll_poll_title);
        voteButton = view.findViewById(R.id.btn_vote);
        errorView = view.findViewById(R.id.tv_error);
        pollTitleView = view.findViewById(R.id.tv_poll_title);
        pollDescriptionView = view.findViewById(R.id.tv_poll_description);
        cancelDateView = view.findViewById(R.id.tv_cancel_date);

        //set host name
        hostNameView.setText(bundleStatus);
        Log.d(fragmentTag,"findById: "+bundleStatus);


        // The cancel button is shown only when the screen was not opened from the two resident
        // menu roots, the current user created the poll, and the status is not result. For
        // example, a creator opening a vote-status poll from another root sees it.
        if(!bundleFragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")&&
                !bundleFragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")){
            if(userId.equals(bundleCreatorId)&&!bundleStatus.equals(getResources().getString(R.string.txt_result))){
                cancelButton.setVisibility(View.VISIBLE);
            }
        }


        //set poll details
        getPolling();

        //show the layouts for the poll status
        if(bundleStatus.equals(getResources().getString(R.string.txt_vote))){
            voteLayout.setVisibility(View.VISIBLE);
        }else if(bundleStatus.equals(getResources().getString(R.string.txt_view))
                ||bundleStatus.equals(getResources().getString(R.string.txt_voted))){
            errorView.setVisibility(View.GONE);
        }else if(bundleStatus.equals(getResources().getString(R.string.txt_result))){
            errorView.setVisibility(View.GONE);
            cancelDateLayout.setVisibility(View.VISIBLE);
            pollTitleLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Closes the soft keyboard attached to the given view's window. It is used when the root
     * layout is touched while it has focus.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * bindViews must run before setListeners, because the listeners are attached to the views that
     * bindViews looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_poll_detail, container, false);
        //initialize variable
        bindViews(view);
        setListeners();
        return view;
    }

    /**
     * Called directly by PollDetailAdapter with id 1 when the expiry input is tapped. It is not a
     * framework callback here. Id 1 builds the date picker, id 2 a 12-hour time picker, and any
     * other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                try {
                    // Use the current date as the default date in the dialog
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    // Create a new instance of DatePickerDialog and return it
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, mYear, mMonth, mDay+3);
                    DatePicker datePicker = dialog.getDatePicker();
                    // Reuses c, which still carries the current time of day. The earliest
                    // selectable date is therefore exactly three days from now.
                    c.set(mYear, mMonth, mDay+3);
                    datePicker.setMinDate(c.getTimeInMillis());
                    Calendar c2 = Calendar.getInstance();
                    // The latest selectable date is three months and three days ahead. For
                    // example, the 10th of month index 0 gives a maximum of the 13th of month
                    // index 3. Calendar rolls overflowing month or day values into the next year
                    // or month.
                    c2.set(mYear, mMonth+3, mDay+3);
                    datePicker.setMaxDate(c2.getTimeInMillis());
                    return dialog;

                } catch (Exception e) {

                    // If building or limiting the dialog throws, a plain picker opens at the
                    // fallback date with no min or max limits.
                    return new DatePickerDialog(getActivity(), dateSetListener, fallbackYear, fallbackMonth, fallbackDay);
                }

            case 2:
                // The last argument false selects the 12-hour clock. The dialog opens at the hour
                // and minute last stored.
                return new TimePickerDialog(getActivity(), timeSetListener, pickedHour, pickedMinute, false);
        }
        return null;
    }

    // Updates the text field with the selected date
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            monthName = CommonString.toMonthAbbr(pickedMonth + 1);

            String date = padZero(pickedDay) + " " + monthName + " " + padZero(pickedYear);
            Log.d(fragmentTag, "datepicker: " + date);

            // The "12 AM" placeholder keeps the text in the "dd MMM yyyy, h a" form that
            // updateExpiryTime parses. Only the date part survives that step, so the placeholder
            // hour is always replaced.
            expiryEditText.setText(date + ", " + "12 AM");

            // Chains straight into the hour and AM/PM choice, so one tap on the input leads
            // through date and then time.
            showNumberPickerDialog();
        }
    };

    private TimePickerDialog.OnTimeSetListener
            timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Converts the 24-hour value from the picker to a 12-hour label and appends it to whatever
        // the input already holds. For example, 13 becomes "1 PM", 12 becomes "12 PM" and 9
        // becomes "9 AM".
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteValue) {
            pickedHour = hourOfDay;
            String daytime = pickedHour > 12 ? " PM" : pickedHour == 12 ? " PM" : " AM";
            pickedHour = pickedHour > 12 ? pickedHour - 12 : pickedHour;

            String s = expiryEditText.getText().toString();

            expiryEditText.setText(s + " " + pickedHour + daytime);
            Log.d(fragmentTag, "timepicker: " + pickedHour);
        }
    };

    /**
     * Wires the root, back, cancel and vote controls. It must run after bindViews has assigned
     * these views.
     */
    public void setListeners(){
        // Returning false leaves the touch event unconsumed, so child views still receive it after
        // the keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //pop stack
                if (bundleFragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.popBackStack();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        // Voting is allowed only when every question has an answer. With 3 questions and 2 picks,
        // the error shows and nothing is sent. With picks 11, 12 and 13, the text becomes
        // "11,12,13" and votePoll runs.
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared on every tap, so a second tap does not append to the previous joined
                // text.
                selectedOptionsText = "";

                if(questionArray.length() != selectedOptionIds.size()){
                    //some question is not answered
                    errorView.setVisibility(View.VISIBLE);
                }else{
                    errorView.setVisibility(View.INVISIBLE);

                    // When the question count and the pick count are both zero, the check above
                    // passes but nothing is sent.
                    if(selectedOptionIds.size()>0){
                        for(int i=0;i<selectedOptionIds.size();i++){
                            String answer = selectedOptionIds.get(i);
                            // A comma follows every id except the last.
                            selectedOptionsText += i == selectedOptionIds.size()-1 ? answer : answer + ",";
                        }

                        votePoll(selectedOptionsText);
                    }
                }
                Log.d(fragmentTag,"Selected Option Id: "+selectedOptionsText);
            }
        });
    }

    /**
     * Starts GetPollingTask only when a network is available and CommonUtilities reports the
     * device compatible, and then clears CommonUtilities.pendingLogout. Otherwise it dismisses the
     * shared CommonUtilities progress dialog and shows the matching message. votePoll, editPolling
     * and cancelPoll follow the same pattern with their own tasks.
     */
    private void getPolling() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetPollingTask(getAction, token, bundlePollingId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * optionId here is the comma-joined list of chosen option ids, passed unchanged as iOptionsId.
     */
    private void votePoll(String optionId){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new VotePollingTask(voteAction, token, bundlePollingId, optionId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * expDate is the "yyyy-MM-dd H:00:00" text built by the edit confirmation dialog.
     */
    private void editPolling(String expDate){
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new EditPollingTask(editAction, token, bundlePollingId, expDate).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Started only from the positive button of showCancelDialog.
     */
    private void cancelPoll(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new CancelPollingTask(cancelAction, token, bundlePollingId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Left-pads values below 10 with a single zero, so 5 becomes "05" while 12 and four-digit
     * years are unchanged.
     */
    private static String padZero(int num) {
        return (num < 10) ? "0" + String.valueOf(num) : String.valueOf(num);
    }

    /**
     * Reformats an expiry in "dd MMM yyyy, hh:mm aaa" form into "dd MMM yyyy, h a" form in upper
     * case, writing the result into the given input. The minutes are dropped, so a time part of
     * "09:30 PM" becomes "9 PM". If parsing fails, the stack trace is printed and the input keeps
     * its previous text.
     */
    private void setExpiryText(String expiry, EditText editText){
        Log.d(fragmentTag, "Expiry to parse:" + expiry);

        SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm aaa", Locale.ENGLISH);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        try {

            String formattedExpiry = outputDateFormat.format(inputDateFormat.parse(expiry));

            editText.setText(formattedExpiry.toUpperCase());
            Log.d(fragmentTag, "expiry time: " + editText.getText().toString());

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the date part of the current expiry text and replaces the hour with the number
     * picker's value plus the given suffix. For example, "..., 12 AM" with 7 picked and " PM"
     * becomes "..., 7 PM". The text must already be in "dd MMM yyyy, h a" form, which the date
     * listener's placeholder guarantees. A parse failure leaves the input unchanged.
     */
    private void updateExpiryTime(String timeFormat){
        String str = expiryEditText.getText().toString();
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        try {

            String formattedExpiry = outputDateFormat.format(inputDateFormat.parse(str)).toUpperCase();

            expiryEditText.setText(formattedExpiry + ", " + String.valueOf(numberPicker.getValue()) + timeFormat);
            Log.d(fragmentTag, "expiry time: " + expiryEditText.getText().toString());

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before cancelling the poll. The dialog is not cancelable, so only its
     * two buttons close it, and only the positive one starts cancelPoll.
     */
    private void showCancelDialog(){
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(content);
        builder.setCancelable(false);

        LinearLayout root = content.findViewById(R.id.layout_root);
        Button negative = content.findViewById(R.id.btn_negative);
        Button positive = content.findViewById(R.id.btn_positive);
        TextView msg = content.findViewById(R.id.tv_msg);
        ImageView icon = content.findViewById(R.id.img_icon);

        // The custom rounded backgrounds are applied only on Lollipop and newer. Older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            negative.setBackgroundResource(R.drawable.common_dialog_button_left);
            positive.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // Failures while setting texts or the icon are only logged, so the dialog still opens.
        try{
            negative.setText(getResources().getString(R.string.txt_action_cancel));
            positive.setText(getResources().getString(R.string.txt_action_yes));
            msg.setText(getResources().getString(R.string.txt_cancel_poll));
            icon.setImageResource(R.drawable.icon_alert);
        }catch(Exception e){
            Log.e(fragmentTag,""+e.getMessage());

        }
        // The transparent window background lets the layout's own rounded background show through.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Listeners are attached after show. They act on the dialog field, which at that moment
        // holds this dialog.
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelPoll();
            }
        });
    }

    /**
     * Confirms saving the edited expiry. On yes, it turns the input's "dd MMM yyyy, h a" text into
     * "yyyy-MM-dd H:00:00", 24-hour form, and sends it through editPolling.
     */
    private void showEditDialog(){
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(content);
        builder.setCancelable(false);

        LinearLayout root = content.findViewById(R.id.layout_root);
        Button negative = content.findViewById(R.id.btn_negative);
        Button positive = content.findViewById(R.id.btn_positive);
        TextView msg = content.findViewById(R.id.tv_msg);
        ImageView icon = content.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            negative.setBackgroundResource(R.drawable.common_dialog_button_left);
            positive.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try{
            negative.setText(getResources().getString(R.string.txt_action_cancel));
            positive.setText(getResources().getString(R.string.txt_action_yes));
            msg.setText(getResources().getString(R.string.txt_edit_poll));
            icon.setImageResource(R.drawable.icon_alert);
        }catch(Exception e){
            Log.e(fragmentTag,""+e.getMessage());
        }
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Read after the dialog closes, so it reflects everything the date, hour and AM/PM
                // pickers wrote.
                expiryText = expiryEditText.getText().toString();
                //convert to date format 'yyyy-MM-dd'
                SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                SimpleDateFormat aTimeFormat = new SimpleDateFormat("a", Locale.ENGLISH);
                SimpleDateFormat hTimeFormat = new SimpleDateFormat("h", Locale.ENGLISH);
                try {
                    Date date = inputDateFormat.parse(expiryText);
                    String formattedExpiry = outputDateFormat.format(date).toUpperCase();
                    String formattedATime = aTimeFormat.format(date).toUpperCase();
                    int formattedHTime = Integer.parseInt(hTimeFormat.format(date));

                    Log.d(fragmentTag, "expiry:" + expiryText + " after parse:" + formattedExpiry + " " + formattedATime + " " + formattedHTime);

                    //convert 12 hour to 24 hour
                    if (formattedATime.equalsIgnoreCase("PM")) {
                        //pm
                        formattedHTime += formattedHTime != 12 ? 12 : 0;
                    }else{
                        formattedHTime = formattedHTime == 12 ? 0:formattedHTime;
                    }

                    // The hour is not zero-padded, so 9 AM becomes "... 9:00:00" while 3 PM
                    // becomes "... 15:00:00".
                    expiryText = formattedExpiry + " " + formattedHTime + ":00:00";
                    Log.d(fragmentTag, "afteragain: " + expiryText);


                } catch (ParseException e) {
                    e.printStackTrace();
                }

                editPolling(expiryText);
            }
        });
    }

    /**
     * Shown after a successful vote. Pressing OK opens PollListingFragment with FRAGMENT_FROM set
     * to the root screen this detail screen came from.
     */
    private void showSuccessDialog() {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(content);
        builder.setCancelable(false);

        LinearLayout root = content.findViewById(R.id.layout_root);
        Button ok = content.findViewById(R.id.btn_ok);
        TextView msg = content.findViewById(R.id.tv_msg);
        ImageView icon = content.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try{
            icon.setImageResource(R.drawable.dialog_icon_thick);
            msg.setText(getResources().getString(R.string.txt_response_success_msg));
        }catch(Exception e){
            Log.e(fragmentTag,""+e.getMessage());
        }
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                //navigate to poll listing
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", bundleFragmentFromRoot);

                Fragment fragment = new PollListingFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // From the home root, the listing replaces the container without a back stack
                // entry and then the whole back stack is popped. From other roots, the stack is
                // popped first and the listing is added with an entry named after the root, so
                // back returns there.
                if(bundleFragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")){
                    FragmentManager homeManager = fragmentManager;
                    homeManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                    popBackStack();
                }else{
                    popBackStack();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(bundleFragmentFromRoot).commit();
                }
            }
        });

    }

    /**
     * Lets the user pick an hour from 1 to 12, wrapping past the ends. Tapping the AM or PM label
     * writes the hour into the expiry input through updateExpiryTime and closes the dialog.
     * Dismissing the dialog any other way leaves the "12 AM" placeholder from the date step in
     * place.
     */
    private void showNumberPickerDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_number_picker);

        TextView amTV = dialog.findViewById(R.id.tv_am);
        TextView pmTV = dialog.findViewById(R.id.tv_pm);
        numberPicker = dialog.findViewById(R.id.numberPicker1);
        numberPicker.setMaxValue(12);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setTextSize(getResources().getDimension(R.dimen.common_font_size));
        numberPicker.setDividerColor(getResources().getColor(R.color.common_text_color));
        numberPicker.setTextColor(getResources().getColor(R.color.common_text_color_new));
        numberPicker.setSelectedTextColor(getResources().getColor(R.color.common_text_color));

        amTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExpiryTime(" AM");
                dialog.dismiss();
            }
        });

        pmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExpiryTime(" PM");
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Pops every entry down to and including the first one, leaving the back stack empty. It does
     * nothing when the stack has no entries.
     */
    private void popBackStack(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount()>0){
            // flag 1: also pop the first entry itself
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Fetches the poll on a background thread and rebuilds the list data. It keeps the full-screen
     * progress dialog up until onPostExecute dismisses it.
     */
    private class GetPollingTask extends AsyncTask<Void, Void, Boolean> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String pollingId;

        GetPollingTask(String action, String token, String pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setContentView is called after show, because the progress dialog builds its window
            // content when first shown. The custom loading layout then replaces it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // These keys go into the shared requestParams, replacing any values from an earlier
            // request under the same names.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            responseMap = webService.invokeProjectService(requestParams);
            // The response map must contain success and error entries, because toString is called
            // on both.
            successFlag = Boolean.parseBoolean(responseMap.get("success").toString());
            // Everything is cleared before checking success. A failed fetch therefore leaves empty
            // lists rather than the previous poll's data.
            groupList.clear();
            childMap.clear();
            pollDetails.clear();
            questionList.clear();
            optionList.clear();
            roleNames.clear();
            overviewList.clear();
            participants = "";
            questionData.clear();
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (successFlag) {
                try {
                
                    // Getting JSON array of polls from the response
                    if (action.equals(getAction)) {
                        pollArray = new JSONArray(responseMap.get("data").toString());

                        // Looping through all items within polling array
                        for (int i = 0; i < pollArray.length(); i++) {
                            JSONObject pollObject = pollArray.getJSONObject(i);

                            pollIdValue = pollObject.getString("pollingId");
                            pollTitle = pollObject.getString("pollingTittle");
                            pollDescription = pollObject.getString("pollingDesc");
                            minimumResponse = pollObject.getString("minimumResponse");
                            totalResponse = pollObject.getString("totalResponse");
                            winPercentage = pollObject.getString("winPercentage");
                            pollingStatus = pollObject.getString("pollingStatus");
                            expiryDays = pollObject.getString("expiryDays");
                            modifiedTime = pollObject.getString("modifiedtime");
                            canVote = pollObject.getString("canVote");
                            voted = pollObject.getString("voted");
                            responseCreatorId = pollObject.getString("creatorId");
                            creatorName = pollObject.getString("canVote");
                            pollingExpiry = pollObject.getString("pollingExpiry");
                            hasAdmin = pollObject.getString("hasAdmin");
                            hasCommittee = pollObject.getString("hasCommittee");
                            hasResidentOwner = pollObject.getString("hasResidentOwner");
                            hasResident = pollObject.getString("hasResident");
                            maximumResponse = pollObject.getString("maximunResponse");

                            //collect participant roles
                            if(hasAdmin.equalsIgnoreCase("Y")){roleNames.add(getResources().getString(R.string.txt_administrator));}
                            if(hasCommittee.equalsIgnoreCase("Y")){roleNames.add(getResources().getString(R.string.txt_committee_member));}
                            if(hasResidentOwner.equalsIgnoreCase("Y")){roleNames.add(getResources().getString(R.string.txt_role_unit_owner));}
                            if(hasResident.equalsIgnoreCase("Y")){roleNames.add(getResources().getString(R.string.txt_role_resident));}

                            // Joins the roles in readable form using the txt_and word. For three
                            // roles A, B and C: j=0 gives "A, ", j=1 is size-2 and gives "B and ",
                            // and j=2 is last and gives "C", so the result is "A, B and C". Two
                            // roles give "A and B". One role replaces the text with just that
                            // role.
                            for (int j = 0; j < roleNames.size(); j++) {
                                String role = roleNames.get(j);
                                if (roleNames.size() > 1) {
                                    if (j == roleNames.size() - 2) {
                                        participants += role + " " + getResources().getString(R.string.txt_and) + " ";
                                    } else {
                                        participants += (j == roleNames.size() - 1) ? role : role + ", ";
                                    }
                                } else {
                                    participants = role;
                                }
                            }

                            // Summary row for the poll-details child view, which reads
                            // pollingExpiry, participants, maximumResponse, minimumResponse and
                            // winPercentage from it.
                            HashMap<String, Object> childDataMap = new HashMap<>();
                            childDataMap.put("pollingId", pollIdValue);
                            childDataMap.put("pollingTittle", pollTitle);
                            childDataMap.put("pollingDesc", pollDescription);
                            childDataMap.put("minimumResponse", minimumResponse);
                            childDataMap.put("totalResponse", totalResponse);
                            childDataMap.put("winPercentage", winPercentage);
                            childDataMap.put("pollingStatus", pollingStatus);
                            childDataMap.put("expiryDays", expiryDays);
                            childDataMap.put("modifiedtime", modifiedTime);
                            childDataMap.put("canVote", canVote);
                            childDataMap.put("voted", voted);
                            childDataMap.put("creatorId", responseCreatorId);
                            childDataMap.put("creatorName", creatorName);
                            childDataMap.put("pollingExpiry", pollingExpiry);
                            childDataMap.put("participants", participants);
                            childDataMap.put("maximumResponse", maximumResponse);

                            // Reassigned for each poll, so after the loop it holds the questions
                            // of the last poll, which is what the vote button checks against.
                            questionArray = new JSONArray(pollObject.get("Questions").toString());

                            // Questions
                            for (int k = 0; k < questionArray.length(); k++) {
                                JSONObject questionObject = questionArray.getJSONObject(k);
                                questionText = questionObject.getString("question");
                                // For voted status, the answer is an object whose selectedOptionId
                                // is read. For every other status, it is read as a plain string.
                                // If a voted response lacks that object, getJSONObject throws, and
                                // parsing stops in the catch below.
                                answerValue = bundleStatus.equals(getResources().getString(R.string.txt_voted)) ? questionObject.getJSONObject("answer").getString("selectedOptionId"):questionObject.getString("answer");

                                HashMap<String, Object> groupDataMap = new HashMap<>();
                                groupDataMap.put("question", questionText);
                                groupDataMap.put("answer", answerValue);
                                selectedAnswer = bundleStatus.equals(getResources().getString(R.string.txt_voted)) ? questionObject.getJSONObject("answer").getString("selectedOptionId"):questionObject.getString("answer");

                                //Second Group
                                questionTextValue = questionObject.getString("question");
                                // Questions are numbered from 1 in response order, for example the
                                // third question gets "3".
                                questionNum = String.valueOf(k+1);

                                //Child data
                                HashMap<String, Object> childDataMap1 = new HashMap<>();
                                childDataMap1.put("question", questionTextValue);
                                childDataMap1.put("questionNum", questionNum);
                                childDataMap1.put("answer", selectedAnswer);
                                childDataMap1.put("totalResponse", totalResponse);



                                // A new optionList is created per question, so each question's
                                // group map keeps its own options rather than sharing one list.
                                JSONArray optionArray = new JSONArray(questionObject.get("Options").toString());

                                optionList = new ArrayList<>();

                                // Options type
                                for (int l = 0; l < optionArray.length(); l++) {
                                    JSONObject optionObject = optionArray.getJSONObject(l);
                                    optionId = optionObject.getString("optionId");
                                    optionText = optionObject.getString("option");
                                    optionAnswer = optionObject.getString("optionAnswer");
                                    optionResponse = optionObject.getString("optionResponse");
                                    responsePercentage = optionObject.getString("responsePercentage");

                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("optionId", optionId);
                                    map.put("option", optionText);
                                    map.put("optionAnswer", optionAnswer);
                                    map.put("optionResponse", optionResponse);
                                    map.put("responsePercentage", responsePercentage);
                                    //Add child data
                                    optionList.add(map);

                                    //Second Group
                                    optionIdValue = optionObject.getString("optionId");
                                    optionLetter = optionObject.getString("option");
                                    optionAnswerValue = optionObject.getString("optionAnswer");
                                    optionResponseValue = optionObject.getString("optionResponse");
                                    responsePercentageValue = optionObject.getString("responsePercentage");

                                    //Child data
                                    if (optionLetter.equalsIgnoreCase("A")) {
                                        childDataMap1.put("optionA", optionLetter);
                                        childDataMap1.put("optionIdA", optionIdValue);
                                        childDataMap1.put("optionAnswerA", optionAnswerValue);
                                        childDataMap1.put("optionResponseA", optionResponseValue);
                                        childDataMap1.put("responsePercentageA", responsePercentageValue);

                                    } else if (optionLetter.equalsIgnoreCase("B")) {
                                        childDataMap1.put("optionB", optionLetter);
                                        childDataMap1.put("optionIdB", optionIdValue);
                                        childDataMap1.put("optionAnswerB", optionAnswerValue);
                                        childDataMap1.put("optionResponseB", optionResponseValue);
                                        childDataMap1.put("responsePercentageB", responsePercentageValue);

                                    }else if (optionLetter.equalsIgnoreCase("C")) {
                                        childDataMap1.put("optionC", optionLetter);
                                        childDataMap1.put("optionIdC", optionIdValue);
                                        childDataMap1.put("optionAnswerC", optionAnswerValue);
                                        childDataMap1.put("optionResponseC", optionResponseValue);
                                        childDataMap1.put("responsePercentageC", responsePercentageValue);

                                    }else if (optionLetter.equalsIgnoreCase("D")) {
                                        childDataMap1.put("optionD", optionLetter);
                                        childDataMap1.put("optionIdD", optionIdValue);
                                        childDataMap1.put("optionAnswerD", optionAnswerValue);
                                        childDataMap1.put("optionResponseD", optionResponseValue);
                                        childDataMap1.put("responsePercentageD", responsePercentageValue);
                                    }
                                    else if (optionLetter.equalsIgnoreCase("E")) {
                                        childDataMap1.put("optionE", optionLetter);
                                        childDataMap1.put("optionIdE", optionIdValue);
                                        childDataMap1.put("optionAnswerE", optionAnswerValue);
                                        childDataMap1.put("optionResponseE", optionResponseValue);
                                        childDataMap1.put("responsePercentageE", responsePercentageValue);

                                    }
                                }

                                // One flattened row per question across all polls. This is the
                                // list QuestionAdapter displays and indexes by position.
                                questionData.add(childDataMap1);
                                groupDataMap.put("OptionList", optionList);
                                questionList.add(groupDataMap);
                            }

                            Log.d(fragmentTag,"elv Ques List: "+questionData.toString());
                            //First Group
                            HashMap<String, Object> groupDataMap1 = new HashMap<>();
                            groupDataMap1.put("pollingTittle", pollTitle);
                            groupDataMap1.put("pollingDesc", pollDescription);
                            groupDataMap1.put("questionList", questionList);
                            overviewList.add(groupDataMap1);

                            pollDetails.add(childDataMap);

                        }// End of JSON array polling loop

                        // The details group is added whenever the screen came from a root other
                        // than the two resident menus. From those resident roots, it is added only
                        // for result status.
                        HashMap<String, Object> parentDataMap = new HashMap<>();
                        String groupTitle = bundleStatus.equals(getResources().getString(R.string.txt_result)) ? getResources().getString(R.string.txt_poll_details): getResources().getString(R.string.txt_poll_details);
                        parentDataMap.put("groupTitle", groupTitle);
                        if(!bundleFragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")
                                &&!bundleFragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")){
                            groupList.add(parentDataMap);
                        }else{
                            if(bundleStatus.equals(getResources().getString(R.string.txt_result))){
                                groupList.add(parentDataMap);
                            }
                        }

                        //Add second group
                        HashMap<String, Object> parentDataMap1 = new HashMap<>();
                        String secondGroupTitle;

                        if(bundleStatus.equals(getResources().getString(R.string.txt_view))||
                                bundleStatus.equals(getResources().getString(R.string.txt_vote))||
                                bundleStatus.equals(getResources().getString(R.string.txt_result))){
                            secondGroupTitle = getResources().getString(R.string.txt_question);
                            parentDataMap1.put("groupTitle", secondGroupTitle);
                        }else if(bundleStatus.equals(getResources().getString(R.string.txt_voted))){
                            secondGroupTitle = getResources().getString(R.string.txt_overview);
                            parentDataMap1.put("groupTitle", secondGroupTitle);
                        }else{
                            secondGroupTitle = "";
                        }

                        // The second group is always added. It sits at index 1 when the details
                        // group exists, and at index 0 otherwise.
                        groupList.add(parentDataMap1);

                        // Children are stored under the same title strings placed in the group
                        // maps. The details rows are stored only when their group was added above,
                        // using the same conditions.
                        if(!bundleFragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")
                                &&!bundleFragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")){
                            childMap.put(groupTitle, pollDetails);
                        }else{
                            if(bundleStatus.equals(getResources().getString(R.string.txt_result))){
                                childMap.put(groupTitle, pollDetails);
                            }
                        }
                        childMap.put(secondGroupTitle, overviewList);

                        Log.d(fragmentTag,"poll details: "+pollDetails.toString());
                        Log.d(fragmentTag,"poll questions: "+questionList.toString());
                        Log.d(fragmentTag,"listTier1: "+groupList.toString());
                        Log.d(fragmentTag,"listTier2: "+childMap.toString());

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(fragmentTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(fragmentTag, "Couldn't get any data from the url");
            }
            return successFlag;
        }

        @Override
        protected void onPostExecute(Boolean bol) {
            progressDialog.dismiss();
            // The views are updated only when the request succeeded and isAdded() is true.
            if (isAdded() && successFlag) {
                //set polling details
                if(bundleStatus.equals(getResources().getString(R.string.txt_result))){
                    //format modifiedTime
                    if(modifiedTime.contains("am")){
                        modifiedTime = modifiedTime.replace("am", "AM");
                    }else if(modifiedTime.contains("pm")){
                        modifiedTime = modifiedTime.replace("pm", "PM");
                    }

                    SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd MMM yyyy hh:ss a", Locale.ENGLISH);
                    SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);
                    Date inputDate = null;
                    try {
                        inputDate = inputDateFormat.parse(modifiedTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String outputDate = outputDateFormat.format(inputDate).toUpperCase();
                    cancelDateView.setText(getResources().getString(R.string.txt_poll_cancelled).replace("[date]", outputDate));

                    pollTitleView.setText(pollTitle);
                    if(!pollDescription.isEmpty()){
                        pollDescriptionView.setText(pollDescription);
                    }else{
                        pollDescriptionView.setVisibility(View.GONE);
                    }
                }

                try {
                    //expandable list
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenWidth = metrics.widthPixels;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        pollList.setIndicatorBounds(screenWidth - dpToPx(40), screenWidth - dpToPx(10));
                    } else {
                        pollList.setIndicatorBoundsRelative(screenWidth - dpToPx(40), screenWidth - dpToPx(10));
                    }
                    // A new adapter is built on every load over the shared group list and child
                    // map. Its editMode therefore starts as false again after an edit reloads the
                    // poll.
                    pollAdapter = new PollDetailAdapter(getActivity(), groupList, childMap);
                    pollList.setAdapter(pollAdapter);

                    pollList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    // From the resident roots, non-result status has only one group, at index 0,
                    // so that group is expanded. For result status there, both groups exist and
                    // the second one is opened. From other roots, the details group stays
                    // collapsed and the second group is opened.
                    if(bundleFragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")
                            ||bundleFragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")){
                        if(bundleStatus.equals(getResources().getString(R.string.txt_result))){
                            pollList.expandGroup(1);
                        }else{
                            pollList.expandGroup(0);
                        }

                    }else{
                        pollList.expandGroup(1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends the comma-joined option ids for this poll. It uses CommonUtilities' loading dialog
     * rather than the fragment's progressDialog.
     */
    private class VotePollingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String pollingId;
        private final String optionId;

        VotePollingTask(String action, String token, String pollingId, String optionId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
            this.optionId = optionId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));//loading dialog

        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);
            requestParams.put("iOptionsId", optionId);

            responseMap = webService.invokeProjectService(requestParams);
            successFlag = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));


            if (!successFlag) {
                Log.e(fragmentTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissProgressDialog();
            // Only success produces visible feedback. On failure the loading dialog just closes,
            // and errorMessage is stored without being shown.
            if(successFlag){
                showSuccessDialog();
            }
        }
    }

    /**
     * Sends the new expiry as sExpiryDate. On success it reloads the poll through getPolling,
     * which rebuilds the adapter and so leaves edit mode.
     */
    private class EditPollingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String pollingId;
        private final String expiryDate;

        EditPollingTask(String action, String token, String pollingId, String expiryDate) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
            this.expiryDate = expiryDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);
            requestParams.put("sExpiryDate", expiryDate);

            responseMap = webService.invokeProjectService(requestParams);
            successFlag = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));


            if (!successFlag) {
                Log.e(fragmentTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            progressDialog.dismiss();
            if(successFlag){
                getPolling();
            }
        }
    }

    /**
     * Cancels the poll. On success it empties the back stack and opens PollListingFragment, with
     * FRAGMENT_FROM set to this fragment's tag and a back stack entry named after the root screen.
     */
    private class CancelPollingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String pollingId;

        CancelPollingTask(String action, String token, String pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            responseMap = webService.invokeProjectService(requestParams);
            successFlag = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));


            if (!successFlag) {
                Log.e(fragmentTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            progressDialog.dismiss();
            if(successFlag){
                //navigate back to poll listing
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", PollDetailFragment.this.fragmentTag);

                Fragment fragment = new PollListingFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                //pop back stack
                popBackStack();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(bundleFragmentFromRoot).commit();
            }
        }
    }

    /**
     * Draws one row per questionData entry, with up to five options A to E. In vote status,
     * tapping an option highlights it and records its id in the fragment's selectedOptionIds. In
     * voted status, it highlights the option stored as the answer.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolder> {
        /**
         * Replaced by the list passed to the constructor, which PollDetailAdapter gives as the
         * fragment's questionData.
         */
        private ArrayList<HashMap<String, Object>> questions = new ArrayList<>();

        /**
         * Caches the number, title, five option letter views, five answer texts and five option
         * rows of one question item.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView numberView, titleView, optionAView, optionBView, optionCView, optionDView, optionEView,
                    answerAView, answerBView, answerCView, answerDView, answerEView;
            LinearLayout layoutA, layoutB, layoutC, layoutD, layoutE;


            public ViewHolder(View itemView) {
                super(itemView);

                numberView = itemView.findViewById(R.id.tv_ques_num);
                titleView = itemView.findViewById(R.id.tv_ques_title);

                optionAView = itemView.findViewById(R.id.tv_ques_option_a);
                optionBView = itemView.findViewById(R.id.tv_ques_option_b);
                optionCView = itemView.findViewById(R.id.tv_ques_option_c);
                optionDView = itemView.findViewById(R.id.tv_ques_option_d);
                optionEView = itemView.findViewById(R.id.tv_ques_option_e);

                answerAView = itemView.findViewById(R.id.tv_ques_option_ans_a);
                answerBView = itemView.findViewById(R.id.tv_ques_option_ans_b);
                answerCView = itemView.findViewById(R.id.tv_ques_option_ans_c);
                answerDView = itemView.findViewById(R.id.tv_ques_option_ans_d);
                answerEView = itemView.findViewById(R.id.tv_ques_option_ans_e);

                layoutA = itemView.findViewById(R.id.ll_ques_option_a);
                layoutB = itemView.findViewById(R.id.ll_ques_option_b);
                layoutC = itemView.findViewById(R.id.ll_ques_option_c);
                layoutD = itemView.findViewById(R.id.ll_ques_option_d);
                layoutE = itemView.findViewById(R.id.ll_ques_option_e);
            }
        }

        public QuestionAdapter(ArrayList<HashMap<String, Object>> questions) {
            super();
            this.questions = questions;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_poll_detail_single_question, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The row is a questionData map. Option keys exist only for the letters the response
            // contained.
            HashMap<String, Object> row = questions.get(position);
            Log.d(fragmentTag, "data " + position + ": " + row.toString());

            //initialize data
            String number, question, selectedAnswer, ansA, ansB, ansC = "", ansD = "", ansE = "", idA, idB, idC = "", idD = "", idE = "";
            number = (String) row.get("questionNum");
            question = (String) row.get("question");
            selectedAnswer = (String) row.get("answer");
            ansA = (String) row.get("optionAnswerA");
            ansB = (String) row.get("optionAnswerB");
            idA = (String) row.get("optionIdA");
            idB = (String) row.get("optionIdB");

            if (row.containsKey("optionAnswerC")) {
                ansC = (String) row.get("optionAnswerC");
                idC = (String) row.get("optionIdC");
            }
            if (row.containsKey("optionAnswerD")) {
                ansD = (String) row.get("optionAnswerD");
                idD = (String) row.get("optionIdD");
            }
            if (row.containsKey("optionAnswerE")) {
                ansE = (String) row.get("optionAnswerE");
                idE = (String) row.get("optionIdE");
            }


            holder.numberView.setText(number + ". ");
            holder.titleView.setText(CommonUtilities.encodeSecureValue(question));
            holder.answerAView.setText(CommonUtilities.encodeSecureValue(ansA));
            holder.answerBView.setText(CommonUtilities.encodeSecureValue(ansB));

            // Options A and B are always shown. C, D and E rows are shown only when their answer
            // key exists, and hidden otherwise, so a recycled row never shows a previous
            // question's extra options.
            if (row.containsKey("optionAnswerC")) {
                holder.layoutC.setVisibility(View.VISIBLE);
                holder.answerCView.setText(CommonUtilities.encodeSecureValue(ansC));
            } else {
                holder.layoutC.setVisibility(View.GONE);
            }
            if (row.containsKey("optionAnswerD")) {
                holder.layoutD.setVisibility(View.VISIBLE);
                holder.answerDView.setText(CommonUtilities.encodeSecureValue(ansD));
            } else {
                holder.layoutD.setVisibility(View.GONE);
            }
            if (row.containsKey("optionAnswerE")) {
                holder.layoutE.setVisibility(View.VISIBLE);
                holder.answerEView.setText(CommonUtilities.encodeSecureValue(ansE));
            } else {
                holder.layoutE.setVisibility(View.GONE);
            }

            // In vote status, each option row gets a click listener that turns its letter green,
            // turns the other four grey, and records the tapped id through updateSelection along
            // with this question's five ids.
            if (bundleStatus.equals(getResources().getString(R.string.txt_vote))) {



                // Final copies are needed because the anonymous listeners below capture them.
                final String finalIdA = idA;
                final String finalIdB = idB;
                final String finalIdC = idC;
                final String finalIdD = idD;
                final String finalIdE = idE;
                holder.layoutA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_grey);

                        String idValue = finalIdA;
                        updateSelection(finalIdA, finalIdB, finalIdC, finalIdD, finalIdE, idValue);
                    }
                });

                holder.layoutB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_grey);

                        String idValue = finalIdB;
                        updateSelection(finalIdA, finalIdB, finalIdC, finalIdD, finalIdE, idValue);
                    }
                });

                holder.layoutC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_grey);

                        String idValue = finalIdC;
                        updateSelection(finalIdA, finalIdB, finalIdC, finalIdD, finalIdE, idValue);
                    }
                });

                holder.layoutD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_grey);

                        String idValue = finalIdD;
                        updateSelection(finalIdA, finalIdB, finalIdC, finalIdD, finalIdE, idValue);
                    }
                });

                holder.layoutE.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_green2);

                        String idValue = finalIdE;
                        updateSelection(finalIdA, finalIdB, finalIdC, finalIdD, finalIdE, idValue);
                    }
                });

            } else if (bundleStatus.equals(getResources().getString(R.string.txt_voted))) {
                if(selectedAnswer.equals(idA)){
                    holder.optionAView.setBackgroundResource(R.drawable.shape_circle_green2);
                }else if(selectedAnswer.equals(idB)){
                    holder.optionBView.setBackgroundResource(R.drawable.shape_circle_green2);
                }else if(selectedAnswer.equals(idC)){
                    holder.optionCView.setBackgroundResource(R.drawable.shape_circle_green2);
                }else if(selectedAnswer.equals(idD)){
                    holder.optionDView.setBackgroundResource(R.drawable.shape_circle_green2);
                }else if(selectedAnswer.equals(idE)){
                    holder.optionEView.setBackgroundResource(R.drawable.shape_circle_green2);
                }
            }
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        /**
         * Keeps one entry per question in selectedOptionIds. If any of this question's ids is
         * already present, it is replaced in place by the new id. Otherwise the new id is
         * appended. With [11, 21] and question ids 11 and 12, tapping 12 gives [12, 21]. Tapping
         * 32 on a new question then gives [12, 21, 32].
         */
        private void updateSelection(String idA, String idB, String idC, String idD, String idE, String idValue) {
            if (selectedOptionIds.contains(idA)) {
                //replace
                int index = selectedOptionIds.indexOf(idA);
                selectedOptionIds.remove(idA);
                selectedOptionIds.add(index, idValue);
            } else if (selectedOptionIds.contains(idB)) {
                //replace
                int index = selectedOptionIds.indexOf(idB);
                selectedOptionIds.remove(idB);
                selectedOptionIds.add(index, idValue);
            } else if (selectedOptionIds.contains(idC)) {
                //replace
                int index = selectedOptionIds.indexOf(idC);
                selectedOptionIds.remove(idC);
                selectedOptionIds.add(index, idValue);
            } else if (selectedOptionIds.contains(idD)) {
                //replace
                int index = selectedOptionIds.indexOf(idD);
                selectedOptionIds.remove(idD);
                selectedOptionIds.add(index, idValue);
            } else if (selectedOptionIds.contains(idE)) {
                //replace
                int index = selectedOptionIds.indexOf(idE);
                selectedOptionIds.remove(idE);
                selectedOptionIds.add(index, idValue);
            } else {
                //add
                selectedOptionIds.add(idValue);
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer by adding 0.5
     * before truncating. For example, 10dp at density 1.5 gives 15.5, which becomes 15.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Expandable list adapter. Its groups come from parentList, and its children are looked up in
     * childMap by each group's groupTitle. The details child shows poll settings and, in edit
     * mode, an expiry input. The other child shows the title, description and a nested
     * QuestionAdapter list. Edit mode is switched by the icons in the details group header.
     */
    public class PollDetailAdapter extends BaseExpandableListAdapter {

        private ArrayList<HashMap<String, Object>> parentList;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childMap;
        private Activity activity;
        private LayoutInflater inflater = null;
        /**
         * True while the creator is editing the expiry. It changes both the details child view and
         * the details header icons.
         */
        private Boolean editMode = false;
        /**
         * Child views cached by "group-child" key, for example "1-0". A cached view is reused in
         * place of the framework's convertView, so each position keeps its own view, and the
         * expiryEditText field keeps pointing at the details input.
         */
        HashMap<String, View> viewCache = new HashMap<>();
        private final int[] emptyState = new int[0];
        private final int[] expandedState = new int[]{android.R.attr.state_expanded};
        private final int[][] stateSpecs = new int[][]{emptyState, expandedState};

        public PollDetailAdapter(Activity act, ArrayList<HashMap<String, Object>> parentList, HashMap<String, ArrayList<HashMap<String, Object>>> childMap) {
            this.parentList = parentList;
            this.childMap = childMap;
            this.activity = act;

            //initialize layoutInflater
            if (activity != null) {
                // Without an activity, the inflater stays null, and the inflate calls in the view
                // methods throw inside their try blocks.
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(fragmentTag, "parentlist: " + this.parentList + " childlist: " + this.childMap);
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Finds the group's title, then the child list stored under that title, then the row
            // at childPosition.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            final String groupPos = groupPosition + "-" + childPosition;
            Log.d(fragmentTag, "group child pos: " + groupPos);

            ViewHolderTier2 viewHolderTier2 = null;

            // Rows from overviewList have no pollingExpiry, participants or limit values, so those
            // reads give null there and expiry becomes an empty string.
            HashMap<String, Object> childData = getChild(groupPosition, childPosition);
            String expiry = (String) childData.get("pollingExpiry");
            String participants = (String) childData.get("participants");
            String maxNo = (String) childData.get("maximumResponse");
            String minNo = (String) childData.get("minimumResponse");
            String minPercentage = (String) childData.get("winPercentage");
            String pollTitle = (String) childData.get("pollingTittle");
            String pollDescription = (String) childData.get("pollingDesc");

            Log.d(fragmentTag, "expiry: " + expiry);
            // A non-null expiry is parsed and reformatted with a comma after the date, then
            // upper-cased.
            if (expiry != null) {
                SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd MMM yyy hh:ss a", Locale.ENGLISH);
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);
                Date inputDate = null;
                try {
                    inputDate = inputDateFormat.parse(expiry);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                expiry = outputDateFormat.format(inputDate).toUpperCase();

                Log.d(fragmentTag, "expiry formatted: " + expiry);
            } else {
                expiry = "";
            }

            final String title = (String) getGroup(groupPosition).get("groupTitle");

            // Children of the details or settings group use the settings layout. Every other group
            // uses the question layout with its nested list.
            if(title.equals(getResources().getString(R.string.txt_poll_details))||
                    title.equals(getResources().getString(R.string.txt_settings))){
                //polling details
                //child views are reused from the cache by position
                convertView = viewCache.get(groupPos);
                try {
                    if (convertView == null) {
                        viewHolderTier2 = new ViewHolderTier2();
                        convertView = inflater.inflate(R.layout.list_poll_detail, null);

                        viewHolderTier2.expiryView = convertView.findViewById(R.id.tv_poll_expiry);
                        viewHolderTier2.participantsView = convertView.findViewById(R.id.tv_participants);
                        viewHolderTier2.totalParticipantView = convertView.findViewById(R.id.tv_total_no_participant);
                        viewHolderTier2.minParticipantsView = convertView.findViewById(R.id.tv_min_no_participants);
                        viewHolderTier2.minPercentageView = convertView.findViewById(R.id.tv_min_percentage_win_poll);
                        viewHolderTier2.expiryTitleView = convertView.findViewById(R.id.tv_poll_expiry_title);
                        viewHolderTier2.expiryLayout = convertView.findViewById(R.id.rl_poll_expiry);
                        viewHolderTier2.expiryInput = convertView.findViewById(R.id.edt_expiry_datetime);
                        // Assigned only when this child view is first inflated. Later binds reuse
                        // the cached view, whose input is the same object.
                        expiryEditText = viewHolderTier2.expiryInput;

                        convertView.setTag(viewHolderTier2);
                        viewCache.put(groupPos, convertView);
                    } else {
                        viewHolderTier2 = (ViewHolderTier2) convertView.getTag();
                    }

                    if (expiry.contains("am")) {
                        String email = expiry.replace("am", "AM"); // replaces all occurrences of "am" to "AM"
                        viewHolderTier2.expiryView.setText(email);
                    } else if (expiry.contains("pm")) {
                        String email = expiry.replace("pm", "PM"); // replaces all occurrences of "pm" to "PM"
                        viewHolderTier2.expiryView.setText(email);
                    }else{
                        viewHolderTier2.expiryView.setText(expiry);
                    }

                    viewHolderTier2.participantsView.setText(participants);
                    viewHolderTier2.totalParticipantView.setText(maxNo);
                    viewHolderTier2.minParticipantsView.setText(minNo);
                    // The win percentage gets a percent sign, so "51" shows as "51%".
                    viewHolderTier2.minPercentageView.setText(minPercentage+"%");

                    // In edit mode, the plain expiry text is hidden and the input is shown, filled
                    // through setExpiryText, with the title greyed. Outside edit mode, the plain
                    // text shows again.
                    if(editMode){
                        viewHolderTier2.expiryTitleView.setTextColor(Color.parseColor("#999999"));

                        viewHolderTier2.expiryView.setVisibility(View.GONE);
                        viewHolderTier2.expiryLayout.setVisibility(View.VISIBLE);
                        if (expiry.contains("am")) {
                            String email = expiry.replace("am", "AM"); // replaces all occurrences of "am" to "AM"
                            setExpiryText(email, viewHolderTier2.expiryInput);
                        } else if (expiry.contains("pm")) {
                            String email = expiry.replace("pm", "PM"); // replaces all occurrences of "pm" to "PM"
                            setExpiryText(email, viewHolderTier2.expiryInput);
                        }else{
                            setExpiryText(expiry, viewHolderTier2.expiryInput);
                        }
                    }else{
                        viewHolderTier2.expiryTitleView.setTextColor(getResources().getColor(R.color.common_text_color));
                        viewHolderTier2.expiryLayout.setVisibility(View.GONE);
                        viewHolderTier2.expiryView.setVisibility(View.VISIBLE);
                    }

                    // Tapping the input starts the date, hour and AM/PM picker chain, which ends
                    // by rewriting this input's text.
                    viewHolderTier2.expiryInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(fragmentTag,"edt clicked");
                            PollDetailFragment.this.onCreateDialog(1).show();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                //questions
                convertView = viewCache.get(groupPos);
                try {
                        if (convertView == null) {
                            viewHolderTier2 = new ViewHolderTier2();
                            convertView = inflater.inflate(R.layout.list_poll_detail_question, null);

                            viewHolderTier2.questionTitleView = convertView.findViewById(R.id.tv_poll_title);
                            viewHolderTier2.questionDescView = convertView.findViewById(R.id.tv_poll_description);
                            viewHolderTier2.questionRecyclerView = convertView.findViewById(R.id.rv_question);


                            convertView.setTag(viewHolderTier2);
                            viewCache.put(groupPos, convertView);
                        } else {
                            viewHolderTier2 = (ViewHolderTier2) convertView.getTag();
                        }

                    // For result status, the title and description are hidden here, since the
                    // fragment's own title block shows them.
                    if(bundleStatus.equals(getResources().getString(R.string.txt_result))){
                        viewHolderTier2.questionTitleView.setVisibility(View.GONE);
                        viewHolderTier2.questionDescView.setVisibility(View.GONE);
                    }else{
                        viewHolderTier2.questionTitleView.setText(CommonUtilities.encodeSecureValue(pollTitle));
                        viewHolderTier2.questionDescView.setText(CommonUtilities.encodeSecureValue(pollDescription));
                    }

                    // Nested scrolling is off, so the outer list handles scrolling. A new layout
                    // manager and a new QuestionAdapter over questionData are set on every bind.
                    viewHolderTier2.questionRecyclerView.setNestedScrollingEnabled(false);
                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    viewHolderTier2.questionRecyclerView.setLayoutManager(layoutManager);
                    questionAdapter = new QuestionAdapter(questionData);

                    questionAdapter.notifyDataSetChanged();
                    viewHolderTier2.questionRecyclerView.setAdapter(questionAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return parentList.get(groupPosition);
        }

        /**
         * Uses the same title lookup as getChild. A group whose title has no entry in childMap
         * makes get return null.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return childMap.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return parentList.size();
        }

        /**
         * Builds a group header with its title, indicator arrows and edit icons. These depend on
         * whether the group is expanded, whether it is the details group, and editMode. Any
         * exception while doing so is swallowed, and the view is returned as it stands.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            HashMap<String, Object> parentData = getGroup(groupPosition);
            int childCount = getChildrenCount(groupPosition);
            final ViewHolderTier1 viewHolderTier1;

            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_poll_detail_title, null);
                    viewHolderTier1 = new ViewHolderTier1();
                    viewHolderTier1.groupLayout = convertView.findViewById(R.id.ll_group);
                    viewHolderTier1.titleView = convertView.findViewById(R.id.tv_parent_title);
                    viewHolderTier1.editIcon = convertView.findViewById(R.id.iv_edit);
                    viewHolderTier1.tickEditIcon = convertView.findViewById(R.id.iv_tick_edit);
                    viewHolderTier1.cancelEditIcon = convertView.findViewById(R.id.iv_cancel_edit);
                    viewHolderTier1.horzIndicator = convertView.findViewById(R.id.iv_indicator_horz);
                    viewHolderTier1.vertIndicator = convertView.findViewById(R.id.iv_indicator_vert);

                    convertView.setTag(viewHolderTier1);
                } else {
                    viewHolderTier1 = (ViewHolderTier1) convertView.getTag();

                }

                //group title
                if (!isExpanded) {
                    viewHolderTier1.titleView.setTextColor(Color.parseColor("#757575"));

                    if(parentData.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))){
                        //if not in edit mode, show horz and hide vert
                        Log.d(fragmentTag, "edit mode0: " + editMode);
                        if(editMode){
                            //in edit mode, hide both
                            viewHolderTier1.vertIndicator.setVisibility(View.GONE);
                            viewHolderTier1.horzIndicator.setVisibility(View.GONE);
                        }else{
                            //not in edit mode, show horz
                            viewHolderTier1.vertIndicator.setVisibility(View.GONE);
                            viewHolderTier1.horzIndicator.setVisibility(View.VISIBLE);
                        }

                    }else{
                        selectedOptionIds.clear();
                        //hide vert, show horz
                        viewHolderTier1.vertIndicator.setVisibility(View.GONE);
                        viewHolderTier1.horzIndicator.setVisibility(View.VISIBLE);

                    }
                } else {
                    viewHolderTier1.titleView.setTextColor(Color.parseColor("#757575"));

                    if(parentData.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))){
                        selectedOptionIds.clear();
                        Log.d(fragmentTag, "edit mode1: " + editMode);
                        if(editMode){
                            viewHolderTier1.vertIndicator.setVisibility(View.GONE);
                        }else{
                            viewHolderTier1.vertIndicator.setVisibility(View.VISIBLE);
                        }
                    }else{
                        viewHolderTier1.vertIndicator.setVisibility(View.VISIBLE);
                    }

                    viewHolderTier1.horzIndicator.setVisibility(View.GONE);
                }

                //show edit icon if polling creator
                if(parentData.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))){
                    if(!bundleStatus.equals(getResources().getString(R.string.txt_result))){
                        if(userId.equals(responseCreatorId)){
                            if(!editMode){
                                viewHolderTier1.editIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                ViewHolderTier1 finalViewHolderTier = viewHolderTier1;
                // Entering edit mode collapses the second group and expands details. The redraw
                // that follows makes the details child show the expiry input.
                viewHolderTier1.editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //set edit mode
                        editMode = true;

                        //show the poll details group only
                        pollList.collapseGroup(1);
                        pollList.expandGroup(0);

                        finalViewHolderTier.vertIndicator.setVisibility(View.GONE);
                        finalViewHolderTier.horzIndicator.setVisibility(View.GONE);

                        //hide edit icon, show tickEditIcon
                        finalViewHolderTier.editIcon.setVisibility(View.GONE);
                        finalViewHolderTier.tickEditIcon.setVisibility(View.VISIBLE);
                        finalViewHolderTier.cancelEditIcon.setVisibility(View.VISIBLE);
                    }
                });

                // The tick opens the confirmation dialog, which converts and sends the expiry.
                // Edit mode ends only when the reload after a successful edit builds a new
                // adapter.
                viewHolderTier1.tickEditIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog();
                    }
                });

                // Leaves edit mode without saving, collapsing details and reopening the second
                // group. The input's text is discarded, because the next bind shows the plain
                // expiry again.
                viewHolderTier1.cancelEditIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editMode = false;

                        //show the second group again
                        pollList.collapseGroup(0);
                        pollList.expandGroup(1);

                        finalViewHolderTier.vertIndicator.setVisibility(View.VISIBLE);

                        //hide cancelEditIcon, show editIcon
                        finalViewHolderTier.cancelEditIcon.setVisibility(View.GONE);
                        finalViewHolderTier.tickEditIcon.setVisibility(View.GONE);
                        finalViewHolderTier.editIcon.setVisibility(View.VISIBLE);
                    }
                });

                viewHolderTier1.titleView.setText((String) parentData.get("groupTitle"));

            } catch (Exception e) {
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not stable across data changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Header views for one group: the title, the edit, tick and cancel icons, and the two
         * indicator arrows.
         */
        private class ViewHolderTier1 {
            private LinearLayout groupLayout;
            private TextView titleView;
            private ImageView editIcon, tickEditIcon, cancelEditIcon, vertIndicator, horzIndicator;
        }

        /**
         * Holds the views of both child layouts. The settings fields or the question fields are
         * filled, depending on which layout was inflated.
         */
        private class ViewHolderTier2 {
            private TextView expiryView, participantsView, totalParticipantView,
                    minParticipantsView, minPercentageView, expiryTitleView;
            private RelativeLayout expiryLayout;
            private EditText expiryInput;
            private TextView questionTitleView, questionDescView;
            private RecyclerView questionRecyclerView;
        }

    }

}
