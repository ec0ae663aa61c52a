/*
 * Lets a user pick a block and a unit, then starts or continues a pre-VP report for that unit's
 * property and opens the defect item screen with its locations. onCreate reads the session and the
 * stored block details, and onCreateView binds views, sets listeners and fills the block spinner.
 * Choosing a block fills the unit spinner, and choosing a unit sets selectedPropertyId. Next runs
 * the init request: status P goes straight to the location request, while any other status asks
 * for confirmation and a comment, reopens the report, then requests locations. All three
 * AsyncTasks write the fragment's shared requestParams, response, isSuccess and errorMessage
 * fields.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.entity.BlockStreet;
import com.ixririx.ipjh.entity.PreVp.PreVpLocation;
import com.ixririx.ipjh.entity.PreVp.PreVpReportInit;
import com.ixririx.ipjh.entity.Resident;
import com.ixririx.ipjh.entity.UnitProperty;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.AppDialog;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SingleInputDialog;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * In both spinners row 0 is a hint row, so a real entry at row p corresponds to list index p - 1.
 */
public class PreVpReportAddFragment extends Fragment
{
    /**
     * Used as the log tag and as the back stack name when the defect item screen is added.
     */
    public static String logTag = PreVpReportAddFragment.class.getSimpleName();

    private TextView toolbarTitle;
    private ImageButton backButton;
    private SearchableSpinner blockSpinner, unitSpinner;
    private Button nextButton;

    SessionManager sessionManager;
    /**
     * selectedPropertyId and selectedResidentId are written by the unit spinner listener.
     * selectedPropertyId is sent as iPropertyId by both the init and location requests, and an
     * empty value means no unit is chosen.
     */
    private String token = "", userId = "", companyId = "", userType = "", unitId = "", unitNoList = "", userName = "", selectedBlockId = "", selectedPropertyId = "",
            selectedResidentId = "";
    /**
     * Decides every branch below: owners and staff choose from the stored block details, while any
     * other user type gets one fixed block and unit taken from the session.
     */
    private boolean isOwnerOrStaff;
    private ArrayList<BlockStreet> blockStreets = new ArrayList<>();
    /**
     * Blocks with at least one unit of status A or I; the block spinner rows and the block
     * listener's index both refer to this list.
     */
    private ArrayList<BlockStreet> filteredBlockStreets = new ArrayList<>();
    /**
     * Maps a block id to a copy of all that block's units in the order populateUnitSpinner lists
     * them, so unit row p is entry p - 1.
     */
    private HashMap<String, ArrayList<UnitProperty>> unitsByBlockId = new HashMap<>();

    /**
     * Set from the init response in its onPostExecute and passed to the defect item screen;
     * preVpId is also the report the reopen request targets.
     */
    private boolean reportFlag;
    private String preVpId, reportStatus;

    /**
     * blockDetailsJson is the stored block details as a JSON array string; the two assigned values
     * are filled only for users who are not owner or staff.
     */
    private String assignedUnitNo = "", assignedBlock = "", blockDetailsJson = "";

    private AccountSettingManager accountSettings;

    /**
     * Written on the background thread by whichever task is running and read in that same task's
     * onPostExecute, so each value belongs to the most recent request.
     */
    private HashMap<String, Object> response;
    private Boolean isSuccess;
    private String errorMessage;
    private RequestParams requestParams = new RequestParams(); // Initialization of key value pairs
    /**
     * Service action names sent as sAction by the init, location and reopen tasks.
     */
    private String initAction = "initPreVpReport";
    private String locationAction = "getPreVpLocation";
    private String reopenAction = "reopenPreVpReport";

    /**
     * Reset to null before each init request so the init task's onPostExecute can tell a fresh
     * parse from a failure.
     */
    private PreVpReportInit reportInit;
    /**
     * Replaced with a new list on each successful location request; openDefectItems needs it
     * non-empty to move on.
     */
    private ArrayList<PreVpLocation> preVpLocations = new ArrayList<>();

    private SimpleAppDialog alertDialog;
    private AppDialog confirmDialog;
    private SingleInputDialog commentDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize sessionManager
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // requireLogin and the reads from the user details run only for a logged-in session;
        // otherwise the user fields keep their empty defaults.
        if(sessionManager.isLoggedIn())
        {
            // Check whether user still login
            sessionManager.requireLogin();

            HashMap<String, String> userDetails = sessionManager.getUserDetails();
            token = userDetails.get("token");
            userId = userDetails.get("userid");
            companyId = userDetails.get("companyid");
            userType = userDetails.get("usertype");
            unitId = userDetails.get("unitid");
            unitNoList = userDetails.get("unitno");
            userName = userDetails.get("username");

            Log.d(logTag, "hm user: " + userDetails);
        }

