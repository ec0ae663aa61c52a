/*
 * Walks a security user through choosing the resident a walk-in visitor is calling on, using three
 * dependent drop-downs, and then hands the choice to RegisterWalkInVisitor2. onCreate starts
 * GetBlockStreet. Picking a block/street runs GetUnits, picking a unit runs GetUnitResidents, and
 * picking a resident shows the mobile number and enables Next. Each background task posts through
 * the shared requestParams and writes responseData, success and dataArray, which its onPostExecute
 * reads on the main thread to build a spinner adapter. Every adapter puts a placeholder at
 * position 0, so each listener maps position p to list index p - 1.
 */
package com.ixririx.ipjh.fragment.Security;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabVisitorFragment;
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

/**
 * Keeps the current selections in fields, so they outlive each listener call and are still there
 * when Next packs them or when the fragment is shown again after Back.
 */
public class RegisterWalkInVisitor1 extends Fragment
{
    private Spinner blockStreetSpinner;
    private Spinner unitNoSpinner;
    private Spinner residentSpinner;
    private TextView mobileView;

    private Button cancelButton;
    private Button nextButton;

    /**
     * A single instance is reused by all three tasks, and each task puts its own sAction and id
     * values into it right before its call.
     */
    RequestParams requestParams = new RequestParams();
    private String blockStreetAction = "getBlockStreet";
    private String unitsAction = "getUnitsByBlockStreet";
    private String residentsAction = "getUnitResidents";
    /**
     * Written by a task's doInBackground and read by that task's onPostExecute; success decides
     * whether a spinner gets an adapter at all.
     */
    HashMap<String, Object> responseData;
    Boolean success;
    /**
     * Filled by the spinner listeners and packed into the Bundle by Next; residentMobile is only
     * shown on screen and is not passed on.
     */
    private String blockStreet, residentId, residentName, residentEmail, residentMobile;
    /**
     * unitId comes from the unit spinner; the other four come from the chosen resident's row.
     */
    private String unitId, unitNo, unitBlock, unitLevel, unitStreet;
    JSONArray dataArray;
    /**
     * Read from the session once in onCreate; condoId is the value sent with the block/street and
     * unit requests.
     */
    String token, userId, companyId, condoId, companyName;

    /**
     * One map per item parsed from a response; spinner position p reads index p - 1 because
     * position 0 is the placeholder.
     */
    ArrayList<HashMap<String, String>> blockStreetList = new ArrayList<>();
    ArrayList<HashMap<String,String>> unitList = new ArrayList<>();
    ArrayList<HashMap<String,String>> residentList = new ArrayList<>();
    SessionManager sessionManager;
    /**
     * The resident task started most recently; GetUnitResidents compares itself with this to drop
     * results that a later unit choice has replaced.
     */
    private GetUnitResidents residentTask;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public RegisterWalkInVisitor1()
    {

    }

