/*
 * Lets the user pick a neighbouring unit and add its resident as an emergency contact. When the
 * view is built, a background task asks the web service for the units list and splits the rows
 * into an "All" list and a "Nearby" list, each shown through its own SimpleAdapter. Two tab
 * buttons choose which list is visible, and the search box filters only the All list. Tapping a
 * row opens a dialog where the user types the resident's name; it is sent to the service with the
 * row's property id, and on success the done button unwinds the back stack and shows
 * EmergencyContactFragment. The session token is read in onCreate, before onCreateView uses it,
 * and both background tasks write to the shared request, response and success fields.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to provide UI and function when adding neighbour
 * to emergency contact list.
 */

public class EmergencyAddNeighbourFragment extends Fragment {

    //region ***** VARIABLES *****

    private ImageButton backButton;

    private TextView titleView;

    /**
     * The most recently shown add-neighbour dialog. The done button dismisses it through this
     * field, so only the latest dialog can be closed this way.
     */
    private AlertDialog dialog;

    private Button selectAllButton;

    private Button selectNearbyButton;

    /**
     * Only one of this list and nearbyUnitsList is visible at a time. The select buttons swap
     * their visibility.
     */
    private ListView allUnitsList;

    private ListView nearbyUnitsList;

    /**
     * Visible only while the All list is shown. Its text is fed to the All adapter's filter.
     */
    private EditText searchInput;

    private SimpleAdapter allUnitsAdapter;

    private SimpleAdapter nearbyUnitsAdapter;

    private LinearLayout rootLayout;

    private SessionManager sessionManager;

    /**
     * Action name sent for the list request. GetAllNearbyUnitTask compares its own action against
     * this field to decide whether to parse the reply.
     */
    private String unitsListAction = "getEmergencyUnitsList";

    /**
     * Filled from the session in onCreate and sent as sToken in every request this fragment makes.
     */
    String token = "";

    /**
     * Set from the session in onCreate, but each unit parsed in GetAllNearbyUnitTask overwrites it
     * with that unit's UserId.
     */
    private String userId = "";

    private String companyId = "";

    /**
     * Holds the last web service reply. Both the list task and the save task write it from their
     * background threads.
     */
    HashMap<String, Object> response;

    /**
     * The list task adds its keys to this instance. The save task replaces it with a fresh object
     * before filling it.
     */
    RequestParams request = new RequestParams();

    /**
     * Reply's "data" array from the last list request; dataCount holds its length for the parsing
     * loop.
     */
    JSONArray dataArray;

    int dataCount;

    /**
     * Scratch values reassigned for each unit while the list reply is parsed. Whatever the last
     * parsed unit set remains afterwards.
     */
    private String street = "";
    private String unitNo;
    private String unitBlock = "";
    private String unitLevel = "";
    private String unitType;
    private String propertyType;
    private String propertyId;

    /**
     * Parsed from the reply's "success" value by whichever background task ran last.
     */
    boolean success;

    /**
     * Backing rows for allUnitsAdapter. Each map holds PropertyType, PropertyId, UserId,
     * UnitStreet and UnitPhoto, with the photo stored as a decimal string of a drawable id.
     */
    ArrayList<HashMap<String, String>> allUnits = new ArrayList<>();

    /**
     * Backing rows for nearbyUnitsAdapter, using the same keys as allUnits.
     */
    ArrayList<HashMap<String, String>> nearbyUnits = new ArrayList<>();

    ImageLoader appSettings = ImageLoader.getInstance();

    /**
     * Chooses what the back button does. When true it broadcasts a refresh and then pops;
     * otherwise it pops and turns advertisements back on.
     */
    private boolean refreshOnBack = true;

    //endregion