        // Get data from block details
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        blockDetailsJson = accountSettings.getBlockDetails();

        if(userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF"))
        {
            isOwnerOrStaff = true;
        }
        else
        {
            isOwnerOrStaff = false;
            // The session's unit number is split on commas: for "X,Y", assignedBlock becomes X and
            // assignedUnitNo becomes Y.
            String[] array = unitNoList.split(",");
            assignedBlock = array[0];
            assignedUnitNo = array[1];
        }

        Log.d(logTag, "BUNDLE " + assignedBlock + " " + assignedUnitNo);
        Log.d(logTag, "BUNDLE " + blockDetailsJson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pre_vp_report_add, container, false);

        // Listeners are set before loadBlockStreets, so the setSelection made there for other user
        // types reaches the block listener and then the unit spinner.
        bindViews(view);
        setupListeners();
        loadBlockStreets();

        return view;
    }

    /**
     * Must run before setupListeners and loadBlockStreets, which both use these views.
     */
    public void bindViews(View view)
    {
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        blockSpinner = view.findViewById(R.id.spin_block_street);
        unitSpinner = view.findViewById(R.id.spin_unit_no);
        nextButton = view.findViewById(R.id.btn_next);

        toolbarTitle.setText(getResources().getString(R.string.txt_add_report));
    }