    /**
     * Starts the block/street request here rather than in onCreateView, so it runs once per
     * fragment instance; the rows are bound later in GetBlockStreet.onPostExecute.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();

        // get user data from session
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");

        // Two checks gate every request in this class: with no network the no-internet message is
        // shown, and if isDeviceCompatible fails the progress dialog is dismissed and the
        // lost-connection message is shown; in both cases no task starts and the spinner stays
        // empty.
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isDeviceCompatible())
            {
                new GetBlockStreet(blockStreetAction,condoId).execute();
                // Cleared right after a task is started; the same pair of lines follows each
                // execute in this class.
                CommonUtilities.pendingLogout = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();

                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),message,false);
            }
        }
        else
        {
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),message,true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_walkin_reg_visitor1, container, false);

        // bindViews must run before setListeners, which dereferences every view that bindViews
        // assigns.
        bindViews(view);
        setListeners();

        return view;
    }

    public void bindViews(View view)
    {
        cancelButton = view.findViewById(R.id.btn_cancel);
        nextButton = view.findViewById(R.id.btn_next);
        blockStreetSpinner = view.findViewById(R.id.spin_block_street);
        unitNoSpinner = view.findViewById(R.id.spin_unit_no);
        residentSpinner = view.findViewById(R.id.spin_resident_name);
        mobileView = view.findViewById(R.id.tv_resident_mobile);

        // The lower spinners start disabled and are enabled only when the spinner above them gets
        // a real selection, which keeps the choices in top-down order.
        unitNoSpinner.setEnabled(false);
        residentSpinner.setEnabled(false);
    }

    public void setListeners()
    {
        // Cancel replaces the content with TabVisitorFragment and adds no back stack entry, so
        // Back does not return to this step.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                Fragment fragment = new TabVisitorFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Next hides this fragment instead of replacing it and records the step under
                // WalkInRegistration, so Back pops RegisterWalkInVisitor2 and shows this same
                // instance again with its spinners and fields unchanged.
                Fragment fragment = new RegisterWalkInVisitor2();
                FragmentManager fm = getActivity().getSupportFragmentManager();

                // The values are whatever the last resident selection stored; the resident handler
                // is the only listener that enables Next, and by then block, level and street have
                // already had the text null turned into empty strings.
                Bundle bundle = new Bundle();
                bundle.putString("residentId", residentId);
                bundle.putString("residentName", residentName);
                bundle.putString("residentEmail", residentEmail);
                bundle.putString("unitId", unitId);
                bundle.putString("unitNo", unitNo);
                bundle.putString("unitBlock", unitBlock);
                bundle.putString("unitLevel", unitLevel);
                bundle.putString("unitStreet", unitStreet);
                fragment.setArguments(bundle);

                fm.beginTransaction().hide(RegisterWalkInVisitor1.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("WalkInRegistration")
                        .commit();
            }
        });

        blockStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is the placeholder, which the spinner also reports as its initial
                // selection after an adapter is set, so only positions above 0 do any work; for
                // example, position 2 reads blockStreetList index 1, the second block/street in
                // the response.
                int itemSelected = position;

                if (itemSelected > 0)
                {
                    blockStreet = blockStreetList.get(itemSelected - 1).get("BlockStreet");

                    // Everything below this level is reset before the new request. GetUnits
                    // appends to unitList without clearing it, so without this clear the units of
                    // two block/streets would mix, and the residents of the old unit would still
                    // be selectable.
                    unitList.clear();
                    unitNoSpinner.setAdapter(null);
                    residentList.clear();
                    residentSpinner.setAdapter(null);
                    mobileView.setText(null);

                    // Next stays off until a resident is picked again under the new block/street.
                    nextButton.setEnabled(false);

                    unitNoSpinner.setClickable(true);
                    unitNoSpinner.setEnabled(true);

                    if (CommonUtilities.isNetworkAvailable(getActivity()))
                    {
                        if (CommonUtilities.isDeviceCompatible())
                        {
                            // Sends the block/street just read, so the units returned match the
                            // current selection.
                            new GetUnits(unitsAction, condoId, blockStreet).execute();
                            CommonUtilities.pendingLogout = false;
                        }
                        else
                        {
                            CommonUtilities.dismissProgressDialog();

                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(),message,false);
                        }
                    }
                    else
                    {
                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(),message,true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        unitNoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                int itemSelected = position;

                // The same placeholder rule applies here: position 0, including the initial
                // selection reported after GetUnits sets the adapter, starts no resident request.
                if (itemSelected > 0)
                {
                    // unitId is the unit's PropertyId; the unit number passed on later is taken
                    // from the resident row instead.
                    unitId = unitList.get(itemSelected - 1).get("PropertyId");

                    // Only the resident level is reset here, because the unit list is still valid
                    // for the chosen block/street.
                    residentList.clear();
                    residentSpinner.setAdapter(null);
                    mobileView.setText(null);

                    nextButton.setEnabled(false);

                    residentSpinner.setClickable(true);
                    residentSpinner.setEnabled(true);

                    if (CommonUtilities.isNetworkAvailable(getActivity()))
                    {
                        if (CommonUtilities.isDeviceCompatible())
                        {
                            // The task is stored before execute so that its onPostExecute can tell
                            // whether it is still the latest one.
                            residentTask = new GetUnitResidents(residentsAction, unitId);
                            residentTask.execute();
                            CommonUtilities.pendingLogout = false;
                        }
                        else
                        {
                            CommonUtilities.dismissProgressDialog();

                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(),message,false);
                        }
                    }
                    else
                    {
                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(),message,true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        residentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                int itemSelected = position;

                if (itemSelected > 0)
                {
                    // All eight values come from the same row at index position - 1; for example,
                    // position 1 is the first resident returned for the unit.
                    residentId = residentList.get(itemSelected - 1).get("UserId");
                    residentName = residentList.get(itemSelected - 1).get("Name");
                    residentMobile = residentList.get(itemSelected - 1).get("Mobile");
                    residentEmail = residentList.get(itemSelected - 1).get("Email");

                    unitNo = residentList.get(itemSelected - 1).get("UnitNo");
                    unitBlock = residentList.get(itemSelected - 1).get("UnitBlock");
                    unitLevel = residentList.get(itemSelected - 1).get("UnitLevel");
                    unitStreet = residentList.get(itemSelected - 1).get("Street");

                    // Android's org.json getString returns the text "null" for a JSON null, so
                    // block, level and street are turned into empty strings before they are passed
                    // on; real values are kept as they are.
                    if (unitBlock.equals("null"))
                    {
                        unitBlock = "";
                    }

                    if (unitLevel.equals("null"))
                    {
                        unitLevel = "";
                    }

                    if (unitStreet.equals("null"))
                    {
                        unitStreet = "";
                    }

                    // This is the only place Next is enabled; any change higher up disables it
                    // again.
                    nextButton.setEnabled(true);

                    mobileView.setText(residentMobile);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Runs the block/street request on a worker thread and fills blockStreetList there, then binds
     * the spinner on the main thread. It appends without clearing the list and is started only
     * from onCreate.
     */
    private class GetBlockStreet extends AsyncTask<Void,Void,Void>
    {
        /** Fetch Block/Street of visiting person **/

