/*
 * Lets the user pick a block or street and then a unit for one company, type a residence name,
 * search the server for matching residents, and open the next pre-registration screen for the
 * chosen resident. onCreate reads the fragment arguments and the session, then starts loading the
 * block/street list. Choosing a block/street loads that block's units, and the Search button
 * checks all three inputs before it runs the search. Each of the three AsyncTasks sends one shared
 * RequestParams, writes the shared response, success and dataArray fields in the background, and
 * fills a spinner or the result list in onPostExecute. A cancelled task opens a retry dialog whose
 * action string picks which load to run again.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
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

public class PreRegistration1Fragment extends Fragment {

    /**
     * Values sent as "sAction" to the project service, one per task type: block/street list, units
     * of a block/street, and resident search.
     */
    private String blockStreetAction = "getBlockStreet";
    private String unitsAction = "getUnitsByBlockStreet";
    private String searchAction = "getSearchUnit";

    private EditText residenceNameInput;
    private Button cancelButton;
    private Button searchButton;
    private Spinner blockStreetSpinner;
    private Spinner unitNoSpinner;
    private ListView resultList;
    private LinearLayout rootLayout;
    /**
     * Raw reply of the most recent service call; the three tasks share it, so whichever task
     * finished its background step last owns it.
     */
    HashMap<String, Object> response;
    private TextView propertyTypeLabel;
    /**
     * Boxed flag written in each task's doInBackground and read in the same task's onPostExecute;
     * it stays null until the first task has run its background step.
     */
    Boolean success;
    /**
     * Parsed "data" array of the latest reply; onPostExecute uses its length to decide how many
     * entries of blockStreets or units to copy into a spinner.
     */
    JSONArray dataArray;
    SimpleAdapter searchAdapter;

    String companyName;
    String companyId;

    SessionManager session;

    /**
     * Set both by the block/street spinner listener, before units load, and again by performSearch
     * from the spinner's text.
     */
    private String selectedBlockStreet;
    /**
     * Text of the chosen unit spinner entry, set only by performSearch, and later forwarded as
     * VISIT_UNIT_NO rather than any value from the result row.
     */
    private String selectedUnitNo;
    private String residenceName;

    /**
     * These four are filled from the tapped search row and passed to the next fragment.
     */
    private String selectedPropertyId;
    private String selectedUnitBlock;
    private String selectedUnitLevel;
    private String selectedStreet;

    private String propertyType;
    private String userId = "";
    /**
     * Stays null when no session is logged in, and is then sent that way as "iCompanyUserId" by
     * the unit load.
     */
    private String companyUserId = null;

    private String previousFragment = "";

    /**
     * Holds whichever dialog was built last, the retry dialog or the no-result dialog, so its
     * button listeners dismiss that one.
     */
    private AlertDialog retryDialog;

    /**
     * One parameter object is reused by every task, so keys put by one request stay in it for the
     * next unless that request puts the same key again.
     */
    RequestParams request = new RequestParams();

    /**
     * Entry i backs spinner position i + 1, because position 0 of the spinner is the placeholder
     * label.
     */
    ArrayList<HashMap<String, String>> blockStreets = new ArrayList<>();
    /**
     * Filled by GetUnits and laid out the same way as blockStreets, entry i backing unit spinner
     * position i + 1.
     */
    ArrayList<HashMap<String, String>> units = new ArrayList<>();
    /**
     * Backing list of the result adapter; performSearch clears it before each search so rows from
     * the last search don't carry over.
     */
    ArrayList<HashMap<String,String>> searchResults = new ArrayList<>();


    /**
     * Builds a two-button dialog for a timed-out request, where Retry reruns the request named by
     * action and Cancel closes the dialog, for a load also leaving this screen.
     */
    private void showRetryDialog(final String action) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnCancel = (Button) view.findViewById(R.id.btn_negative);
        Button btnRetry = (Button) view.findViewById(R.id.btn_positive);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView)view.findViewById(R.id.img_icon);

        // The rounded dialog and button drawables are applied only on Lollipop and later; older
        // versions keep the layout's default backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnRetry.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // A failed resource lookup is only logged, so the dialog still shows with whatever text
        // the layout holds.
        try {
            btnCancel.setText(getResources().getString(R.string.txt_action_cancel));
            btnRetry.setText(getResources().getString(R.string.txt_action_ok));
            tvMsg.setText(getResources().getString(R.string.txt_request_time_out));
            imgIcon.setImageResource(R.drawable.icn_pjh_logo);
        } catch(Exception e) {
            Log.e("SearchVisitUnit", "" + e.getMessage());
        }

        retryDialog = builder.create();
        // A transparent window lets the layout's own background drawable give the dialog its
        // outline.
        retryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        retryDialog.show();

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryDialog.dismiss();

                // Action strings map to the task that failed: "UNIT" to the unit load, "STREET" to
                // the block/street load, "SEARCH" to a new search with the current inputs.
                if (action.equals("UNIT")) {
                    loadUnits();
                } else if (action.equals("STREET")) {
                    loadBlockStreets();
                } else if (action.equals("SEARCH")) {
                    performSearch("Search");
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryDialog.dismiss();
                // Without the block or unit list the screen can't be used, so cancelling a failed
                // load goes back; cancelling a failed search keeps the user here to change the
                // inputs.
                if (action.equals("UNIT") || action.equals("STREET")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the logged-in user id from the session
        session = new SessionManager(getActivity());
        // The user id is only read for a logged-in session; otherwise userId stays "" and
        // companyUserId stays null.
        if (session.isLoggedIn()) {
            session.requireLogin();
            HashMap<String, String> user = session.getUserDetails();
            companyUserId = userId = user.get("userid");
        }

        // The fragment must be created with arguments holding these keys, and
        // VISIT_COMPANY_PROPERTY_TYPE must be non-null because bindViews and GetBlockStreet call
        // equalsIgnoreCase on it.
        Bundle b = getArguments();

        companyId = b.getString("VISIT_COMPANY_ID");
        companyName = b.getString("VISIT_COMPANY_NAME");
        propertyType = b.getString("VISIT_COMPANY_PROPERTY_TYPE");
        previousFragment = b.getString("fragment_before");

        // The block/street request starts here, before onCreateView, and its onPostExecute fills
        // blockStreetSpinner, which bindViews assigns.
        loadBlockStreets();
    }

    /**
     * Shows a one-button alert when a search reply reports failure; its OK button only closes it.
     */
    public void showNoResultDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView)view.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_no_result));
        } catch(Exception e) {
            // Unlike the retry dialog, the message is logged directly, so a null exception message
            // goes to Log.e as is.
            Log.e("SearchVisitUnit", e.getMessage());
        }

        retryDialog = builder.create();
        retryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        retryDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_pre_registration1, container, false);

        // Views must be bound before setListeners, which attaches handlers to those same fields.
        bindViews(view);

        setListeners();
        return view;
    }

    // Search with bind parameters
    public void performSearch(String buttonName) {

        // Only the "Search" label triggers a search; the Search button and the retry dialog both
        // pass it.
        if (buttonName.equals("Search")) {
            try {
                View focusView = null;

                // Closes the soft keyboard from whichever view has focus, if one does, before the
                // search starts.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Old rows and the list's adapter are dropped at once, so a failed or empty search
                // shows an empty list.
                searchResults.clear();
                resultList.setAdapter(null);

                // Store the entered values.
                residenceName = residenceNameInput.getText().toString();
                boolean cancel = false;

                // Position 0 is the placeholder label, so it counts as no choice.
                if (blockStreetSpinner.getSelectedItemPosition() == 0) {
                    focusView = blockStreetSpinner;
                    cancel = true;
                } else {
                    selectedBlockStreet = blockStreetSpinner.getSelectedItem().toString();
                }

                if (unitNoSpinner.getSelectedItemPosition() == 0) {
                    focusView = unitNoSpinner;
                    cancel = true;
                } else {
                    selectedUnitNo = unitNoSpinner.getSelectedItem().toString();
                }

                if (TextUtils.isEmpty(residenceName)) {
                    focusView = residenceNameInput;
                    cancel = true;
                }

                // Checks run in the order block/street, unit, name, so focusView ends at the last
                // missing field; with all three missing, focus goes to the name box.
                if (cancel) {
                    // A required field is missing; focus the last field found with an error.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                } else {
                    // The network check runs first, then CommonUtilities.isDeviceCompatible; each
                    // failure closes any progress dialog and shows its own message instead of
                    // starting the task.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            searchVisitUnit getSearch = new searchVisitUnit(searchAction, companyId, selectedBlockStreet, selectedUnitNo, residenceName);
                            getSearch.execute();

                            // The flag is reset once the task has been handed to execute.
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
            } catch (Exception e) {
                Log.e("SearchVisitUnit", "Error : Fail to search unit -->" + e);
            }
        }
    }

    /**
     * Finds every view this screen uses and sets the label and prompt that depend on the property
     * type.
     */
    public void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        searchButton = (Button)view.findViewById(R.id.btn_search);
        blockStreetSpinner = (Spinner)view.findViewById(R.id.spin_block_street);
        unitNoSpinner = (Spinner)view.findViewById(R.id.spin_unit_no);
        residenceNameInput = (EditText)view.findViewById(R.id.edt_residence_name);
        resultList = (ListView)view.findViewById(R.id.listView);

        // Unit dropdown stays disabled until a block/street is chosen
        unitNoSpinner.setEnabled(false);

        propertyTypeLabel = (TextView)view.findViewById(R.id.tv_company_property_type);
        // A "LANDED" property type, compared without case, is labelled by street; every other
        // value is labelled by block.
        if (propertyType.equalsIgnoreCase("LANDED")) {
            propertyTypeLabel.setText(getResources().getString(R.string.txt_street));
            blockStreetSpinner.setPrompt(getResources().getString(R.string.txt_street));
        } else {
            propertyTypeLabel.setText(getResources().getString(R.string.txt_block));
            blockStreetSpinner.setPrompt(getResources().getString(R.string.txt_block));
        }
    }

    // Get Building/Street List from database
    public void loadBlockStreets() {
        // Same checks as the search; the no-network branch passes true to showMessageDialog while
        // the incompatible-device branch passes false.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                GetBlockStreet getBlockStreet = new GetBlockStreet(blockStreetAction, companyId);
                getBlockStreet.execute();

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

    // Get Units List from database
    public void loadUnits() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Uses selectedBlockStreet, which the block/street spinner listener sets just
                // before calling this method.
                GetUnits getUnits = new GetUnits(unitsAction, companyId, selectedBlockStreet, companyUserId);
                getUnits.execute();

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

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Every touch listener here returns false, so the touch still reaches the view's normal
     * handling after the keyboard is hidden.
     */
    public void setListeners() {
        //Hide keyboard after click on non-EditText
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        //Hide keyboard after click on non-EditText
        resultList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        //Hide keyboard after click on non-EditText
        residenceNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is closed only when the name box loses focus, not when it gains it.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        blockStreetSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        unitNoSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Cancel
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Search
        searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                        performSearch("Search");
                } catch (Exception e) {
                    Log.e("SearchVisitUnit", "Error : Fail to search -->" + e);
                }
            }
        });

        blockStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder at position 0 is ignored; for items [label, "A", "B"], choosing
                // position 2 reads blockStreets index 1, which is "B".
                if (position > 0) {
                    selectedBlockStreet = blockStreets.get(position - 1).get("BlockStreet");

                    // Clearing units keeps its indexes aligned with the next reply, since GetUnits
                    // appends and its onPostExecute reads units by the new reply's index.
                    units.clear();
                    unitNoSpinner.setAdapter(null);

                    unitNoSpinner.setClickable(true);
                    unitNoSpinner.setEnabled(true);

                    // Each real block/street choice starts a new unit request, so changing the
                    // block also replaces the unit choices.
                    loadUnits();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        unitNoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // Get All Building/Street List
    private class GetBlockStreet extends AsyncTask<Void, Void, Void> {
        /**
         * Loads the block/street names for companyId into blockStreets and shows them in
         * blockStreetSpinner behind a placeholder label.
         */
        WebService webService = new WebService();
        private final String action;
        private final String companyId;
        /**
         * Kept so onPreExecute can hand this task to CommonUtilities.startTaskTimeout.
         */
        private GetBlockStreet self;

        GetBlockStreet(String action, String companyId) {
            this.action = action;
            this.companyId = companyId;
            self = this;
        }
        // Before calling the API endpoint, set the parameters.
        @Override
        protected Void doInBackground(Void... voids) {
            // Writes into the shared request before the call; the action and company id are the
            // only keys this task sets.
            request.put("sAction", action);
            request.put("iCompanyId", companyId);

            response = webService.invokeProjectService(request);

            // Boolean.parseBoolean is true only for the text "true", in any case, so any other
            // "success" value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // Results land in the shared dataArray, and onPostExecute uses its length. A
                    // JSON error midway leaves a partly filled list and sets success to false.
                    dataArray = new JSONArray(response.get("data").toString());

                    // Each element must have a "BlockStreet" string; a missing key throws
                    // JSONException and ends the loop.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);

                        String blockStreet = c.getString("BlockStreet");

                        HashMap<String, String> blockStreetMap = new HashMap<>();

                        blockStreetMap.put("BlockStreet", blockStreet);

                        blockStreets.add(blockStreetMap);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchVisitUnit", "Fail to catch json data. ");
                    success = false;
                }
            } else {
                Log.e("SearchVisitUnit", "Couldn't get any data from the url");
            }

            return null;
        }


        // After executing the code in the thread
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The progress dialog and the timer are cleared whether or not the call succeeded.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.cancelTaskTimer();

            // On failure the spinner keeps whatever adapter it had, and no message is shown here.
            if (success) {
                List<String> items = new ArrayList<>();
                if (propertyType.equalsIgnoreCase("LANDED")) {
                    items.add(getResources().getString(R.string.txt_street));
                } else {
                    items.add(getResources().getString(R.string.txt_block));
                }

                // Reads blockStreets[0 .. n-1] for a reply of n elements, so the list must hold
                // this reply's entries from index 0.
                for (int i = 0; i < dataArray.length(); i++) {
                    String blockStreetName = blockStreets.get(i).get("BlockStreet");
                    items.add(String.valueOf(blockStreetName));
                }
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, items){
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {

                        View mView;
                        // The placeholder stays selectable as the spinner's start state but is
                        // drawn as a zero-height, gone view in the drop-down, so the user can't
                        // pick it from the list.
                        if (position == 0) {
                            // Hide the placeholder entry in the drop down
                            TextView tv = new TextView(getContext());
                            mView = tv;
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                        } else {
                            // Passing null instead of convertView stops a recycled zero-height
                            // placeholder view from being reused for a real entry.
                            mView = super.getDropDownView(position, null, parent);
                        }
                        // Turns off the vertical scrollbar of the drop-down list each time a row
                        // is built.
                        parent.setVerticalScrollBarEnabled(false);
                        return mView;
                    }
                };

                // The drop down view
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                blockStreetSpinner.setAdapter(arrayAdapter);

            }
        }

        /**
         * Runs when the task is cancelled; it closes the progress dialog and offers to retry the
         * "STREET" load.
         */
        @Override
        protected void onCancelled() {
            Log.d("SearchVisitUnit", "cancelled");
            CommonUtilities.dismissProgressDialog();
            showRetryDialog("STREET");
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog opens and the task is passed to the timeout helper before the
            // background work starts; onPostExecute cancels that timer.
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            CommonUtilities.startTaskTimeout(self);
        }
    }

    // Get All Units List
    private class GetUnits extends AsyncTask<Void, Void, Void> {
        /**
         * Loads the units of one block/street into units and shows their numbers in unitNoSpinner
         * behind a placeholder label.
         */
        WebService webService = new WebService();
        private final String action;
        private final String companyId;
        private final String blockStreet;
        private final String companyUserId;
        private GetUnits self;

        GetUnits(String action, String companyId, String blockStreet, String companyUserId) {
            this.action = action;
            this.companyId = companyId;
            this.blockStreet = blockStreet;
            this.companyUserId = companyUserId;
            self = this;
        }
        // Before calling the API endpoint, set the parameters.
        @Override
        protected Void doInBackground(Void... voids) {
            // Adds the block/street and company user id to the shared request; companyUserId may
            // be null when no session is logged in.
            request.put("sAction", action);
            request.put("iCompanyId", companyId);
            request.put("sBlockStreet", blockStreet);
            request.put("iCompanyUserId", companyUserId);

            response = webService.invokeProjectService(request);

            // Same success rule as the block/street load: only "true", in any case, passes.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {

                    dataArray = new JSONArray(response.get("data").toString());

                    // Each element must have "PropertyId" and "UnitNo"; a missing key throws and
                    // leaves units partly filled with success false.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);

                        String unitId = c.getString("PropertyId");
                        String unitNo = c.getString("UnitNo");

                        HashMap<String, String> unitMap = new HashMap<>();

                        unitMap.put("PropertyId", unitId);
                        unitMap.put("UnitNo", unitNo);

                        units.add(unitMap);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchVisitUnit", "Fail to catch json data. ");
                    success = false;
                }
            } else {
                Log.e("SearchVisitUnit", "Couldn't get any data from the url");
            }

            return null;
        }

        // After executing the code in the thread
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissal and timer cancel come before the result check so a failed reply doesn't
            // leave the progress dialog open.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.cancelTaskTimer();

            if (success) {
                List<String> items = new ArrayList<>();
                // Position 0 is the unit placeholder, which performSearch treats as no unit
                // chosen.
                items.add(getResources().getString(R.string.txt_unit_no_));

                // For a reply of three units, items becomes [label, unit 0, unit 1, unit 2], so
                // spinner position k shows units[k - 1].
                for (int i = 0; i < dataArray.length(); i++) {
                    String unitName = units.get(i).get("UnitNo");
                    items.add(String.valueOf(unitName));
                }

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, items){
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {

                        View mView;
                        // Same placeholder hiding as the block/street spinner.
                        if (position == 0) {
                            // Hide the placeholder entry in the drop down
                            TextView tv = new TextView(getContext());
                            mView = tv;
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                        } else {
                            mView = super.getDropDownView(position, null, parent);
                        }
                        parent.setVerticalScrollBarEnabled(false);
                        return mView;
                    }
                };

                // The drop down view
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Only the unit numbers are shown; the PropertyId kept in units is not used by the
                // search.
                unitNoSpinner.setAdapter(arrayAdapter);

            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled unit load offers to rerun loadUnits with the current
            // selectedBlockStreet.
            CommonUtilities.dismissProgressDialog();
            showRetryDialog("UNIT");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same start-up as the other tasks: loading dialog first, then the timeout helper for
            // this task.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            CommonUtilities.startTaskTimeout(self);
        }
    }

    // Search unit after click search button
    private class searchVisitUnit extends AsyncTask<Void, Void, Void> {
        /**
         * Searches for residents matching block/street, unit and owner name, and lists them by
         * name in resultList.
         */
        WebService webService = new WebService();
        private final String action;
        private final String companyId;
        private final String blockStreet;
        private final String unitNo;
        private final String ownerName;
        private searchVisitUnit self;

        searchVisitUnit(String action, String companyId, String blockStreet, String unitNo, String ownerName) {
            this.action = action;
            this.companyId = companyId;
            this.blockStreet = blockStreet;
            this.unitNo = unitNo;
            this.ownerName = ownerName;
            self = this;
        }
        // Before calling the API endpoint, set the parameters.
        @Override
        protected Void doInBackground(Void... voids) {
            // These five keys, together with any left from earlier requests, are what the search
            // sends.
            request.put("sAction", action);
            request.put("iCompanyId", companyId);
            request.put("sBlockStreet", blockStreet);
            request.put("sUnitNo", unitNo);
            request.put("sOwnerName", ownerName);

            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {

                    // Each row must hold all seven keys below; org.json's getString returns the
                    // text "null" for a JSON null, which the item click handles later.
                    dataArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);

                        String userId = c.getString("UserId");
                        String name = c.getString("Name");
                        String email = c.getString("Email");
                        String propertyId = c.getString("PropertyId");
                        String unitBlock = c.getString("UnitBlock");
                        String unitLevel = c.getString("UnitLevel");
                        String street = c.getString("Street");

                        HashMap<String, String> map = new HashMap<>();

                        map.put("UserId", userId);
                        map.put("Name", name);
                        map.put("Email", email);
                        map.put("PropertyId", propertyId);
                        map.put("UnitBlock", unitBlock);
                        map.put("UnitLevel", unitLevel);
                        map.put("Street", street);

                        searchResults.add(map);
                    }
                } catch (JSONException e) {
                    // Here a JSON error is only logged and success is left as it was, so rows
                    // parsed before the error still appear in the list.
                    e.printStackTrace();
                    Log.d("SearchVisitUnit", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchVisitUnit", "Couldn't get any data from the url");
            }

            return null;

        }

        // After executing the code in the thread
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Progress and timer are cleared before the rows are shown.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.cancelTaskTimer();

            // A reply with success true but no rows gives an empty list; the no-result dialog
            // appears only when success is false.
            if(success)
                {
                // Each row shows only the "Name" value in R.id.name; the other keys ride along in
                // the map for the item click.
                searchAdapter = new SimpleAdapter(getActivity(), searchResults,
                        R.layout.common_list_item, new String[]{"Name"},
                        new int[]{R.id.name}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Get the current item from ListView
                        View view = super.getView(position,convertView,parent);
                        // Even positions get the first color and odd positions the second, so rows
                        // alternate from the top.
                        if(position %2 == 0)
                        {
                            // Set a background color for ListView regular row/item
                            view.setBackgroundColor(Color.parseColor("#F3F3F5"));
                        }
                        else
                        {
                            // Set the background color for alternate row/item
                            view.setBackgroundColor(Color.parseColor("#D1D2D4"));
                        }
                        return view;
                    }
                };

                // The adapter is new and not attached yet; setAdapter right after makes the list
                // read searchResults.
                searchAdapter.notifyDataSetChanged();
                resultList.setAdapter(searchAdapter);

                // Turns on type-to-filter for the list.
                resultList.setTextFilterEnabled(true);

                // Hide the keyboard when scrolling after search unit
                resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }

                    // Any change in scroll state, including the start of a fling, hides the
                    // keyboard.
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        hideKeyboard(absListView);
                    }
                });

                // Redirect to pre-registration page
                resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // getItem returns the map stored in searchResults at that position.
                        HashMap<String, String> map = (HashMap<String, String>) searchAdapter.getItem(position);
                        String userId = map.get("UserId");
                        String visitPersonName = map.get("Name");
                        String visitPersonEmail = map.get("Email");
                        selectedPropertyId = map.get("PropertyId");
                        selectedUnitBlock = map.get("UnitBlock");
                        selectedUnitLevel = map.get("UnitLevel");
                        selectedStreet = map.get("Street");

                        // Block, level and street that came back as JSON null arrive as the text
                        // "null" and become empty strings for the next screen.
                        if (selectedUnitLevel.equals("null")) {
                            selectedUnitLevel = "";
                        }
                        if (selectedUnitBlock.equals("null")) {
                            selectedUnitBlock = "";
                        }
                        if (selectedStreet.equals("null")) {
                            selectedStreet = "";
                        }

                        // Carries the resident, the company and the unit to the next step in one
                        // arguments Bundle.
                        Fragment fragment = new PreRegistration2Fragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("VISIT_PERSON_ID", userId);
                        bundle.putString("VISIT_PERSON_NAME", visitPersonName);
                        bundle.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                        bundle.putString("VISIT_COMPANY_ID", companyId);
                        bundle.putString("VISIT_COMPANY_NAME", companyName);
                        bundle.putString("VISIT_UNIT_ID", selectedPropertyId);
                        // The unit number comes from the spinner choice made at search time, not
                        // from the tapped row.
                        bundle.putString("VISIT_UNIT_NO", selectedUnitNo);
                        bundle.putString("VISIT_BLOCK", selectedUnitBlock);
                        bundle.putString("VISIT_LEVEL", selectedUnitLevel);
                        bundle.putString("VISIT_STREET", selectedStreet);
                        fragment.setArguments(bundle);
                        // The next fragment is added on top and this one hidden rather than
                        // replaced, so Back shows this screen again with its inputs and results.
                        fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(PreRegistration1Fragment.this).addToBackStack("VisitorPreRegistration").commit();
                    }
                });
                } else {
                    // Shown when the reply's success is not "true", so it covers both no match and
                    // a failed call.
                    showNoResultDialog();
                }
            }

        @Override
        protected void onCancelled() {
            // A cancelled search offers to rerun performSearch with whatever inputs are on screen
            // when Retry is pressed.
            CommonUtilities.dismissProgressDialog();
            showRetryDialog("SEARCH");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same start-up as the load tasks: loading dialog, then the timeout helper, before the
            // request is sent.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            CommonUtilities.startTaskTimeout(self);
        }
        }
}
