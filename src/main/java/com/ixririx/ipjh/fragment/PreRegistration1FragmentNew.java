/*
 * Runs the first pre-registration step: the user picks a block or street, then a unit, then
 * searches that unit's residents by name and opens the next step for a chosen resident. When the
 * view is created, a background task loads the blocks and streets with their units into
 * blockStreetList. That list feeds both spinners, and the unit listener turns the chosen unit into
 * selected_property_id and enables the search. The search task sends company id, property id and
 * keyword, then rebuilds the resident list and its adapter on the main thread. Both tasks share
 * the response, success, dataArray and requestParams fields, and a row click hands companyId,
 * propertyId and residentId to PreRegistration2FragmentNew.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class PreRegistration1FragmentNew extends Fragment {

    /**
     * Last web-service result, written by whichever task ran most recently on its background
     * thread and read again in that task's onPostExecute; success and dataArray are shared the
     * same way.
     */
    HashMap<String, Object> response;
    /**
     * Parsed with Boolean.parseBoolean, so only the text "true" in any case counts as success and
     * any other text counts as failure.
     */
    Boolean success;
    JSONArray dataArray;

    /**
     * Recreated on each successful search over residentList; searchResidents relies on it being
     * non-null whenever residentList has entries, which holds because both are filled in the same
     * success branch.
     */
    SimpleAdapter residentAdapter;

    // LogCat tag
    private static final String TAG = "PreRegistration1FragmentNew";
    /**
     * Kept as a field so the OK button listener, attached after show(), can dismiss the no-result
     * dialog.
     */
    private AlertDialog dialog;

    private TextView hostNameTV;
    private ImageButton backBtn;
    private LinearLayout preRegistrationLL;
    private TextView txtBlockStreet;
    private SearchableSpinner blockStreetSpin;
    private SearchableSpinner unitSpin;
    private TextInputLayout inputLayoutResidentName;
    private EditText inputResidentName;
    private ImageButton searchBtn;
    private ListView preRegistrationLV;

    /**
     * Sent as the sAction parameter to pick the server operation for each task.
     */
    private String GET_NEIGHBOURHOOD_UNITS = "getNeighbourhoodUnits";
    private String SEARCH_UNIT_RESIDENTS = "searchUnitResidents";
    /**
     * One instance reused by both tasks; put replaces a key's value and nothing removes keys, so
     * keys set by a search stay in it for later requests.
     */
    RequestParams requestParams = new RequestParams();

    // retrieve session data
    SessionManager sessionManager;

    private String token = "";
    private String userid = "";
    private String companyid = "";
    private String usertype = "";

    /**
     * Each entry holds blockStreetId, blockStreetType, blockStreetName and blockStreetUnit, the
     * last being the raw JSON array text of that block's units; entry k is shown at spinner
     * position k + 1 because position 0 is the hint.
     */
    ArrayList<HashMap<String, String>> blockStreetList = new ArrayList<>();
    /**
     * Backs the resident ListView through residentAdapter and is only changed on the main thread.
     */
    ArrayList<HashMap<String, String>> residentList = new ArrayList<>();

    private String companyId = "";
    private String propertyType = "";

    private String fragment_before = "";
    private String FRAGMENT_FROM = "";

    /**
     * Empty string means no block or street is chosen; set by the block spinner listener.
     */
    private String selected_block_street_id = "";
    /**
     * Empty string means no unit is chosen; sent as iPropertyId by the search and passed on as
     * propertyId when a resident is opened.
     */
    private String selected_property_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve data from session
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Session values are loaded only for a logged-in user; otherwise token, userid, companyid
        // and usertype stay empty strings.
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            userid = user.get("userid");
            companyid = user.get("companyid");
            usertype = user.get("usertype");
        }

        // retrieve data from bundle
        Bundle bundle = getArguments();

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle; the companyId read here is what both web requests send.
        companyId = bundle.getString("companyId");
        propertyType = bundle.getString("propertyType");

        fragment_before = bundle.getString("fragment_before");
        FRAGMENT_FROM = bundle.getString("FRAGMENT_FROM");

        Log.d(TAG, "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_registration1_new, container, false);
        // Views are bound before listeners are attached and before the fetch starts, because
        // setListeners and the task's onPostExecute both use the bound fields.
        bindViews(view);
        setListeners();

        // do unit request to web server
        fetchNeighbourhoodUnits(companyId);

        return view;
    }

    public void bindViews(View view){
        hostNameTV = (TextView) view.findViewById(R.id.tv_host_name);
        backBtn = (ImageButton)view.findViewById(R.id.img_navigate_back);
        preRegistrationLL = view.findViewById(R.id.ll_pre_registration);
        txtBlockStreet = (TextView) view.findViewById(R.id.txt_block_street);
        blockStreetSpin = view.findViewById(R.id.spin_block_street);
        unitSpin = (SearchableSpinner) view.findViewById(R.id.spin_unit_no);
        inputLayoutResidentName = (TextInputLayout)view.findViewById(R.id.input_layout_resident_name);
        inputResidentName = (EditText) view.findViewById(R.id.edt_resident_name);
        searchBtn = (ImageButton)view.findViewById(R.id.img_search);
        preRegistrationLV = (ListView)view.findViewById(R.id.lv_pre_registration);

        hostNameTV.setText(getResources().getString(R.string.txt_pre_registration));

        // Ignoring case, "LANDED" shows txt_block and "HIGHRISE" shows txt_street; a null or empty
        // type shows the combined txt_block_street, and any other value leaves the text set by the
        // layout.
        if(propertyType != null && !propertyType.equalsIgnoreCase("")){
            if(propertyType.equalsIgnoreCase("LANDED")){
                txtBlockStreet.setText(getResources().getString(R.string.txt_block));
            }else if(propertyType.equalsIgnoreCase("HIGHRISE")){
                txtBlockStreet.setText(getResources().getString(R.string.txt_street));
            }
        }else{
            txtBlockStreet.setText(getResources().getString(R.string.txt_block_street));
        }

        // The unit spinner and search start disabled; the block and unit listeners enable them
        // once a real, non-hint item is picked.
        unitSpin.setEnabled(false);
        searchBtn.setEnabled(false);
    }

    // Populate Block/Street spinner
    public void populateBlockStreetSpinner() {

        // Position 0 holds the hint text, so entry k of blockStreetList lands at position k + 1;
        // the selection listeners undo this offset with i - 1.
        List<String> getBlockStreetList = new ArrayList<>();
        getBlockStreetList.add(getResources().getString(R.string.txt_block_street));
        for(int i = 0; i < blockStreetList.size(); i++) {
            String blockStreetName = blockStreetList.get(i).get("blockStreetName");
            getBlockStreetList.add(blockStreetName);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, getBlockStreetList) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView = null;
                // hide the hint item in the drop-down
                if(position == 0){
                    // A zero-height, GONE TextView takes the hint's place, so the hint remains the
                    // closed spinner's text but never appears as a choice.
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                }else {
                    // convertView is dropped and null passed so a recycled zero-height hint view
                    // is never reused for a real item.
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        Log.d(TAG, "getBlockStreetList: " + getBlockStreetList);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockStreetSpin.setAdapter(dataAdapter);
        blockStreetSpin.setTitle(getResources().getString(R.string.txt_block_street));
    }

    // Fetching blockStreet/Unit details from server
    public void fetchNeighbourhoodUnits(String companyId){

        Boolean connected, success;

        // Network availability is checked first, then isDeviceCompatible; either failure dismisses
        // any progress dialog and shows a message instead of starting the task.
        connected = CommonUtilities.isNetworkAvailable(getActivity());

        if(connected){
            success = CommonUtilities.isDeviceCompatible();
            if(success) {
                // Call the Async Task to fetch the data
                new GetNeighbourhoodUnitsTask(GET_NEIGHBOURHOOD_UNITS, companyId).execute();
                // pendingLogout is reset only after the task has been started.
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();

                String terminateMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), terminateMsg, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();

            String noConnectionMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noConnectionMsg, false);
        }
    }

    // Populate Unit spinner
    public void populateUnitSpinner(String selected_block_street_id) {

        // Builds the unit list from every blockStreetList entry whose id equals the selection,
        // ignoring case, parsing its blockStreetUnit JSON array and taking each element's "unit"
        // text. For example, a block whose array has two objects with units A and B yields [hint,
        // A, B], so unit row 2 is array element 1.
        List<String> getUnitList = new ArrayList<>();
        getUnitList.add(getResources().getString(R.string.txt_unit_no));
        for(int i = 0; i < blockStreetList.size(); i++) {
            if(blockStreetList.get(i).get("blockStreetId").equalsIgnoreCase(selected_block_street_id)){
                String blockStreetUnit = blockStreetList.get(i).get("blockStreetUnit");

                try{
                    JSONArray jaunit = new JSONArray(blockStreetUnit);
                    for(int j = 0; j < jaunit.length(); j++){
                        JSONObject jUnit = jaunit.getJSONObject(j);
                        String unit = jUnit.getString("unit");
                        getUnitList.add(unit);
                    }
                }catch (JSONException e) {
                    // A malformed array is only logged, and units added before the error stay in
                    // the list.
                    e.printStackTrace();
                }
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, getUnitList) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView = null;
                // hide the hint item in the drop-down
                if(position == 0){
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                }else {
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        Log.d(TAG, "getUnitList: " + getUnitList);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpin.setAdapter(dataAdapter);
        unitSpin.setTitle(getResources().getString(R.string.txt_unit_no));
    }

    // Task to retrieve neighbourhood units
    private class GetNeighbourhoodUnitsTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new WebService comes with each task, and a fresh task is created for every load.
         */
        WebService webService = new WebService();
        private final String action;
        private final String companyId;

        // Constructor for class
        GetNeighbourhoodUnitsTask(String action, String companyId) {
            this.action = action;
            this.companyId = companyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog shown here is closed through
            // CommonUtilities.dismissProgressDialog in onPostExecute.
            String progressTitle = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), progressTitle);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // preparing params
            requestParams.put("sAction", action);
            // Writes into the fragment's shared requestParams, overwriting the previous value of
            // each key.
            requestParams.put("iCompanyId", companyId);

            // Invoke project service
            response = webService.invokeProjectService(requestParams);

            // Parse web-service result
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // The response map must carry a "success" entry and, on success, a "data" entry; each
            // data element becomes one blockStreetList map, appended without clearing the list
            // beforehand.
            if (success) { // checking server response success
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject blockStreetObj = dataArray.getJSONObject(i);

                        String blockStreetId = blockStreetObj.getString("blockStreetId");
                        String blockStreetType = blockStreetObj.getString("type");
                        String blockStreetName = blockStreetObj.getString("name");
                        // The "Unit" value is kept as raw JSON text and parsed again each time the
                        // unit spinner is filled or a unit is picked.
                        String blockStreetUnit = blockStreetObj.getString("Unit");

                        HashMap<String, String> newList = new HashMap<>();

                        newList.put("blockStreetId", blockStreetId);
                        newList.put("blockStreetType", blockStreetType);
                        newList.put("blockStreetName", blockStreetName);
                        newList.put("blockStreetUnit", blockStreetUnit);

                        blockStreetList.add(newList);
                    }
                } catch (JSONException e) {
                    // A parse error stops at the failing element: entries already added remain and
                    // success stays true, so the spinner still shows them.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else{ // response success false
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // The fragment may have been detached while the request ran, so the UI is touched only
            // when isAdded() holds. The progress dialog is dismissed either way.
            if(isAdded()) {

                // On failure the block spinner is left without an adapter, so no choice can be
                // made and the unit spinner stays disabled.
                if (success) {
                    populateBlockStreetSpinner();
                }
            }
        }
    }

    /**
     * Any view in the window works here, since only its window token is needed to close the soft
     * keyboard.
     */
    public void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
    }

    // Fetching search resident details from server
    public void searchResidents(String companyId, String selected_property_id, String searchKeyword){

        Boolean connected, success;

        // Same checks as fetchNeighbourhoodUnits; on either failure the previous results stay
        // untouched and no request is made.
        connected = CommonUtilities.isNetworkAvailable(getActivity());

        if(connected){
            success = CommonUtilities.isDeviceCompatible();
            if(success) {

                // Old results are cleared before the request, so a failed search leaves an empty
                // list rather than another unit's residents.
                if(residentList.size() > 0) {
                    residentList.clear();
                    residentAdapter.notifyDataSetChanged();
                }

                // Call the Async Task to fetch the data
                new SearchUnitResidentsTask(SEARCH_UNIT_RESIDENTS, companyId, selected_property_id, searchKeyword).execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();

                String terminateMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), terminateMsg, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();

            String noConnectionMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noConnectionMsg, false);
        }
    }

    // Task to search unit residents
    private class SearchUnitResidentsTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String companyId;
        private final String selected_property_id;
        private final String searchKeyword;
        /**
         * Results gather in this task-local list on the background thread and are copied into
         * residentList only in onPostExecute, so the list behind the on-screen adapter is never
         * changed off the main thread.
         */
        private final ArrayList<HashMap<String, String>> results = new ArrayList<>();

        // Constructor for class
        SearchUnitResidentsTask(String action, String companyId, String selected_property_id, String searchKeyword) {
            this.action = action;
            this.companyId = companyId;
            this.selected_property_id = selected_property_id;
            this.searchKeyword = searchKeyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String txtLoadingProgress = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), txtLoadingProgress);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // preparing params
            requestParams.put("sAction", action);
            // Adds iPropertyId and sKeyword to the same shared params used by the unit load.
            requestParams.put("iCompanyId", companyId);
            requestParams.put("iPropertyId", selected_property_id);
            requestParams.put("sKeyword", searchKeyword);

            // Invoke project service
            response = webService.invokeProjectService(requestParams);

            // Parse web-service result
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // Each element needs residentId and residentName; a missing key ends parsing there,
            // keeping the residents read before it.
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject residentObj = dataArray.getJSONObject(i);

                        String residentId = residentObj.getString("residentId");
                        String residentName = residentObj.getString("residentName");

                        HashMap<String, String> newList = new HashMap<>();

                        newList.put("residentId", residentId);
                        newList.put("residentName", residentName);

                        results.add(newList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else{ // response success false
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            if(isAdded()) {

                // A failed call shows the no-result dialog; a successful call with an empty data
                // array instead shows an empty list and no dialog.
                if (success) {

                    residentList.clear();
                    residentList.addAll(results);

                    // A fresh adapter is made for each search, binding each map's residentName to
                    // the row's name view.
                    residentAdapter = new SimpleAdapter(
                            getActivity(), residentList,
                            R.layout.common_list_item, new String[]{"residentName"},
                            new int[]{R.id.name}){

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            View view = super.getView(position, convertView, parent);
                            // Rows alternate by position: even positions (0, 2, ...) get #F3F3F5
                            // and odd ones #D1D2D4, set on every call because recycled rows carry
                            // their previous colour.
                            String listColor = position % 2 == 0 ? "#F3F3F5" : "#D1D2D4";
                            view.setBackgroundColor(Color.parseColor(listColor));
                            return view;
                        }
                    };

                    residentAdapter.notifyDataSetChanged();
                    preRegistrationLV.setAdapter(residentAdapter);
                    preRegistrationLV.setTextFilterEnabled(true);
                    // Any change in scroll state, including the start of a drag, closes the
                    // keyboard.
                    preRegistrationLV.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            hideKeyboard(view);
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    });

                    preRegistrationLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // getItem returns the residentList map at that position, and its
                            // residentId is passed on.
                            String selected_resident_id = (String) ((HashMap) residentAdapter.getItem(position)).get("residentId");

                            Fragment fragment = new PreRegistration2FragmentNew();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                            Bundle bundle = new Bundle();
                            bundle.putString("companyId", PreRegistration1FragmentNew.this.companyId);
                            // selected_property_id is read from the fragment field at the moment
                            // the row is tapped.
                            bundle.putString("propertyId", PreRegistration1FragmentNew.this.selected_property_id);
                            bundle.putString("residentId", selected_resident_id);

                            fragment.setArguments(bundle);

                            // Using add plus hide rather than replace keeps this fragment's view
                            // with its spinner choices and results; popping the back stack entry
                            // shows it again.
                            fragmentManager.beginTransaction()
                                    .add(R.id.frame_container, fragment)
                                    .hide(PreRegistration1FragmentNew.this)
                                    .addToBackStack("PreRegistration1FragmentNew")
                                    .commit();
                        }
                    });
                } else {
                    showNoResultDialog();
                }
            }
        }
    }

    private void showNoResultDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Builds the no-result dialog from the dialog_common layout instead of the standard alert
        // views.
        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(true);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The custom drawables are applied only on API 21 and above; older versions keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure while setting the icon or text is logged, and the dialog is still shown.
        try
        {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_no_result_found));

        }catch(Exception ex){
            Log.e(TAG, "" + ex.getMessage());
        }

        dialog = alertDialogBuilder.create();
        // The window background is made transparent so only the layout's own drawable frames the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
    }

    public void setListeners(){

        preRegistrationLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard only when the layout itself holds focus; returning false
                // leaves the touch event for other handling.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        inputResidentName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Closes the keyboard as soon as the name field loses focus.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top entry of the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                View focusView = null;
                boolean cancel = false;

                // Reset errors
                inputResidentName.setError(null);

                String searchKeyword = inputResidentName.getText().toString();

                Log.d(TAG, "inputsearch: " + searchKeyword);

                // Validation
                if (TextUtils.isEmpty(searchKeyword)) {
                    inputResidentName.setError(getString(R.string.error_field_required));
                    focusView = inputResidentName;
                    cancel = true;
                }

                // On a validation error focus moves to the name field; otherwise the search runs.
                // The property id is not checked here because the unit listener enables the search
                // button only when a unit row is picked.
                if (cancel){
                    // There was an error
                    focusView.requestFocus();
                } else {
                    // search resident with keyword
                    searchResidents(companyId, selected_property_id, searchKeyword);
                }
            }
        });

        blockStreetSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Position i maps to blockStreetList.get(i - 1): picking the third row (i = 2)
                // reads entry 1. The hint at 0 clears the block id and disables the unit spinner,
                // but leaves the search button as the unit listener last set it.
                if(i > 0){

                    selected_block_street_id = blockStreetList.get(i - 1).get("blockStreetId");
                    Log.d(TAG, "selected_block_street_id: " + selected_block_street_id);

                    // The old unit adapter is removed before the new list is built for the chosen
                    // block.
                    unitSpin.setAdapter(null);
                    unitSpin.setEnabled(true);
                    populateUnitSpinner(selected_block_street_id);

                }else{
                    selected_block_street_id= "";
                    unitSpin.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        unitSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Both spinners carry a hint at 0, so the unit is found at two offsets: block row
                // posS reads blockStreetList.get(posS - 1), and unit row i reads element i - 1 of
                // that block's array. For example, block row 2 and unit row 3 give entry 1 and
                // element 2, whose "propertyid" becomes selected_property_id.
                if(i > 0){
                    String blockStreetUnit = "";
                    JSONArray jaunit = null;
                    JSONObject jsonObj = null;
                    int posS = blockStreetSpin.getSelectedItemPosition();
                    int posU = i;

                    blockStreetUnit = blockStreetList.get(posS - 1).get("blockStreetUnit");
                    try {
                        jaunit = new JSONArray(blockStreetUnit);
                        Log.d(TAG, "jaunit: " + jaunit);
                        jsonObj = jaunit.getJSONObject(posU - 1);
                        selected_property_id = jsonObj.getString("propertyid");
                    } catch (JSONException e) {
                        // On a JSON error selected_property_id keeps its previous value, and the
                        // search is still enabled below.
                        Log.d(TAG, "json error: " + e.getMessage());
                    }

                    Log.d(TAG, "selected_property_id: " + selected_property_id);

                    searchBtn.setEnabled(true);
                    inputResidentName.setEnabled(true);
                }else{
                    // Choosing the hint clears the property id, disables the search and name
                    // input, and clears any error on the name field.
                    selected_property_id = "";
                    searchBtn.setEnabled(false);
                    inputResidentName.setEnabled(false);
                    inputResidentName.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
    }
}
