/*
 * Collects the settings for a new poll whose title, description, questions and options arrive in
 * the fragment arguments, then submits everything to the project web service. The admin picks an
 * expiry through a date picker followed by an hour-and-AM/PM dialog, toggles participant groups
 * (admin, committee, unit owner, resident) and enters a minimum participant count and a winning
 * percentage. Each group toggle rebuilds a comma-joined group string and asks the server for the
 * recipient total, which fills the total field and caps the minimum participant count. On upload
 * the form is validated in a fixed order, the expiry is rewritten to a 24-hour server format and
 * AddPollingTask posts it; success opens a dialog that navigates onward. Three AsyncTasks share
 * the fragment's request, response, dataArray and requestSuccess fields.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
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
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Admin's Portal, Poll (NEW): POLL SETTINGS
 * Type: FRAGMENT
 */

public class PollSettingsNewFragment extends Fragment {

    private ImageButton navigateBackButton;

    private TextView fragmentNameText;
    private TextView participantText;
    private TextView selectParticipantHint;
    private TextView participantExceededText;
    private TextView participantEmptyText;
    private TextView expiryEmptyText;
    private TextView percentageEmptyText;
    private TextView invalidPercentageText;
    private TextView unitOwnerSelectedText;
    private TextView unitOwnerText;

    private EditText expiryEditText;
    private EditText totalParticipantEdit;
    private EditText minParticipantEdit;
    private EditText minPercentageEdit;

    private TextInputLayout expiryLayout;
    private TextInputLayout totalParticipantLayout;
    private TextInputLayout minParticipantLayout;
    private TextInputLayout minPercentageLayout;

    private Button backButton;
    private Button uploadButton;

    private LinearLayout adminLayout;
    private LinearLayout adminSelectedLayout;
    private LinearLayout committeeLayout;
    private LinearLayout committeeSelectedLayout;
    private LinearLayout unitOwnerLayout;
    private LinearLayout unitOwnerSelectedLayout;
    private LinearLayout residentLayout;
    private LinearLayout residentSelectedLayout;
    private LinearLayout pollLayout;
    private LinearLayout dummyLayout;

    private ScrollView scrollView;

    /**
     * Created once in onCreate and reused for every recount; CountSelectedRecipientTask shows and
     * dismisses it, while AddPollingTask uses the CommonUtilities loading dialog instead.
     */
    ProgressDialog loadingDialog;

    /**
     * Holds the AlertDialog shown last, either the participant list or the success dialog; their
     * button listeners dismiss through this field rather than a local, so it has to point at the
     * dialog currently on screen.
     */
    private AlertDialog currentDialog;

    SessionManager session;

    /**
     * Session token read in onCreate only when the user is logged in; every task sends it as
     * sToken, so without a session it stays null.
     */
    private String token;
    private String fromFragment = "";
    /**
     * Action names sent as sAction; the count and fetch tasks also compare their action against
     * these fields before parsing the reply, so changing a value here changes both the request and
     * that parse check.
     */
    private String addPollingAction = "addPolling2";
    private String countRecipientAction = "countSelectedRecipient";
    private String adminsAndCommitteeAction = "getAdminsAndCommittee";
    private String pollingTitle;
    private String pollingDescription;
    private String questionList;
    private String optionList;
    private String expiryDateTime;
    private String minParticipant;
    private String totalParticipant;
    /**
     * Comma-joined group codes rebuilt by updateSelectedRecipients; sent as sGroupList for the
     * count and as sParticipant on upload.
     */
    private String selectedRecipients = "";
    private String minPercentage;

    /**
     * request, response, dataArray and requestSuccess are shared by all three AsyncTasks; each
     * task overwrites them in doInBackground and reads requestSuccess again in onPostExecute.
     */
    RequestParams request = new RequestParams();
    HashMap<String, Object> response;
    JSONArray dataArray;
    Boolean requestSuccess;

    ArrayList<HashMap<String, Object>> adminList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> committeeList = new ArrayList<>();

    CustomAdminCommitteeAdapter adapter;

    private String companyId = "";
    private String adminName;
    private String committeeName;

    /**
     * Recipient total from the latest count reply, kept as text; it stays null until a count
     * succeeds, and the upload check treats null as exceeded.
     */
    private String totalRecipientCount;

    /**
     * The four flags mirror membership of selectedRecipientTypes: the upload check reads the
     * flags, the requests read the list. Unit owner and resident start true because initViews
     * pre-adds their codes.
     */
    private boolean adminSelected = false;
    private boolean committeeSelected = false;
    private boolean unitOwnerSelected = true;
    private boolean residentSelected = true;

    /**
     * Group codes in the order they were selected; created in initViews, so
     * updateSelectedRecipients cannot run before initViews.
     */
    private ArrayList<String> selectedRecipientTypes;

    /**
     * Assigned each time showHourPicker builds its dialog; setExpiryAmPm reads its current value,
     * so that method relies on the hour dialog having been built.
     */
    private NumberPicker hourPicker;

    /**
     * Starting time for the TimePickerDialog from onCreateDialog(2); onTimeSet overwrites
     * pickedHour with the converted 12-hour value.
     */
    private int pickedHour;
    private int pickedMinute;
    /**
     * Date used by the fallback date picker when building the bounded picker throws.
     */
    private int defaultMonth;
    private int defaultDay;
    private int defaultYear;
    private int pickedMonth;
    private int pickedDay;
    private int pickedYear;

    private String pickedMonthText;

    private int selectionIndex = 0;

    // Set the expiry date with a default hour, then ask for the hour
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            // The DatePicker month is zero-based, hence the +1 before asking for an abbreviation;
            // setExpiryAmPm and the upload work from the text field rather than from these stored
            // values.
            pickedYear = year;
            pickedMonth = month;
            pickedDay = dayOfMonth;
            pickedMonthText = CommonString.toMonthAbbr(pickedMonth + 1);

            // Day is padded to two digits, so 5 becomes 05; a four-digit year passes through
            // padTwoDigits unchanged. The text is day, month abbreviation and year separated by
            // spaces.
            String selectedDate = padTwoDigits(pickedDay) + " " + pickedMonthText + " " + padTwoDigits(pickedYear);

            Log.d("PollSettingsNewFragment", "datepicker: " + selectedDate);

            // Writes a provisional hour of 12 AM so the text already fits the dd MMM yyyy, h a
            // pattern that setExpiryAmPm and the upload parse; if the hour dialog is closed
            // without a choice, 12 AM remains.
            expiryEditText.setText(selectedDate + ", 12 AM");
            expiryEmptyText.setVisibility(View.GONE);