    /**
     * This method is to pop all other fragment and go back to root
     * This method is used when the done button of the dialog is clicked.
     * */
    private void popToRoot() {
        // Popping the first entry with POP_BACK_STACK_INCLUSIVE removes it and every entry above
        // it. With a stack of [A, B, C] nothing is left, so the frame shows whatever was committed
        // without a back-stack entry.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // With an empty back stack there is nothing to pop, and the call is skipped.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * This method is to display add neighbour dialog box when emergency
     * neighbours are clicked.
     *
     * @param street        unit and street text of the selected neighbour
     * @param photoRes      emergency neighbour photo resource
     * @param propertyId    property id for the user that need to be added
     */
    private void showAddNeighbourDialog(String street, String photoRes, final String propertyId) {
        // Builds a new dialog on every row tap. Its views and listeners live only in this call and
        // are captured by the anonymous classes below.
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog supplies the window that the view is
        // placed in.
        final View view = layoutInflater.inflate(R.layout.dialog_add_neighbour, null);
        AlertDialog.Builder alertDialogBuilder = new  AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(true);

        final Button saveButton = (Button) view.findViewById(R.id.btn_save);
        final Button doneButton = (Button) view.findViewById(R.id.btn_done);
        ImageView unitStreetImage = (ImageView) view.findViewById(R.id.img_unit_street);
        final EditText residenceNameInput = (EditText) view.findViewById(R.id.edt_residence_name);
        final TextView unitStreetText = (TextView) view.findViewById(R.id.tv_unit_street);
        final TextView errorText = (TextView) view.findViewById(R.id.tv_error_not_match);
        final RelativeLayout addNeighbourLayout = (RelativeLayout) view.findViewById(R.id.rl_add_neighbour);
        final LinearLayout successLayout = (LinearLayout) view.findViewById(R.id.ll_success);
        final LinearLayout errorLayout = (LinearLayout) view.findViewById(R.id.ll_error_not_match);

        // The dialog opens in its input state. The success layout stays hidden until the service
        // confirms the name.
        addNeighbourLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);

        // Check if its android current version is lollipop or above.
        // If true, change the dialog background to rounded corner dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            successLayout.setBackgroundResource(R.drawable.common_dialog);
            addNeighbourLayout.setBackgroundResource(R.drawable.common_dialog);
            saveButton.setBackgroundResource(R.drawable.common_dialog_button);
            doneButton.setBackgroundResource(R.drawable.common_dialog_button);
        }


        // photoRes is the string that Integer.toString produced when the row was built, so
        // parseInt turns it back into the drawable id. A bad value is only logged, and the dialog
        // still opens without the image.
        try {
            unitStreetText.setText(street);
            unitStreetImage.setImageResource(Integer.parseInt(photoRes));
        } catch (Exception e) {
            Log.e("EmergencyAddNeighbour", e.getMessage() + "");
        }

