/*
 * Shows the residents of the logged-in user's unit and lets a user with the OWNER role switch the
 * unit's occupancy between owner, rental and vacant. onCreate reads the token and unit data from
 * the session. onCreateView and pull-to-refresh then start GetMyUnitInfo, which fetches unit and
 * resident data on a background thread. On the UI thread it fills residentList, moves the spinner
 * to the server's status, and enables the spinner only for the OWNER role. A user change in the
 * spinner starts UpdtUnitStatus, after a confirm dialog when the new status is vacant. Both tasks
 * share the fragment's request parameters, response fields, success flag and progress dialog, and
 * a counter plus two flags separate programmatic spinner selections from user ones.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.MyUnitAdapter;
import com.ixririx.ipjh.utils.CommonString;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MyUnitResidentsListFragment extends Fragment {

    private MyUnitAdapter residentAdapter;
    private LinearLayout loadingLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ListView residentListView;
    private TextView unitNoView, hostNameView;
    private ImageView addResidentButton;
    private ImageView backButton;
    private AlertDialog confirmDialog;
    /**
     * One progress dialog used by both tasks: each task's onPreExecute shows it and its
     * onPostExecute dismisses it.
     */
    ProgressDialog pDialog;
    private Spinner occupancySpinner;

    Fragment currentFragment = null;
    /**
     * Holds the response's data array as parsed by GetMyUnitInfo on its background thread.
     */
    JSONArray dataArray;
    /**
     * Written by whichever task ran last, from its background thread.
     */
    HashMap<String, Object> responseMap;

    /**
     * Set from the response's success value with Boolean.parseBoolean, so any value other than a
     * case-insensitive "true" counts as failure; GetMyUnitInfo reads it again in onPostExecute.
     */
    Boolean success;

    private String residentsAction = "getMyUnitResidents";
    private String unitAction = "getUnit";
    private String updateStatusAction = "updtUnitStatus";
    private String unitInfoAction = "getMyUnitInfo";

    /**
     * A single parameter object shared by both tasks; each task only puts its own keys into it
     * before calling the web service.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Backing list of the resident adapter, one map per resident; pull-to-refresh clears it and
     * GetMyUnitInfo appends to it on the UI thread.
     */
    ArrayList<HashMap<String, Object>> residentList = new ArrayList<>();

    /**
     * unitStatus, masterTenantExist and myRole come from the unit info response; with several data
     * objects, the last one wins.
     */
    private String token, companyId, unitId, residentId, profileId, photo, gender, residentName, relation, residentsRaw, masterTenantExist, myRole;
    /**
     * previousStatus, selectedStatus and unitStatus hold one-letter occupancy codes: "O" owner,
     * "R" rental, "V" vacant.
     */
    private String residentStatus, activationCode, userType, userId, unitNo, companyPropertyType, unitStatus, previousStatus, selectedStatus;

    /**
     * The index order matters: spinner positions 0, 1 and 2 are mapped to "O", "R" and "V" in the
     * selection listener, and back again in the cancel handler.
     */
    private String[] occupancyOptions = null;

    /**
     * Counts spinner selection events, plus one manual bump for an "O" status; an event is taken
     * as a user choice only when the count is already above 1.
     */
    private int spinnerEventCount = 0;
    /**
     * userSelected turns true at the first event past the threshold and never goes back to false.
     * showVacantConfirm set to false skips the vacant dialog for one "V" selection and is then
     * reset to true.
     */
    private Boolean userSelected = false, showVacantConfirm = true;

    private SessionManager session;

    ImageLoader appSettings = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());

        // Runs before the user details are read, so the session values below belong to a logged-in
        // user.
        session.requireLogin();

        // Get the User Details / the Data which we passed while creating session.
        HashMap<String, String> user = session.getUserDetails();

        // Get logged in user token
        token = user.get("token");
        // These keys must match the ones SessionManager stores; token and unitId are later sent to
        // the web service and passed to child screens.
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");
        unitId = user.get("unitid");
        companyPropertyType = user.get("companypropertytype");
        unitNo = user.get("unitno");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_unit_resident, container, false);

        // Views must be bound before a task starts, because onPostExecute writes to them.
        initViews(v);

        // The fetch runs only when a network is present and CommonUtilities.isDeviceCompatible
        // passes; otherwise the matching message dialog is shown and no request is made.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetMyUnitInfo(unitInfoAction, token).execute();

                // Cleared each time a request is started; the same pattern follows every request
                // start in this fragment.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String lostConnectionToHost = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnectionToHost, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
        }

        // This can run after the task has started, because onPostExecute is delivered on the UI
        // thread after onCreateView returns; by then the adapter and listener are attached when it
        // calls setSelection.
        setupOccupancySpinner();

        setClickListeners();

        return v;
    }

    private void initViews(View v) {
        occupancySpinner = (Spinner) v.findViewById(R.id.spin_occupancy);
        unitNoView = (TextView) v.findViewById(R.id.tv_unit_no);
        residentListView = (ListView) v.findViewById(R.id.listview_resident);
        addResidentButton = (ImageView) v.findViewById(R.id.img_add_resident);
        loadingLayout = (LinearLayout) v.findViewById(R.id.ll_loading);
        hostNameView = (TextView) v.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        // The header shows a fixed "my unit" title rather than any value from the response.
        hostNameView.setText(getResources().getString(R.string.txt_my_unit));

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        // Clearing the list before the fetch keeps onPostExecute's addAll from
                        // duplicating residents. The adapter is notified so the list view does not
                        // keep rows for removed items.
                        swipeRefresh.setRefreshing(true);

                        residentList.clear();
                        if (residentAdapter != null) {
                            residentAdapter.notifyDataSetChanged();
                        }

                        new GetMyUnitInfo(unitInfoAction, token).execute();

                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String lostConnectionToHost = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lostConnectionToHost, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternetMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
                }

                // The swipe indicator is turned off right after the task starts; the progress
                // dialog shows the load instead.
                swipeRefresh.setRefreshing(false);
            }
        });

    }

    private void setClickListeners() {

        addResidentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The add screen receives the unit id, the current status code, the
                // masterTenantExist flag and the user's role, all as loaded by the last
                // GetMyUnitInfo.
                currentFragment = new AddResidentFragment();
                FragmentManager manager = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("UNIT_ID", unitId);
                args.putString("UNIT_STATUS", unitStatus);
                args.putString("MASTER_TENANT_EXIST", masterTenantExist);
                args.putString("OWNER_RELATION", myRole);
                currentFragment.setArguments(args);

                // Hides the screen of this list (its tab screen) instead of replacing it, and adds the change to the back
                // stack so Back returns to this list.
                manager.beginTransaction()
                        .hide(CommonUtilities.screenOf(MyUnitResidentsListFragment.this))
                        .add(R.id.frame_container, currentFragment)
                        .addToBackStack("AddResidence")
                        .commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole container with the profile screen without a back stack entry,
                // so Back does not return here.
                ProfileFragment fragment = new ProfileFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });
    }

    public void setupOccupancySpinner() {
        // Labels are loaded from resources; only their positions carry meaning for the status
        // codes.
        occupancyOptions = new String[3];
        occupancyOptions[0] = getResources().getString(R.string.txt_owner);
        occupancyOptions[1] = getResources().getString(R.string.txt_rental);
        occupancyOptions[2] = getResources().getString(R.string.txt_vacant);

        occupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Until the threshold is passed, selectedStatus just echoes previousStatus.
                // Example with server status "R": the spinner reports position 0 once the adapter
                // is attached, with the count at 0, so the event is ignored and the count becomes
                // 1. setSelection(1) fires with the count at 1 and is also ignored, leaving the
                // count at 2. A later user pick of position 2 then finds the count above 1, so
                // selectedStatus becomes "V" and userSelected turns true.
                selectedStatus = previousStatus;
                if (spinnerEventCount > 1) {
                    // Because selectedStatus was just set from previousStatus, previousStatus
                    // keeps the old code here; the new code is set only below.
                    previousStatus = selectedStatus;
                    userSelected = true;

                    if (position == 0) {
                        selectedStatus = "O";
                    }
                    if (position == 1) {
                        selectedStatus = "R";
                    }
                    if (position == 2) {
                        selectedStatus = "V";
                    }
                }
                // The counter goes up on every event, so the threshold check above uses the count
                // from before this event.
                spinnerEventCount++;

                // Once userSelected is true, every later event is handled here, including those
                // caused by setSelection in onPostExecute or in the cancel handler.
                if (userSelected) {
                    if (selectedStatus.equalsIgnoreCase("V")) {
                        // showVacantConfirm is false only right after a reload found the unit
                        // already vacant, so a "V" selection from that reload does not ask for
                        // confirmation or send an update.
                        if (showVacantConfirm) {
                            LayoutInflater factory = LayoutInflater.from(getActivity());
                            final View deleteDialogView = factory.inflate(R.layout.dialog_change_unit_to_vacant, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setView(deleteDialogView);
                            builder.setCancelable(false);

                            final Button continueButton = (Button) deleteDialogView.findViewById(R.id.btn_continue);
                            final Button cancelButton = (Button) deleteDialogView.findViewById(R.id.btn_cancel);
                            LinearLayout rootLayout = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);

                            // The rounded dialog backgrounds are applied only on Lollipop and
                            // later; older versions keep the layout's defaults.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                rootLayout.setBackgroundResource(R.drawable.common_dialog);
                                continueButton.setBackgroundResource(R.drawable.common_dialog_button_right);
                                cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
                            }

                            continueButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                        if (CommonUtilities.isDeviceCompatible()) {
                                            // The "V" update is sent only after Continue is
                                            // pressed; the dialog closes only when the request
                                            // actually starts, so it stays open after a connection
                                            // message.
                                            new UpdtUnitStatus(updateStatusAction, token, unitId, selectedStatus).execute();

                                            CommonUtilities.pendingLogout = false;
                                            confirmDialog.dismiss();
                                        } else {
                                            CommonUtilities.dismissProgressDialog();
                                            String lostConnectionToHost = getResources().getString(R.string.lost_connection_to_host);
                                            CommonUtilities.showMessageDialog(getActivity(), lostConnectionToHost, false);
                                        }
                                    } else {
                                        CommonUtilities.dismissProgressDialog();
                                        String noInternetMessage = getResources().getString(R.string.no_internet_connection);
                                        CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
                                    }
                                }
                            });

                            // The dialog is stored in a field so both button handlers can dismiss
                            // it; it is created and shown before the cancel handler is attached.
                            confirmDialog = builder.create();
                            confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            confirmDialog.show();

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDialog.dismiss();
                                    // Cancel moves the spinner back to previousStatus, for example
                                    // "R" gives position 1. That selection fires this listener
                                    // again with a non-vacant code, which takes the branch below
                                    // and sends an update request for the restored status.
                                    int selectedIndex = 0;
                                    if (previousStatus.equals("O")) {
                                        selectedIndex = 0;
                                    }
                                    if (previousStatus.equals("R")) {
                                        selectedIndex = 1;
                                    }
                                    if (previousStatus.equals("V")) {
                                        selectedIndex = 2;
                                    }
                                    occupancySpinner.setSelection(selectedIndex);
                                }
                            });
                        } else {
                            // Consumes the one-time skip set by onPostExecute, so a later user
                            // choice of vacant asks again.
                            showVacantConfirm = true;
                        }
                    } else {
                        // Any non-vacant choice re-arms the vacant confirmation.
                        showVacantConfirm = true;
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isDeviceCompatible()) {
                                // For non-vacant choices, previousStatus follows the new code as
                                // soon as the request is sent, so a later cancel returns to it.
                                previousStatus = selectedStatus;
                                new UpdtUnitStatus(updateStatusAction, token, unitId, selectedStatus).execute();

                                CommonUtilities.pendingLogout = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String lostConnectionToHost = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), lostConnectionToHost, false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String noInternetMessage = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
                        }
                    }
                    // unitStatus is updated at once, even while the vacant dialog is still open,
                    // and is what the add screen receives.
                    unitStatus = selectedStatus;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_white_font, occupancyOptions) {
        };

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        occupancySpinner.setAdapter(dataAdapter);
    }

    /**
     * Sends an occupancy change for one unit and then adjusts the add button and resident list on
     * the UI thread.
     */
    private class UpdtUnitStatus extends AsyncTask<Void, Void, Void> {

        /**
         * propertyId carries the unit id and is sent as the property id.
         */
        private final String actionName, tokenValue, propertyId, unitStatusValue;
        WebService webService = new WebService();

        UpdtUnitStatus(String actionType, String tokenId, String unitId, String unitStatus) {
            actionName = actionType;
            tokenValue = tokenId;
            propertyId = unitId;
            unitStatusValue = unitStatus;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is made non-cancelable with a transparent window. Its content is swapped
            // for the loading layout after show().
            pDialog.setCancelable(false);
            pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pDialog.show();
            pDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Preparing post params
            requestParams.put("sAction", actionName);
            // Only these four keys are put for a status update, together with the action name.
            requestParams.put("sToken", tokenValue);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sUnitStatus", unitStatusValue);

            // sending the request to the web service
            responseMap = webService.invokeProjectService(requestParams);

            // Parsed on the background thread; onPostExecute here does not read it.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pDialog.dismiss();

            // The UI follows the status that was sent: vacant hides the add button and empties the
            // list and its adapter. Other statuses show the add button only when myRole is OWNER,
            // compared case-insensitively.
            if (unitStatusValue.equalsIgnoreCase("V")) {
                addResidentButton.setVisibility(View.GONE);

                residentList.clear();
                residentListView.setAdapter(null);
            } else {
                if ("OWNER".equalsIgnoreCase(myRole)) {
                    addResidentButton.setVisibility(View.VISIBLE);
                } else {
                    addResidentButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches unit info and residents in the background and binds them to the spinner, add button
     * and list in onPostExecute.
     */
    private class GetMyUnitInfo extends AsyncTask<Void, Void, Void> {

        private final String actionName, tokenValue;
        WebService webService = new WebService();
        /**
         * Residents are collected in this task-local list so the background thread never touches
         * residentList, which the adapter reads on the UI thread.
         */
        private final ArrayList<HashMap<String, Object>> loadedResidents = new ArrayList<>();

        GetMyUnitInfo(String actionType, String tokenId) {
            actionName = actionType;
            tokenValue = tokenId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setCancelable(false);
            pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pDialog.show();
            pDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Preparing post params
            requestParams.put("sAction", actionName);
            requestParams.put("sToken", tokenValue);

            // sending the request to the web service
            responseMap = webService.invokeProjectService(requestParams);

            // When success is false, nothing is parsed and the fields keep their previous values.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // parsing json object response
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);

                        // These fields are overwritten for each data object, so with several
                        // objects the values from the last one are used.
                        unitStatus = object.getString("unitStatus");
                        masterTenantExist = object.getString("masterTenantExist");
                        myRole = object.getString("myRole");

                        residentsRaw = object.getString("Resident");

                        // The server sends the text "null" when there are no residents; the check
                        // ignores case.
                        if (!residentsRaw.equalsIgnoreCase("null")) {
                            // getting JSON Array node
                            JSONArray nodeArray = new JSONArray(object.get("Resident").toString());

                            for (int j = 0; j < nodeArray.length(); j++) {
                                JSONObject residentObject = nodeArray.getJSONObject(j);

                                residentId = residentObject.getString("residentId");
                                profileId = residentObject.getString("profileId");
                                residentName = residentObject.getString("name");
                                gender = residentObject.getString("gender");
                                photo = residentObject.getString("photo");
                                relation = residentObject.getString("relation");
                                // The raw relation code is turned into a display label before it
                                // is stored, so the profile screen receives the label, not the
                                // code.
                                relation = CommonString.toRelationLabel(relation);
                                residentStatus = residentObject.getString("status");
                                activationCode = residentObject.getString("activationCode");

                                // The map keys here are the ones MyUnitAdapter and the item click
                                // handler read back, so renaming one needs changes in both places.
                                HashMap<String, Object> resident = new HashMap<>();

                                resident.put("UserId", residentId);
                                resident.put("Name", residentName);
                                resident.put("profileId", profileId);
                                resident.put("UnitRelationship", relation);
                                resident.put("Sex", gender);
                                resident.put("ActivationCode", activationCode);
                                resident.put("Status", residentStatus);
                                resident.put("Photo", photo);

                                loadedResidents.add(resident);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On a JSON error, parsing stops, but residents added to loadedResidents
                    // before the error are still shown.
                    e.printStackTrace();
                    Log.d("MyUnitResidentsListFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyUnitResidentsListFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            // Residents are merged in even when the fragment is no longer added, so they stay in
            // residentList until the next refresh clears it.
            residentList.addAll(loadedResidents);

            // View work is skipped when the fragment is detached, because getResources() and
            // getActivity() need an attached fragment.
            if (isAdded()) {
                if (success) {
                    try {
                        if (unitNo != null) {
                            unitNoView.setText(unitNo);
                        }
                        // Seeds previousStatus so the first user change and any cancel have a code
                        // to fall back on.
                        previousStatus = unitStatus;
                        // Set the default occupancy status
                        if (unitStatus.equalsIgnoreCase("O")) {
                            occupancySpinner.setSelection(0);
                            // The spinner already rests at position 0, so setSelection(0) fires no
                            // event; the manual bump brings the count to the same value the "R"
                            // and "V" cases reach through their event.
                            spinnerEventCount++;
                        }
                        if (unitStatus.equalsIgnoreCase("R")) {
                            occupancySpinner.setSelection(1);
                        }
                        if (unitStatus.equalsIgnoreCase("V")) {
                            occupancySpinner.setSelection(2);
                            // Makes the next "V" selection event skip the vacant dialog, because
                            // the unit is already vacant.
                            showVacantConfirm = false;
                        }

                        // Only OWNER can change occupancy; for other roles the spinner is disabled
                        // and shown without an arrow, and the add button keeps its current
                        // visibility.
                        if (myRole.equalsIgnoreCase("OWNER")) {
                            occupancySpinner.setEnabled(true);
                            occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_with_gradient));
                            if (unitStatus.equalsIgnoreCase("V")) {
                                addResidentButton.setVisibility(View.GONE);
                            } else {
                                addResidentButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            occupancySpinner.setEnabled(false);
                            occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_with_gradient_no_arrow));
                        }

                        // With no residents, no new adapter is made; after a refresh, any earlier
                        // adapter stays attached to the now empty list.
                        if (residentList.size() > 0) {
                            residentAdapter = new MyUnitAdapter(getActivity(), residentList, R.layout.list_my_unit_resident_item, new String[]{}, new int[]{});
                            residentAdapter.notifyDataSetChanged();
                            residentListView.setAdapter(residentAdapter);
                            residentListView.setTextFilterEnabled(true);
                            residentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                    // Taps are ignored while this shared flag is false; this
                                    // handler only clears it, to stop double taps from opening the
                                    // profile twice.
                                    if (CommonUtilities.itemClickEnabled) {
                                        CommonUtilities.itemClickEnabled = false;

                                        // The adapter returns the same maps built in
                                        // doInBackground, so the keys read here are the ones put
                                        // there.
                                        HashMap<String, Object> item = (HashMap<String, Object>) residentAdapter.getItem(position);

                                        // getting data from HashMap
                                        String selectedUserId = (String) item.get("UserId");
                                        String selectedName = (String) item.get("Name");
                                        String selectedUnitRelation = (String) item.get("UnitRelationship");
                                        String selectedResidentStatus = (String) item.get("Status");
                                        String selectedActivationCode = (String) item.get("ActivationCode");
                                        String selectedProfileId = (String) item.get("profileId");

                                        currentFragment = new MyUnitResidentProfileFragment();
                                        FragmentManager manager = getActivity().getSupportFragmentManager();

                                        Bundle args = new Bundle();
                                        args.putString("USER_ID", selectedUserId);
                                        args.putString("USER_NAME", selectedName);
                                        args.putString("USER_RELATION", selectedUnitRelation);
                                        args.putString("UNIT_OWNER_RELATION", myRole);
                                        args.putString("USER_STATUS", selectedResidentStatus);
                                        args.putString("USER_ACTIVATION_CODE", selectedActivationCode);
                                        args.putString("UNIT_ID", unitId);
                                        args.putString("PROFILE_ID", selectedProfileId);

                                        // The profile screen is added over this list, which is
                                        // hidden, and the back stack entry lets Back return to the
                                        // list with its state intact.
                                        currentFragment.setArguments(args);

                                        manager.beginTransaction()
                                                .add(R.id.frame_container, currentFragment)
                                                .hide(CommonUtilities.screenOf(MyUnitResidentsListFragment.this))
                                                .addToBackStack("SearchVisitNeighbourhood")
                                                .commit();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