        private final String action;
        /**
         * Holds whatever the caller passes in; onCreate passes condoId, which is sent under the
         * iCompanyId key.
         */
        private final String companyId;
        WebService webService = new WebService();

        GetBlockStreet(String action, String companyId)
        {
            this.action = action;
            this.companyId = companyId;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // sAction names the server operation; the id given to the constructor goes under
            // iCompanyId.
            requestParams.put("sAction", action);
            requestParams.put("iCompanyId", companyId);

            // Runs synchronously on the worker thread; the returned map is expected to hold
            // success and, when the call succeeds, data holding the text of a JSON array.
            responseData = webService.invokeProjectService(requestParams);
            // Parsed from its string form, so any value other than a case-insensitive "true"
            // counts as failure; for example, "TRUE" passes and "1" fails.
            String getBoolean = responseData.get("success").toString();
            success = Boolean.parseBoolean(getBoolean);
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success)
            {
                try
                {
                    // dataArray is a fragment field, so the next task that runs replaces it.
                    dataArray = new JSONArray(responseData.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++)
                    {
                        // An entry without BlockStreet throws JSONException, which ends the loop;
                        // entries added before it stay in the list, and success stays true, so
                        // they are still shown.
                        String blockStreet = dataArray.getJSONObject(i).getString("BlockStreet");

                        HashMap<String, String> map = new HashMap<>();
                        map.put("BlockStreet", blockStreet);

                        blockStreetList.add(map);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("SearchVisitUnit", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("SearchVisitUnit", "Couldn't get any data from the url");
            }
            // The result travels through fragment fields, not through the AsyncTask result type.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // The dialog is dismissed whether or not the call succeeded; on failure the spinner is
            // simply left without an adapter.
            CommonUtilities.dismissProgressDialog();

            if (success)
            {
                List<String> dataList = new ArrayList<>();
                // Placeholder at position 0, which the listener ignores and the drop-down hides.
                dataList.add("Block/Street");

                // The loop length and the values both come from blockStreetList, so only entries
                // that parsed become rows; for example 5 entries give rows 1 to 5 in the spinner.
                for(int i = 0; i < blockStreetList.size(); i++)
                {
                    String blockStreet = blockStreetList.get(i).get("BlockStreet");

                    String listOfDesc = String.valueOf(blockStreet);
                    dataList.add(listOfDesc);
                }

                // Hides the placeholder only in the open drop-down list; the closed spinner still
                // shows it as a prompt until something is chosen.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, dataList)
                {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View mView;
                        // Position 0 gets a new zero-height TextView with visibility GONE, so the
                        // open list starts at the first real item.
                        if (position == 0)
                        {
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            mView = tv;
                        }
                        else
                        {
                            // convertView is passed as null so the hidden placeholder view is
                            // never reused as a visible row; each real row is inflated fresh.
                            mView = super.getDropDownView(position, null, parent);
                        }

                        // Turns off the drop-down list's vertical scroll bar each time a row is
                        // built.
                        parent.setVerticalScrollBarEnabled(false);
                        return mView;
                    }
                };

                //Setting the ArrayAdapter data on the Spinner which binds data to spinner
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                blockStreetSpinner.setAdapter(arrayAdapter);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Shown on the main thread before the request; onPostExecute dismisses it.
            CommonUtilities.showLoadingDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Follows the same flow as GetBlockStreet for the units of one block/street. It appends to
     * unitList, so its caller clears that list before calling execute.
     */
    private class GetUnits extends AsyncTask<Void,Void,Void>
    {
        /** Fetch Unit Number of visiting person **/

        private final String action;
        private final String companyId;
        private final String blockStreet;
        WebService webService = new WebService();

        GetUnits(String action, String companyId, String blockStreet)
        {
            this.action = action;
            this.companyId = companyId;
            this.blockStreet = blockStreet;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            requestParams.put("sAction", action);
            requestParams.put("iCompanyId", companyId);
            // sBlockStreet limits the units to the chosen block/street text.
            requestParams.put("sBlockStreet", blockStreet);

            responseData = webService.invokeProjectService(requestParams);
            String getBoolean = responseData.get("success").toString();
            success = Boolean.parseBoolean(getBoolean);
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success)
            {
                try
                {
                    dataArray = new JSONArray(responseData.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++)
                    {
                        JSONObject obj = dataArray.getJSONObject(i);

                        // Both keys are required; if either is missing, parsing stops at that unit
                        // and the units before it remain.
                        String unitId = obj.getString("PropertyId");
                        String unitNo = obj.getString("UnitNo");

                        HashMap<String, String> map = new HashMap<>();
                        map.put("PropertyId", unitId);
                        map.put("UnitNo", unitNo);

                        unitList.add(map);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("SearchVisitUnit", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("SearchVisitUnit", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Dismissed in every case, matching the dialog shown in onPreExecute.
            CommonUtilities.dismissProgressDialog();

            if (success)
            {
                List<String> dataList = new ArrayList<>();
                // Placeholder for position 0, which the unit listener skips.
                dataList.add("Unit No");

                // As in GetBlockStreet, the row count and the text both come from unitList, so
                // only units that parsed become rows.
                for(int i = 0; i < unitList.size(); i++)
                {
                    String unitNo = unitList.get(i).get("UnitNo");

                    String listOfDesc = String.valueOf(unitNo);
                    dataList.add(listOfDesc);
                }

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, dataList)
                {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View mView;
                        if (position == 0)
                        {
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            mView = tv;
                        }
                        else
                        {
                            mView = super.getDropDownView(position, null, parent);
                        }

                        parent.setVerticalScrollBarEnabled(false);
                        return mView;
                    }
                };

                //Setting the ArrayAdapter data on the Spinner which binds data to spinner
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting the adapter makes the spinner report position 0, which the unit listener
                // ignores, so a resident request starts only after a real unit is picked.
                unitNoSpinner.setAdapter(arrayAdapter);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Shown before the units request; onPostExecute dismisses it.
            CommonUtilities.showLoadingDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Differs from the other two tasks in three ways: it collects into its own residents list, its
     * onPreExecute shows no loading dialog, and it discards its results when a later unit
     * selection has started a newer task.
     */
    private class GetUnitResidents extends AsyncTask<Void,Void,Void>
    {
        /** Fetch residents of the selected unit **/

        private final String action;
        private final String unitId;
        WebService webService = new WebService();
        /**
         * Private to this task, so a stale task can finish its background work without touching
         * residentList.
         */
        private final ArrayList<HashMap<String,String>> residents = new ArrayList<>();

        GetUnitResidents(String action, String unitId)
        {
            this.action = action;
            this.unitId = unitId;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            requestParams.put("sAction", action);
            // iUnitId carries the PropertyId of the selected unit.
            requestParams.put("iUnitId", unitId);

            responseData = webService.invokeProjectService(requestParams);
            String getBoolean = responseData.get("success").toString();
            success = Boolean.parseBoolean(getBoolean);
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success)
            {
                try
                {
                    // Residents are appended to this task's own list, which onPostExecute copies
                    // into residentList.
                    dataArray = new JSONArray(responseData.get("data").toString());

                    // Eight keys are read for each entry; a missing key throws and ends parsing,
                    // and the residents already added are kept.
                    for (int i = 0; i < dataArray.length(); i++)
                    {
                        JSONObject obj = dataArray.getJSONObject(i);

                        String residentName = obj.getString("Name");
                        String residentEmail = obj.getString("Email");
                        String residentId = obj.getString("UserId");
                        String residentMobile = obj.getString("Mobile");
                        String unitNo = obj.getString("UnitNo");
                        String unitBlock = obj.getString("UnitBlock");
                        String unitLevel = obj.getString("UnitLevel");
                        String unitStreet = obj.getString("Street");

                        HashMap<String, String> map = new HashMap<>();
                        map.put("UserId", residentId);
                        map.put("Name", residentName);
                        map.put("Email", residentEmail);
                        map.put("Mobile", residentMobile);
                        map.put("UnitNo", unitNo);
                        map.put("UnitBlock", unitBlock);
                        map.put("UnitLevel", unitLevel);
                        map.put("Street", unitStreet);

                        // Added only to this task's list; residentList is updated on the main
                        // thread.
                        residents.add(map);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("SearchVisitUnit", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("SearchVisitUnit", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Dismissed before the staleness check, so the dialog closes even when the results are
            // dropped.
            CommonUtilities.dismissProgressDialog();

            // If the user picked another unit while this task ran, residentTask points to the
            // newer task. For example, when units A and then B are chosen quickly, A's task finds
            // B's task stored and returns, whichever of the two finishes first.
            if (this != residentTask)
            {
                return;
            }

            if (success)
            {
                // Cleared and refilled on the main thread, so the resident listener only ever
                // reads a complete list from the current task.
                residentList.clear();
                residentList.addAll(residents);

                // Logs the copied rows and the length of the array that was last parsed.
                Log.d("SearchVisitUnit", String.valueOf(residentList));
                Log.d("SearchVisitUnit", String.valueOf(dataArray.length()));

                List<String> dataList = new ArrayList<>();
                // Placeholder for position 0; the resident listener reads residentList index p - 1
                // for position p, matching the order the rows are added here.
                dataList.add("Resident Name");

                for(int i = 0; i < residentList.size(); i++)
                {
                    String residentName = residentList.get(i).get("Name");

                    String listOfDesc = String.valueOf(residentName);
                    dataList.add(listOfDesc);
                }

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, dataList)
                {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View mView;
                        if (position == 0)
                        {
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            mView = tv;
                        }
                        else
                        {
                            mView = super.getDropDownView(position, null, parent);
                        }

                        parent.setVerticalScrollBarEnabled(false);
                        return mView;
                    }
                };

                //Setting the ArrayAdapter data on the Spinner which binds data to spinner
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Binding a new adapter makes the spinner report the placeholder, which leaves
                // Next disabled until a real resident is chosen.
                residentSpinner.setAdapter(arrayAdapter);
            }
        }

        /**
         * Shows no loading dialog of its own; the dismiss call in onPostExecute still runs.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
}
