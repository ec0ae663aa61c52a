/*
 * Lets a user book a walk-in key-collection appointment by choosing a block or street, a unit, a
 * date and a time slot. onCreate reads the session credentials, the cached block list and an
 * optional yyyy-MM-dd "bundle_date" argument. onCreateView wires the views and fills the block
 * spinner, whose preselection cascades through loadUnits into loadResidents to set the owner, and
 * initDate starts GetKeyCollectionSlotTask to turn the web-service slots into radio buttons.
 * Submit checks every choice and runs BookWalkInAppointmentTask, which refreshes listeners by
 * broadcast and closes the screen on success. Both tasks and loadResidents share the
 * requestSucceeded, responseMap and requestParams fields.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.apache.commons.lang3.StringUtils;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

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
 * Selection state lives in fields because spinner, date-picker and radio listeners each set part
 * of it and the submit handler reads all of it together.
 */
public class KeyCollectionBookFragment extends Fragment {

    private TextView ownerNameView;
    private SearchableSpinner blockStreetSpinner, unitNoSpinner;
    private LinearLayout dynamicSlotLayout, noSlotsLayout, buttonViewLayout;
    private RadioGroup slotRadioGroup;
    private RadioButton selectedSlotRadio;
    private ImageButton backButton;
    private EditText dateEdit;
    private Button submitButton;

    private AlertDialog dialog;
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;

    /**
     * Action names sent as the "sAction" request parameter; GetKeyCollectionSlotTask compares its
     * own action with slotAction before parsing slot data.
     */
    private String slotAction = "getKeyCollectionSlot";
    private String bookAction = "bookWalkInKCAppointment";
    /**
     * selectedDate and the date text use the dd-MMM-yyyy pattern with the month upper-cased.
     * selectedResidentId receives the tag of the checked slot radio, and submitBooking sends it as
     * the slot id.
     */
    private String todayDate, selectedBlockStreet, selectedDate, selectedResidentId, selectedPropertyId, ownerUserId, selectedSlotId;
    private String bundleDate, yearText, monthText, dayText;
    private int selectedYear, selectedMonth, selectedDay;
    /**
     * Written by loadResidents and by both background tasks, so it holds whichever of them ran
     * last.
     */
    Boolean requestSucceeded;

    JSONObject slotData;
    /**
     * Raw result of the most recent web-service call, written in doInBackground and read again in
     * onPostExecute.
     */
    HashMap<String, Object> responseMap;

    RequestParams requestParams = new RequestParams();
    /**
     * Session values copied in onCreate and passed as "sToken" with every request.
     */
    private String token = "", userId = "", companyId = "", userType = "";
    Fragment childFragment = null;
    /**
     * Set when at least one resident of the chosen unit has type RESIDENTOWNER; it decides whose
     * id becomes ownerUserId.
     */
    private boolean hasOwner = false;
    /**
     * True until the date picker has been opened once from the argument date.
     */
    private boolean firstDatePick = true;

    /**
     * Holds the last date chosen in the picker; starts at the construction time and seeds the
     * picker when there is no argument date.
     */
    Calendar calendar;

    /**
     * Elapsed-realtime stamp of the last accepted submit tap, used to drop repeated taps.
     */
    private long lastClickTime = 0L;

    /**
     * One entry per blockList item in the same order, so spinner position p maps to index p - 1
     * here.
     */
    ArrayList<HashMap<String,String>> blockStreetItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<>();
    /**
     * Units of the selected block as read from blockList; loadResidents searches it by property
     * id.
     */
    ArrayList<HashMap<String, Object>> unitList = new ArrayList<>();
    /**
     * Spinner rows for the units; the unit listener reads index position - 1 from it.
     */
    ArrayList<HashMap<String, String>> unitItems = new ArrayList<>();
    ArrayList<HashMap<String, Object>> residentsList = new ArrayList<>();
    /**
     * Residents of the matched unit; residentItems holds the same people as spinner-style string
     * maps.
     */
    ArrayList<HashMap<String, Object>> residentList = new ArrayList<>();
    ArrayList<HashMap<String, String>> residentItems = new ArrayList<>();
    /**
     * Slots parsed from the last slot response; addSlotRadios makes one radio per entry.
     */
    ArrayList<HashMap<String, Object>> slotList = new ArrayList<>();

