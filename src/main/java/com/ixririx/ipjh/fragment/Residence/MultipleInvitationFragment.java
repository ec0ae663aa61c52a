/*
 * Lets a resident set visit type, purpose, arrival and, for multiple-entry visits, departure
 * date-times, then invite a neighbour by street and unit, send an invitation for a favourite
 * visitor, or continue to a guest form. onCreate reads the session and arguments and starts a
 * background load of streets and units. onCreateView binds views, fills default times and
 * spinners, and wires listeners. proceedInvitation checks the two time fields and routes by
 * action. The three background requests share requestParams and the response fields, and every
 * time check re-parses the text held in the two EditTexts.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Fields below are shared between main-thread callbacks and background tasks: each task writes the
 * response fields in doInBackground and reads them back in onPostExecute on the main thread.
 */
public class MultipleInvitationFragment extends Fragment {

    private String visitorInvitationAction = "sendInvitationToVisitor3";    // action use for favourite visitors invitation
    /**
     * Action names go out as the sAction value: the neighbour one is put by the task started from
     * the neighbour dialog's submit button, the visitor one by sendVisitorInvitation.
     */
    private String neighbourInvitationAction = "sendInvitationToNeighbour";
    /**
     * Passed to GetUnits2Task by loadUnits to fetch the streets and their units.
     */
    private String unitsAction = "getUnits2";

    /**
     * One instance is filled by every request in this fragment and nothing clears it, so keys put
     * by an earlier request, such as sVisitType or sName, are still present when a later request
     * is sent.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * responseMap, success, errorMessage and dataArray are overwritten by whichever background
     * task ran last; each onPostExecute reads them right after its own doInBackground.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    String errorMessage;
    JSONArray dataArray;
    /**
     * Units of the street picked in the neighbour dialog, minus the resident's own unit; unit
     * spinner position p maps to index p - 1 here.
     */
    JSONArray childUnits;

    SessionManager sessionManager;
    private String[] visitTypeOptions = null;
    private String[] purposeOptions = null;

    /**
     * One map per street with keys BlockStreet (its name) and ChildUnit (the unit array as JSON
     * text); entry i backs street spinner position i + 1 because position 0 is a placeholder.
     */
    ArrayList<HashMap<String, String>> blockStreets = new ArrayList<HashMap<String, String>>();
    /**
     * Stays null until GetUnits2Task succeeds; showNeighbourInviteDialog attaches whatever it
     * holds when the dialog opens.
     */
    ArrayAdapter<String> blockStreetAdapter;
    ArrayAdapter<String> unitAdapter;
    private Spinner visitTypeSpinner;
    private Spinner purposeSpinner;

    private TextView titleText;
    private ImageButton backButton;
    private EditText arrivalEditText;
    private EditText departureEditText;
    private LinearLayout invitationLayout;
    private LinearLayout departureLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout inviteGuestLayout;
    private Button inviteGuestButton;
    private Button inviteNeighbourButton;
    private Button inviteFavouriteButton;
    private RelativeLayout closeLayout;

    /**
     * Server codes set by the spinner listeners: visitType is ONE or MULTIPLE, visitPurpose one of
     * five purpose codes.
     */
    private String visitType;
    private String visitPurpose;
    /**
     * Both come from the first element of a successful favourite-invitation response; shareLink
     * fills the [formlink] slot of the share text.
     */
    private String shareLink;
    private String qrCode;

    /**
     * Defaults are empty strings so the equalsIgnoreCase checks work when an argument is absent; a
     * FRAGMENT_ROOT_FAV value of FavouriteVisitor sends the closing navigation to
     * FavouriteVisitorListingFragment instead of MyCalendarFragment.
     */
    private String favouriteRoot = "";
    private String favouriteName = "";
    private String fragmentFrom = "";
    private String favouritePhoto = "";
    private String favouriteGender = "";
    private String favouriteIdentityNo = "";
    private String favouriteVehicleNo = "";
    private String favouriteTotalVisitor = "";

    /**
     * Multiple or One, read from the arguments; picks the screen title in bindViews and is
     * forwarded to InviteGuestFragment.
     */
    private String invitationType = "";
    private Button inviteGuest2Button;
    private LinearLayout buttons2Layout;
    private LinearLayout inviteLayout;

    /**
     * companyName and unitNo come from the session and fill the neighbourhood and unit slots of
     * the share text; token is sent with every request.
     */
    private String companyName;
    private String companyId = "";
    /**
     * Session unit id, compared case-insensitively with each PropertyId to keep the resident's own
     * unit out of the neighbour unit list.
     */
    private String unitId = "";
    private String token;
    private String userId;
    private String unitNo;
    /**
     * Holds whichever dialog was shown last (neighbour, share or success), so every dismiss() acts
     * on the most recent one.
     */
    private AlertDialog dialog;

    private String sessionUserId = null;
    private String childUnitsPlaceholder = "";
    private String visitorName = null;
    private String reservedText = "";
    private String spareText = "";
    private String extraText = "";
    private String arrivalDateTime = "";
    private String departDateTime = "";
    private String visitorGender = null;
    private String visitorPhoto = null;
    /**
     * Set from the selected unit's PropertyId and sent as iPropertyId; it keeps its last value if
     * the user later picks another street.
     */
    private int propertyId;
    /**
     * Date text in dd-MMM-yyyy form from SELECTED_DATE; read only for the daily-listing and
     * calendar-details sources, otherwise left null.
     */
    private String selectedDate;
    /**
     * Result of the last time check in proceedInvitation; recomputed on every call.
     */
    private boolean isTimeValid = true;

    // Date Time Picker
    private final int requestCode = 1;
    /**
     * Four picker callbacks created in the constructor; each writes its picked value into
     * arrivalEditText or departureEditText, and that text is the form's only stored date-time.
     */
    private DatePickerDialog.OnDateSetListener arrivalDateListener;
    private TimePickerDialog.OnTimeSetListener arrivalTimeListener;
    private DatePickerDialog.OnDateSetListener departDateListener;
    private TimePickerDialog.OnTimeSetListener departTimeListener;

    /**
     * Month fields are zero-based as in Calendar; the depart date fields are also set to today by
     * setDefaultDateTime and used as the start date of fallback date pickers.
     */
    private int arrivalYear;
    private int arrivalMonth;
    private int arrivalDay;
    private String monthText;
    private int departYear;
    private int departMonth;
    private int departDay;
    /**
     * Shared by both time listeners and setDefaultDateTime; after their conversion hourOfDay holds
     * the 12-hour value, and it seeds the fallback time pickers.
     */
    private int hourOfDay;
    private int minuteOfHour;
    private int secondOfMinute;