            // Hour selection follows at once; tapping AM or PM in that dialog replaces the
            // provisional hour.
            showHourPicker();

        }
    };

    // Append the picked hour in 12-hour format to the expiry text
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // Converts the 24-hour value to 12-hour text: 13 becomes 1 PM, 12 stays 12 PM, 9
            // becomes 9 AM.
            pickedHour = hourOfDay;
            String amPm = " PM";

            if (pickedHour > 12) {

                pickedHour -= 12;

            } else if (pickedHour != 12) {

                amPm = " AM";

            }

            // Appends after whatever the field already holds instead of replacing an earlier hour,
            // so the text grows by one hour part per call.
            String currentText = expiryEditText.getText().toString();
            expiryEditText.setText(currentText + " " + pickedHour + amPm);

            Log.d("PollSettingsNewFragment", "timepicker: " + pickedHour);

        }
    };

    // Pop the back stack up to and including the second entry
    private void popSecondFragment() {
        // Pops index 1 and every entry above it, leaving only the bottom entry; with entries A, B
        // and C only A remains. It expects at least two entries, since index 1 is read as soon as
        // the count is above zero.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    // Pop the back stack up to and including the first entry
    private void popTopFragment() {
        // Popping from index 0 inclusive empties the whole back stack.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Hides both participant-count messages and drops focus from the minimum participant field; if
     * that field had focus, its focus-loss listener also hides the keyboard.
     */
    private void clearParticipantErrors() {
        participantExceededText.setVisibility(View.GONE);
        participantEmptyText.setVisibility(View.GONE);

        minParticipantEdit.clearFocus();
        minParticipantLayout.clearFocus();
    }

    /**
     * Only the empty-percentage message is hidden here; the invalid-percentage message is hidden
     * by the text watcher. Dropping focus also runs the focus-loss listener, which appends a %
     * sign.
     */
    private void clearPercentageErrors() {
        percentageEmptyText.setVisibility(View.GONE);

        minPercentageEdit.clearFocus();
        minPercentageLayout.clearFocus();
    }

    /**
     * Values below 10 get a leading zero: 7 gives 07, while 12 gives 12.
     */
    private static String padTwoDigits(int number) {

        return (number >= 10) ? String.valueOf(number) :  "0" + String.valueOf(number);

    }

    // Add AM/PM to the expiry time
    private void setExpiryAmPm(String amPm) {

        // Reads the text written by the date listener, ending in , 12 AM or an earlier hour, and
        // parses it with the same pattern so only the date part is kept.
        String expiryDate = expiryEditText.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        SimpleDateFormat spf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        try {

            Date date = sdf.parse(expiryDate);
            // The date part is reformatted and upper-cased, then the picker's hour and the given
            // suffix replace the old hour: with 7 on the picker and PM tapped, the text ends in ,
            // 7 PM.
            String newExpiryDate = spf.format(date).toUpperCase();

            expiryEditText.setText(newExpiryDate + ", " + String.valueOf(hourPicker.getValue()) + amPm);

            Log.d("PollSettingsNewFragment", "expiry time: " + expiryEditText.getText().toString());

        } catch (ParseException e) {

            // If the text does not parse, the field is left as it was, keeping the provisional
            // hour.
            e.printStackTrace();

        }

    }

    // Update the list of selected recipient types
    private void updateSelectedRecipients() {

        // Rebuilt from scratch on every call, so the order of codes sent is the order in which
        // they sit in the list.
        selectedRecipients = "";

        // Joins codes with commas and no trailing comma: RESIDENTOWNER, RESIDENT then ADMIN gives
        // RESIDENTOWNER,RESIDENT,ADMIN.
        if(selectedRecipientTypes.size() > 0) {

            for(int i = 0; i < selectedRecipientTypes.size(); i++) {

                String new_recipient = selectedRecipientTypes.get(i);

                if(i == (selectedRecipientTypes.size() - 1)) {

                    selectedRecipients += new_recipient;

                } else {

                    selectedRecipients += new_recipient + ",";

                }

            }

        } else {

            // With no group selected the string is a single comma, and that value is still sent to
            // the count request.
            selectedRecipients += ",";

        }

        // Get the counted total
        countSelectedRecipients(selectedRecipients);

        Log.d("PollSettingsNewFragment", "Selected Recipient: " + selectedRecipients);

    }

    private void adjustUnitOwnerSelectedText() {

        // Posted to the view's queue so getLineCount is read after the text has been laid out;
        // before layout it returns 0 and no branch would apply.
        unitOwnerSelectedText.post(new Runnable() {
            @Override
            public void run() {

                // Only a locale string of exactly es reaches a branch; a locale carrying a
                // country, such as es_ES, falls to the else branches and keeps the layout's own
                // padding and size.
                int dpi = getResources().getDisplayMetrics().densityDpi;
                int lineCount =  unitOwnerSelectedText.getLineCount();
                String currentLanguage = getResources().getConfiguration().locale.toString();

                Log.d("PollSettingsNewFragment", "what dpi" + dpi);
                Log.d("PollSettingsNewFragment", "Line Count Selected: " + lineCount);
                Log.d("PollSettingsNewFragment", "Language Selected: " + currentLanguage);

                // Branches are tried in order and the first match wins. With two lines, 395 dpi
                // matches the 390-460 range first, so the later 291-399 range only serves 291-389.
                // Ranges ending in return set a small size; the two lowest-density cases set
                // padding only and fall through to size 16. Unmatched densities, such as 600,
                // change nothing.
                if(lineCount == 2) {

                    if(currentLanguage.equals("es") && dpi >= 620 && dpi <= 740) {

                        unitOwnerSelectedText.setPadding(2, 0, 2, 25);
                        unitOwnerSelectedText.setTextSize(7);
                        return;

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi >= 390 && dpi <= 460) {

                        unitOwnerSelectedText.setPadding(20, 16, 20, 18);
                        unitOwnerSelectedText.setTextSize(7.3f);
                        return;

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi >= 470 && dpi <= 520) {

                        unitOwnerSelectedText.setPadding(4, 0, 4, 22);
                        unitOwnerSelectedText.setTextSize(7);
                        return;

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi < 400 && dpi > 290) {

                        unitOwnerSelectedText.setTextSize(6);
                        unitOwnerSelectedText.setPadding(4, 0, 4, 36);
                        return;

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi <= 160) {

                        unitOwnerSelectedText.setPadding(48, 0, 48, 12);

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi < 290 && dpi > 160) {

                        unitOwnerSelectedText.setPadding(48, 0, 48, 20);

                    } else {

                        return;

                    }

                    unitOwnerSelectedText.setTextSize(16);


                } else if(lineCount == 1) {

                    // One line: the three mid and high-density ranges return with a reduced size,
                    // while 161-289 and at most 160 set padding and fall through to size 16; other
                    // densities, or any line count other than 1 or 2, leave the view untouched.
                    if(currentLanguage.equalsIgnoreCase("es") && dpi >= 390 && dpi <= 520) {

                        unitOwnerSelectedText.setPadding(36, 0, 36, 16);
                        unitOwnerSelectedText.setTextSize(7.5f);
                        return;

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi > 520 && dpi <= 590) {

                        unitOwnerSelectedText.setPadding(32, 0, 32, 16);
                        unitOwnerSelectedText.setTextSize(8);
                        return;

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi > 590 && dpi <= 690) {

                        unitOwnerSelectedText.setPadding(88, 0, 88, 16);
                        unitOwnerSelectedText.setTextSize(7.5f);
                        return;

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi < 290 && dpi > 160) {

                        unitOwnerSelectedText.setPadding(48, 0, 48, 20);

                    } else if(currentLanguage.equalsIgnoreCase("es") && dpi <= 160) {

                        unitOwnerSelectedText.setPadding(48, 0, 48, 12);

                    } else {

                        return;

                    }

                    unitOwnerSelectedText.setTextSize(16);

                } else {

                    return;

                }

            }
        });

    }

    // Show list dialog to show admins / committee members
    private void showParticipantListDialog(String type) {

        // Inflated with a null parent because the view becomes the dialog content; the dialog is
        // not cancelable, so only the done button closes it.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_committee_list, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        ListView participantList = dialogView.findViewById(R.id.lv_admin_committee);
        Button doneButton = dialogView.findViewById(R.id.btn_proceed);
        final TextView titleText = dialogView.findViewById(R.id.tv_title);
        final ProgressBar progressBar = dialogView.findViewById(R.id.pb_dialog);

        // Title and list stay hidden behind the progress bar until the adapter is set; an
        // exception while filling them leaves the spinner showing.
        titleText.setVisibility(View.GONE);
        participantList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        try {

            // Only ADMIN and COMMITTEE fill the list; any other type reveals an empty list without
            // an adapter. The title's [Count] placeholder is replaced with the list size, so three
            // admins give 3.
            if(type.equals("ADMIN")) {

                // Set paragraph strings
                titleText.setText(getResources().getString(R.string.txt_list_admins).replace("[Count]", String.valueOf(adminList.size())));

                // Set adapter to the list
                String[] tempListArray = {};
                // Empty from/to arrays are enough because CustomAdminCommitteeAdapter.getView
                // binds the name itself.
                int[] tempLayoutArray = {};

                // Shows the admins fetched so far; if GetAdminsAndCommitteeTask has not finished,
                // the list and its count reflect only what it has added by then.
                participantList.setAdapter(adapter = new CustomAdminCommitteeAdapter(getActivity(), adminList, R.layout.list_single_committee_name,
                        tempListArray, tempLayoutArray));
                adapter.notifyDataSetChanged();

            } else if(type.equals("COMMITTEE")) {

                // Set paragraph strings
                titleText.setText(getResources().getString(R.string.txt_list_committee_members).replace("[Count]", String.valueOf(committeeList.size())));

                // Set adapter to the list
                String[] tempListArray = {};
                int[] tempLayoutArray = {};

                participantList.setAdapter(adapter = new CustomAdminCommitteeAdapter(getActivity(), committeeList, R.layout.list_single_committee_name,
                        tempListArray, tempLayoutArray));
                adapter.notifyDataSetChanged();

            }

            progressBar.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rounded custom backgrounds apply only on API 21 and above; older devices keep the
        // default drawables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            doneButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A transparent window background lets the layout's own drawable give the dialog its
        // shape.
        currentDialog = alertDialog.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                currentDialog.dismiss();

            }
        });

    }

    private void showSuccessDialog() {

        // Two-button result dialog; the labels and the navigation are set by the code below rather
        // than by the view ids.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        Button createMoreButton = dialogView.findViewById(R.id.btn_negative);
        Button backToListButton = dialogView.findViewById(R.id.btn_positive);
        TextView messageView = dialogView.findViewById(R.id.tv_msg);
        ImageView iconView = dialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            createMoreButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            backToListButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {

            // Labels are crossed relative to the ids: btn_positive shows the create-more text and
            // btn_negative shows close.
            backToListButton.setText(getResources().getString(R.string.txt_create_more));
            createMoreButton.setText(getResources().getString(R.string.txt_close));

            messageView.setText(getResources().getString(R.string.txt_success_upload_poll_new));
            iconView.setImageResource(R.drawable.dialog_icon_thick);

        } catch (Exception e) {

            Log.e("PollSettingsNewFragment", e.getMessage() + "");

        }

        currentDialog = alertDialog.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        // Create-more path: trims the back stack to its bottom entry, then puts a fresh
        // NewPoll2Fragment in frame_container under the entry name PollListingFragment, so
        // pressing back returns to the state of that remaining bottom entry.
        backToListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                currentDialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollSettingsNewFragment");

                Fragment newPollFragment = new NewPoll2Fragment();
                newPollFragment.setArguments(bundle);

                final FragmentManager fm = getActivity().getSupportFragmentManager();
                popSecondFragment();
                fm.beginTransaction().replace(R.id.frame_container, newPollFragment).addToBackStack("PollListingFragment").commit();

            }
        });

        // Close path: empties the back stack, then shows PollListingFragment as one new entry, so
        // pressing back from the listing reverts the container to what it held before any stacked
        // entry.
        createMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                currentDialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollSettingsNewFragment");

                Fragment pollListingFragment = new PollListingFragment();
                pollListingFragment.setArguments(bundle);

                final FragmentManager fm = getActivity().getSupportFragmentManager();
                popTopFragment();
                fm.beginTransaction().replace(R.id.frame_container, pollListingFragment).addToBackStack("PollSettingsNewFragment").commit();

            }
        });

    }

    private void showHourPicker() {

        // Title-less dialog with a 1-12 picker and AM/PM labels; tapping a label is the only way
        // the chosen hour reaches the expiry text.
        final Dialog hourPickerNew = new Dialog(getActivity());

        hourPickerNew.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hourPickerNew.setContentView(R.layout.dialog_number_picker);

        final TextView amText = (TextView) hourPickerNew.findViewById(R.id.tv_am);
        final TextView pmText = (TextView) hourPickerNew.findViewById(R.id.tv_pm);
        hourPicker = (NumberPicker) hourPickerNew.findViewById(R.id.numberPicker1);

        //initialize range of NumberPicker
        hourPicker.setMaxValue(12);
        hourPicker.setMinValue(1);

        // Wrapping lets scrolling past 12 continue at 1 and below 1 continue at 12.
        hourPicker.setWrapSelectorWheel(true);

        // Set config for the numberpicker
        hourPicker.setTextSize(getResources().getDimension(R.dimen.common_font_size));
        hourPicker.setDividerColor(getResources().getColor(R.color.common_text_color));
        hourPicker.setTextColor(getResources().getColor(R.color.common_text_color_new));
        hourPicker.setSelectedTextColor(getResources().getColor(R.color.common_text_color));

        // AM and PM both rewrite the expiry through setExpiryAmPm, which reads hourPicker's
        // current value, and then close the dialog.
        amText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setExpiryAmPm(" AM");
                hourPickerNew.dismiss();

            }
        });

        pmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setExpiryAmPm(" PM");
                hourPickerNew.dismiss();

            }
        });

        hourPickerNew.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single ProgressDialog reused by every CountSelectedRecipientTask.
        loadingDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity());
        // Credentials are read only for a logged-in session; otherwise companyId stays empty and
        // token stays null.
        if (session.isLoggedIn()) {
            session.requireLogin();
            HashMap<String, String> user = session.getUserDetails();
            companyId = user.get("companyid");
            token = user.get("token");
        }

        // Getting the bundle passed from the previous fragment
        Bundle bundle = getArguments();
        // Poll content from the previous step, held as strings and passed unchanged to
        // AddPollingTask on upload; key names are read exactly as written here, including
        // pollingTittle.
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            pollingTitle = bundle.getString("pollingTittle");
            pollingDescription = bundle.getString("pollingDesc");
            questionList = bundle.getString("questionlist");
            optionList = bundle.getString("optionlist");

            Log.d("PollSettingsNewFragment", "bundle: " + bundle);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initViews has to run first: it binds the views that setListeners and
        // adjustUnitOwnerSelectedText use, and it starts the first count and the admin and
        // committee fetch.
        View rootView = inflater.inflate(R.layout.fragment_poll_setting_new, container, false);
        initViews(rootView);
        setListeners();
        adjustUnitOwnerSelectedText();

        return rootView;

    }

    // Get selected participant values and submit new poll
    public void addPolling(String pollTitle, String pollDesc, String selectedGroup, String minParticipant, String minPercentage, String pollExpiry, String jsonQuestion, String jsonOption, String totalParticipant) {

        // Arguments are positional and map onto the request as: selectedGroup to sParticipant,
        // minParticipant to sResponse, minPercentage to sWinPercentage, pollExpiry to sExpiryDate
        // and totalParticipant to iMaxResponse; swapping two in a call sends them under each
        // other's keys.
        String noInternetText;

        // Two gates: no network shows the no-connection message, a failed device compatibility
        // check shows the lost-connection message; either way nothing is sent and any
        // CommonUtilities progress dialog is closed.
        if(CommonUtilities.isNetworkAvailable(getActivity()) ) {

            if(CommonUtilities.isDeviceCompatible()) {

                // call web service
                new AddPollingTask(addPollingAction, token, pollTitle, pollDesc, selectedGroup, minParticipant, minPercentage, pollExpiry,
                        jsonQuestion, jsonOption, totalParticipant).execute();
                // pendingLogout is reset only once a request has actually been started.
                CommonUtilities.pendingLogout = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                noInternetText = getResources().getString(R.string.lost_connection_to_host);
                // prompt message to user
                CommonUtilities.showMessageDialog(getActivity(), noInternetText, false);

            }

        } else {

            CommonUtilities.dismissProgressDialog();
            noInternetText = getResources().getString(R.string.no_internet_connection);
            // prompt message to user
            CommonUtilities.showMessageDialog(getActivity(), noInternetText, false);

        }

    }

    public void initViews(View view) {

        adminLayout = view.findViewById(R.id.ll_participant_admin);
        adminSelectedLayout = view.findViewById(R.id.ll_participant_admin_selected);
        committeeLayout = view.findViewById(R.id.ll_participant_committee);
        committeeSelectedLayout = view.findViewById(R.id.ll_participant_committee_selected);
        unitOwnerLayout = view.findViewById(R.id.ll_participant_unitowner);
        unitOwnerSelectedLayout = view.findViewById(R.id.ll_participant_unitowner_selected);
        residentLayout = view.findViewById(R.id.ll_participant_resident);
        residentSelectedLayout = view.findViewById(R.id.ll_participant_resident_selected);
        dummyLayout = view.findViewById(R.id.ll_participant_dummy);
        pollLayout = view.findViewById(R.id.ll_poll);

        scrollView = view.findViewById(R.id.sv_poll_setting);

        expiryLayout = view.findViewById(R.id.til_poll_expiry);
        totalParticipantLayout = view.findViewById(R.id.til_total_participant);
        minParticipantLayout = view.findViewById(R.id.til_minimum_participant);
        minPercentageLayout = view.findViewById(R.id.til_minimum_percentage);

        expiryEditText = view.findViewById(R.id.edt_expiry_datetime);
        totalParticipantEdit = view.findViewById(R.id.edt_total_participant);
        minParticipantEdit = view.findViewById(R.id.edt_minimum_participant);
        minPercentageEdit = view.findViewById(R.id.edt_minimum_percentage);

        fragmentNameText = view.findViewById(R.id.tv_fragment_name);
        participantText = view.findViewById(R.id.tv_participant);
        selectParticipantHint = view.findViewById(R.id.tv_please_select_participant);
        participantExceededText = view.findViewById(R.id.tv_num_participant_exceeded);
        participantEmptyText = view.findViewById(R.id.tv_num_participant_empty);
        expiryEmptyText = view.findViewById(R.id.tv_poll_expiry_empty);
        percentageEmptyText = view.findViewById(R.id.tv_minimum_percentage_empty);
        invalidPercentageText = view.findViewById(R.id.tv_invalid_percentage);
        unitOwnerSelectedText = view.findViewById(R.id.tv_participant_unitowner_selected);
        unitOwnerText = view.findViewById(R.id.tv_participant_unitowner);

        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        backButton = view.findViewById(R.id.btn_back);
        uploadButton = view.findViewById(R.id.btn_upload);

        // Titles and hints come from string resources and are upper-cased at runtime.
        fragmentNameText.setText(getResources().getString(R.string.txt_settings));
        expiryLayout.setHint(getResources().getString(R.string.txt_poll_expiry).toUpperCase());
        participantText.setText(getResources().getString(R.string.txt_participants).toUpperCase());
        totalParticipantLayout.setHint(getResources().getString(R.string.txt_total_num_participants).toUpperCase());
        minParticipantLayout.setHint(getResources().getString(R.string.txt_min_participant_required).toUpperCase());
        minPercentageLayout.setHint(getResources().getString(R.string.txt_min_percentage_needed_to_win_poll).toUpperCase());

        // Set ArrayList value that have been selected
        selectedRecipientTypes = new ArrayList<>();

        // Pre-select Unit Owner / Resident
        selectedRecipientTypes.add("RESIDENTOWNER");
        // These two codes match the true defaults of unitOwnerSelected and residentSelected;
        // adding one without its flag would make the upload check and the requests disagree.
        selectedRecipientTypes.add("RESIDENT");

        // First recount, sending RESIDENTOWNER,RESIDENT, so the total field is filled before the
        // user touches anything.
        updateSelectedRecipients();

        // Admin and committee names load here in the background, feeding the list dialogs and the
        // committee row's visibility.
        fetchAdminsAndCommittee();

    }

    // Fetch list of admins and committee from server
    public void fetchAdminsAndCommittee() {

        // Same network and device gates as addPolling; this fetch shows no loading dialog of its
        // own.
        String noInternetText;

        if(CommonUtilities.isNetworkAvailable(getActivity())) {

            if(CommonUtilities.isDeviceCompatible()) {

                // Call web service
                new GetAdminsAndCommitteeTask(adminsAndCommitteeAction, token).execute();
                CommonUtilities.pendingLogout = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                noInternetText = getResources().getString(R.string.lost_connection_to_host);
                // Prompt message to user
                CommonUtilities.showMessageDialog(getActivity(), noInternetText, false);

            }

        } else {

            CommonUtilities.dismissProgressDialog();
            noInternetText = getResources().getString(R.string.no_internet_connection);
            // Prompt message to user
            CommonUtilities.showMessageDialog(getActivity(), noInternetText, false);

        }

    }

    // Count total selected recipient
    public void countSelectedRecipients(String groupList) {

        // Same gates; each accepted call starts its own CountSelectedRecipientTask, so quick
        // toggling can leave several in flight, each writing totalRecipientCount when it finishes.
        String noInternetText;

        if(CommonUtilities.isNetworkAvailable(getActivity())) {

            if(CommonUtilities.isDeviceCompatible()) {

                // Call web service
                new CountSelectedRecipientTask(countRecipientAction, token, groupList).execute();
                CommonUtilities.pendingLogout = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                noInternetText = getResources().getString(R.string.lost_connection_to_host);
                // Prompt message to user
                CommonUtilities.showMessageDialog(getActivity(), noInternetText, false);

            }

        } else {

            CommonUtilities.dismissProgressDialog();
            noInternetText = getResources().getString(R.string.no_internet_connection);
            // Prompt message to user
            CommonUtilities.showMessageDialog(getActivity(), noInternetText, false);

        }

    }

    public void hideKeyboard(View view) {

        // Hides the soft keyboard using the window token of the given view; any view attached to
        // the window serves.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    protected Dialog onCreateDialog(int id) {

        // Offset in days, not months: the earliest selectable expiry is three days from today.
        int month_date_selected = 3;

        switch (id) {

            case 1:
                try {

                    // Get current date
                    final Calendar calendar = Calendar.getInstance();
                    int currentYear = calendar.get(Calendar.YEAR);
                    int currentMonth = calendar.get(Calendar.MONTH);
                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

                    // Set calendar to current date
                    DatePickerDialog picker =  new DatePickerDialog(getActivity(),
                            dateSetListener, currentYear, currentMonth, (currentDay + month_date_selected));
                    DatePicker dPicker = picker.getDatePicker();

                    // Set minimum date on Date Picker
                    calendar.set(currentYear, currentMonth, (currentDay + month_date_selected));
                    // calendar.set keeps the current time of day, and Calendar's default lenient
                    // mode rolls an overflowing day into the next month, e.g. day 30 plus 3 in a
                    // 30-day month gives the 3rd of the next month; that moment becomes the
                    // earliest selectable date.
                    long minDate = calendar.getTimeInMillis();
                    dPicker.setMinDate(minDate);

                    // Set maximum date on Date Picker
                    final Calendar maxDateCalendar = Calendar.getInstance();
                    // Latest date is month plus 3 and day plus 3, normalised the same way, so the
                    // window runs about three months starting three days out.
                    maxDateCalendar.set(currentYear, currentMonth + 3, currentDay + month_date_selected);
                    final long maxDate = maxDateCalendar.getTimeInMillis();
                    dPicker.setMaxDate(maxDate);

                    return picker;

                } catch (Exception e) {

                    // Any exception while building the bounded picker falls back to an unbounded
                    // picker at the default date fields.
                    return new DatePickerDialog(getActivity(),
                            dateSetListener, defaultYear, defaultMonth, defaultDay);

                }
            // Time picker in 12-hour mode (last argument false), opening at pickedHour and
            // pickedMinute; its result goes to timeSetListener.
            case 2:

                return new TimePickerDialog(getActivity(),
                        timeSetListener, pickedHour, pickedMinute, false);
        }

        // Ids other than 1 and 2 return null, so a caller that chains show() has to pass one of
        // those two.
        return null;
    }

    public void setListeners() {

        // Runs after every layout pass and detects the soft keyboard by how much of the root
        // view's height lies below the visible display frame.
        pollLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();

                        pollLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = pollLayout.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // If keypad is shown, the r.bottom is smaller than that before.

                        int keypadHeight = screenHeight - r.bottom;

                        Log.d("PollSettingsNewFragment", "keypadHeight = " + keypadHeight);

                        // Threshold is 15% of the root height: with a 2000 px root, a visible
                        // bottom of 1200 gives 800, above 300, so the keyboard counts as open and
                        // the bottom buttons hide; a bottom of 1900 gives 100 and they show again.
                        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.

                            // keyboard is opened

                            uploadButton.setVisibility(View.GONE);
                            backButton.setVisibility(View.GONE);

                        }else {

                            // keyboard is closed

                            uploadButton.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);

                        }

                    }

                });
        
        // Listen for screen clicks
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Returning false leaves the touch to normal handling, so scrolling and taps still
                // work after the keyboard is hidden.
                if (view.hasFocus()) {

                    hideKeyboard(view);

                }
                return false;
            }
        });

        // Listen for screen clicks
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (view.hasFocus()) {

                    hideKeyboard(view);

                }
                return false;
            }
        });

        // Hide keyboard when focus is lost
        expiryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Focus leaving the field closes the keyboard; the clear-error helpers reach this
                // too when they clear focus.
                if(!hasFocus) {

                    hideKeyboard(view);

                }

            }
        });

        // Hide keyboard when focus is lost
        minParticipantEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if(!hasFocus) {

                    hideKeyboard(view);

                }

            }
        });

        // Hide keyboard when focus is lost
        minPercentageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // On focus loss a % is appended if missing: 51 becomes 51%, and an empty field
                // becomes just %. The upload strips every % before checking, so both forms lead to
                // the same value.
                if(!hasFocus) {

                    hideKeyboard(view);

                    // Append the percent sign
                    if(!minPercentageEdit.getText().toString().contains("%")) {

                        minPercentageEdit.setText(minPercentageEdit.getText() + "%");

                    }


                }

            }
        });

        minParticipantEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Any change, including a programmatic setText, hides the participant-count messages.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Text hint resets
                participantExceededText.setVisibility(View.GONE);
                participantEmptyText.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        minPercentageEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // This also fires on setText, so the upload has to call setText before making a
            // percentage message visible, or the watcher would hide the message again.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Text hint resets
                percentageEmptyText.setVisibility(View.GONE);
                invalidPercentageText.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        
        // Navigate back
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Back returns to the previous back-stack entry without saving anything from this
                // form.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // Set expiry date and time
        expiryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Errors are cleared before the date dialog opens; onCreateDialog(1) builds a new
                // bounded picker on every tap.
                clearParticipantErrors();
                clearPercentageErrors();

                onCreateDialog(1).show();

            }
        });

        // Select admins and show the admin list
        adminLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Selecting a group swaps its plain layout for its selected twin; the twin's own
                // listener swaps them back, so each group alternates between these two layouts.
                adminLayout.setVisibility(View.GONE);
                adminSelectedLayout.setVisibility(View.VISIBLE);
                selectParticipantHint.setVisibility(View.GONE);

                // Clear hint errors
                clearParticipantErrors();
                clearPercentageErrors();

                // The admin list dialog opens on every selection, showing the names fetched at
                // startup.
                showParticipantListDialog("ADMIN");

                // Flag and list change together; updateSelectedRecipients then rebuilds the group
                // string and starts a recount.
                adminSelected = true;

                // Add selected admin to array
                selectedRecipientTypes.add("ADMIN");

                updateSelectedRecipients();

            }
        });

        // Unselect admins
        adminSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                adminSelectedLayout.setVisibility(View.GONE);
                adminLayout.setVisibility(View.VISIBLE);

                clearParticipantErrors();
                clearPercentageErrors();

                // remove(Object) drops one occurrence of ADMIN from the list before the recount.
                adminSelected = false;

                // Remove unselected admin
                selectedRecipientTypes.remove("ADMIN");

                updateSelectedRecipients();

            }
        });

        // Select committee and show the committee member list
        committeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                committeeLayout.setVisibility(View.GONE);
                committeeSelectedLayout.setVisibility(View.VISIBLE);
                selectParticipantHint.setVisibility(View.GONE);

                // Clear hint errors
                clearParticipantErrors();
                clearPercentageErrors();

                // The committee list dialog opens on selection in the same way as the admin one.
                showParticipantListDialog("COMMITTEE");

                committeeSelected = true;

                // Add selected committee
                selectedRecipientTypes.add("COMMITTEE");

                updateSelectedRecipients();

            }
        });

        // Unselect committee
        committeeSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                committeeSelectedLayout.setVisibility(View.GONE);
                committeeLayout.setVisibility(View.VISIBLE);

                clearParticipantErrors();
                clearPercentageErrors();

                committeeSelected = false;

                // Remove unselected committee
                selectedRecipientTypes.remove("COMMITTEE");

                updateSelectedRecipients();

            }
        });

        // Select unit owners
        unitOwnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                unitOwnerLayout.setVisibility(View.GONE);
                unitOwnerSelectedLayout.setVisibility(View.VISIBLE);
                selectParticipantHint.setVisibility(View.GONE);

                // Clear hint errors
                clearParticipantErrors();
                clearPercentageErrors();

                // Reselecting unit owners appends RESIDENTOWNER at the end, so the code order in
                // later requests follows the click order.
                unitOwnerSelected = true;

                // Add selected unit owner
                selectedRecipientTypes.add("RESIDENTOWNER");

                updateSelectedRecipients();

            }
        });

        // Unselect unit owners
        unitOwnerSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                unitOwnerSelectedLayout.setVisibility(View.GONE);
                unitOwnerLayout.setVisibility(View.VISIBLE);

                clearParticipantErrors();
                clearPercentageErrors();

                unitOwnerSelected = false;

                // Remove unselected unit owner
                selectedRecipientTypes.remove("RESIDENTOWNER");

                // The recount starts first; then the unselected label's padding and size are tuned
                // once it has been laid out.
                updateSelectedRecipients();

                // Set padding bottom to adjust height according to different screen
                unitOwnerText.post(new Runnable() {
                    @Override
                    public void run() {

                        int lineCount =  unitOwnerText.getLineCount();
                        String currentLanguage = getResources().getConfiguration().locale.toString();
                        int dpi = getResources().getDisplayMetrics().densityDpi;

                        Log.d("PollSettingsNewFragment", "Unselected Tv Line Count" + lineCount);
                        Log.d("PollSettingsNewFragment", "Language Detected Unselected: " + currentLanguage.toString());

                        // Two lines: 390-520 catches 390-399 before the 291-399 case, so that case
                        // covers 291-389; the two lowest ranges fall through to size 16, and
                        // unmatched densities such as 290 change nothing.
                        if(lineCount == 2) {

                            if(currentLanguage.equals("es") && dpi >= 620 && dpi <= 740) {

                                unitOwnerText.setPadding(4, 0, 4, 25);
                                unitOwnerText.setTextSize(7);
                                return;

                            } else if(currentLanguage.equalsIgnoreCase("es") && dpi >= 390 && dpi <= 520) {

                                unitOwnerText.setPadding(4, 0, 4, 22);
                                unitOwnerText.setTextSize(7);
                                return;

                            } else if(currentLanguage.equalsIgnoreCase("es") && dpi < 400 && dpi > 290) {

                                unitOwnerText.setTextSize(6);
                                unitOwnerText.setPadding(4, 0, 4, 36);
                                return;

                            } else if(currentLanguage.equalsIgnoreCase("es") && dpi <= 160) {

                                unitOwnerText.setPadding(48, 0, 48, 12);

                            } else if(currentLanguage.equalsIgnoreCase("es") && dpi < 290 && dpi > 160) {

                                unitOwnerText.setPadding(48, 0, 48, 20);

                            } else {

                                return;

                            }

                            unitOwnerText.setTextSize(16);


                        } else if(lineCount == 1) {

                            // One line: 390-520, 521-590 and 591-690 return with reduced sizes;
                            // 161-289 and at most 160 set padding and fall through to size 16.
                            if(currentLanguage.equalsIgnoreCase("es") && dpi >= 390 && dpi <= 520) {

                                unitOwnerText.setPadding(32, 0, 32, 16);
                                unitOwnerText.setTextSize(7.5f);
                                return;

                            } else if(currentLanguage.equalsIgnoreCase("es") && dpi > 520 && dpi <= 590) {

                                unitOwnerText.setPadding(32, 0, 32, 16);
                                unitOwnerText.setTextSize(8);
                                return;

                            } else if(currentLanguage.equalsIgnoreCase("es") && dpi > 590 && dpi <= 690) {

                                unitOwnerText.setPadding(88, 0, 88, 16);
                                unitOwnerText.setTextSize(7.5f);
                                return;

                            } else if(currentLanguage.equalsIgnoreCase("es") && dpi < 290 && dpi > 160) {

                                unitOwnerText.setPadding(48, 0, 48, 20);

                            } else if(currentLanguage.equalsIgnoreCase("es") && dpi <= 160) {

                                unitOwnerText.setPadding(48, 0, 48, 12);

                            } else {

                                return;

                            }

                            unitOwnerText.setTextSize(16);

                        } else {

                            return;

                        }

                    }
                });

            }
        });

        // Select residents
        residentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                residentLayout.setVisibility(View.GONE);
                residentSelectedLayout.setVisibility(View.VISIBLE);
                selectParticipantHint.setVisibility(View.GONE);

                // Clear hint errors
                clearParticipantErrors();
                clearPercentageErrors();

                // Residents follow the same flag, list and recount steps as the other groups.
                residentSelected = true;

                // Add selected resident
                selectedRecipientTypes.add("RESIDENT");

                updateSelectedRecipients();

            }
        });

        // Unselect residents
        residentSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                residentSelectedLayout.setVisibility(View.GONE);
                residentLayout.setVisibility(View.VISIBLE);

                clearParticipantErrors();
                clearPercentageErrors();

                residentSelected = false;

                // Remove unselected resident
                selectedRecipientTypes.remove("RESIDENT");

                updateSelectedRecipients();

            }
        });

        // Clear error when click on
        minParticipantEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping one number field clears the other field's messages and focus, which also
                // runs that other field's focus-loss listener.
                clearPercentageErrors();

            }
        });

        // Clear error when click on
        minPercentageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearParticipantErrors();

            }
        });

        // Navigate back
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // Upload button
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean cancel = false;
                View focusView = null;

                // Errors are reset first so only messages from this attempt are shown.
                expiryEditText.setError(null);
                minParticipantEdit.setError(null);
                minPercentageEdit.setError(null);

                clearParticipantErrors();
                clearPercentageErrors();

                // Store values at the time of the upload attempt.
                expiryDateTime = expiryEditText.getText().toString();
                minParticipant = minParticipantEdit.getText().toString();
                totalParticipant = totalParticipantEdit.getText().toString();
                minPercentage = minPercentageEdit.getText().toString();
                // Every % is removed, so a displayed 51% is checked and sent as 51.
                minPercentage = minPercentage.replace("%", "");

                // Checks run in a fixed order and only the first failure shows: expiry present, at
                // least one group, minimum participants present and not 0, not above the server
                // total, then a percentage in 1 to 100.
                if(TextUtils.isEmpty(expiryDateTime)) {

                    expiryEmptyText.setVisibility(View.VISIBLE);
                    focusView = expiryEditText;
                    cancel = true;

                } else if(!adminSelected && !committeeSelected && !unitOwnerSelected && !residentSelected) {

                    // No group selected: only the hint shows and no field takes focus.
                    selectParticipantHint.setVisibility(View.VISIBLE);
                    cancel = true;

                } else {

                    if(TextUtils.isEmpty(minParticipant)) {

                        participantEmptyText.setVisibility(View.VISIBLE);
                        focusView = minParticipantEdit;
                        cancel = true;

                    } else if(minParticipant.equals("0")) {

                        // The literal 0 is rejected with the same message as an empty field.
                        participantEmptyText.setVisibility(View.VISIBLE);
                        focusView = minParticipantEdit;
                        cancel = true;

                    } else if(totalRecipientCount == null || Integer.parseInt(minParticipant) > Integer.parseInt(totalRecipientCount)) {

                        // Shown when no count has arrived yet (totalRecipientCount null) or the
                        // minimum is above it, e.g. 30 against a total of 25.
                        participantExceededText.setVisibility(View.VISIBLE);
                        focusView = minParticipantEdit;
                        cancel = true;

                    } else {

                        if (TextUtils.isEmpty(minPercentage)) {

                            // The field is cleared first and the message made visible afterwards;
                            // the percentage watcher runs on setText and hides messages, so this
                            // order keeps the message on screen.
                            minPercentageEdit.setText("");
                            percentageEmptyText.setVisibility(View.VISIBLE);
                            focusView = minPercentageEdit;
                            cancel = true;

                        } else if(Long.parseLong(minPercentage) <= 0 || Long.parseLong(minPercentage) > 100) {

                            // Range check: 0 and 101 fail, 1 and 100 pass; the field is cleared
                            // before the message shows, for the same watcher reason.
                            minPercentageEdit.setText("");
                            invalidPercentageText.setVisibility(View.VISIBLE);
                            focusView = minPercentageEdit;
                            cancel = true;

                        }

                    }

                }

                // Focus goes to the first field that failed; for the no-group case focusView stays
                // null and nothing is focused.
                if (cancel) {

                    // There was an error; don't upload and focus the first form field with an error.
                    if(focusView != null) {

                        focusView.requestFocus();

                    }

                } else {

                    // Converts the displayed expiry, day, month abbreviation and year followed by
                    // an hour such as 3 PM, into yyyy-MM-dd plus a 24-hour hour.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);

                    SimpleDateFormat sdf_yyyy_mm_dd = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    SimpleDateFormat am_pm = new SimpleDateFormat("a", Locale.ENGLISH);
                    SimpleDateFormat hour_24 = new SimpleDateFormat("h", Locale.ENGLISH);

                    try {

                        Date date = sdf.parse(expiryDateTime);
                        String expiryDateOnly = sdf_yyyy_mm_dd.format(date).toUpperCase();
                        String amPm = am_pm.format(date).toUpperCase();
                        // Pattern h yields the 12-hour value 1 to 12; the steps below turn it into
                        // 0 to 23.
                        int originalHour = Integer.parseInt(hour_24.format(date));

                        int convert12HTo24H = 0;

                        Log.d("PollSettingsNewFragment", "expiry:" + expiryDateTime +" after parse:" + expiryDateOnly + " " + amPm + " " + originalHour);

                        // PM adds 12 except for 12 PM, which stays 12; AM keeps the hour except 12
                        // AM, which keeps the initial 0. So 3 PM gives 15, 12 PM gives 12, 12 AM
                        // gives 0 and 7 AM gives 7.
                        if(amPm.equalsIgnoreCase("PM")) {

                            if(originalHour != 12) {

                                convert12HTo24H = originalHour+12;

                            } else {

                                convert12HTo24H = originalHour;

                            }

                        } else {

                            if(originalHour != 12) {

                                convert12HTo24H = originalHour;

                            }

                        }

                        // The hour is not zero-padded: 7 AM gives the date followed by 7:00:00,
                        // and 3 PM gives the date followed by 15:00:00.
                        String newDate = expiryDateOnly + " " + convert12HTo24H + ":00:00";
                        Log.d("PollSettingsNewFragment", "afteragain: " + newDate);

                        expiryDateTime = newDate;

                    } catch (ParseException e) {

                        // If parsing fails, expiryDateTime keeps the displayed text, and that text
                        // is what gets sent.
                        e.printStackTrace();

                    }

                    // selectedRecipients goes out as the group string; the poll content fields are
                    // passed exactly as received from the arguments.
                    addPolling(pollingTitle, pollingDescription, selectedRecipients, minParticipant, minPercentage, expiryDateTime, questionList, optionList, totalParticipant);

                }

            }
        });

    }


    /**
     * SimpleAdapter subclass that ignores the from/to mapping and draws each row as a numbered
     * name taken from the map's name key.
     */
    public class CustomAdminCommitteeAdapter extends SimpleAdapter {

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;

        public CustomAdminCommitteeAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            // The cast requires an ArrayList of HashMaps, as adminList and committeeList are.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a new row and ViewHolder tag are created only when convertView is
            // null; otherwise the stored holder is reused.
            View view = convertView;

            try {

                final CustomAdminCommitteeAdapter.ViewHolder holder;

                if (view == null) {

                    view = inflater.inflate(R.layout.list_single_committee_name, null);

                    holder = new CustomAdminCommitteeAdapter.ViewHolder();
                    holder.nameText = view.findViewById(R.id.tv_committee_name);

                    view.setTag(holder);

                } else {

                    holder = (CustomAdminCommitteeAdapter.ViewHolder) view.getTag();

                }

                // getItem returns the map at this position from the list given to the constructor;
                // position 0 is shown as 1. followed by the name.
                HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

                String adminCommitteeName = (String) data.get("name");

                // Set the numbered name
                holder.nameText.setText((position+1) + ". " + adminCommitteeName);

            } catch (Exception e) {

                // A row that fails to bind is still returned, showing whatever text it had.
                e.printStackTrace();

            }

            return view;
        }

        /**
         * Caches the name view per row so findViewById runs once for each inflated row.
         */
        private class ViewHolder {

            TextView nameText;
        }

    }

    // Count selected recipient's task
    private class CountSelectedRecipientTask extends AsyncTask<Void, Void, Void> {

        /**
         * Asks the server how many recipients the given comma-joined groups contain and puts the
         * answer in the total field.
         */
        private final String action, token, groupList;

        WebService webService = new WebService();

        CountSelectedRecipientTask(String action, String token, String groupList) {

            this.action = action;
            this.token = token;
            this.groupList = groupList;

        }

        @Override
        protected void onPreExecute() {

            //before doInBackground() execute

            loadingDialog.setCancelable(false);
            // Blocking loading dialog with a transparent window; right after show its content is
            // replaced by the loading_indicator_view layout.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A fresh RequestParams replaces the shared field on each call, with sRequestType GET.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sGroupList", groupList);
            request.put("sRequestType", "GET");

            response = webService.invokeProjectService(request);

            // The reply has to contain a success entry; its text is parsed as a boolean, so
            // anything other than true, in any case, counts as failure.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(requestSuccess) {

                try {

                    if(action.equals(countRecipientAction)) {

                        dataArray = new JSONArray(response.get("data").toString());

                        // Each element overwrites totalRecipientCount, so the count of the last
                        // element is kept; an empty data array leaves the previous value.
                        for(int i = 0; i < dataArray.length(); i++) {

                            JSONObject json = dataArray.getJSONObject(i);

                            totalRecipientCount = json.getString("count");

                        }

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("PollSettingsNewFragment", "Fail to catch json data. ");

                }

            } else {

                Log.e("PollSettingsNewFragment", "Fail to catch json data. ");

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            //after doInBackground() execute
            super.onPostExecute(aVoid);

            // Dismissed whether or not the request succeeded.
            loadingDialog.dismiss();

            // Only touches the views while the fragment is still attached, checked through isAdded().
            if(isAdded() && requestSuccess) {

                // The same string becomes both the displayed total and the limit the upload check
                // compares the minimum against.
                totalParticipantEdit.setText(totalRecipientCount);

            }

        }

    }

    // Get committee's list task
    private class GetAdminsAndCommitteeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches admin and committee names for the list dialogs and decides whether the committee
         * row shows; it shows no loading dialog.
         */
        private final String action, token;

        WebService webService = new WebService();

        GetAdminsAndCommitteeTask(String action, String token) {

            this.action = action;
            this.token = token;

        }

        @Override
        protected void onPreExecute() {

            //before doInBackground() execute
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sRequestType", "GET");

            response = webService.invokeProjectService(request);

            requestSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(requestSuccess) {

                try {

                    if(action.equals(adminsAndCommitteeAction)) {

                        // Each data element holds an admin array and a committee array; names from
                        // every element are appended to adminList and committeeList in order,
                        // without clearing earlier entries.
                        dataArray = new JSONArray(response.get("data").toString());

                        for(int i = 0; i < dataArray.length(); i++) {

                            JSONObject json = dataArray.getJSONObject(i);

                            JSONArray majorAdmin = new JSONArray(json.get("admin").toString());

                            for(int j = 0; j < majorAdmin.length(); j++) {

                                JSONObject admin = majorAdmin.getJSONObject(j);

                                adminName = admin.getString("name");

                                HashMap<String, Object> mapAdmin = new HashMap<>();

                                mapAdmin.put("name", adminName);

                                adminList.add(mapAdmin);

                            }

                            JSONArray committee = new JSONArray(json.get("committee").toString());

                            for(int k = 0; k < committee.length(); k++) {

                                JSONObject committeeMember = committee.getJSONObject(k);

                                committeeName = committeeMember.getString("name");

                                HashMap<String, Object> mapCommittee = new HashMap<>();

                                mapCommittee.put("name", committeeName);

                                committeeList.add(mapCommittee);

                            }

                        }

                        Log.d("PollSettingsNewFragment", "Admin List: " + adminList.toString());
                        Log.d("PollSettingsNewFragment", "Committe List: " + committeeList.toString());

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("PollSettingsNewFragment", "Fail to catch json data. ");

                }

            } else {

                Log.e("PollSettingsNewFragment", "Couldn't get any data from the url");

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            //after doInBackground() execute
            super.onPostExecute(aVoid);

            // Only a successful fetch touches the layout: with no committee members
            // committeeLayout hides and dummyLayout takes its place; admin visibility is not
            // changed here.
            if(isAdded() && requestSuccess) {

                try {

                    if(getActivity() != null) {

                        // Refresh the layout according to the list of committee
                        if (committeeList.isEmpty()) {

                            committeeLayout.setVisibility(View.GONE);
                            dummyLayout.setVisibility(View.VISIBLE);

                        } else {

                            committeeLayout.setVisibility(View.VISIBLE);
                            dummyLayout.setVisibility(View.GONE);

                        }

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        }

    }

    // AddPollingTask
    private class AddPollingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Constructor parameters after token are, in order, title, description, participant (group
         * string), response (minimum participants), winPercentage, expiryDate, questions, options
         * and maxResponse (total), matching the order addPolling passes them.
         */
        private final String action, token, participant, response, winPercentage, expiryDate, title, description, questions, options, maxResponse;

        WebService webService = new WebService();

        AddPollingTask(String action, String token, String title, String description, String participant, String response, String winPercentage, String expiryDate,
                       String questions, String options, String maxResponse) {

            this.action = action;
            this.token = token;
            this.participant = participant;
            this.response = response;
            this.winPercentage = winPercentage;
            this.expiryDate = expiryDate;
            this.maxResponse = maxResponse;

            // Only the free-text poll content goes through transformSecureValue; the group string,
            // the numbers and the expiry are sent as given.
            this.title = CommonUtilities.transformSecureValue(title);
            this.description = CommonUtilities.transformSecureValue(description);
            this.questions = CommonUtilities.transformSecureValue(questions);
            this.options = CommonUtilities.transformSecureValue(options);

        }

        @Override
        protected void onPreExecute() {

            //before doInBackground() execute
            super.onPreExecute();

            // Uses the CommonUtilities loading dialog, which onPostExecute closes through
            // dismissProgressDialog.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Void doInBackground(Void... voids) {

            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sTitle", title);
            request.put("sDescription", description);
            request.put("sParticipant", participant);
            request.put("sResponse", response);
            request.put("sWinPercentage", winPercentage);
            request.put("sExpiryDate", expiryDate);
            request.put("sQuestions", questions);
            request.put("sOptions", options);
            request.put("iMaxResponse", maxResponse);

            // Qualified because this task's own response field is the minimum participant string;
            // the server reply goes into the fragment's shared map.
            PollSettingsNewFragment.this.response = webService.invokeProjectService(request);

            requestSuccess = Boolean.parseBoolean(PollSettingsNewFragment.this.response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(PollSettingsNewFragment.this.response));

            if(!requestSuccess) {

                Log.e("PollSettingsNewFragment", "Couldn't get any data from the url");

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            //after doInBackground() execute
            super.onPostExecute(aVoid);


            CommonUtilities.dismissProgressDialog();

            // Only success leads on, to the success dialog; on failure the loader closes and the
            // form stays as it was, with no message shown.
            if(requestSuccess) {

                showSuccessDialog();

            }

        }

    }

}
