/*
 * Collects the first page of a new defect report: which block and unit it is for, whether the
 * reporter is the owner, and whether it concerns the reporter's unit or a common area. Session
 * values and the cached block-details JSON are read in onCreate; onCreateView binds views,
 * attaches listeners, then fills the spinners. For owner or staff users the block and unit
 * spinners list only active units that allow defects and have a RESIDENTOWNER resident; other
 * users get their own unit, fixed from the session. The shared flags isOwner and isCommonArea are
 * set by both the location spinner and the toggle buttons. The Next button checks these flags and
 * the inputs, then passes the chosen ids and values in a Bundle to DefectReportAddItemFragment.
 */
package com.ixririx.ipjh.fragment;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.entity.BlockStreet;
import com.ixririx.ipjh.entity.Resident;
import com.ixririx.ipjh.entity.UnitProperty;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportAddFragment extends Fragment {
    /**
     * Session values start as empty strings and stay empty when no user is logged in, so later
     * equalsIgnoreCase and split calls still have a non-null receiver.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String unitId = "";
    private String unitNo = "";
    private String userName = "";

    SessionManager sessionManager;
    private AccountSettingManager accountSettings;

    private TextView toolbarTitle;
    private ImageButton backButton;
    private ScrollView scrollView;
    private LinearLayout reportLayout;
    private SearchableSpinner blockStreetSpinner;
    private SearchableSpinner unitNoSpinner;
    private Button ownerButton;
    private Button nonOwnerButton;
    private Spinner relationshipSpinner;
    private LinearLayout myUnitButtonLayout;
    private LinearLayout commonAreaButtonLayout;
    private SearchableSpinner locationSpinner;
    private LinearLayout specifyLocationLayout;
    private ImageView myUnitIcon;
    private ImageView commonAreaIcon;
    private TextView myUnitText;
    private TextView commonAreaText;
    private LinearLayout unitDetailsLayout;
    private EditText locationRemarkInput;
    private TextInputLayout locationRemarkLayout;
    private EditText personalNameInput;
    private TextInputLayout personalNameLayout;
    private EditText ownerNameInput;
    private TextInputLayout ownerNameLayout;
    private Button nextButton;

    private LinearLayout personalNameContainer;
    private LinearLayout relationshipContainer;

    /**
     * Display strings for the relationship and location spinners, built when the view is created;
     * spinner positions index straight into them.
     */
    private String relationshipItems[] = null;
    private String locationItems[] = null;

    /**
     * Every block parsed from the cached JSON, before any filtering.
     */
    private ArrayList<BlockStreet> blockStreets = new ArrayList<>();
    /**
     * Blocks with at least one qualifying unit, in their original order; the block spinner's
     * position minus one indexes into this list.
     */
    private ArrayList<BlockStreet> filteredBlockStreets = new ArrayList<>();
    /**
     * Qualifying units per block, keyed by block id, in the same order the unit spinner lists
     * them, so a unit spinner position minus one indexes into the value list.
     */
    private HashMap<String , ArrayList<UnitProperty>> unitPropertiesByBlock = new HashMap<>();

    private String fragmentFrom = "";
    private String fragmentFromRoot = "";

    /**
     * Selections passed on by the Next button; empty string means nothing is chosen yet.
     */
    private String selectedBlockStreetId = "";
    private String selectedPropertyId = "";
    private String selectedResidentId = "";
    /**
     * Stays empty until the relationship spinner reports a position from 1 to 4.
     */
    private String ownerRelationship = "";
    /**
     * True while the owner toggle is active; the non-owner toggle clears it and shows the name and
     * relationship inputs.
     */
    private boolean isOwner = true;
    /**
     * True means the my-unit choice is active (location sent as MYUNIT); false means the
     * common-area choice with a required remark (location sent as PUBLIC).
     */
    private boolean isCommonArea = true;

    private String blockDetailsJson = "";

    /**
     * Decides which path every method takes: owner and staff users pick from filtered lists, while
     * anyone else is locked to the unit in their session.
     */
    private boolean isOwnerOrStaff = false;

    /**
     * Filled only for non-owner users, from the session unit number split on a comma.
     */
    private String blockStreetLabel = "";
    private String unitLabel = "";

    public DefectReportAddFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the logged-in user's details; without a login every session field keeps its empty
        // default, and userType "" sends the fragment down the non-owner path.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        if(sessionManager.isLoggedIn()){
            sessionManager.requireLogin();
            HashMap<String, String> hm = sessionManager.getUserDetails();
            token = hm.get("token");
            userId = hm.get("userid");
            companyId = hm.get("companyid");
            userType = hm.get("usertype");
            unitId = hm.get("unitid");
            unitNo = hm.get("unitno");
            userName = hm.get("username");
            Log.d("DefectReportAddFragment", "hm user: "+userId);
        }
        // fragment_from_root is passed on to the next fragment so the flow can be traced back to
        // where it started.
        Bundle bundle = getArguments();
        if(bundle !=null){
            fragmentFrom = bundle.getString("fragment_from");
            fragmentFromRoot = bundle.getString("fragment_from_root");
        }

        // The block details are read once here as a raw JSON string and parsed later in
        // loadBlockStreets.
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        blockDetailsJson = accountSettings.getBlockDetails();

        Log.d("DefectReportAddFragment", "bundle: "+bundle);

        // Owner and staff users match case-insensitively; any other user type, including an empty
        // one, is treated as a regular resident.
        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            isOwnerOrStaff = true;
        }
        else {
            isOwnerOrStaff = false;

            // unit number is stored as "unit,block street"
            try{
                // For "12-34,Block 5 Main St" this gives unitLabel "12-34" and blockStreetLabel
                // "Block 5 Main St". A value with no comma throws ArrayIndexOutOfBounds on
                // address[1]; the empty catch leaves blockStreetLabel as "" while unitLabel keeps
                // the text before the comma.
                String[] address = unitNo.split(",");
                unitLabel = address[0];
                blockStreetLabel = address[1];
            }
            catch(Exception e){

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views must be bound before listeners are attached and before the spinners are filled,
        // since every later step reads these fields.
        View view = inflater.inflate(R.layout.fragment_defect_report_add,container,false);

        bindViews(view);

        // setListeners also calls loadBlockStreets at its end, so the block spinner is filled only
        // after its selection listener exists and its programmatic selections trigger the
        // listener.
        setListeners();

        // The location spinner is set up after the listeners, so its setSelection(1) triggers the
        // location listener and sets isCommonArea to true with the specify-location section
        // hidden.
        setupLocationSpinner();
        setupRelationshipSpinner();

        return view;
    }

    /**
     * Assigns every view field from the inflated layout; each one is used without a null check
     * afterwards, so a missing id in the layout fails later in setListeners or setup.
     */
    public void bindViews(View view){
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        scrollView = view.findViewById(R.id.sv_defect_report);
        reportLayout = view.findViewById(R.id.ll_defect_report);
        blockStreetSpinner = view.findViewById(R.id.spin_block_street);
        unitNoSpinner = view.findViewById(R.id.spin_unit_no);
        ownerButton = view.findViewById(R.id.btn_owner);
        nonOwnerButton = view.findViewById(R.id.btn_non_owner);

        personalNameContainer = view.findViewById(R.id.ll_personal_name);
        personalNameInput = view.findViewById(R.id.edt_personal_name);
        personalNameLayout = view.findViewById(R.id.til_personal_name);

        relationshipContainer = view.findViewById(R.id.ll_relationship);
        relationshipSpinner = view.findViewById(R.id.spin_relationship);
        myUnitButtonLayout = view.findViewById(R.id.ll_my_unit);
        commonAreaButtonLayout = view.findViewById(R.id.ll_common_area);
        locationSpinner = view.findViewById(R.id.spin_location);
        specifyLocationLayout = view.findViewById(R.id.ll_specify_location);
        myUnitIcon = view.findViewById(R.id.iv_my_unit);
        commonAreaIcon = view.findViewById(R.id.iv_common_area);
        myUnitText = view.findViewById(R.id.tv_my_unit);
        commonAreaText = view.findViewById(R.id.tv_common_area);
        locationRemarkInput = view.findViewById(R.id.edt_location_remark);
        locationRemarkLayout = view.findViewById(R.id.til_location_remark);
        unitDetailsLayout = view.findViewById(R.id.ll_unit_details);
        ownerNameInput = view.findViewById(R.id.edt_owner_name);
        ownerNameLayout = view.findViewById(R.id.til_owner_name);
        nextButton = view.findViewById(R.id.btn_next);

        toolbarTitle.setText(getResources().getString(R.string.txt_new_report));
        // The unit spinner stays disabled until a block is chosen; for non-owner users it is never
        // enabled again.
        unitNoSpinner.setEnabled(false);

        // Hints are upper-cased here at runtime, so the string resources can keep normal case.
        ownerNameLayout.setHint(getResources().getString(R.string.txt_owner_name).toUpperCase());
        personalNameLayout.setHint(getResources().getString(R.string.txt_your_name).toUpperCase());
        locationRemarkLayout.setHint(getResources().getString(R.string.txt_specify_location).toUpperCase());
    }

    /**
     * Owner and staff users get two passes. The first keeps each block with at least one
     * qualifying unit. The second stores each kept block's qualifying units under its id. A
     * qualifying unit has status "A", allows defects and has at least one RESIDENTOWNER resident.
     * Non-owner users skip parsing and get a single fixed entry.
     */
    public void loadBlockStreets(){
        if (isOwnerOrStaff) {
            Log.d("DefectReportAddFragment", "blockdetails: " + blockDetailsJson);
            try {
                // A parse error here or in any BlockStreet constructor jumps to the catch below,
                // so populateBlockStreetSpinner is never called and the block spinner keeps no
                // adapter.
                JSONArray blockDetails = new JSONArray(blockDetailsJson);
                for (int i = 0; i < blockDetails.length(); i++) {
                    JSONObject jsonResponse = blockDetails.getJSONObject(i);

                    BlockStreet bs = new BlockStreet(jsonResponse);
                    blockStreets.add(bs);
                }
                Log.d("DefectReportAddFragment", "blockstreetlist: " + blockStreets);

                // For each block, units are scanned only until the first qualifying one, so each
                // block is added at most once.
                for (int i = 0; i < blockStreets.size(); i++) {
                    ArrayList<UnitProperty> unitList = new ArrayList<>(blockStreets.get(i).getUnits());
                    if (unitList.size() > 0) {
                        for (int j = 0; j < unitList.size(); j++) {
                            // unit is valid and active
                            if (unitList.get(j).getStatus().equalsIgnoreCase("A") && unitList.get(j).isAllowDefect()) {
                                ArrayList<Resident> residentList = new ArrayList<>(unitList.get(j).getResidents());
                                if (residentList.size() > 0) {
                                    for (int k = 0; k < residentList.size(); k++) {
                                        // add the block street to filtered block street list if only there is at least one resident who is owner
                                        if (residentList.get(k).getResidentType().equalsIgnoreCase("RESIDENTOWNER")) {
                                            filteredBlockStreets.add(blockStreets.get(i));
                                            break;
                                        }
                                    }
                                }
                                // Stops scanning the remaining units once this block has been
                                // added, which prevents duplicate entries in filteredBlockStreets.
                                if (filteredBlockStreets.contains(blockStreets.get(i))) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // The qualifying rule repeats the first pass and populateUnitNoSpinner. For units
                // [U1 status "I", U2 "A" with allow-defect and an owner, U3 "A" without
                // allow-defect] only U2 is stored, so unit spinner position 1 maps to index 0,
                // which is U2.
                for (int i=0; i<filteredBlockStreets.size(); i++) {
                    ArrayList<UnitProperty> unitList = new ArrayList<>(filteredBlockStreets.get(i).getUnits());
                    ArrayList<UnitProperty> unitListFiltered = new ArrayList<>();
                    if (unitList.size() > 0) {
                        for (int j = 0; j < unitList.size(); j++) {
                            // unit is valid and active
                            if (unitList.get(j).getStatus().equalsIgnoreCase("A") && unitList.get(j).isAllowDefect()) {
                                ArrayList<Resident> residentList = new ArrayList<>(unitList.get(j).getResidents());
                                if (residentList.size() > 0) {
                                    for (int k = 0; k < residentList.size(); k++) {
                                        // add the unit to filtered unit list if only there is at least one resident who is owner
                                        if (residentList.get(k).getResidentType().equalsIgnoreCase("RESIDENTOWNER")) {
                                            // Same object as unitList.get(j), since unitList is a
                                            // copy of getUnits() in the same order.
                                            unitListFiltered.add(filteredBlockStreets.get(i).getUnits().get(j));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    unitPropertiesByBlock.put(filteredBlockStreets.get(i).getId(), unitListFiltered);
                }
                Log.d("DefectReportAddFragment", "filteredblockstreetlist: " + filteredBlockStreets);
                Log.d("DefectReportAddFragment", "filteredunitpropertylist: " + unitPropertiesByBlock);

                populateBlockStreetSpinner();
            } catch (JSONException e) {
                Log.d("DefectReportAddFragment", "json error: " + e.getMessage());
            }
        }
        else {
            // Non-owner users get a list of prompt plus their own block; selecting position 1
            // triggers the block listener, which fills the unit spinner with their unit.
            populateBlockStreetSpinner();
            blockStreetSpinner.setSelection(1);
        }
    }

    /**
     * Position 0 is always the "please select" prompt, so selected positions are one ahead of list
     * indexes. Each filtered block has at least one qualifying unit, so the size check never drops
     * a block and spinner positions stay aligned with filteredBlockStreets.
     */
    public void populateBlockStreetSpinner(){
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.txt_please_select));

        if (isOwnerOrStaff) {
            for (int i =0; i < filteredBlockStreets.size(); i++) {
                String item = filteredBlockStreets.get(i).getName();
                if (filteredBlockStreets.get(i).getUnits().size() > 0) {
                    list.add(item);
                }
            }
        }
        else {
            list.add(blockStreetLabel);
            // Non-owner users cannot change the block; it is fixed from the session.
            blockStreetSpinner.setEnabled(false);
        }
        Log.d("DefectReportAddFragment", "block list: "+list);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_with_front_change, list){

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View v;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        blockStreetSpinner.setAdapter(adapter);
        blockStreetSpinner.setTitle(getResources().getString(R.string.txt_block_street));
    }

    /**
     * which is an index into filteredBlockStreets (already shifted by the caller) and is read only
     * on the owner or staff path. The list is built with the same qualifying rule as
     * loadBlockStreets, so its order matches unitPropertiesByBlock.
     */
    public void populateUnitNoSpinner(int which){
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.txt_please_select));

        if (isOwnerOrStaff) {
            for (int i = 0; i < filteredBlockStreets.get(which).getUnits().size(); i++) {
                if (filteredBlockStreets.get(which).getUnits().get(i).getStatus().equalsIgnoreCase("A") && filteredBlockStreets.get(which).getUnits().get(i).isAllowDefect()) {
                    String item = filteredBlockStreets.get(which).getUnits().get(i).getUnit();
                    ArrayList<Resident> residentList = new ArrayList<>(filteredBlockStreets.get(which).getUnits().get(i).getResidents());
                    if (residentList.size() > 0) {
                        for (int j = 0; j < residentList.size(); j++) {
                            // add the unit to filtered unit list if only there is at least one resident who is owner
                            if (residentList.get(j).getResidentType().equalsIgnoreCase("RESIDENTOWNER")) {
                                list.add(item);
                                break;
                            }
                        }
                    }
                }
            }
        }
        else {
            list.add(unitLabel);
        }
        // The list always holds at least the prompt, so the size test always passes and owner or
        // staff users always get an enabled unit spinner here.
        if (list.size() > 0 && isOwnerOrStaff) {
            unitNoSpinner.setEnabled(true);
        }
        Log.d("DefectReportAddFragment", "unit list: "+list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_with_front_change, list){

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View v;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        unitNoSpinner.setAdapter(adapter);
        unitNoSpinner.setTitle(getResources().getString(R.string.txt_unit_no));

        // Non-owner users have exactly one unit, so it is selected automatically; the unit
        // listener then fills the property and resident ids from the session.
        if (!isOwnerOrStaff) {
            unitNoSpinner.setSelection(1);
        }
    }

    /**
     * Hides the soft keyboard for whichever window holds the given view; the view only supplies
     * the window token.
     */
    public void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setListeners(){
        // Touches on the scroll area or the form background dismiss the keyboard when that view
        // has focus; returning false lets scrolling and clicks carry on normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()){
                    hideKeyboard(view);
                }
                return false;
            }
        });

        reportLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()){
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Each text input closes the keyboard when it loses focus, so moving to a spinner or
        // button does not leave it open.
        ownerNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        personalNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        locationRemarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment's own back-stack entry, returning to whichever fragment added
                // it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    isCommonArea = false;

                    specifyLocationLayout.setVisibility(View.VISIBLE);
                    if (isOwnerOrStaff) {
                        unitDetailsLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    isCommonArea = true;

                    specifyLocationLayout.setVisibility(View.GONE);
                    if (isOwnerOrStaff) {
                        unitDetailsLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        blockStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i > 0){

                    if (isOwnerOrStaff) {
                        i = i - 1;
                        selectedBlockStreetId = filteredBlockStreets.get(i).getId();

                        Log.d("DefectReportAddFragment", "selected_block_street_id: " + selectedBlockStreetId);

                        unitNoSpinner.setAdapter(null);
                    }

                    populateUnitNoSpinner(i);

                }else {
                    selectedBlockStreetId = "";

                    unitNoSpinner.setAdapter(null);
                    unitNoSpinner.setEnabled(false);

                    selectedPropertyId = "";

                    ownerNameInput.setText("");
                    ownerNameInput.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        unitNoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i > 0){
                    i = i - 1;

                    if (isOwnerOrStaff) {
                        // Block position minus one matches the index used when the unit list was
                        // built, because both spinners share the prompt offset.
                        int blockstreetidposition = blockStreetSpinner.getSelectedItemPosition() - 1;

                        Log.d("DefectReportAddFragment", "blockstreetidposition: " + blockstreetidposition);

                        ArrayList<UnitProperty> unitList = new ArrayList<>(unitPropertiesByBlock.get(filteredBlockStreets.get(blockstreetidposition).getId()));

                        // Loops to the single index equal to i; a unit with no RESIDENTOWNER keeps
                        // the previously chosen resident id.
                        for (int j = 0; j < unitList.size(); j++) {
                            if (j == i) {
                                selectedPropertyId = unitList.get(j).getPropertyId();
                                Log.d("DefectReportAddFragment", "selected_property_id: " + selectedPropertyId);

                                // display selected unit owner name
                                ArrayList<Resident> residentList = new ArrayList<>(unitList.get(j).getResidents());
                                if (residentList.size() > 0) {
                                    for (int k = 0; k < residentList.size(); k++) {
                                        //  display owner name if only there is at least one resident who is owner
                                        if (residentList.get(k).getResidentType().equalsIgnoreCase("RESIDENTOWNER")) {
                                            selectedResidentId = residentList.get(k).getResidentId();
                                            Log.d("DefectReportAddFragment", "selected_resident_id: " + selectedResidentId);

                                            ownerNameInput.setText(residentList.get(k).getResidentName());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Non-owner users always report against their own session unit and user.
                        selectedPropertyId = unitId;
                        ownerNameInput.setText(userName);
                        selectedResidentId = userId;
                    }
                }else {
                    selectedPropertyId = "";

                    ownerNameInput.setText("");
                    ownerNameInput.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i==1){
                    ownerRelationship = "FAMILY";
                } else if (i==2) {
                    ownerRelationship = "RELATIVE";

                } else if (i==3) {
                    ownerRelationship = "FRIEND";

                } else if (i==4) {
                    ownerRelationship = "TENANT";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ownerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Only acts when switching from non-owner, so repeated taps do nothing; the name
                // and relationship inputs are hidden but keep their text.
                if (!isOwner) {
                    ownerButton.setBackgroundResource(R.drawable.button_blue_square2);
                    nonOwnerButton.setBackgroundResource(R.drawable.button_grey_square2);

                    personalNameContainer.setVisibility(View.GONE);
                    relationshipContainer.setVisibility(View.GONE);

                    isOwner = true;
                }
            }
        });

        nonOwnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the name and relationship inputs that the Next button requires for
                // non-owners.
                if (isOwner) {
                    ownerButton.setBackgroundResource(R.drawable.button_grey_square2);
                    nonOwnerButton.setBackgroundResource(R.drawable.button_blue_square2);

                    personalNameContainer.setVisibility(View.VISIBLE);
                    relationshipContainer.setVisibility(View.VISIBLE);

                    isOwner = false;
                }
            }
        });

        myUnitButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // These toggles write the same isCommonArea flag as the location spinner, with the
                // same meaning: the my-unit button sets it to true and hides the remark input; the
                // common-area button sets it to false and shows it.
                if (!isCommonArea) {
                    myUnitButtonLayout.setBackgroundResource(R.drawable.button_blue_square2);
                    commonAreaButtonLayout.setBackgroundResource(R.drawable.button_border_grey3);

                    myUnitIcon.setImageResource(R.drawable.icn_my_unit_white);
                    commonAreaIcon.setImageResource(R.drawable.icn_location_grey2);

                    myUnitText.setTextColor(getResources().getColor(R.color.white));
                    commonAreaText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));

                    specifyLocationLayout.setVisibility(View.GONE);

                    isCommonArea = true;
                }
            }
        });

        commonAreaButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCommonArea) {
                    myUnitButtonLayout.setBackgroundResource(R.drawable.button_border_grey3);
                    commonAreaButtonLayout.setBackgroundResource(R.drawable.button_blue_square2);

                    myUnitIcon.setImageResource(R.drawable.icn_my_unit_grey);
                    commonAreaIcon.setImageResource(R.drawable.icn_location_white);

                    myUnitText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    commonAreaText.setTextColor(getResources().getColor(R.color.white));

                    specifyLocationLayout.setVisibility(View.VISIBLE);

                    isCommonArea = false;
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                View focusView = null;
                boolean cancel = false;
                String message = "";

                personalNameInput.setError(null);
                locationRemarkInput.setError(null);

                // This text goes out as personal_name and is the non-owner's own name, not the
                // read-only owner name shown above it.
                String ownerName = personalNameInput.getText().toString();
                String locationRemark = locationRemarkInput.getText().toString();

                String ownerType = "OWNER";

                int blockStreetPosition = blockStreetSpinner.getSelectedItemPosition();
                int unitNoPosition = unitNoSpinner.getSelectedItemPosition();
                int relationshipPosition = relationshipSpinner.getSelectedItemPosition();

                // For example, a staff user choosing common area skips the block and unit checks
                // and only needs a remark; a resident choosing my unit as owner needs only the
                // block and unit positions, both preset to 1.
                if (isCommonArea || !isOwnerOrStaff) {
                    if (blockStreetPosition == 0) {
                        focusView = blockStreetSpinner;
                        message = getResources().getString(R.string.txt_please_select_block_street);
                        cancel = true;
                    } else if (unitNoPosition == 0) {
                        focusView = unitNoSpinner;
                        message = getResources().getString(R.string.txt_please_select_unit);
                        cancel = true;
                    }
                    else {
                        if (!isOwner) {
                            ownerType = "NONOWNER";
                            if (TextUtils.isEmpty(ownerName)) {
                                // Field errors leave message empty, so the failure is shown inline
                                // on the field instead of as a toast.
                                message = "";
                                personalNameInput.setError(getString(R.string.txt_please_insert_name));
                                focusView = personalNameInput;
                                cancel = true;
                            } else if (relationshipPosition == 0) {
                                focusView = relationshipSpinner;
                                message = getResources().getString(R.string.txt_please_select_relationship);
                                cancel = true;
                            } else {
                                if (!isCommonArea && TextUtils.isEmpty(locationRemark)) {
                                    locationRemarkInput.setError(getResources().getString(R.string.txt_please_specify_location));
                                    focusView = locationRemarkInput;
                                    cancel = true;
                                }
                            }
                        }
                        else {
                            if (!isCommonArea && TextUtils.isEmpty(locationRemark)) {
                                locationRemarkInput.setError(getResources().getString(R.string.txt_please_specify_location));
                                focusView = locationRemarkInput;
                                cancel = true;
                            }
                        }
                    }
                }
                else {
                    if (TextUtils.isEmpty(locationRemark)) {
                        locationRemarkInput.setError(getResources().getString(R.string.txt_please_specify_location));
                        focusView = locationRemarkInput;
                        cancel = true;
                    }
                }

                // Proceeds only when no check failed; message is empty whenever cancel is false,
                // so both conditions describe the same state.
                if (cancel == false && message.isEmpty()) {
                    String location;
                    // PUBLIC carries the typed remark; MYUNIT sends an empty remark even if one
                    // was typed before switching.
                    if (!isCommonArea) {
                        location = "PUBLIC";
                    } else {
                        location = "MYUNIT";
                        locationRemark = "";
                    }

                    DefectReportAddItemFragment defectReportAddItemFragment = new DefectReportAddItemFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DefectReportAddFragment");
                    bundle.putString("fragment_from_root", fragmentFromRoot);
                    bundle.putString("property_id", selectedPropertyId);
                    bundle.putString("resident_id", selectedResidentId);
                    bundle.putString("owner_type", ownerType);
                    bundle.putString("personal_name", ownerName);
                    bundle.putString("owner_relationship", ownerRelationship);
                    bundle.putString("report_location", location);
                    bundle.putString("location_remark", locationRemark);

                    defectReportAddItemFragment.setArguments(bundle);
                    // The next fragment is added on top and this one is hidden, not replaced, so
                    // popping the back stack shows this form again with its selections intact.
                    fm.beginTransaction().add(R.id.frame_container, defectReportAddItemFragment).hide(DefectReportAddFragment.this).addToBackStack("DefectReportAddFragment").commit();
                }
                else {
                    // Errors with a message take focus from touch and show a toast; inline errors
                    // only request focus so the field's error text is shown.
                    if (focusView != null) {
                        if (message.isEmpty()) {
                            focusView.requestFocus();
                        } else {
                            focusView.requestFocusFromTouch();
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // Runs last so that every selection listener above is already attached when the block
        // spinner gets its adapter and its automatic selection.
        loadBlockStreets();
    }

    /**
     * Index 0 is common area and index 1 is my unit, matching the location listener's branches.
     * The default selection is my unit.
     */
    public void setupLocationSpinner(){
        locationItems = new String[2];
        locationItems[0] = getResources().getString(R.string.txt_common_area);
        locationItems[1] = getResources().getString(R.string.txt_my_unit);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_with_front_change, locationItems) {
            @Override
            public View getDropDownView(int position, View convertView,@NonNull ViewGroup parent) {
                View v;
                // Both positions (common area and my unit) are real choices, so no row is hidden.
                v = super.getDropDownView(position, null, parent);

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);
        locationSpinner.setSelection(1);

        // For regular residents, a common-area setting of "ADMIN" locks the spinner on my unit,
        // because the selection above was applied before it was disabled.
        if (!isOwnerOrStaff) {
            if (accountSettings.getAllowSubmitCommonArea().equalsIgnoreCase("ADMIN")) {
                locationSpinner.setEnabled(false);
            }
        }
    }

    /**
     * Index order here fixes the codes the relationship listener assigns: 1 FAMILY, 2 RELATIVE, 3
     * FRIEND, 4 TENANT.
     */
    public void setupRelationshipSpinner(){
        relationshipItems = new String[5];
        relationshipItems[0] = getResources().getString(R.string.txt_please_select);
        relationshipItems[1] = getResources().getString(R.string.txt_family);
        relationshipItems[2] = getResources().getString(R.string.txt_relative);
        relationshipItems[3] = getResources().getString(R.string.txt_friend);
        relationshipItems[4] = getResources().getString(R.string.txt_tenant);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_with_front_change, relationshipItems) {
            @Override
            public View getDropDownView(int position, View convertView,@NonNull ViewGroup parent) {
                View v;
                // As with the block and unit spinners, the prompt row is hidden in the dropdown,
                // so a relationship has to be chosen before the non-owner check passes.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(adapter);
    }
}