    /**
     * Both lists grow by one entry per slot radio made in addSlotRadios.
     */
    List<String> slotIds = new ArrayList<>();
    List<RadioButton> slotRadios = new ArrayList<>();

    /**
     * Starts the calendar at the current time, so a picker opened without an argument date shows
     * today.
     */
    public KeyCollectionBookFragment() {
        calendar = Calendar.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The login check and all credential reads below depend on the session created next.
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // Reads the stored credentials under the keys token, userid, companyid and usertype.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // Cached block list; each entry carries "blockStreetId", "name" and a "unitList" that
        // loadUnits reads.
        blockList = accountSettingManager.getBlockList(getActivity());

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            Log.d("KeyCollectionBookFragment", "bundle: " + bundle);
            // The argument date needs at least ten characters for the substrings below.
            bundleDate = bundle.getString("bundle_date");
            if (bundleDate != null) {
                // bundle_date is yyyy-MM-dd
                yearText = bundleDate.substring(0, 4);
                monthText = bundleDate.substring(5, 7);
                dayText = bundleDate.substring(8, 10);

                // Leading zeros are stripped before parsing, so a month text of 07 becomes 7 and a
                // day text of 09 becomes 9.
                yearText = StringUtils.stripStart(yearText, "0");
                monthText = StringUtils.stripStart(monthText, "0");
                dayText = StringUtils.stripStart(dayText, "0");

                selectedYear = Integer.parseInt(yearText);
                // The month is stored 1-based as written; the picker code subtracts one for the
                // 0-based DatePicker month.
                selectedMonth = Integer.parseInt(monthText);
                selectedDay = Integer.parseInt(dayText);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up once here and kept in fields for the listeners and tasks.
        View rootView = inflater.inflate(R.layout.fragment_key_collection_book, container, false);

        View toolbarLayout = rootView.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.back_kc_icon);

        TextView toolbarTitleTextView = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        toolbarTitleTextView.setText(getActivity().getResources().getString(R.string.txt_add_booking));

        // The views must be bound before listeners attach to them and before the spinner and date
        // setup use them.
        bindViews(rootView);
        setListeners();
        initBlockStreetSpinner();
        // initDate also starts the first slot request, so slots load as soon as the view is built.
        initDate();

        return rootView;
    }
    /**
     * Shows a modal message chosen by error_type: "unit", "resident" or "deny", and any other
     * value falls back to the no-resident text. The dialog can't be cancelled by back or an
     * outside tap, so only its OK button dismisses it. It is kept in the shared dialog field,
     * which showResultDialog also uses.
     */
    private void showErrorDialog(String error_type) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        Button yesBtn = (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView dialogTv = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView dialogIcon = (ImageView) dialogLayout.findViewById(R.id.img_icon);

        // The custom dialog backgrounds are applied only on API 21 and above; older versions keep
        // the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            yesBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            switch (error_type) {
                case "unit":
                    dialogTv.setText(getResources().getString(R.string.txt_no_unit_found));
                    dialogIcon.setImageResource(R.drawable.icn_error);
                    break;
                case "resident":
                    dialogTv.setText(getResources().getString(R.string.txt_no_resident_found));
                    dialogIcon.setImageResource(R.drawable.icn_error);
                    break;
                case "deny":
                    // The denial text has an "[owner_name]" placeholder that gets the name now
                    // shown in the owner field, or "-" if none was found.
                    String text = getActivity().getResources().getString(R.string.txt_kc_booking_denied);
                    text = text.replace("[owner_name]",ownerNameView.getText().toString());
                    dialogTv.setText(text);
                    dialogIcon.setImageResource(R.drawable.icn_error);
                    break;
                default:
                    dialogTv.setText(getResources().getString(R.string.txt_no_resident_found));
                    dialogIcon.setImageResource(R.drawable.icn_error);
                    break;
            }
        } catch(Exception e) {
            // A failure while setting the text is only logged, and the dialog is still shown.
            Log.e("KeyCollectionBookFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets only the inflated layout's own background show
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Builds the block spinner from blockList: a hint row first, then each block name in list
     * order. Entries are appended to blockStreetItems, which the block listener indexes with
     * position - 1.
     */
    public void initBlockStreetSpinner() {
        String blockStreetId = "";
        String item = "";

        for (int i = 0; i < blockList.size(); i++) {
            HashMap<String, Object> map = blockList.get(i);
            blockStreetId = (String) map.get("blockStreetId");
            item = (String) map.get("name");

            HashMap<String, String> tempMap = new HashMap<>();
            tempMap.put("blockStreetId", blockStreetId);
            tempMap.put("BlockStreet", item);
            blockStreetItems.add(tempMap);
        }

        for (int j = 0; j < blockList.size(); j++) {
            HashMap<String, Object> map = blockList.get(j);
            blockStreetId = (String) map.get("blockStreetId");
        }

        List<String> listSpinner = new ArrayList<>();
        // The hint sits at position 0, so blockStreetItems index i appears at spinner position i +
        // 1.
        listSpinner.add(getResources().getString(R.string.txt_street_block));

        for (int i = 0; i < blockStreetItems.size(); i++) {
            blockStreetId = blockStreetItems.get(i).get("blockStreetId");
            item = blockStreetItems.get(i).get("BlockStreet");
            listSpinner.add(String.valueOf(item));
        }

        // The drop-down replaces the hint row with a zero-height hidden TextView, so the hint
        // can't be chosen from the list. Other rows pass a null convertView to super so a recycled
        // hidden view is never reused as a real row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, listSpinner) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                View mView;
                // Hide the hint entry at position 0 in the drop-down
                if (position == 0) {
                    TextView tv = new TextView(getContext());

                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                // Runs on every row request and turns off the drop-down's vertical scroll bar.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }

        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        blockStreetSpinner.setAdapter(adapter);
        blockStreetSpinner.setTitle(getResources().getString(R.string.txt_street_block));
        // Preselects the first real block, which fires the block listener and so loads units and
        // then residents with no user action.
        blockStreetSpinner.setSelection(1);
    }
    /**
     * Finds the first block whose name equals blockStreet and takes its "unitList". If no name
     * matches, unitList keeps its earlier value. A null unit list shows the "unit" error dialog
     * and leaves the unit spinner empty. Otherwise the units are appended to unitItems, which the
     * block listener empties first.
     */
    public void loadUnits(String blockStreet) {
        String item;

        for (int i = 0; i < blockList.size(); i++) {
            HashMap<String, Object> map = blockList.get(i);
            item = (String) map.get("name");
            if (item.equals(blockStreet)) {
                unitList = (ArrayList<HashMap<String, Object>>) map.get("unitList");
                break;
            }
        }

        Log.d("KeyCollectionBookFragment","unit list full: " + unitList);
        if (unitList != null) {
            for (int i = 0; i < unitList.size(); i++) {
                HashMap<String, Object> map = unitList.get(i);

                String propertyId = (String) map.get("propertyid");
                String unit = (String) map.get("unit");

                HashMap<String, String> tempMap = new HashMap<>();

                tempMap.put("PropertyId", propertyId);
                tempMap.put("UnitNo", unit);

                unitItems.add(tempMap);
            }

            Log.d("KeyCollectionBookFragment", "unit list: " + unitItems);

            List<String> unitSpinner = new ArrayList<>();
            ArrayList<HashMap<String, String>> unitStatus = new ArrayList<>();
            HashMap<String, Object> tempHashStatus = new HashMap<>();

            // The unit hint takes position 0, so unitItems index i is spinner position i + 1, the
            // same scheme as the block spinner.
            unitSpinner.add(getResources().getString(R.string.txt_unit_no));

            for (int i = 0; i < unitItems.size(); i++) {
                String status = unitItems.get(i).get("PropertyId");
                item = unitItems.get(i).get("UnitNo");

                unitSpinner.add(String.valueOf(item));
            }
            // Same hidden-hint drop-down as the block spinner.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, unitSpinner) {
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
                    parent.setVerticalScrollBarEnabled(false);
                    return mView;
                }

            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            unitNoSpinner.setAdapter(adapter);
            unitNoSpinner.setTitle(getResources().getString(R.string.txt_unit_no));
            // Preselecting the first unit fires the unit listener, which loads that unit's
            // residents.
            unitNoSpinner.setSelection(1);


        } else {
            showErrorDialog("unit");
        }

    }

    /**
     * Takes a property id (the unit listener passes selectedPropertyId) and finds the unit with
     * that "propertyid" whose status equals "A" ignoring case. From that unit's "ResidentsList",
     * residentList ends as the "residentList" of its last entry. It then picks the owner: the
     * first RESIDENTOWNER in list order, or else the first resident. No residents sets the owner
     * label to "-", clears ownerUserId and shows the "resident" error dialog.
     */
    public void loadResidents(String selectedUnit) {

        String propertyId = "";

        for (int i = 0; i < unitList.size(); i++) {
            HashMap<String, Object> map = unitList.get(i);

            propertyId = (String) map.get("propertyid");
            String status = (String) map.get("status");

            if (propertyId.equals(selectedUnit) && status.equalsIgnoreCase("A")) {
                residentsList = (ArrayList<HashMap<String, Object>>) map.get("ResidentsList");
                break;
            }

        }

        // A fresh list means a unit with no match or no ResidentsList counts as having no
        // residents.
        residentList = new ArrayList<>();

        if (residentsList != null) {
            for (int k = 0; k < residentsList.size(); k++) {
                HashMap<String, Object> map = residentsList.get(k);
                residentList = (ArrayList<HashMap<String, Object>>) map.get("residentList");
            }
        }

        String residentId = "", resident = "", residentType = "";

        // Empty means failure here, and the result goes into the same requestSucceeded field the
        // tasks use.
        if(residentList.isEmpty()){
            requestSucceeded = false;
            ownerUserId = null;
        }else {
            requestSucceeded = true;
        }

        if (requestSucceeded) {

            for (int i = 0; i < residentList.size(); i++) {

                HashMap<String, Object> map = residentList.get(i);

                residentId = (String) map.get("residentId");
                resident = (String) map.get("residentName");
                residentType = (String) map.get("residentType");

                HashMap<String, String> tempMap = new HashMap<>();

                tempMap.put("UserId", residentId);
                tempMap.put("Name", resident);
                tempMap.put("Type", residentType);

                residentItems.add(tempMap);
            }

        }

        if(requestSucceeded){
            // Cleared before the scan so an owner found for an earlier unit doesn't carry over.
            hasOwner = false;
        }

        if (requestSucceeded) {

            Log.d("KeyCollectionBookFragment",String.valueOf(residentItems));
            List<String> residentSpinner = new ArrayList<>();

            String item;

            residentSpinner.add(getResources().getString(R.string.txt_resident_name));

            for (int i = 0; i < residentItems.size(); i++) {
                residentId = residentItems.get(i).get("UserId");
                item = residentItems.get(i).get("Name");

                residentSpinner.add(String.valueOf(item));

                // The type is compared ignoring case, so "ResidentOwner" also counts as an owner.
                if (residentItems.get(i).get("Type").equalsIgnoreCase("RESIDENTOWNER")) {
                    hasOwner = true;
                }
                Log.d("KeyCollectionBookFragment", "4");

            }

            // ownerUserId is what submitBooking later sends as the resident id of the booking.
            if(hasOwner == true){
                for (int a = 0; a < residentItems.size(); a++) {
                    if (residentItems.get(a).get("Type").equalsIgnoreCase("RESIDENTOWNER")) {
                        ownerNameView.setText(residentItems.get(a).get("Name"));
                        ownerUserId = residentItems.get(a).get("UserId");
                        break;
                    }
                }
            }else {
                // No owner: fall back to the first resident
                ownerNameView.setText(residentItems.get(0).get("Name"));
                // residentItems is non-empty on this path because requestSucceeded was set from a
                // non-empty residentList.
                ownerUserId = residentItems.get(0).get("UserId");
            }

        } else {
            // The "-" label is checked by the submit handler and blocks booking.
            ownerNameView.setText("-");
            showErrorDialog("resident");
        }

    }
    /**
     * Sets the starting date and loads its slots. An argument date is reformatted from yyyy-MM-dd
     * to dd-MMM-yyyy, and one before now is replaced by today. The parsed date is midnight while
     * now includes the time of day, so an argument date equal to today also takes the today branch
     * and gives the same day. Without an argument the current day is used.
     */
    private void initDate(){
        if (bundleDate != null) {
            DateFormat srcDf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            DateFormat finalDf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            // parse the date string into Date object
            Date date = null;
            try {
                date = srcDf.parse(bundleDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date current = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            String todayString = simpleDateFormat.format(current);
            todayDate = todayString;

            // selectedDate is formatted before the past check, which may then overwrite it with
            // todayDate.
            selectedDate = finalDf.format(date);

            if (date.before(current))
                selectedDate = todayDate;

            // Upper-case the month abbreviation, e.g. 05-May-2024 -> 05-MAY-2024
            selectedDate = selectedDate.substring(0, 3)
                    + selectedDate.substring(3, 6).toUpperCase()
                    + selectedDate.substring(6, selectedDate.length());
        }else {
            // With no argument date the current day is used, with the same month upper-casing as
            // the branch above.
            Date current = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            selectedDate = simpleDateFormat.format(current);
            selectedDate = selectedDate.substring(0, 3)
                    + selectedDate.substring(3, 6).toUpperCase()
                    + selectedDate.substring(6, selectedDate.length());
        }

        // The field text is what submitBooking later sends as the booking date, so it keeps this
        // upper-cased form.
        dateEdit.setText(selectedDate);

        Log.d("KeyCollectionBookFragment", "getSelectedPassedDate: " + selectedDate);
        loadKeyCollectionSlots(selectedDate);
    }

    /**
     * Must run before any method that touches these view fields.
     */
    private void bindViews(View rootView) {
        blockStreetSpinner = (SearchableSpinner) rootView.findViewById(R.id.spin_block_street);
        unitNoSpinner = (SearchableSpinner) rootView.findViewById(R.id.spin_unit_no);
        ownerNameView = (TextView) rootView.findViewById(R.id.tv_owner_name);
        dateEdit = (EditText) rootView.findViewById(R.id.edt_date);
        dynamicSlotLayout = (LinearLayout) rootView.findViewById(R.id.ll_dynamic_cb);
        noSlotsLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_slots);
        slotRadioGroup = (RadioGroup) rootView.findViewById(R.id.groupradio);
        buttonViewLayout = (LinearLayout) rootView.findViewById(R.id.button_view);
        submitButton = (Button) rootView.findViewById(R.id.btnSubmit);
    }
    private void setListeners() {

        // Clearing the slot choice before leaving means a reused fragment instance can't submit an
        // old slot.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedResidentId = null;
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        blockStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 is the hidden hint, so only real blocks trigger loading.
                if (position > 0 ) {
                    // Unit and resident state is reset before loadUnits so it appends only the new
                    // block's units. Clearing the unit adapter makes getSelectedItem null, which
                    // the submit handler treats as no unit chosen.
                    unitItems = new ArrayList<>();
                    unitNoSpinner.setAdapter(null);
                    residentItems = new ArrayList<>();
                    // Spinner position maps to list index minus one: position 2 reads
                    // blockStreetItems index 1.
                    selectedBlockStreet = blockStreetItems.get(position-1).get("BlockStreet");
                    loadUnits(selectedBlockStreet);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        unitNoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position > 0 ) {
                    residentItems = new ArrayList<>();
                    // Same minus-one mapping into unitItems, whose entries hold "PropertyId" and
                    // "UnitNo".
                    selectedPropertyId = unitItems.get(position - 1).get("PropertyId");
                    residentsList = new ArrayList<>();
                    loadResidents(selectedPropertyId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The picker's monthOfYear is 0-based like Calendar.MONTH, so it is stored as is. Old slot
        // radios and the slot choice are cleared before the new date's slots load, since their ids
        // belonged to the old date.
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);

                slotRadioGroup.removeAllViews();
                selectedResidentId = null;
                onDateChanged();
            }
        };

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first pick starts from the date passed in the arguments
                if (bundleDate != null && firstDatePick) {
                    // The argument month is 1-based, so an argument month of 7 opens the picker at
                    // month index 6.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                            dateSetListener,
                            selectedYear,
                            selectedMonth - 1,
                            selectedDay);

                    // The minimum is one second before now, which disables earlier days but keeps
                    // today selectable.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                    // Later openings start from calendar, which only changes when a date is set;
                    // if the first picker is cancelled, the next one opens on the
                    // construction-time date.
                    firstDatePick = false;

                } else {

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                            dateSetListener,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE));

                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                }
            }
        });

        // Booking needs a real block and unit, a checked slot (selectedResidentId), an owner id, a
        // property id and an owner label other than "-". A null unit selection is read as the unit
        // hint so it fails the check.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String selectedBlock = blockStreetSpinner.getSelectedItem().toString();
                String selectedUnit = unitNoSpinner.getSelectedItem() == null
                        ? getActivity().getResources().getString(R.string.txt_unit_no)
                        : unitNoSpinner.getSelectedItem().toString();

                if (!selectedBlock.equalsIgnoreCase(getActivity().getResources().getString(R.string.txt_street_block))
                        && !selectedUnit.equalsIgnoreCase(getActivity().getResources().getString(R.string.txt_unit_no))
                        && selectedResidentId != null && ownerUserId != null && selectedPropertyId != null && !ownerNameView.getText().toString().equals("-")) {

                    // Ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    // Only accepted taps are stamped: taps at 5000 ms and 5600 ms elapsed differ
                    // by 600, so the second one returns early.
                    lastClickTime = SystemClock.elapsedRealtime();

                    submitBooking();
                } else {
                    Toast.makeText(getActivity(), "Please select required fill before proceeding", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    /**
     * Shows a success-style message. With result "ALLOW", OK also clears the slot choice and pops
     * this fragment off the back stack; any other result only dismisses. It is non-cancellable and
     * uses the shared dialog field.
     */
    private void showResultDialog(String msg, final String result) {

        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        Button yesBtn = (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView dialogTv = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView dialogIcon = (ImageView) dialogLayout.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            yesBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            dialogIcon.setImageResource(R.drawable.dialog_icon_thick);
            dialogTv.setText(msg);
        } catch (Exception e) {
            Log.e("KeyCollectionBookFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(result.equals("ALLOW")){

                    dialog.dismiss();
                    selectedResidentId = null;
                    getActivity().getSupportFragmentManager().popBackStack();

                }else {
                    dialog.dismiss();
                }

            }
        });
    }
    /**
     * Turns the calendar date into the upper-cased dd-MMM-yyyy field text and reloads slots for
     * it. slotList is cleared first because the slot task appends to it and doesn't empty it.
     */
    private void onDateChanged() {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String newDate = simpleDateFormat.format(calendar.getTime());

        newDate = newDate.substring(0, 3)
                + newDate.substring(3, 6).toUpperCase()
                + newDate.substring(6, newDate.length());

        dateEdit.setText(newDate);

        slotList.clear();

        loadKeyCollectionSlots(simpleDateFormat.format(calendar.getTime()));

    }

    /**
     * Starts the slot request only when CommonUtilities reports both network and device checks
     * passing. Otherwise it dismisses any progress dialog and shows the matching message instead.
     */
    private void loadKeyCollectionSlots(String selectedDate) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                new GetKeyCollectionSlotTask(slotAction, token, selectedDate).execute();
                // The shared CommonUtilities.pendingLogout flag is reset once the request has been
                // started.
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }
    /**
     * Uses the same checks as loadKeyCollectionSlots. The owner id goes out as the resident id and
     * the checked slot's id, kept in selectedResidentId, goes out as the slot id.
     */
    private void submitBooking() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {
                // The date comes from the field text, so it matches whatever initDate or
                // onDateChanged last wrote.
                String bookDate = dateEdit.getText().toString();

                new BookWalkInAppointmentTask(bookAction, token, ownerUserId, selectedPropertyId, bookDate, selectedResidentId).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Adds one radio per slotList entry to slotRadioGroup, tagged with the slot id and labelled
     * with the start time and availability. The group's checked-change listener stores the checked
     * radio's tag in selectedResidentId, which is what makes a slot count as chosen for submit.
     */
    private void addSlotRadios() {

        for (int i = 0; i < slotList.size(); i++) {
            HashMap<String, Object> map = slotList.get(i);
            // selectedSlotId is overwritten on each pass, so after the loop it holds the last
            // slot's id.
            String id = selectedSlotId = (String) map.get("id");
            slotIds.add(id);

            String startTime = (String) map.get("startTime");
            String availableSlot = (String) map.get("availableSlot");
            String tag = (String) map.get("id");

            selectedSlotRadio = new RadioButton(getActivity());
            selectedSlotRadio.setTag(tag);

            slotRadios.add(selectedSlotRadio);

            selectedSlotRadio.setButtonDrawable(getActivity().getResources().getDrawable(R.drawable.checkbox_selector2));
            selectedSlotRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));

            String slotText2;
            // An availability of "0" or any value containing "-" is shown as full. Otherwise "3"
            // gives the start time followed by "(3 " and the slots-available text.
            if (availableSlot.equals("0") || availableSlot.contains("-"))
                slotText2 = startTime + " (" + getActivity().getResources().getString(R.string.txt_action_full) + ")";
            else
                slotText2 = startTime + " (" + availableSlot + " " + getActivity().getResources().getString(R.string.txt_slots_available) + ")";

            selectedSlotRadio.setText(slotText2);

            // Converts 10 dp to pixels with rounding: at density 2.0 it is 10 * 2.0 + 0.5 = 20.5,
            // truncated to 20; at density 1.5 it is 15.
            float scale = getResources().getDisplayMetrics().density;
            int paddingDp = 10;
            int paddingPixel = (int) (paddingDp * scale + 0.5f);
            selectedSlotRadio.setPadding(selectedSlotRadio.getPaddingLeft() + paddingPixel, selectedSlotRadio.getPaddingTop(), selectedSlotRadio.getPaddingRight(), selectedSlotRadio.getPaddingBottom());

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            // Only a top margin is set, which spaces each radio below the one before it.
            params.setMargins(0, (int) getResources().getDimension(R.dimen.common_home_margin_size), 0, 0);
            selectedSlotRadio.setLayoutParams(params);

            slotRadioGroup.addView(selectedSlotRadio);

            slotRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // The radio tag holds the slot id
                    selectedSlotRadio = getActivity().findViewById(checkedId);
                    selectedResidentId = selectedSlotRadio.getTag().toString();
                }
            });

        }
    }

    /**
     * Fetches slots for one date. doInBackground runs off the main thread and fills the shared
     * responseMap, requestSucceeded and slotList. onPostExecute runs on the main thread and shows
     * the radios or the no-slot view. On success it reads the schedule fields and the SLOT array
     * from "data", and a JSON error stops parsing with the slots read so far kept.
     */
    public class GetKeyCollectionSlotTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String date;

        GetKeyCollectionSlotTask(String action, String token, String date) {
            this.action = action;
            this.token = token;
            this.date = date;

        }


        @Override
        protected Void doInBackground(Void... params) {
            // The shared requestParams field is replaced on each call, so earlier parameters don't
            // leak into this request.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sDate", date);

            responseMap = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean is true only for the text "true" ignoring case, so any other
            // "success" value counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("KeyCollectionBookFragment", responseMap.get("error").toString());

            if (requestSucceeded) {
                try {
                    if (action.equals(slotAction)) {
                        slotData = new JSONObject(responseMap.get("data").toString());
                        // getString throws if a key is missing, so a response without these
                        // schedule fields adds no slots.
                        String scheduleId = slotData.getString("scheduleId");
                        String scheduleName = slotData.getString("scheduleName");
                        String startDate = slotData.getString("startDate");
                        String endDate = slotData.getString("endDate");
                        String slot = slotData.getString("SLOT");

                        String slotId = "", startTime ="", endTime = "", availableSlot = "";

                        // SLOT is read as a string and then parsed as a JSON array, so it may come
                        // either as an embedded array or as array text.
                        JSONArray jsonArray = new JSONArray(slot);

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject singleJsonObject = jsonArray.getJSONObject(i);
                            slotId = singleJsonObject.getString("id");
                            startTime = singleJsonObject.getString("startTime");
                            endTime = singleJsonObject.getString("endTime");
                            availableSlot = singleJsonObject.getString("availableSlot");

                            HashMap<String, Object> map = new HashMap<>();
                            map.put("id", slotId);
                            map.put("startTime", startTime);
                            map.put("endTime", endTime);
                            map.put("availableSlot", availableSlot);

                            // Each slot becomes a map with id, startTime, endTime and
                            // availableSlot, which addSlotRadios reads.
                            slotList.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("KeyCollectionBookFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("KeyCollectionBookFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown on the main thread before the request starts and
            // dismissed in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the fragment is no longer attached when the response arrives, nothing is shown
            // and the loading dialog is not dismissed here.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();

                if (requestSucceeded) {
                    try {
                        //setup the result to the UI
                        if (getActivity() != null && slotList != null && slotList.size() > 0) {
                            noSlotsLayout.setVisibility(View.GONE);
                            dynamicSlotLayout.setVisibility(View.VISIBLE);

                            addSlotRadios();
                            submitButton.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        Log.e("KeyCollectionBookFragment", "onPostExecute:  Error:" + e.getMessage());
                    }
                } else {
                    String error = responseMap.get("error").toString();

                    // Only these three error codes switch to the no-slot view and hide submit;
                    // CLOSED_TODAY is matched case-sensitively, the others ignoring case. Other
                    // errors leave the screen unchanged.
                    if (error.equalsIgnoreCase("NO_SLOT_AVAILABLE") ||
                            error.equalsIgnoreCase("NO_SCHEDULE_AVAILABLE") ||
                            error.equals("CLOSED_TODAY")) {
                        dynamicSlotLayout.setVisibility(View.GONE);
                        noSlotsLayout.setVisibility(View.VISIBLE);
                        submitButton.setVisibility(View.GONE);
                    }

                }
            }
        }
    }

    /**
     * Sends one walk-in booking with the resident, property, date and slot ids given at
     * construction. On success it broadcasts a calendar refresh and shows the "ALLOW" result
     * dialog, which closes this screen. Failures show a toast or the denial dialog depending on
     * the error code.
     */
    public class BookWalkInAppointmentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String residentId;
        private final String propertyId;
        private final String date;
        private final String slotId;

        BookWalkInAppointmentTask(String action, String token, String residentId, String propertyId, String date, String slotId) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.date = date;
            this.slotId = slotId;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Like the slot task, it replaces the shared requestParams field before building the
            // request.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iResidentId", residentId);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sDate", date);
            requestParams.put("iSlotId", slotId);

            responseMap = webService.invokeProjectService(requestParams);
            // Overwrites the shared requestSucceeded; onPostExecute reads it on the main thread
            // afterwards.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSucceeded) {
                action.equals(slotAction);
            } else {
                Log.e("KeyCollectionBookFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();

                if (requestSucceeded) {
                    try {
                        //setup the result to the UI
                        if (getActivity() != null) {

                            // Html.fromHtml drops the tags and String.valueOf keeps only the text,
                            // so the dialog shows the title and message as plain text without the
                            // bold or the line break.
                            String contentMsg = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.success) + "</b><br/>" + getResources().getString(R.string.txt_kc_appointment_success)));
                            // Broadcasts the "com.ixririx.ipjh.refresh_calendar" action with
                            // show_progress false so any registered receiver can reload its
                            // calendar.
                            Intent intent = new Intent("com.ixririx.ipjh.refresh_calendar");
                            intent.putExtra("show_progress", false);

                            getActivity().sendBroadcast(intent);

                            // "ALLOW" makes the OK button pop this fragment after the dialog
                            // closes.
                            showResultDialog(contentMsg, "ALLOW");
                        }

                    } catch (Exception e) {
                        Log.e("KeyCollectionBookFragment", "onPostExecute:  Error:" + e.getMessage());
                    }
                } else {

                    if (responseMap.get("error").equals("PENDING_BOOKING_EXIST")
                            || !responseMap.get("error").equals("APPROVED_BOOKING_EXIST")) {

                        Toast.makeText(getActivity(), "The resident owner already have pending booking", Toast.LENGTH_SHORT).show();
                    }else {
                        // The denial dialog puts the name shown in the owner field into its
                        // message.
                        showErrorDialog("deny");
                    }
                }
            }
        }
    }
}