        // The watcher fires only on changes, so before the first keystroke the save button's state
        // comes from the layout.
        residenceNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When there is no text inside the residence name input field,
                // make the save button disabled. Otherwise make it enabled.
                if (s.toString().trim().length() == 0) {
                    saveButton.setEnabled(false);
                } else {
                    saveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Hides the soft keyboard as soon as the name field loses focus.
        residenceNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        dialog = alertDialogBuilder.create();
        // A transparent window background lets the rounded drawables set above show without a
        // rectangular frame behind them.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // When save button being clicked, invoke webservice to find if
        // the residence name match's with the unit selected.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Reset errors.
                    residenceNameInput.setError(null);

                    // Store the entered residence name.
                    final String query = residenceNameInput.getText().toString();

                    boolean cancel = false;
                    View focusView = null;

                    // Check for a valid residence name.
                    if (TextUtils.isEmpty(query)) {
                        residenceNameInput.setError(getString(R.string.error_field_required));
                        focusView = residenceNameInput;
                        cancel = true;
                    }

                    if (cancel) {
                        // There was an error; don't attempt to invoke webService and focus the first
                        // form field with an error.
                        focusView.requestFocus();
                    } else{
                        // Hides any message from an earlier attempt before a new request is made.
                        errorLayout.setVisibility(View.GONE);

                        // The request is sent only when the network is available and the device
                        // check passes. Each failure shows its own message dialog instead.
                        if (CommonUtilities.isNetworkAvailable(getActivity()))
                        {
                            if(CommonUtilities.isDeviceCompatible())
                            {
                                new AsyncTask<Void, Void, Boolean>() {

                                    private String errorMessage;

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        // A fresh RequestParams so that keys the list task added
                                        // to the shared field are not sent with this request.
                                        request = new RequestParams();
                                        request.put("sAction", "searchAddNeighbourAsEmyContact");
                                        request.put("sToken", token);
                                        request.put("sName", query);
                                        // propertyId is the value taken from the tapped row and
                                        // captured when the dialog was built.
                                        request.put("iPropertyId", propertyId);

                                        WebService webService = new WebService();
                                        response = webService.invokeProjectService(request);
                                        // Boolean.parseBoolean is true only for the text "true",
                                        // ignoring case. Any other value, such as "1", counts as
                                        // failure.
                                        success = Boolean.parseBoolean(response.get("success").toString());
                                        if (!success) {
                                            Log.e("EmergencyAddNeighbour", "Couldn't get any data from the url");
                                            // Kept for onPostExecute, which runs on the UI thread
                                            // and picks the message to show.
                                            errorMessage = response.get("error").toString();
                                        }
                                        return success;
                                    }


                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        // This method is called when the background task has finished.
                                        // Dismiss progress dialog and show the success layout
                                        // if successful.

                                        String errorNotMatch = "";
                                        // Closes the loading dialog opened in onPreExecute,
                                        // whichever way the request ended.
                                        CommonUtilities.dismissProgressDialog();
                                        if (success) {
                                            // Swapping layouts within the same dialog brings the
                                            // done button into view.
                                            addNeighbourLayout.setVisibility(View.GONE);
                                            successLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            errorLayout.setVisibility(View.VISIBLE);

                                            // Only these two exact server messages, compared
                                            // ignoring case, map to localized text. Any other
                                            // message leaves errorNotMatch as "", so the error
                                            // layout shows with empty text.
                                            if(errorMessage.equalsIgnoreCase("Already invited as your emergency contact."))
                                            {
                                                errorNotMatch = getResources().getString(R.string.txt_already_invited);
                                            }
                                            else if (errorMessage.equalsIgnoreCase("Unit no and resident do not match."))
                                            {
                                                errorNotMatch = getResources().getString(R.string.txt_unit_resident_not_match);
                                            }

                                            errorText.setText(errorNotMatch);
                                        }
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
                                    }
                                }.execute(null, null, null);
                                // Cleared as soon as the request is started, the same as after the
                                // list task is launched.
                                CommonUtilities.pendingLogout = false;
                            }
                            else
                            {
                                CommonUtilities.dismissProgressDialog();
                                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                            }

                        } else {
                            String errorMessage = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), errorMessage, true);
                        }
                    }
                }
            });

        // When done button being clicked, the fragment will proceed
        // to Emergency Contact fragment.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed before any back-stack change so it does not outlive the
                // transactions.
                dialog.dismiss();

                Fragment emergencyContactFragment = new EmergencyContactFragment();
                // The manager is fetched before popToRoot. The pop and the replace are both queued
                // on it and run in that order, so the contact fragment is added after the stack
                // has been emptied.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Pops all fragments back to the root fragment
                popToRoot();

                // The contact fragment replaces what the root left in the frame, and the change is
                // recorded under the "EmergencyAddNeighbour" name.
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, emergencyContactFragment)
                        .addToBackStack("EmergencyAddNeighbour")
                        .commit();
            }
        });
    }

    /**
     * Runs before onCreateView, so token is already set when the list task is created there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Make sure the user is logged in
        sessionManager.requireLogin();
        // Get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // The session map is read by the keys "token", "userid" and "companyid".
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");

    }
    /**
     * Sets up the default state, wires every listener and starts the list request in one pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_emergency_add_neighbour, container, false);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleView = (TextView) view.findViewById(R.id.tv_ece_fragment_name);
        selectAllButton = (Button) view.findViewById(R.id.btn_select_all);
        selectNearbyButton = (Button) view.findViewById(R.id.btn_select_nearby);
        allUnitsList = (ListView) view.findViewById(R.id.lv_unit_street_all);
        nearbyUnitsList = (ListView) view.findViewById(R.id.lv_unit_street_nearby);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);

        // Set the title of the fragment
        titleView.setText(getResources().getString(R.string.txt_emergency_contact));

        // Set default select button and list view visibility settings
        selectAllButton.setBackgroundResource(R.drawable.button_blue2);
        // The selected drawable marks the active tab. Nearby is active at first, so the All list
        // and the search box start hidden.
        selectNearbyButton.setBackgroundResource(R.drawable.button_blue3_selected);
        allUnitsList.setVisibility(View.GONE);
        nearbyUnitsList.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When refreshOnBack is true, a broadcast with the refresh_emergency_contact
                // action lets receivers reload before this fragment is popped.
                if(refreshOnBack)
                {
                    Intent intent = new Intent("com.ixririx.ipjh.refresh_emergency_contact");
                    getActivity().sendBroadcast(intent);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementEnabled = true;
                }

            }
        });

        // The list is fetched only when both checks pass. Otherwise both lists stay empty, and
        // since adapters and item taps are set up only in onPostExecute, no rows can be tapped.
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isDeviceCompatible())
            {
                // The task receives the token now and keeps it in its own final field.
                new GetAllNearbyUnitTask(unitsListAction, token).execute();
                CommonUtilities.pendingLogout = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }


        /**
         * Hide keyboard when users touch anywhere in the layout
         * */
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves the touch unconsumed, so the layout still handles it as
            // usual.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Hides the keyboard only when the root layout itself holds focus.
                if (v.hasFocus())
                    hideKeyboard(v);

                return false;
            }
        });

        // Shows the All list together with its search box and marks the All tab as selected.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllButton.setBackgroundResource(R.drawable.button_blue3_selected);
                selectNearbyButton.setBackgroundResource(R.drawable.button_blue2);
                allUnitsList.setVisibility(View.VISIBLE);
                nearbyUnitsList.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
            }
        });

        // Returns to the Nearby list, hides the search box and empties it. Emptying it fires the
        // search watcher, if one has been added, which clears the All list's filter.
        selectNearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllButton.setBackgroundResource(R.drawable.button_blue2);
                selectNearbyButton.setBackgroundResource(R.drawable.button_blue3_selected);
                allUnitsList.setVisibility(View.GONE);
                nearbyUnitsList.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.GONE);

                if(searchInput.getText().toString() != "")
                {
                    searchInput.setText("");
                }
            }
        });

        // Keeps the keyboard from staying open after the search box loses focus.
        if(searchInput != null) {
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });
        }

        return view;
    }

    // Hide on-screen keyboard
    public void hideKeyboard(View view) {
        // Uses the given view's window token, so any view attached to this fragment's window will
        // do. Flag 0 requests no extra hide behaviour.
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fetches the units list off the UI thread, fills allUnits and nearbyUnits, then binds both
     * lists on the UI thread.
     */
    private class GetAllNearbyUnitTask extends AsyncTask<Void, Void, Void> {
        private final String token;
        private final String action;
        /**
         * One WebService instance per task.
         */
        WebService webService = new WebService();

        GetAllNearbyUnitTask(String action, String token)
        {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The lists are cleared on the UI thread before the fetch, so a second run does not
            // add duplicate rows.
            allUnits.clear();
            nearbyUnits.clear();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Generate request for web service
            request.put("sAction", action);
            request.put("sToken", token);

            // Send request to webservice
            response = webService.invokeProjectService(request);

            // Same parseBoolean rule as in the save task: only "true", ignoring case, counts as
            // success.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Parsing runs only when the task was built for the units-list action.
                    // onCreateView passes that field itself.
                    if (action == unitsListAction) {
                        // "data" is an array of groups. Each group has a "type" and a "units"
                        // value that is read as text and parsed into its own array.
                        dataArray = new JSONArray(response.get("data").toString());

                        dataCount = dataArray.length();

                        // Kept across units; a unit of another property type reuses the last values
                        String unitName = "";
                        int unitPhoto = 0;

                        for (int i = 0; i < dataCount; i++) {
                            JSONObject unit = dataArray.getJSONObject(i);

                            unitType = unit.getString("type");
                            JSONArray units = new JSONArray(unit.getString("units"));
                            for (int j = 0; j < units.length(); j++)
                            {
                                JSONObject data = units.getJSONObject(j);
                                propertyType = data.getString("PropertyType");
                                propertyId = data.getString("PropertyId");
                                userId = data.getString("UserId");
                                unitNo = data.getString("UnitNo");

                                // For a LANDED unit with UnitNo "12" and Street "Oak Road", the
                                // row text is "12, Oak Road". With an empty street it is just
                                // "12".
                                if(propertyType.equalsIgnoreCase("LANDED"))
                                {
                                    street = data.getString("Street");
                                    if(!street.equals(""))
                                    {
                                        unitName = unitNo + ", " + street;
                                    } else {
                                        unitName = unitNo;
                                    }
                                    unitPhoto = R.drawable.icn_neighbourhood_landed;
                                } else if(propertyType.equalsIgnoreCase("HIGHRISE")){
                                    unitBlock = data.getString("UnitBlock");
                                    unitLevel = data.getString("UnitLevel");
                                    unitName = unitNo;
                                    unitPhoto = R.drawable.icn_neighbourhood_highrise;
                                }

                                // Create object to hold data for display in list
                                HashMap<String, String> map = new HashMap<String, String>();
                                // A new map for every unit, so rows never share state.
                                map.put("PropertyType", propertyType);
                                map.put("PropertyId", propertyId);
                                map.put("UserId", userId);
                                map.put("UnitStreet", unitName);
                                map.put("UnitPhoto", Integer.toString(unitPhoto));

                                // The group's type decides which list gets the row, ignoring case.
                                // Groups of any other type are parsed but dropped.
                                if(unitType.equalsIgnoreCase("All"))
                                {
                                    allUnits.add(map);
                                } else if(unitType.equalsIgnoreCase("Nearby")) {
                                    nearbyUnits.add(map);
                                }

                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EmergencyAddNeighbour", "Fail to catch json data. ");
                }
            } else {
                Log.e("EmergencyAddNeighbour", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Closes the loading dialog opened in onPreExecute, even when the request failed.
            CommonUtilities.dismissProgressDialog();

            // SimpleAdapter puts UnitStreet into tv_unit_name. For the ImageView it parses
            // UnitPhoto as a resource id.
            allUnitsAdapter = new SimpleAdapter(getActivity(),
                    allUnits,
                    R.layout.list_single_all_nearby_item,
                    new String[] { "UnitStreet", "UnitPhoto" },
                    new int[] { R.id.tv_unit_name, R.id.iv_unit_photo });
            allUnitsList.setAdapter(allUnitsAdapter);
            // Turns on text filtering for the All list; the search watcher drives the adapter's
            // filter.
            allUnitsList.setTextFilterEnabled(true);
            // Any change in scroll state hides the keyboard.
            allUnitsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    hideKeyboard(view);
                }
            });
            allUnitsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the row from the adapter, not from allUnits, so when a filter is
                    // active the position refers to the filtered rows.
                    HashMap<String, String> item = (HashMap<String, String>) allUnitsAdapter.getItem(position);
                    String street = item.get("UnitStreet");
                    String photoRes = item.get("UnitPhoto");
                    String propertyId = item.get("PropertyId");

                    showAddNeighbourDialog(street, photoRes, propertyId);
                }
            });
            // Added only after allUnitsAdapter exists, because each change is passed to its
            // filter. SimpleAdapter's filter keeps rows whose bound text, or any space-separated
            // word of it, starts with the query, ignoring case.
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    allUnitsAdapter.getFilter().filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // The Nearby adapter has no text filter, so its positions always match indices in
            // nearbyUnits.
            nearbyUnitsAdapter = new SimpleAdapter(getActivity(),
                    nearbyUnits,
                    R.layout.list_single_all_nearby_item,
                    new String[] { "UnitStreet", "UnitPhoto" },
                    new int[] { R.id.tv_unit_name, R.id.iv_unit_photo });
            nearbyUnitsList.setAdapter(nearbyUnitsAdapter);
            nearbyUnitsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    hideKeyboard(view);
                }
            });
            nearbyUnitsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Because positions match, the street is read through the adapter while the
                    // photo and property id are read straight from nearbyUnits.
                    HashMap<String, String> item = (HashMap<String, String>) nearbyUnitsAdapter.getItem(position);
                    String street = item.get("UnitStreet");
                    String photoRes = nearbyUnits.get(position).get("UnitPhoto");
                    String propertyId = nearbyUnits.get(position).get("PropertyId");

                    showAddNeighbourDialog(street, photoRes, propertyId);
                }
            });
        }

    }
}