    /**
     * The listeners touch arrivalEditText and departureEditText only when a picker fires, which
     * happens after onCreateView has bound those views.
     */
    public MultipleInvitationFragment() {
        arrivalDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                arrivalYear = year;
                arrivalMonth = monthOfYear;
                arrivalDay = dayOfMonth;

                // The month text comes from CommonString with a 1-based month, hence + 1 on the
                // zero-based picker month.
                monthText = CommonString.toMonthAbbr(arrivalMonth + 1);

                // The time part is reset to 00:00 AM; the arrival time picker, shown underneath
                // this date picker, then keeps this date and replaces the time.
                arrivalEditText.setText(formatTwoDigits(arrivalDay) + "-" + monthText + "-" + formatTwoDigits(arrivalYear) + ", 00:00 AM");
            }
        };

        arrivalTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // hour arrives as 0-23 and the branches below turn it into 12-hour form: 14
                // becomes 2 PM, 12 stays 12 PM, 0 becomes 12 AM, 9 stays 9 AM.
                hourOfDay = hour;
                minuteOfHour = minute;
                secondOfMinute = 0;
                String timeSet = "";

                if (hourOfDay > 12) {
                    hourOfDay -= 12;
                    timeSet = " PM";
                } else if (hourOfDay == 12) {
                    timeSet = " PM";
                } else {
                    Log.d("Tobin", "1 : " + hourOfDay);
                    timeSet = " AM";
                    if (hourOfDay == 0) {
                        hourOfDay = 12;
                    }
                }

                Date arrival = null, depart = null;
                SimpleDateFormat sdfInput12 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfInput24 = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
                SimpleDateFormat sdfOutput = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

                // Tries the 12-hour pattern first and falls back to the 24-hour one, so either
                // text form in the field is accepted.
                String oldArrivalText = arrivalEditText.getText().toString();
                try {
                    arrival = sdfInput12.parse(oldArrivalText);
                } catch (ParseException e) {
                    try {
                        arrival = sdfInput24.parse(oldArrivalText);
                    } catch (ParseException f) {
                        f.printStackTrace();
                    }
                    e.printStackTrace();
                }

                // Only the date part of the current arrival is kept; it is upper-cased, which
                // later parses still accept because SimpleDateFormat matches month names without
                // regard to case.
                String arrivalDate = sdfOutput.format(arrival).toUpperCase();

                // The departure is parsed only to compare it with the arrival below.
                String oldDepartText = departureEditText.getText().toString();
                try {
                    depart = sdfInput12.parse(oldDepartText);
                } catch (ParseException e) {
                    try {
                        depart = sdfInput24.parse(oldDepartText);
                    } catch (ParseException f) {
                        f.printStackTrace();
                    }
                    e.printStackTrace();
                }

                // Example: picking 14:05 gives "<date>, 02:05 PM", and picking 0:07 gives "<date>,
                // 12:07 AM".
                String newTime = arrivalDate + ", " + formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minuteOfHour) + timeSet;
                arrivalEditText.setText(newTime);
                String newArrivalText = arrivalEditText.getText().toString();

                // The comparison uses the arrival as it was before the new time was applied; when
                // that arrival is after the departure, the departure text is set to the new
                // arrival text so both fields match.
                if (arrival.after(depart)) {
                    departureEditText.setText(newArrivalText);
                }
            }
        };

        departDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // Mirrors the arrival date listener, writing to the departure field instead.
                departYear = year;
                departMonth = monthOfYear;
                departDay = dayOfMonth;

                monthText = CommonString.toMonthAbbr(departMonth + 1);

                departureEditText.setText(formatTwoDigits(departDay) + "-" + monthText + "-" + formatTwoDigits(departYear) + ", 00:00 AM");
            }
        };

        departTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Same 12-hour conversion as the arrival time listener.
                hourOfDay = hour;
                minuteOfHour = minute;
                secondOfMinute = 0;
                String timeSet = "";

                if (hourOfDay > 12) {
                    hourOfDay -= 12;
                    timeSet = " PM";
                } else if (hourOfDay == 12) {
                    timeSet = " PM";
                } else {
                    Log.d("Tobin", "1 : " + hourOfDay);
                    timeSet = " AM";
                    if (hourOfDay == 0) {
                        hourOfDay = 12;
                    }
                }

                Date depart = null, arrival = null, newDepart = null;
                SimpleDateFormat sdfInput12 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfInput24 = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
                SimpleDateFormat sdfOutput = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

                String oldDepartText = departureEditText.getText().toString();
                try {
                    depart = sdfInput12.parse(oldDepartText);
                } catch (ParseException e) {
                    try {
                        depart = sdfInput24.parse(oldDepartText);
                    } catch (ParseException f) {
                        f.printStackTrace();
                    }
                    e.printStackTrace();
                }

                // Keeps the date part of the current departure text, which the departure date
                // picker shown above this one has just set.
                String departDate = sdfOutput.format(depart).toUpperCase();

                // The arrival is the lower bound here and is never changed by this listener.
                String oldArrivalText = arrivalEditText.getText().toString();
                try {
                    arrival = sdfInput12.parse(oldArrivalText);
                } catch (ParseException e) {
                    try {
                        arrival = sdfInput24.parse(oldArrivalText);
                    } catch (ParseException f) {
                        f.printStackTrace();
                    }
                    e.printStackTrace();
                }

                String newTime = departDate + ", " + formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minuteOfHour) + timeSet;
                departureEditText.setText(newTime);
                String newDepartText = departureEditText.getText().toString();

                // Re-parses the new text so the check below compares the picked time, not the
                // previous one.
                try {
                    newDepart = sdfInput12.parse(newDepartText);
                } catch (ParseException e) {
                    try {
                        newDepart = sdfInput24.parse(newDepartText);
                    } catch (ParseException f) {
                        f.printStackTrace();
                    }
                    e.printStackTrace();
                }

                // Departure before arrival is rejected
                if (arrival.after(newDepart)) {
                    // Departure is reset to the arrival text, so both fields end up equal, and a
                    // toast reports the rejection.
                    departureEditText.setText(oldArrivalText);
                    Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Favourite-visitor path: the visitor name, identity, vehicle and total-visitor values come
     * from the fragment arguments, and the two date-time strings are those proceedInvitation
     * captured just before.
     */
    private void sendVisitorInvitation() {
        sendGuestInvitation(visitorInvitationAction, token, "ANDROID", visitType, visitPurpose, arrivalDateTime, departDateTime, favouriteName, favouriteIdentityNo, favouriteVehicleNo, favouriteTotalVisitor);
    }

    /**
     * Opens the neighbour dialog: picking a street fills the unit spinner from that street's
     * units, picking a unit sets propertyId, and submit checks street, unit and name before
     * posting the invitation in the background.
     */
    private void showNeighbourInviteDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View v;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v = inflater.inflate(R.layout.dialog_invite_neighbour, null);
        } else {
            v = inflater.inflate(R.layout.dialog_invite_neighbour, null);
        }

        // setCancelable(false) stops back presses and outside touches from closing it; only the
        // close button or a successful submit dismisses it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(v);
        dialogBuilder.setCancelable(false);

        ImageButton closeButton = (ImageButton) v.findViewById(R.id.img_exit1);
        Spinner spinnerStreet = (Spinner) v.findViewById(R.id.spin_street_name);
        Spinner spinnerUnit = (Spinner) v.findViewById(R.id.spin_unit_no);
        EditText edtName = (EditText) v.findViewById(R.id.edt_residence_name);
        LinearLayout layoutError = (LinearLayout) v.findViewById(R.id.ll_error_not_match);
        TextView txtError = (TextView) v.findViewById(R.id.tv_error_not_match);
        Button btnSubmit = (Button) v.findViewById(R.id.btn_submit);
        LinearLayout layoutInviteGuest = (LinearLayout) v.findViewById(R.id.ll_invite_neighbour);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutInviteGuest.setBackgroundResource(R.drawable.common_dialog);
            btnSubmit.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // The adapter comes from GetUnits2Task, so the street list is only filled once that
            // task has succeeded.
            spinnerStreet.setAdapter(blockStreetAdapter);

            edtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        // Stored in the shared dialog field so the close button and the task's onPostExecute can
        // dismiss it.
        dialog = dialogBuilder.create();
        // A transparent window background leaves only the layout's own background visible around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        // Street Spinner listener
        spinnerStreet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int streetItem, long streetId) {
                // If user selects a street in the spinner
                if (streetItem > 0) {
                    int selectedIndex = streetItem - 1;
                    List<String> unitData = new ArrayList<>();   // List to pass into ArrayAdapter

                    try {
                        // Creates a JSONArray of Child Units
                        childUnits = new JSONArray(blockStreets.get(selectedIndex).get("ChildUnit"));

                        // Finds the first unit whose PropertyId equals unitId and removes it.
                        // Example: units with ids 7 and 9 and unitId 9 stop the loop at index 1,
                        // leaving only the unit with id 7.
                        Boolean remove = false;
                        int indexPlaceholder = 0;
                        if (childUnits.length() > 0) {
                            for (int i = 0; i < childUnits.length(); i++) {
                                indexPlaceholder = i;
                                String unitID = childUnits.getJSONObject(i).getString("PropertyId");
                                if (unitID.equalsIgnoreCase(unitId)) {
                                    remove = true;
                                    break;
                                }
                            }
                            if (remove) {
                                childUnits.remove(indexPlaceholder);
                            }
                        }

                        // Checked again after the removal: a street holding only the resident's
                        // unit ends up with just "No unit found."; otherwise "Unit No" sits at
                        // position 0 so unit spinner position p maps to childUnits index p - 1.
                        if (childUnits.length() > 0) {
                            unitData.add("Unit No");    // Adds placeholder
                            for (int i = 0; i < childUnits.length(); i++) {
                                JSONObject c = childUnits.getJSONObject(i);
                                String unitNo = c.getString("UnitNo");
                                String propertyId = c.getString("PropertyId");

                                // Excludes the current unit
                                if (!propertyId.equalsIgnoreCase(unitId)) {
                                    unitData.add(String.valueOf(unitNo));
                                } else if (propertyId.equalsIgnoreCase(unitId) && (childUnits.length() == 1)) {
                                    unitData.add("No unit found.");
                                }
                            }
                            // Re-enables the unit spinner each time a street with units is chosen.
                            spinnerUnit.setClickable(true);
                            spinnerUnit.setEnabled(true);
                        } else {
                            unitData.add("No unit found.");     // If there is no Child Unit associated with this street
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A new adapter is built for each street. Its drop-down turns row 0 into a
                    // zero-height, gone TextView, so the placeholder shows in the closed spinner
                    // but not in the list; null is passed to super instead of convertView, so that
                    // hidden view is never reused for a real row.
                    unitAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, unitData) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View view;
                            // Hides the placeholder item
                            if (position == 0) {
                                TextView textView = new TextView(getContext());
                                view = textView;
                                textView.setHeight(0);
                                textView.setVisibility(View.GONE);
                            } else {
                                view = super.getDropDownView(position, null, parent);
                            }
                            // Hides the drop-down list's vertical scrollbar each time a row is
                            // built.
                            parent.setVerticalScrollBarEnabled(false);

                            return view;
                        }
                    };
                    unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerUnit.setAdapter(unitAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Unit Spinner Listener
        spinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int unitItem, long id) {
                // Position 0 is the placeholder and sets nothing; position p reads childUnits
                // index p - 1 and parses its PropertyId as an int for iPropertyId.
                if (unitItem > 0) {
                    int selectedIndex = unitItem - 1;

                    try {
                        // childUnits is the array built for the street selected last, so units
                        // from an earlier street are never read here.
                        if (childUnits.length() > 0) {
                            JSONObject childUnitObject = childUnits.getJSONObject(selectedIndex);
                            propertyId = Integer.parseInt(childUnitObject.getString("PropertyId"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Closes without sending; the form values and propertyId stay as they were.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                dialog.dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);

                // Reset errors.
                edtName.setError(null);

                String name = edtName.getText().toString();

                // cancel covers the name field and cancelSpinner the two spinners; only the first
                // failing check in the order street, unit, name is reported.
                boolean cancel = false;
                View focusView = null;
                boolean cancelSpinner = false;
                View focusViewSpinner = null;

                // Position 0 in either spinner means its placeholder is still selected.
                int selectedStreetItem = spinnerStreet.getSelectedItemPosition();
                int selectedUnitItem = spinnerUnit.getSelectedItemPosition();

                // Validation
                if (selectedStreetItem == 0) {  // Street Spinner
                    cancelSpinner = true;
                    focusViewSpinner = spinnerStreet;
                } else if (selectedUnitItem == 0) { // Unit Spinner
                    cancelSpinner = true;
                    focusViewSpinner = spinnerUnit;
                } else if (TextUtils.isEmpty(name)) {   // Edit Text name field
                    edtName.setError(getString(R.string.error_field_required));
                    focusView = edtName;
                    cancel = true;
                }

                if (!cancel && !cancelSpinner) {
                    // Hides any error left from an earlier failed submit before the request is
                    // sent.
                    layoutError.setVisibility(View.GONE);

                    // Without network only a no-internet message is shown; when isDeviceCompatible
                    // returns false the progress dialog is dismissed and a lost-connection message
                    // shown instead. The request starts only when both checks pass.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {

                            // onPreExecute shows the loading dialog, doInBackground sends the
                            // neighbour invitation with the typed name and propertyId, and
                            // onPostExecute dismisses the loading dialog and reacts to success.
                            new AsyncTask<Void, Void, Void>() {
                                WebService webService = new WebService();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Preparing requestParam
                                    requestParams.put("sAction", neighbourInvitationAction);
                                    requestParams.put("sToken", token);
                                    requestParams.put("sPlatform", "ANDROID");
                                    requestParams.put("sVisitType", visitType);
                                    requestParams.put("sVisitPurpose", visitPurpose);
                                    requestParams.put("sVisitDateTime", arrivalDateTime); // format: dd-MMM-yyyy, hh:mm a
                                    requestParams.put("sDepartDateTime", departDateTime); // format: dd-MMM-yyyy, hh:mm a
                                    // The name is sent as typed; the check above only ensured it
                                    // is not empty.
                                    requestParams.put("sName", name);
                                    // propertyId is the int set by the unit listener for the unit
                                    // selected last.
                                    requestParams.put("iPropertyId", propertyId);

                                    // The response map must hold success and error keys, plus data
                                    // on success; success is true only when its text is "true" in
                                    // any case, as Boolean.parseBoolean decides.
                                    responseMap = webService.invokeProjectService(requestParams);
                                    success = Boolean.parseBoolean(responseMap.get("success").toString());
                                    errorMessage = responseMap.get("error").toString();

                                    Log.d("RESPONSE", String.valueOf(responseMap));

                                    if (success) {
                                        try {
                                            // On success the first element of data supplies
                                            // visitorName, visitorGender and visitorPhoto; a JSON
                                            // error here is only logged and success stays true.
                                            dataArray = new JSONArray(responseMap.get("data").toString());
                                            JSONObject c = dataArray.getJSONObject(0);

                                            visitorName = c.getString("name");
                                            visitorGender = c.getString("gender");
                                            visitorPhoto = c.getString("Photo");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                                        }
                                    } else {
                                        Log.e("MultipleInvitationFragment", "Couldn't get any data from the url");
                                        errorMessage = responseMap.get("error").toString();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    CommonUtilities.dismissProgressDialog();
                                    // isAdded() guards the UI updates after the task returns. Views and
                                    // dialogs are touched only when the check passes.
                                    if (isAdded()) {
                                        if (success) {
                                            // Closes the neighbour dialog before the success
                                            // dialog takes over the shared dialog field.
                                            dialog.dismiss();
                                            try {
                                                showActionSuccessDialog();
                                            } catch (Exception e) {
                                                Log.e("MultipleInvitationFragment", e.getMessage());
                                            }
                                        } else {
                                            // Only the server message "Unit no and resident name
                                            // do not match." (in any case) maps to a localized
                                            // text; any other message leaves the error row visible
                                            // with empty text.
                                            layoutError.setVisibility(View.VISIBLE);
                                            String errorDisplay = "";
                                            if(errorMessage.equalsIgnoreCase("Unit no and resident name do not match.")){
                                                errorDisplay = getResources().getString(R.string.txt_unit_resident_not_match);
                                            }
                                            txtError.setText(errorDisplay);
                                        }
                                    }
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
                                }
                            }.execute();

                            // Runs right after execute() returns, before the response arrives,
                            // since the task runs asynchronously.
                            CommonUtilities.pendingLogout = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String text = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), text, false);
                        }
                    } else {
                        String text = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), text, true);
                    }
                } else if (cancel) {
                    // Focus the form field with an error.
                    focusView.requestFocus();
                } else if (cancelSpinner) {
                    // Focus the spinner with an error.
                    focusViewSpinner.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shown after a favourite invitation succeeds. Close returns to the favourite listing or the
     * calendar depending on favouriteRoot, and the button opens the share chooser, whose result
     * arrives in onActivityResult. The visitorName parameter, not the field of that name, fills
     * the message.
     */
    private void showShareInvitationDialog(final String visitorName) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View v;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v = inflater.inflate(R.layout.dialog_common_close_button, null);
        } else {
            v = inflater.inflate(R.layout.dialog_common_close_button, null);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(v);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
        // Kept in a field so onActivityResult can make this close row visible when the chooser
        // returns without RESULT_OK.
        closeLayout = (RelativeLayout) v.findViewById(R.id.rl_close);
        ImageView imgClose = (ImageView) v.findViewById(R.id.img_exit2);
        Button buttonOK = (Button) v.findViewById(R.id.btn_ok);
        TextView tvMessage = (TextView) v.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) v.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            buttonOK.setAllCaps(false);
            buttonOK.setText(getResources().getString(R.string.txt_invite));
            tvMessage.setText(getResources().getString(R.string.txt_success_invitation_share_qr2));
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popFragmentBackStack(0) empties the back stack before the replace, so Back from
                // the new screen does not lead back to this form.
                dialog.dismiss();
                if (favouriteRoot.equalsIgnoreCase("FavouriteVisitor")) {
                    popFragmentBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(com.ixririx.ipjh.R.id.frame_container, fragment).commit();
                } else {
                    popFragmentBackStack(0);
                    Fragment fragment = new MyCalendarFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(com.ixririx.ipjh.R.id.frame_container, fragment).commit();
                }
            }
        });

        // OK button listener
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareDate = "";
                String shareTime = "";

                // Only the 12-hour pattern is tried; if arrivalDateTime does not match it,
                // shareDate and shareTime stay empty and the date slot reads ", ".
                SimpleDateFormat sdfInput = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfDateOutput = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat sdfTimeOutput = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                Date oldArrivalDate;

                try {
                    oldArrivalDate = sdfInput.parse(arrivalDateTime);
                    shareDate = sdfDateOutput.format(oldArrivalDate);
                    shareTime = sdfTimeOutput.format(oldArrivalDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Template placeholders are swapped for the visitor name, the session unitNo,
                // companyName, the arrival as date and time, and shareLink. Example: an arrival of
                // "<dd>-MAR-<yyyy>, 02:05 PM" fills its slot with "<dd> Mar <yyyy>, 02:05 PM".
                String shareMessage = getResources().getString(R.string.txt_share_text_url).replace("[visitor name]", visitorName).replace("[unit no., street name]", unitNo).replace("[neighbourhood name]", companyName).replace("[arrival date, arrival time]", shareDate + ", " + shareTime).replace("[formlink]", shareLink);

                // shareText starts the chooser with request code 1, which onActivityResult checks
                // to finish this flow.
                shareText(shareMessage);

            }
        });
    }

    /**
     * ShowActionSuccess: Success Dialog
     *
     */
    private void showActionSuccessDialog() {
        // Shown after a neighbour invitation succeeds; Done empties the back stack and shows
        // MyCalendarFragment, without the FRAGMENT_FROM argument the other exits pass.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View v;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v = inflater.inflate(R.layout.dialog_action_success, null);
        } else {
            v = inflater.inflate(R.layout.dialog_action_success, null);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(v);

        dialogBuilder.setCancelable(false);
        Button buttonOK = (Button) v.findViewById(R.id.btn_ok);
        TextView tvMessage = (TextView) v.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            buttonOK.setAllCaps(false);
            buttonOK.setText(getResources().getString(R.string.txt_done));
            tvMessage.setText(getResources().getString(R.string.txt_success_invitation));
        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        // Overwrites the dialog field, which pointed at the neighbour dialog dismissed just
        // before.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // OK button listener
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                popFragmentBackStack(0);
                MyCalendarFragment fragment = new MyCalendarFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(com.ixririx.ipjh.R.id.frame_container, fragment).commit();
            }
        });
    }

    /**
     * Index 0 is the bottom entry and the pop is inclusive, so with 0 the whole back stack is
     * emptied; an empty stack is left as it is. popBackStack is queued, and the callers' replace
     * commits run after it in order.
     */
    private void popFragmentBackStack(int targetEntryIndex) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Pops up to and including the given back stack entry
            fm.popBackStack(fm.getBackStackEntryAt(targetEntryIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pads values below 10 with one leading zero: 7 gives "07", 12 gives "12", and a four-digit
     * year passes through unchanged.
     */
    private static String formatTwoDigits(int value) {
        return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
    }

    /**
     * Share Text to other apps
     */
    private void shareText(String message) {
        // An ACTION_SEND text/plain intent wrapped in a chooser; request code 1 is what
        // onActivityResult checks. If no activity can take it, the exception is only logged and
        // the share dialog stays open.
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Add data to the intent, the receiving app will decide what to do with it.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.txt_share_link)), 1);
        } catch (ActivityNotFoundException anf) {
            Log.d("MultipleInvitationFragment", "Activity Not found: " + anf.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so fragmentFrom, invitationType and selectedDate are ready
        // when bindViews and setDefaultDateTime read them.
        super.onCreate(savedInstanceState);

        // Session Manager
        sessionManager = new SessionManager(getActivity());

        // When not logged in, token, unitId, companyName and unitNo keep their initial values and
        // go out that way in requests and the share text.
        if (sessionManager.isLoggedIn()) {

            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
            companyName = user.get("companyname");
            unitId = user.get("unitid");
            token = user.get("token");
            userId = user.get("userid");
            unitNo = user.get("unitno");
            sessionUserId = userId;
        }

        // Receive data from Bundle
        Bundle bundle = getArguments();
        // Each key is read only if present, so the empty-string defaults above remain for absent
        // arguments.
        if (bundle != null) {
            if (bundle.containsKey("FRAGMENT_FROM")) {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
            }
            if (bundle.containsKey("FRAGMENT_ROOT_FAV")) {
                favouriteRoot = bundle.getString("FRAGMENT_ROOT_FAV");
            }
            if (bundle.containsKey("favourite_name")) {
                favouriteName = bundle.getString("favourite_name");
            }
            if (bundle.containsKey("favourite_photo")) {
                favouritePhoto = bundle.getString("favourite_photo");
            }
            if (bundle.containsKey("favourite_gender")) {
                favouriteGender = bundle.getString("favourite_gender");
            }
            if (bundle.containsKey("favourite_identity_no")) {
                favouriteIdentityNo = bundle.getString("favourite_identity_no");
            }
            if (bundle.containsKey("favourite_vehicle_no")) {
                favouriteVehicleNo = bundle.getString("favourite_vehicle_no");
            }
            if (bundle.containsKey("favourite_total_visitor")) {
                favouriteTotalVisitor = bundle.getString("favourite_total_visitor");
            }
            if (bundle.containsKey("invitation_type")) {
                invitationType = bundle.getString("invitation_type");
            }

            // Selected date when opened from the daily listing or calendar details
            if (fragmentFrom.equalsIgnoreCase("VisitorListingDailyFragment") || fragmentFrom.equalsIgnoreCase("MyCalendarDetails")) {
                // Must be in dd-MMM-yyyy form: setDefaultDateTime uses it verbatim as the date
                // part and the arrival date picker parses it with that pattern.
                selectedDate = bundle.getString("SELECTED_DATE");
            }
        }

        // Debug
        Log.d("MultipleInvitationFragment", "bundle: " + bundle);

        // Loads the streets and units for the neighbour invitation
        loadUnits();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_multiple_invitation, container, false);

        // bindViews must come first: setListeners attaches to the views it binds, and bindViews
        // also writes the default times and builds both spinners.
        bindViews(view);
        setListeners();

        return view;
    }

    /**
     * Reads both date-time fields, checks them against now and each other, and if they pass routes
     * by action: NEIGHBOUR opens the neighbour dialog, FAV sends the favourite invitation, and any
     * other action opens InviteGuestFragment.
     */
    public void proceedInvitation(View view, String action) {
        hideKeyboard(view);
        arrivalDateTime = arrivalEditText.getText().toString();
        departDateTime = departureEditText.getText().toString();

        // The spinner position, not visitType, decides whether departure is required: position 1
        // is the multiple-entry type.
        int visitTypeSpinnerPosition = visitTypeSpinner.getSelectedItemPosition();
        Date today = null, arrival = null, depart = null;

        boolean cancel = false;
        View focusView = null;

        // Arrival is always required, departure only for position 1; only the first empty field
        // gets an error and focus.
        if (TextUtils.isEmpty(arrivalDateTime)) {
            arrivalEditText.setError((getString(R.string.error_field_required)));
            focusView = arrivalEditText;
            cancel = true;
        } else if (TextUtils.isEmpty(departDateTime) && visitTypeSpinnerPosition == 1) {
            departureEditText.setError(getString(R.string.error_field_required));
            focusView = departureEditText;
            cancel = true;
        }

        if (!cancel) {
            SimpleDateFormat sdfInput12 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat sdfInput24 = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            // Formatting now and parsing it back drops seconds and milliseconds, so an arrival in
            // the current minute is not before "today". Example: at 14:05:37, today becomes
            // 14:05:00 and an arrival of 02:05 PM passes.
            String todayDate = sdfInput12.format(Calendar.getInstance().getTime());

            Log.d("MultipleInvitationFragment", "arrival date:" + arrivalDateTime + " today date: " + todayDate + " depart date: " + departDateTime);

            // If any 12-hour parse fails, all three values are parsed again with the 24-hour
            // pattern.
            try {
                // Today
                today = sdfInput12.parse(todayDate);

                // Arrival
                arrival = sdfInput12.parse(arrivalDateTime);

                // Depart
                if ((visitTypeSpinnerPosition == 1) && !TextUtils.isEmpty(departDateTime)) {
                    depart = sdfInput12.parse(departDateTime);
                }
            } catch (ParseException e) {
                try {
                    // Today
                    today = sdfInput24.parse(todayDate);

                    // Arrival
                    arrival = sdfInput24.parse(arrivalDateTime);

                    // Depart
                    if ((visitTypeSpinnerPosition == 1) && !TextUtils.isEmpty(departDateTime)) {
                        depart = sdfInput24.parse(departDateTime);
                    }
                } catch (ParseException f) {
                    f.printStackTrace();
                }
            }

            // The arrival must not be earlier than the current minute.
            if (today.after(arrival)) {
                isTimeValid = false;
            } else {
                isTimeValid = true;
                // For a one-time visit the departure text is dropped, so FAV sends an empty
                // sDepartDateTime and the guest form gets an empty departure_datetime.
                if (visitTypeSpinnerPosition == 0) {
                    if (!TextUtils.isEmpty(departDateTime)) {
                        departDateTime = "";
                    }
                }
                // For a multiple-entry visit the departure may equal the arrival but not precede
                // it.
                if ((visitTypeSpinnerPosition == 1) && !TextUtils.isEmpty(departDateTime)) {
                    // Depart date must not be earlier than arrival date
                    if (arrival.after(depart)) {
                        isTimeValid = false;
                    } else {
                        isTimeValid = true;
                    }
                }
            }

            if (isTimeValid) {
                if (action.equalsIgnoreCase("NEIGHBOUR")) {
                    showNeighbourInviteDialog();
                } else if (action.equalsIgnoreCase("FAV")) {
                    sendVisitorInvitation();
                } else {
                    // The guest form receives the current form values, and the transaction is
                    // added to the back stack under the name MultipleInvitationFragment so Back
                    // returns here.
                    InviteGuestFragment fragment = new InviteGuestFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    bundle.putString("FRAGMENT_ROOT_FAV", favouriteRoot);
                    bundle.putString("visit_type", visitType);
                    bundle.putString("visit_purpose", visitPurpose);
                    bundle.putString("arrival_datetime", arrivalDateTime);
                    bundle.putString("departure_datetime", departDateTime);
                    bundle.putString("invitation_type", invitationType);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(com.ixririx.ipjh.R.id.frame_container, fragment).addToBackStack("MultipleInvitationFragment").commit();
                }
            } else {
                // Shown when the arrival is in the past or the departure precedes it.
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_request_time_invalid), Toast.LENGTH_SHORT).show();
            }
        } else if (cancel) {
            // Focus the form field with an error.
            focusView.requestFocus();
        }
    }

    /**
     * bindViews : initialize all widget / views
     */
    public void bindViews(View view) {
        // Binds every widget the listeners and setup methods use; inviteFavouriteButton is bound
        // to the btn_invite_neighbour2 view.
        titleText = (TextView) view.findViewById(R.id.tv_fragment_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        visitTypeSpinner = (Spinner) view.findViewById(R.id.spin_visit_type);
        purposeSpinner = (Spinner) view.findViewById(R.id.spin_purpose_of_visit);
        inviteNeighbourButton = (Button) view.findViewById(R.id.btn_invite_neighbour);
        inviteGuestButton = (Button) view.findViewById(R.id.btn_invite_guest);
        inviteFavouriteButton = (Button) view.findViewById(R.id.btn_invite_neighbour2);
        arrivalEditText = (EditText) view.findViewById(R.id.edt_arrival);
        departureEditText = (EditText) view.findViewById(R.id.edt_departure);
        invitationLayout = (LinearLayout) view.findViewById(R.id.ll_invitation);
        departureLayout = (LinearLayout) view.findViewById(R.id.linear_departure_date_time);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.ll_buttons);
        inviteGuestLayout = (LinearLayout) view.findViewById(R.id.ll_btn_invite_guest);
        inviteGuest2Button = (Button) view.findViewById(R.id.btn_invite_guest2);
        inviteLayout = (LinearLayout) view.findViewById(R.id.ll_invite);
        buttons2Layout = (LinearLayout) view.findViewById(R.id.ll_buttons2);

        // The title logic reads invitationType and fragmentFrom, so the arguments must be read in
        // onCreate before the views are bound.
        if (invitationType.equalsIgnoreCase("Multiple") || fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
            titleText.setText(getResources().getString(R.string.txt_invite_visitor));
        } else {
            if (invitationType.equalsIgnoreCase("One")) {
                titleText.setText(getResources().getString(R.string.txt_one_invitation));
            } else {
                titleText.setText(getResources().getString(R.string.txt_invite_visitor));
            }
        }

        // The favourite-detail source swaps the default button row for buttons2Layout.
        if (fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
            buttons2Layout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        }

        // setDefaultDateTime needs the bound EditTexts. The spinner adapters set next lead to the
        // initial selection callbacks, which set visitType to ONE with departure hidden and
        // visitPurpose to FAMILY_FRIEND.
        setDefaultDateTime();
        setupVisitTypeSpinner();
        setupPurposeSpinner();
    }

    /**
     * Loads the block streets and their units for the neighbour spinners
     */
    public void loadUnits() {
        // Same gate as the submit paths: the units request starts only with network available and
        // isDeviceCompatible true; otherwise a message dialog is shown.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetUnits2Task(unitsAction, token).execute();

                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else {
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, true);
        }
    }

    /**
     * hideKeyBoard : Hide Android Keyboard
     */
    public void hideKeyboard(View view) {
        // Uses the window token of the passed view, so it closes the keyboard for views in the
        // dialogs as well as in the fragment.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds a new picker on each call: id 1 arrival date, 2 arrival time, 3 departure date, 4
     * departure time; other ids return null. editTextString is the arrival text for ids 3 and 4
     * and null for the arrival pickers.
     */
    protected Dialog createPickerDialog(int id, String editTextString) {
        switch (id) {
            case 1: {

                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

                Calendar calendar = Calendar.getInstance();
                Date date;

                try {
                    // A null or unparseable selectedDate throws and lands in the catch, which
                    // opens an unbounded picker at the depart date fields, today unless a
                    // departure date was picked.
                    date = simpleDateFormat.parse(selectedDate);
                    calendar.setTime(date);

                    int yearSelected = calendar.get(Calendar.YEAR);
                    int monthSelected = calendar.get(Calendar.MONTH);
                    int dayOfMonthSelected = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), arrivalDateListener, yearSelected, monthSelected, dayOfMonthSelected);
                    DatePicker datePicker = datePickerDialog.getDatePicker();

                    // Selected date
                    datePicker.setMinDate(calendar.getTimeInMillis());

                    // Future date
                    Calendar maxDate = Calendar.getInstance();
                    // Month index plus 12 rolls into the next year because Calendar is lenient:
                    // index 2 + 12 = 14 becomes index 2 one year later, so the range runs from the
                    // selected day to the same day twelve months on.
                    maxDate.set(yearSelected, monthSelected + 12, dayOfMonthSelected);
                    datePicker.setMaxDate(maxDate.getTimeInMillis());

                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), arrivalDateListener, departYear, departMonth, departDay);
                }
            }
            case 2: {
                try {
                    Calendar c = Calendar.getInstance();

                    // The arrival click passes null, so this picker starts at the current hour and
                    // minute; is24HourView false shows a 12-hour clock.
                    if (editTextString != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                        Date date = simpleDateFormat.parse(editTextString);
                        c.setTime(date);
                    }

                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    c.set(Calendar.HOUR_OF_DAY, hour);


                    return new TimePickerDialog(getActivity(), arrivalTimeListener, hour, minute, false);
                } catch (Exception e) {
                    // Fallback starts at the hour and minute fields, which hold the 12-hour value
                    // from the last conversion.
                    return new TimePickerDialog(getActivity(), arrivalTimeListener, hourOfDay, minuteOfHour, false);
                }
            }
            case 3: {

                try {
                    // Three calendars: the arrival (lower bound), now plus one year (upper bound)
                    // and the current departure (initial date).
                    Calendar calendarDateStart = Calendar.getInstance();
                    Calendar calendarDateSelect = Calendar.getInstance();
                    Calendar calendarDateDepart = Calendar.getInstance();

                    if (editTextString != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                        Date date = simpleDateFormat.parse(editTextString);
                        calendarDateStart.setTime(date);
                    }

                    int yearStart = calendarDateStart.get(Calendar.YEAR);
                    int monthStart = calendarDateStart.get(Calendar.MONTH);
                    int dayOfMonthStart = calendarDateStart.get(Calendar.DAY_OF_MONTH);

                    int yearSelect = calendarDateSelect.get(Calendar.YEAR);
                    int monthSelect = calendarDateSelect.get(Calendar.MONTH);
                    int dayOfMonthSelect = calendarDateSelect.get(Calendar.DAY_OF_MONTH);

                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                    // Only the 12-hour pattern is tried; departure text that does not match sends
                    // this case to the catch, opening an unbounded picker at the depart date
                    // fields.
                    Date departDate = simpleDateFormat.parse(departureEditText.getText().toString());
                    calendarDateDepart.setTime(departDate);

                    int yearDepart = calendarDateDepart.get(Calendar.YEAR);
                    int monthDepart = calendarDateDepart.get(Calendar.MONTH);
                    int dayOfMonthDepart = calendarDateDepart.get(Calendar.DAY_OF_MONTH);

                    // Example: with today at month index 5, the upper bound is month index 5 of
                    // the following year, same day.
                    calendarDateSelect.set(yearSelect + 1, monthSelect, dayOfMonthSelect);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), departDateListener, yearDepart, monthDepart, dayOfMonthDepart);
                    DatePicker datePicker = datePickerDialog.getDatePicker();

                    datePicker.setMinDate(calendarDateStart.getTimeInMillis());
                    datePicker.setMaxDate(calendarDateSelect.getTimeInMillis());

                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), departDateListener, departYear, departMonth, departDay);
                }
            }
            case 4: {
                try {
                    Calendar c = Calendar.getInstance();

                    if (editTextString != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                        Date date = simpleDateFormat.parse(editTextString);
                        c.setTime(date);
                    }

                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    c.set(Calendar.HOUR_OF_DAY, hour);

                    // Starts at the arrival time plus five minutes and reports through
                    // departTimeListener.
                    RangeTimePickerDialog mTimePicker = new RangeTimePickerDialog(getActivity(), departTimeListener, hour, minute + 5, false);
                    String arrivalDate = arrivalEditText.getText().toString();
                    String departDate = departureEditText.getText().toString();
                    // The minimum applies only when the departure text equals the arrival text
                    // exactly, checked as the dialog is built, before the departure date picker
                    // shown over it is answered.
                    if (departDate.equals(arrivalDate)) {
                        mTimePicker.setMinTime(hour, minute);
                    }

                    return mTimePicker;
                } catch (Exception e) {
                    return new TimePickerDialog(getActivity(), departTimeListener, hourOfDay, minuteOfHour, false);
                }
            }
            default:
                return null;
        }
    }

    /**
     * A TimePickerDialog that reverts any wheel change outside the range from minHour:minMinute to
     * maxHour:maxMinute, compared in 24-hour terms, and shows the accepted time as its title.
     */
    public class RangeTimePickerDialog extends TimePickerDialog {
        private int minHour = -1;
        private int minMinute = -1;

        /**
         * -1 and 25 lie outside 0-23, so with these defaults every time passes; only setMinTime
         * changes a bound.
         */
        private int maxHour = 25;
        private int maxMinute = 25;

        private int currentHour = 0;
        private int currentMinute = 0;

        private Calendar calendar = Calendar.getInstance();
        private DateFormat dateFormat;

        /**
         * currentHour and currentMinute start at the initial time, so the first out-of-range
         * change reverts to it.
         */
        public RangeTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
            currentHour = hourOfDay;
            currentMinute = minute;

            dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            // Reflection fetches TimePickerDialog's private mTimePicker field and registers this
            // dialog as its change listener; if the field cannot be found or read, the exceptions
            // are swallowed and no range is enforced.
            try {
                Class<?> superclass = getClass().getSuperclass();
                Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
                mTimePickerField.setAccessible(true);
                TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
                mTimePicker.setOnTimeChangedListener(this);
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }

        private void updateTitle(TimePicker timePicker, int hour, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            // Uses the locale's short time format from java.text.DateFormat for the title.
            setTitle(dateFormat.format(calendar.getTime()));
        }

        /**
         * Bounds are compared against the 24-hour hour the picker reports, so callers pass an hour
         * of day from 0 to 23.
         */
        public void setMinTime(int minHour, int minMinute) {
            this.minHour = minHour;
            this.minMinute = minMinute;
        }

        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
            boolean validTime = true;
            // Example: with a minimum of 14:30, moving to 14:20 fails this check and the picker is
            // set back to the last accepted time.
            if (hour < this.minHour || (hour == this.minHour && minute < this.minMinute)) {
                validTime = false;
            }

            if (hour > this.maxHour || (hour == this.maxHour && minute > this.maxMinute)) {
                validTime = false;
            }

            if (validTime) {
                currentHour = hour;
                currentMinute = minute;
            }

            // Resets the picker to the last accepted value, which is the new value when it was
            // valid.
            updateTime(currentHour, currentMinute);
            updateTitle(timePicker, currentHour, currentMinute);
        }
    }

    /**
     * sendGuestInvitation : sends the invitation for a favourite visitor
     */
    public void sendGuestInvitation(final String action, final String token, final String platform, final String visitType, final String visitPurpose, final String arrivalDateTime, final String departDateTime, final String visitorName, final String identityNo, final String vehicleNo, final String totalVisitor) {
        // Starts SendGuestInvitation3Task only with network available and isDeviceCompatible true;
        // otherwise the progress dialog is dismissed and a message dialog shown.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                new SendGuestInvitation3Task(action, token, platform, visitType, visitPurpose, arrivalDateTime, departDateTime, visitorName, identityNo, vehicleNo, totalVisitor).execute();

                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);

            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }
    }

    /**
     * Fills both date-time fields with the same value, the current time with the date from
     * selectedDate or today, so arrival and departure start equal.
     */
    public void setDefaultDateTime() {
        Calendar c = Calendar.getInstance();

        c.add(Calendar.MINUTE, 0);

        // The depart date fields get today's date; the date pickers use them as fallback start
        // dates.
        departYear = c.get(Calendar.YEAR);
        departMonth = c.get(Calendar.MONTH);
        departDay = c.get(Calendar.DAY_OF_MONTH);
        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        minuteOfHour = c.get(Calendar.MINUTE);
        secondOfMinute = c.get(Calendar.SECOND);

        monthText = CommonString.toMonthAbbr(departMonth + 1);

        String timeSet = "";

        // 14 becomes 2 PM and 12 stays 12 PM; earlier hours are marked AM unchanged.
        if (hourOfDay > 12) {
            hourOfDay -= 12;
            timeSet = " PM";
        } else if (hourOfDay == 12) {
            timeSet = " PM";
        } else {
            timeSet = " AM";
        }

        if (fragmentFrom.equalsIgnoreCase("VisitorListingDailyFragment") || fragmentFrom.equalsIgnoreCase("MyCalendarDetails")) {
            // selectedDate is used as text, unchanged, as the date part.
            arrivalEditText.setText(selectedDate + ", " + formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minuteOfHour) + timeSet);
            departureEditText.setText(selectedDate + ", " + formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minuteOfHour) + timeSet);
        } else {
            arrivalEditText.setText(formatTwoDigits(departDay) + "-" + monthText + "-" + formatTwoDigits(departYear) + ", " + formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minuteOfHour) + timeSet);
            departureEditText.setText(formatTwoDigits(departDay) + "-" + monthText + "-" + formatTwoDigits(departYear) + ", " + formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minuteOfHour) + timeSet);
        }
    }

    public void setListeners() {
        // Both touch listeners return false, so the layout's own touch handling still runs after
        // the keyboard is hidden.
        invitationLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        inviteLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Hides the keyboard when either date-time field loses focus.
        arrivalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        departureEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent back stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        arrivalEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time picker is shown first and the date picker second, so the date picker
                // sits on top and is answered first; its listener writes the date with 00:00 AM,
                // and the time listener then keeps that date.
                createPickerDialog(2, null).show();
                createPickerDialog(1, null).show();
            }
        });

        departureEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrival text bounds the departure pickers: it is the minimum date and, for
                // an identical departure text, the minimum time.
                createPickerDialog(4, arrivalEditText.getText().toString()).show();
                createPickerDialog(3, arrivalEditText.getText().toString()).show();
            }
        });

        inviteNeighbourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four buttons differ only in the action passed; both guest buttons pass
                // GUEST.
                proceedInvitation(view, "NEIGHBOUR");
            }
        });

        inviteGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedInvitation(view, "GUEST");
            }
        });

        inviteFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedInvitation(view, "FAV");
            }
        });

        inviteGuest2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedInvitation(view, "GUEST");
            }
        });
    }

    public void setupPurposeSpinner() {
        // Positions 0 to 4 map to FAMILY_FRIEND, CONTRACTOR, DROPOFF, OPENHOUSE and OTHERS in the
        // listener below.
        purposeOptions = new String[5];
        purposeOptions[0] = getResources().getString(R.string.txt_family_friend);
        purposeOptions[1] = getResources().getString(R.string.txt_contractor);
        purposeOptions[2] = getResources().getString(R.string.txt_drop_off_pick_up);
        purposeOptions[3] = getResources().getString(R.string.txt_open_house_party);
        purposeOptions[4] = getResources().getString(R.string.txt_others);

        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection first restores the main button row, except for the
                // favourite-detail source, which uses buttons2Layout, and hides the single guest
                // button.
                if (!fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                    buttonsLayout.setVisibility(View.VISIBLE);
                }
                inviteGuestLayout.setVisibility(View.GONE);

                if (position == 0) {
                    visitPurpose = "FAMILY_FRIEND";
                } else if (position == 1) {
                    // A contractor visit hides the main row and shows the single guest button in
                    // its place.
                    if (!fragmentFrom.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                        buttonsLayout.setVisibility(View.GONE);
                    }
                    inviteGuestLayout.setVisibility(View.VISIBLE);
                    visitPurpose = "CONTRACTOR";
                } else if (position == 2) {
                    visitPurpose = "DROPOFF";
                } else if (position == 3) {
                    visitPurpose = "OPENHOUSE";
                } else if (position == 4) {
                    visitPurpose = "OTHERS";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Rows are always built fresh because null is passed instead of convertView; the list
        // scrollbar is hidden.
        ArrayAdapter<String> purposeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, purposeOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final View view = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };
        purposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(purposeAdapter);
    }

    public void setupVisitTypeSpinner() {
        // Position 0 is the one-time type (ONE, departure hidden) and position 1 the multiple
        // in-and-out type (MULTIPLE, departure shown).
        visitTypeOptions = new String[2];
        visitTypeOptions[0] = getResources().getString(R.string.txt_one_time);
        visitTypeOptions[1] = getResources().getString(R.string.txt_multiple_inout);

        visitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    visitType = "ONE";
                    departureLayout.setVisibility(View.GONE);
                } else if (position == 1) {
                    visitType = "MULTIPLE";
                    departureLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<String> visitTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, visitTypeOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final View view = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };
        visitTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitTypeSpinner.setAdapter(visitTypeAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("MultipleInvitationFragment", "request code: " + requestCode + " resultcode: " + resultCode + " data: " + data);

        // Request code 1 is the share chooser started by shareText.
        if (requestCode == 1) {
            // On RESULT_OK the share dialog is dismissed and the back stack emptied before the
            // listing or calendar replaces this fragment, as the share dialog's close button does.
            if (resultCode == getActivity().RESULT_OK) {
                dialog.dismiss();
                if (favouriteRoot.equalsIgnoreCase("FavouriteVisitor")) {
                    popFragmentBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(com.ixririx.ipjh.R.id.frame_container, fragment).commit();
                } else {
                    Fragment fragment = new MyCalendarFragment();
                    popFragmentBackStack(0);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(com.ixririx.ipjh.R.id.frame_container, fragment).commit();
                }
            } else {
                // Any other result keeps the share dialog open and shows its close row.
                closeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Carries its request values in final fields set by the constructor; they shadow the
     * fragment's fields of the same names, so the request uses exactly what sendGuestInvitation
     * passed.
     */
    private class SendGuestInvitation3Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String platform;
        private final String visitType;
        private final String visitPurpose;
        private final String arrivalDateTime;
        private final String departDateTime;
        private final String visitorName;
        private final String identityNo;
        private final String vehicleNo;
        private final String totalVisitor;

        SendGuestInvitation3Task(String action, String token, String platform, String visitType, String visitPurpose, String arrivalDateTime, String departDateTime, String visitorName, String identityNo, String vehicleNo, String totalVisitor) {
            this.action = action;
            this.token = token;
            this.platform = platform;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.arrivalDateTime = arrivalDateTime;
            this.departDateTime = departDateTime;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = totalVisitor;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Preparing requestParam
            requestParams.put("sRequestType", "POST");
            // Unlike the neighbour and units requests, this one also puts sRequestType POST.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sPlatform", platform);
            requestParams.put("sVisitType", visitType);
            requestParams.put("sVisitPurpose", visitPurpose);
            requestParams.put("sVisitDateTime", arrivalDateTime); // format: dd-MMM-yyyy, hh:mm a
            requestParams.put("sDepartDateTime", departDateTime); // format: dd-MMM-yyyy, hh:mm a
            requestParams.put("sName", visitorName);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("sTotalVisitor", totalVisitor);
            responseMap = webService.invokeProjectService(requestParams);
            // success is taken from the response text as in the other tasks; data is read only
            // when it is true.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject c = dataArray.getJSONObject(0);

                    // qrcode and sharelink of the first data element feed the share dialog; a JSON
                    // error is only logged and leaves them at their previous values.
                    qrCode = c.getString("qrcode");
                    shareLink = c.getString("sharelink");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MultipleInvitationFragment", "Couldn't get any data from the url");
                errorMessage = responseMap.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The share dialog opens only when the fragment is still added and success is true;
            // otherwise this method only dismisses the loading dialog.
            if (isAdded()) {
                if (success) {
                    try {
                        showShareInvitationDialog(visitorName);
                    } catch (Exception e) {
                        Log.e("MultipleInvitationFragment", e.getMessage());
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    // To get unit in ChildUnit
    private class GetUnits2Task extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches every street with its child units into blockStreets and, on success, builds
         * blockStreetAdapter for the neighbour dialog.
         */
        WebService webService = new WebService();
        private final String unitsAction;
        private final String token;

        GetUnits2Task(String unitsAction, String token) {
            this.unitsAction = unitsAction;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Preparing requestParam
            requestParams.put("sAction", unitsAction);
            requestParams.put("sToken", token);
            // The response map needs a success key, and a data key when success is true.
            responseMap = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Each data element gives one blockStreets entry, appended in response order.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);

                        String blockStreet = c.getString("BlockStreet");
                        // getString returns the ChildUnit value as text whether it is a nested
                        // array or a string holding JSON, and new JSONArray then parses either
                        // form.
                        JSONArray childUnits = new JSONArray(c.getString("ChildUnit"));

                        // ChildUnits array are JSONString
                        HashMap<String, String> mapData = new HashMap<String, String>();
                        mapData.put("BlockStreet", blockStreet);
                        mapData.put("ChildUnit", childUnits.toString());

                        blockStreets.add(mapData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MultipleInvitationFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                if (success) {
                    // Position 0 is the placeholder from txt_block_street; street i of the
                    // response goes to position i + 1.
                    List<String> streetData = new ArrayList<>();   // List to pass into ArrayAdapter

                    streetData.add(getResources().getString(R.string.txt_block_street)); // Adds placeholder
                    for (int i = 0; i < dataArray.length(); i++) {
                        streetData.add(String.valueOf(blockStreets.get(i).get("BlockStreet")));
                    }

                    // Hides the placeholder row in the drop-down the same way the unit adapter
                    // does, building every row fresh.
                    blockStreetAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, streetData) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View view;
                            // Hides the placeholder item
                            if (position == 0) {
                                TextView textView = new TextView(getContext());
                                view = textView;
                                textView.setHeight(0);
                                textView.setVisibility(View.GONE);
                            } else {
                                view = super.getDropDownView(position, null, parent);
                            }
                            parent.setVerticalScrollBarEnabled(false);

                            return view;
                        }
                    };
                    // The adapter is only stored here; showNeighbourInviteDialog sets it on its
                    // street spinner when opened.
                    blockStreetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs inside the execute() call made from onCreate, so the loading dialog is up while
            // the fragment's views are created.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