    /**
     * For owners and staff, parses the block details into BlockStreet objects. It keeps each block
     * that has a unit of status A or I, and records every kept block's units under its id before
     * filling the spinner. For other users nothing is parsed. The spinner gets the single assigned
     * entry, and setSelection(1) picks it, which runs the block listener and, through
     * populateUnitSpinner, selects the unit as well.
     */
    public void loadBlockStreets()
    {
        if(isOwnerOrStaff)
        {
            Log.d(logTag, "blockdetails: " + blockDetailsJson);

            try
            {
                // Initialize jsonarray to store all jsonobjects
                JSONArray jsonArray = new JSONArray(blockDetailsJson);

                // Get elements from jsonobject
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Add each jsonobject into blockstreet
                    BlockStreet item = new BlockStreet(jsonObject);

                    // Save into list
                    blockStreets.add(item);
                }

                Log.d(logTag, "blockstreetlist: " + blockStreets);

                for(int i = 0; i < blockStreets.size(); i++)
                {
                    ArrayList<UnitProperty> unitPropertyList = new ArrayList<>(blockStreets.get(i).getUnits());

                    if(unitPropertyList.size() > 0)
                    {
                        for(int j = 0; j < unitPropertyList.size(); j++)
                        {
                            if(unitPropertyList.get(j).getStatus().equalsIgnoreCase("A") ||
                                    unitPropertyList.get(j).getStatus().equalsIgnoreCase("I"))
                            {
                                filteredBlockStreets.add(blockStreets.get(i));
                                break;
                            }
                        }
                    }
                }

                for(int i = 0; i < filteredBlockStreets.size(); i++)
                {
                    ArrayList<UnitProperty> unitPropertyList = new ArrayList<>(filteredBlockStreets.get(i).getUnits());

                    ArrayList<UnitProperty> list_property = new ArrayList<>();
                    if(unitPropertyList.size() > 0)
                    {
                        for(int j = 0; j < unitPropertyList.size(); j++)
                        {
                            list_property.add(filteredBlockStreets.get(i).getUnits().get(j));
                        }
                    }

                    // All of the block's units are stored, not only those with status A or I,
                    // matching the rows populateUnitSpinner shows.
                    unitsByBlockId.put(filteredBlockStreets.get(i).getId(), list_property);
                }

                Log.d(logTag, "filteredblockstreetlist: " + filteredBlockStreets);
                Log.d(logTag, "filteredunitpropertylist: " + unitsByBlockId);

                // Get the first block details
                if(filteredBlockStreets.size() != 0)
                {
                    String blockId = filteredBlockStreets.get(0).getId();
                    String propertyId = unitsByBlockId.get(filteredBlockStreets.get(0).getId()).get(0).getPropertyId();
                }

                populateBlockSpinner();

            }
            catch(JSONException e)
            {
                Log.d(logTag, "json error: " + e.getMessage());
            }
        }
        else
        {
            populateBlockSpinner();
            blockSpinner.setSelection(1);
        }
    }

    /**
     * Row 0 is the hint in both branches. Every filtered block has at least one unit, so for
     * owners and staff the rows follow filteredBlockStreets in order, and block row p is index p -
     * 1.
     */
    public void populateBlockSpinner()
    {
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.txt_please_select));

        if(isOwnerOrStaff)
        {
            for(int i = 0; i < filteredBlockStreets.size(); i++)
            {
                String name = filteredBlockStreets.get(i).getName();
                // Return block which has unit
                if(filteredBlockStreets.get(i).getUnits().size() > 0)
                {
                    list.add(name);
                }
            }
        }
        else
        {
            list.add(assignedUnitNo);
            // The only row is fixed, so the spinner is disabled.
            blockSpinner.setEnabled(false);
        }

        Log.d(logTag, "block list: " + list);

        // Block street dropdown
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list)
        {
            // Disable the first item from Spinner
            // Cause: The first item select can be the purpose of giving hint
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View mView;
                // The hint row is replaced by a zero-height, GONE view. It then cannot be picked
                // from the dropdown, while the closed spinner can still show it as the initial
                // text.
                if(position == 0)
                {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                }
                else
                {
                    // Pass null as view to super.getDropDownView to keep default functionality
                    mView = super.getDropDownView(position, null, parent);
                }

                // Hide the scroll bar of the dropdown
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockSpinner.setAdapter(adapter);
        blockSpinner.setTitle(getResources().getString(R.string.txt_block_street));
    }

    /**
     * For owners and staff, position is the 0-based filteredBlockStreets index, because the block
     * listener has already subtracted one; for other users it is not read. Example: block row 2
     * gives index 1, and that block's units fill rows 1 onward.
     */
    public void populateUnitSpinner(int position)
    {
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.txt_please_select));

        if(isOwnerOrStaff)
        {
            for(int i = 0; i < filteredBlockStreets.get(position).getUnits().size(); i++)
            {
                String unitNo = filteredBlockStreets.get(position).getUnits().get(i).getUnit();
                list.add(unitNo);
            }
        }
        else
        {
            // Only add assigned unit number
            list.add(assignedBlock);
        }

        // The block listener disables the unit spinner when the hint is chosen, so it is
        // re-enabled here for owners and staff; for other users its enabled state is left as it
        // was.
        if(list.size() > 0)
        {
            if(isOwnerOrStaff)
            {
                unitSpinner.setEnabled(true);
            }
        }

        Log.d(logTag, "unit list: " + list);

        // Unit dropdown
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list)
        {
            // Disable the first item from Spinner
            // Cause: The first item select can be the purpose of giving hint
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View mView;
                if(position == 0)
                {
                    // Hide the hint item
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                }
                else
                {
                    // Pass null as view to super.getDropDownView to keep default functionality
                    mView = super.getDropDownView(position, null, parent);
                }

                // Hide the scroll bar of the dropdown
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);
        unitSpinner.setTitle(getResources().getString(R.string.txt_unit_no));

        // Set first item as default
        if(!isOwnerOrStaff)
        {
            // Selecting row 1 fires the unit listener, which takes the property and resident ids
            // from the session.
            unitSpinner.setSelection(1);
        }
    }

    public void setupListeners()
    {
        backButton.setOnClickListener(v -> onBackClick(v));

        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Choosing the hint clears the block and property selection and disables the unit
                // spinner until a block is picked again.
                if(position > 0)
                {
                    if(isOwnerOrStaff)
                    {
                        position--;
                        selectedBlockId = filteredBlockStreets.get(position).getId();
                        Log.d(logTag, "selected_block_street_id: " + selectedBlockId);
                        // Dropping the old adapter removes the previous block's unit rows before
                        // populateUnitSpinner installs the new list.
                        unitSpinner.setAdapter(null);
                    }

                    populateUnitSpinner(position);
                }
                else
                {
                    selectedBlockId = "";
                    unitSpinner.setAdapter(null);
                    unitSpinner.setEnabled(false);
                    selectedPropertyId = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(position > 0)
                {
                    // Example: unit row 3 under block row 2 reads unitsByBlockId for
                    // filteredBlockStreets index 1 and takes that block's unit at index 2.
                    int unitPosition = (position - 1);

                    if(isOwnerOrStaff)
                    {
                        // Return block
                        int blockSpinnerPosition = blockSpinner.getSelectedItemPosition() - 1;
                        Log.d(logTag, "blockstreetidposition: " + blockSpinnerPosition);

                        // Return unit
                        ArrayList<UnitProperty> unitPropertyList =
                                new ArrayList<>(unitsByBlockId.get(filteredBlockStreets.get(blockSpinnerPosition).getId()));

                        if(unitPropertyList.size() > 0)
                        {
                            for(int i = 0; i < unitPropertyList.size(); i++)
                            {
                                // Only the entry at unitPosition is used. selectedPropertyId
                                // becomes its property id, and selectedResidentId becomes the
                                // first resident of type RESIDENTOWNER; if there is no such
                                // resident, selectedResidentId keeps its earlier value.
                                if(i == unitPosition)
                                {
                                    selectedPropertyId = unitPropertyList.get(i).getPropertyId();
                                    Log.d(logTag, "selected_property_id: " + selectedPropertyId);

                                    // Get resident id
                                    ArrayList<Resident> resident = new ArrayList<>(unitPropertyList.get(i).getResidents());

                                    if(resident.size() > 0)
                                    {
                                        for(int j = 0; j < resident.size(); j++)
                                        {
                                            if(resident.get(j).getResidentType().equalsIgnoreCase("RESIDENTOWNER"))
                                            {
                                                selectedResidentId = resident.get(j).getResidentId();
                                                Log.d(logTag, "selected_resident_id: " + selectedResidentId);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        selectedPropertyId = unitId;    // Default unit id
                        selectedResidentId = userId;
                    }
                }
                else
                {
                    // User select "Please Select"
                    selectedPropertyId = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        nextButton.setOnClickListener(v -> onNextClick(v));
    }

    /**
     * Pops this screen off the activity's back stack.
     */
    private void onBackClick(View view)
    {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The block spinner is checked before the unit spinner, so only the first missing choice is
     * reported: that spinner is focused and a toast is shown.
     */
    private void onNextClick(View view)
    {
        int blockPosition = blockSpinner.getSelectedItemPosition();
        int unitPosition = unitSpinner.getSelectedItemPosition();

        View focusView = null;
        String errorMsg = "";
        boolean cancel = false;

        if(blockPosition == 0)
        {
            // No block street selected
            focusView = blockSpinner;
            errorMsg = getResources().getString(R.string.txt_please_select_block_street);
            cancel = true;
        }
        else if(unitPosition == 0)
        {
            // No unit selected
            focusView = unitSpinner;
            errorMsg = getResources().getString(R.string.txt_please_select_unit);
            cancel = true;
        }


        if(cancel)
        {
            if(cancel)
            {
                focusView.requestFocusFromTouch();
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // The init task's onPostExecute treats a null reportInit as failure. Clearing it here
            // keeps an object from an earlier run from being reused if this request fails.
            reportInit = null;
            new getPreVpReportInitTask(initAction, token, "ANDROID", selectedPropertyId).execute();

            // The task finishes later, so these logs show the values from before this request; the
            // new ones are set in the init task's onPostExecute.
            Log.d(logTag, "test prevpid " + preVpId);
            Log.d(logTag, "test prevpid " + reportFlag);
            Log.d(logTag, "test prevpid " + reportStatus);
            Log.d(logTag, "test prevpid " + selectedPropertyId);
        }
    }

    /**
     * Passes the locations, report id, new-report flag and status to PreVpAddDefectItemFragment,
     * using PreVpItemDetailsFragment's key constants. This fragment is hidden rather than
     * replaced, so going back shows it again with its spinner choices still in place.
     */
    private void openDefectItems()
    {
        if(preVpLocations != null && preVpLocations.size() > 0)
        {
            Fragment fragment = new PreVpAddDefectItemFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            Bundle bundle = new Bundle();
            bundle.putSerializable(PreVpItemDetailsFragment.LOCATION_KEY, preVpLocations);
            bundle.putString(PreVpItemDetailsFragment.PRE_VP_ID_KEY, preVpId);
            bundle.putBoolean(PreVpItemDetailsFragment.IS_NEW_REPORT_KEY, reportFlag);
            bundle.putString(PreVpItemDetailsFragment.PRE_VP_STATUS_KEY, reportStatus);

            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().hide(this).add(R.id.frame_container, fragment).addToBackStack(logTag).commit();
        }
        else
        {
            // An empty or null location list is treated as the unit having no inspection form.
            showUnitNotAssignedDialog();
        }
    }

    /**
     * Starts the reopen request only when the network is available and
     * CommonUtilities.isDeviceCompatible passes. Otherwise it closes any loading dialog and shows
     * the matching message. needDialog decides whether the task shows a loading dialog while it
     * runs.
     */
    private void reopenReport(String comment, boolean needDialog)
    {
        String errorMsg;
        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isDeviceCompatible())
            {
                new reopenPreVpReportTask(reopenAction, token, "ANDROID", preVpId, comment, needDialog).execute();
                CommonUtilities.pendingLogout = false;
            }
            else
            {
                // fail to connect the server
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Sends the comment to reopen report preVpId. Its onPostExecute then starts the location
     * request for the selected property whatever the reopen response was.
     */
    private class reopenPreVpReportTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private String action, token, application, preVpId, comment;
        private boolean showProgress;

        reopenPreVpReportTask(String action, String token, String application, String prevpId, String comment, boolean showProgress)
        {
            this.action = action;
            this.token = token;
            this.application = application;
            this.preVpId = prevpId;
            this.comment = comment;
            this.showProgress = showProgress;
        }

        // onPreExecute method starts before doInBackground method starts
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if(showProgress)
            {
                // Show progress dialog
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // A fresh RequestParams keeps parameters from an earlier request out of this one,
            // because the field is shared with the other two tasks.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iPreVpId", preVpId);
            requestParams.put("sComment", comment);

            response = webService.invokeProjectService(requestParams);

            isSuccess = Boolean.parseBoolean(response.get("success").toString());    // Get the status from Json
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            // A failed reopen is only logged here; the flow still moves on to the locations in
            // onPostExecute.
            if(!isSuccess)
            {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Close the progress dialog
            if(showProgress)
            {
                CommonUtilities.dismissProgressDialog();
            }

            // The outer token is named explicitly because this task's own token field shadows it.
            new getPreVpLocationTask(locationAction, PreVpReportAddFragment.this.token, "ANDROID", selectedPropertyId).execute();
        }
    }

    private void showUnitNotAssignedDialog()
    {
        alertDialog = new SimpleAppDialog(getActivity());
        alertDialog.setIconResource(R.drawable.icon_alert);
        alertDialog.setMessage(getResources().getString(R.string.txt_unit_not_assign_inspection_form_error));
        alertDialog.show();
    }

    /**
     * Reached when the init response status is not P. OK opens the comment dialog and closes this
     * one.
     */
    private void showReopenConfirmDialog()
    {
        confirmDialog = new AppDialog(getActivity());
        confirmDialog.setIconResource(R.drawable.icon_alert);
        confirmDialog.setMessage(getResources().getString(R.string.txt_reopen_recommended_pre_vp_report));
        confirmDialog.setPositiveButton("OK", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCommentDialog();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    private void showCommentDialog()
    {
        // Any earlier comment dialog is dismissed first, so only one is open at a time.
        if(commentDialog != null)
        {
            commentDialog.dismiss();
        }

        commentDialog = new SingleInputDialog(getActivity());
        commentDialog.setIconResource(R.drawable.icon_alert);
        commentDialog.setTitle(getResources().getString(R.string.txt_reopen_case_msg));
        commentDialog.addInputWatcher(100, new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The counter text is the resource string with [count] replaced by the current
                // length: 42 typed characters put 42 in its place.
                commentDialog.getCountView().setText(getResources().getString(R.string.txt_count_per_100_characters).replace("[count]", String.valueOf(s.length())));
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Caps the comment at ten displayed lines: once the layout reports more than ten,
                // the last character of the text is removed. getLayout is null before the field is
                // laid out, and the check is skipped in that case.
                if(commentDialog.getInputEdit().getLayout() != null && commentDialog.getInputEdit().getLayout().getLineCount() > 10)
                {
                    //delete the last input
                    commentDialog.getInputEdit().getText().delete(commentDialog.getInputEdit().getText().length() - 1, commentDialog.getInputEdit().getText()
                            .length());
                }
            }
        });

        // Starts the counter at 0 to match the empty input set just after it.
        commentDialog.getCountView().setText(getResources().getString(R.string.txt_count_per_100_characters).replace("[count]", "0"));
        commentDialog.setInputText("");
        commentDialog.setPositiveButton(getResources().getString(R.string.txt_action_ok).toUpperCase(), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset errors.
                commentDialog.getInputEdit().setError(null);

                // An empty comment keeps the dialog open and shows a required-field error.
                // Otherwise the reopen runs with a loading dialog, and the comment dialog closes.
                if(TextUtils.isEmpty(commentDialog.getInputText()))
                {
                    commentDialog.getInputEdit().setError(getResources().getString(R.string.error_field_required));
                    commentDialog.getInputEdit().requestFocus();
                }
                else
                {
                    reopenReport(commentDialog.getInputText(), true);
                    commentDialog.dismiss();

                }
            }
        });
        commentDialog.show();
    }

    /**
     * Asks for the report state of propertyId and, on success, parses the data object into
     * reportInit. onPostExecute uses that state to choose between loading locations and asking to
     * reopen.
     */
    private class getPreVpReportInitTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private String action, token, application, propertyId;

        getPreVpReportInitTask(String action, String token, String application, String propertyId)
        {
            this.action = action;
            this.token = token;
            this.application = application;
            this.propertyId = propertyId;
        }

        // onPreExecute method starts before doInBackground method starts
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // As in the other tasks, this overwrites the shared requestParams, response, isSuccess
            // and errorMessage fields.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iPropertyId", propertyId);

            response = webService.invokeProjectService(requestParams);

            isSuccess = Boolean.parseBoolean(response.get("success").toString());    // Get the status from Json
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            // A parse failure is only logged and leaves reportInit null, so onPostExecute shows
            // errorMessage and stops.
            if(isSuccess)
            {
                try
                {
                    // Get the data object
                    JSONObject jsonObject = new JSONObject(response.get("data").toString());

                    // Convert jsonobject to real object
                    reportInit = new PreVpReportInit(jsonObject);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // If this request fails or its data cannot be parsed, reportInit stays null and the
            // error is shown instead of going on.
            if(reportInit != null)
            {
                preVpId = reportInit.getPrevpId();
                reportFlag = reportInit.isNewReport();
                reportStatus = reportInit.getPrevpStatus();
            }
            else
            {
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                return;
            }

            // Status P goes straight to the locations; any other status needs the report reopened
            // with a comment first.
            if(reportStatus.equalsIgnoreCase("P"))
            {
                new getPreVpLocationTask(locationAction, PreVpReportAddFragment.this.token, "ANDROID", selectedPropertyId).execute();
            }
            else
            {
                showReopenConfirmDialog();
            }

            Log.d(logTag, "test prevpidd " + reportFlag);
            Log.d(logTag, "test prevpidd " + reportStatus);
            Log.d(logTag, "test prevpidd " + preVpId);
            Log.d(logTag, "test prevpidd " + selectedPropertyId);
        }
    }

    /**
     * Fetches the property's locations as a JSON array and builds a PreVpLocation for each
     * element. Both paths from the init task end here: the direct one for status P and the one
     * after a reopen.
     */
    private class getPreVpLocationTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private String action, token, application, propertyId;

        getPreVpLocationTask(String action, String token, String application, String propertyId)
        {
            this.action = action;
            this.token = token;
            this.application = application;
            this.propertyId = propertyId;
        }

        // onPreExecute method starts before doInBackground method starts
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sApplication", application);
            requestParams.put("iPropertyId", propertyId);

            response = webService.invokeProjectService(requestParams);

            isSuccess = Boolean.parseBoolean(response.get("success").toString());    // Get the status from Json
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if(isSuccess)
            {
                try
                {
                    // Get the data array
                    JSONArray jsonArray = new JSONArray(response.get("data").toString());
                    // A new list is made only on success. If parsing fails partway, the objects
                    // added before the error stay in the list.
                    preVpLocations = new ArrayList<>();

                    // Traverse each object in the list
                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject locationObject = jsonArray.getJSONObject(i);
                        PreVpLocation preVpLocation = new PreVpLocation(locationObject);

                        preVpLocations.add(preVpLocation);
                    }

                    Log.d(logTag, "PREVPLOCATEEE " + preVpLocations.size());
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // A failed request shows its error, except "No Record" (no locations), which means the
            // unit has no inspection form. On success preVpLocations is a new list, so the next
            // branch runs and openDefectItems decides based on whether the list is empty.
            if(!isSuccess && !"No Record".equalsIgnoreCase(errorMessage))
            {
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
            else if(isSuccess && preVpLocations != null)
            {
                openDefectItems();
            }
            else
            {
                showUnitNotAssignedDialog();
            }
        }
    }
}
