/*
 * Loads one unit's residents, contact numbers and car park vehicles from the server and shows them
 * as sections of an expandable list, with an occupancy-status spinner in the resident header.
 * onCreate reads the session values, then onCreateView finds the views and calls loadMyUnitInfo.
 * loadMyUnitInfo clears every list and starts GetMyUnitInfoTask, which parses the reply into
 * groupList (one title per section) and childrenMap (title to rows) in the background and builds
 * MyUnitResidentAndContactAdapter on the main thread. A spinner change sends UpdtUnitStatusTask
 * and then reloads. Both tasks share requestParams, responseData, requestSucceeded and
 * progressDialog with the fragment, and row or header taps hide this fragment and push a detail
 * screen onto the back stack.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.CircleImageView;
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

/**
 * Parsed unit data lives in fields so the list adapter, the spinner listener and the click
 * handlers, which all run later on the main thread, can read what the last load produced.
 */
public class MyUnitResidentsListFragmentNew extends Fragment {

    // Views
    private ExpandableListView residentsListView;
    private TextView hostNameView;
    private ImageView navigateBackButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AlertDialog statusDialog;
    /**
     * Rebuilt on every successful load; the new adapter is handed the same groupList and
     * childrenMap objects the task fills.
     */
    private MyUnitResidentAndContactAdapter listAdapter;
    /**
     * Shared loading dialog: both tasks show it in onPreExecute, but only GetMyUnitInfoTask's
     * onPostExecute dismisses it.
     */
    ProgressDialog progressDialog;

    // Fragments
    Fragment currentFragment = null;

    // Action strings
    private String residentsAction = "getMyUnitResidents";
    /**
     * Action names sent as sAction; unitStatusAction goes with UpdtUnitStatusTask and
     * unitInfoAction with GetMyUnitInfoTask.
     */
    private String unitStatusAction = "updtUnitStatus";
    private String unitInfoAction = "getMyUnitInfo";

    // Request parameters
    RequestParams requestParams = new RequestParams();

    // Response data and status
    HashMap<String, Object> responseData;
    Boolean requestSucceeded;

    // JSON array for unit information
    JSONArray unitInfoArray;

    // Data holders for residents and contacts
    ArrayList<HashMap<String, Object>> residentList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> contactList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> vehicleList = new ArrayList<HashMap<String, Object>>();
    /**
     * One map per shown section, key groupTitle; its order is the display order: residents, then
     * contacts, then car park.
     */
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    /**
     * Maps a section title string, as read from resources, to the row list shown under it;
     * getChildrenCount and getChild look rows up through this key.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childrenMap = new HashMap<>();

    //Spinner - Unit Status
    private String[] occupancyOptions = null;

    // Status flags
    private int selectionCount = 0;
    /**
     * Set true in each spinner callback before the status logic reads it.
     */
    private Boolean statusChanged = false;
    /**
     * When true, choosing vacant opens the confirmation dialog. getGroupView sets it false when
     * the loaded status is already V, so the spinner callback caused by restoring that selection
     * shows no dialog and sets it back to true.
     */
    private Boolean skipVacantConfirm = true;
    /**
     * One flag for all sections, flipped by every header arrow and by every header tap, so it
     * tracks the last toggle rather than any one section.
     */
    private boolean groupExpanded = true;

    // Occupancy status
    private String selectedStatus;
    private String previousStatus;

    // Resident information
    private String residentId;
    private String profileId;
    private String residentName;
    private String residentEmail;
    private String residentGender;
    private String residentPhoto;
    private String unitRelation;
    private String unitNo;
    /**
     * Raw resident status code, later turned into a label in getChildView: A, P or PA, PR and R
     * each have one.
     */
    private String residentStatus;
    private String activationCode;
    private String masterTenantExist;
    /**
     * The next three come from each unit object in the reply and feed the arguments of
     * AddResidentFragment, ContactNumberAddEditFragment and MyUnitResidentProfileFragment.
     */
    private String myRole;
    /**
     * Set from the server on load and overwritten by the spinner listener at the end of each
     * callback, so it may hold a choice not yet confirmed.
     */
    private String unitStatus;
    private String residentJson;

    // Contact information
    private String contactId = "";
    private String contactName;
    private String contactMobile;
    private String contactPriority;
    private String contactJson;

    // Unit and vehicle information
    private String unitId;
    private String companyPropertyType;
    /**
     * Taken from the last outer vehicle entry parsed and passed to VehicleDetailsFragment
     * whichever vehicle is tapped.
     */
    private String totalMobileUser;
    private String vehicleListJson;
    private String vehicleJson;

    // Image decoder
    ImageLoader imageDecoder = ImageLoader.getInstance();

    // Session management
    private SessionManager sessionManager;

    // Session values
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";

    /**
     * Finds the views and wires pull-to-refresh; unitNo must already be set by onCreate before this
     * runs, since it becomes the header text.
     */
    private void bindViews(View view) {
        residentsListView = (ExpandableListView) view.findViewById(R.id.lv_my_unit_residents);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView.setText(unitNo);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh runs the same checks and steps as loadMyUnitInfo, plus the refresh
        // indicator.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String messageIfNotCompatible;
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        swipeRefreshLayout.setRefreshing(true);
                        // Detaching the adapter first stops the view reading the lists it shares
                        // with the adapter while they are cleared.
                        residentsListView.setAdapter((ExpandableListAdapter) null);
                        residentList.clear();
                        contactList.clear();
                        groupList.clear();
                        childrenMap.clear();
                        vehicleList.clear();
                        // An AsyncTask instance can run only once, so each refresh builds a new
                        // task.
                        new GetMyUnitInfoTask(unitInfoAction, token).execute();
                        // Reset each time a load is started from here.
                        CommonUtilities.pendingLogout = false;
                    } else {
                        // This dismisses CommonUtilities' own dialog, not this fragment's
                        // progressDialog.
                        CommonUtilities.dismissProgressDialog();
                        messageIfNotCompatible = getResources().getString(
                                R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(
                                getActivity(), messageIfNotCompatible, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    messageIfNotCompatible = getResources().getString(
                            R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(
                            getActivity(), messageIfNotCompatible, false);
                }
                // Runs right after execute returns, not when the load ends, so the swipe indicator
                // hides at once and progressDialog shows the loading instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void setupBackButton() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back-stack entry that brought this fragment up, returning to the screen
                // before it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        // Created once and reused by every request the fragment makes.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // Keys missing from the returned map give null in the matching field.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");
        unitId = user.get("unitid");
        companyPropertyType = user.get("companypropertytype");
        // Read here because bindViews writes unitNo into the header, and onCreate runs before
        // onCreateView.
        unitNo = user.get("unitno");

        Log.d("MyUnitResidentsListFragmentNew", "usertype: " + userType);
    }

    @Override
    public View onCreateView(
                             LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment framework adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_my_unit_resident_new, container, false);

        // bindViews must come before loadMyUnitInfo, which calls setAdapter on residentsListView.
        bindViews(view);
        loadMyUnitInfo();
        setupBackButton();

        return view;
    }


    /**
     * Converts dp to pixels rounded to the nearest whole pixel: with density 2.75, 40 dp gives 110
     * + 0.5 = 110.5, cast to 110.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


    /**
     * Loads only when the network check and then the device check pass; if either fails it shows a
     * message through CommonUtilities and leaves the current lists and adapter as they are.
     */
    public void loadMyUnitInfo() {
        String messageIfNotCompatible;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Same clearing as the refresh path, done before the task starts so its rows are
                // appended to empty lists and groups are not duplicated.
                residentsListView.setAdapter((ExpandableListAdapter) null);
                groupList.clear();
                childrenMap.clear();
                residentList.clear();
                contactList.clear();
                vehicleList.clear();
                new GetMyUnitInfoTask(unitInfoAction, token).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                messageIfNotCompatible = getResources().getString(
                        R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(), messageIfNotCompatible, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            messageIfNotCompatible = getResources().getString(
                    R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(
                    getActivity(), messageIfNotCompatible, false);
        }
    }

    /**
     * Wires the add-resident and edit-contact buttons of a header row; getGroupView calls it on
     * every bind, replacing the listeners each time. The arguments are read at tap time, so they
     * carry the latest unitStatus, role and contact text.
     */
    public void setAddActions(ImageView add, ImageView edit, ImageView navigation, int pos) {
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new AddResidentFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("UNIT_ID", unitId);
                args.putString("UNIT_STATUS", unitStatus);
                args.putString("MASTER_TENANT_EXIST", masterTenantExist);
                args.putString("OWNER_RELATION", myRole);
                currentFragment.setArguments(args);
                // hide plus add keeps this fragment and its view alive under the new one; popping
                // back shows it again without onCreateView, so returning does not reload the list.
                fragmentManager.beginTransaction().hide(MyUnitResidentsListFragmentNew.this).add(R.id.frame_container, currentFragment).addToBackStack("MyUnitResidentsListFragmentNew").commit();
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit button opens the contact editor with the whole raw Contact text rather
                // than one contact's fields.
                currentFragment = new ContactNumberAddEditFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("UNIT_ID", unitId);
                args.putString("UNIT_STATUS", unitStatus);
                args.putString("MASTER_TENANT_EXIST", masterTenantExist);
                args.putString("OWNER_RELATION", myRole);
                args.putString("FRAGMENT_FROM", "MyUnitResidentsListFragmentNew");
                args.putString("FRAGMENT_FROM_ROOT", "MyUnitResidentsListFragmentNew");
                args.putString("contact", contactJson);
                currentFragment.setArguments(args);
                fragmentManager.beginTransaction().hide(MyUnitResidentsListFragmentNew.this).add(R.id.frame_container, currentFragment).addToBackStack("MyUnitResidentsListFragmentNew").commit();
            }
        });

    }

    /**
     * Fetches the unit info: shows progressDialog, posts the request and parses it into the
     * fragment's lists off the main thread, then builds the adapter and click handlers on the main
     * thread.
     */
    private class GetMyUnitInfoTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;

        GetMyUnitInfoTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Writes into the shared requestParams; keys from other requests that are not set here
            // go out unchanged.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            // Blocking network call, made on the background thread.
            responseData = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean gives true only for the text true in any case, so any other
            // success value counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSucceeded) {
                try {
                    // data is an array of unit objects; each is read in turn and its per-unit
                    // fields overwrite those of the one before.
                    unitInfoArray = new JSONArray(responseData.get("data").toString());

                    for (int k = 0; k < unitInfoArray.length(); k++) {
                        JSONObject obj = unitInfoArray.getJSONObject(k);

                        unitStatus = obj.getString("unitStatus");
                        myRole = obj.getString("myRole");
                        masterTenantExist = obj.getString("masterTenantExist");

                        // The text null, case ignored, marks an absent list; otherwise the text is
                        // parsed again as its own JSON array.
                        if (!obj.getString("Resident").equalsIgnoreCase("null")) {
                            residentJson = obj.getString("Resident");
                            JSONArray residentJsonArray = new JSONArray(residentJson);

                            // Each resident becomes one row map; "photo" and "Photo" both hold the
                            // photo URL, the first read by the click handler and the second by
                            // getChildView.
                            for (int i = 0; i < residentJsonArray.length(); i++) {
                                JSONObject resident = residentJsonArray.getJSONObject(i);

                                residentId = resident.getString("residentId");
                                profileId = resident.getString("profileId");
                                residentName = resident.getString("name");
                                residentEmail = resident.getString("email");
                                residentGender = resident.getString("gender");
                                residentPhoto = resident.getString("photo");
                                unitRelation = resident.getString("relation");
                                // The relation passes through CommonString.toRelationLabel before
                                // it is stored, and getChildView matches the stored text against
                                // English labels such as Owner or Tenant's Family.
                                unitRelation = CommonString.toRelationLabel(unitRelation);
                                residentStatus = resident.getString("status");
                                activationCode = resident.getString("activationCode");

                                HashMap<String, Object> tmpHash = new HashMap<String, Object>();
                                tmpHash.put("UserId", residentId);
                                tmpHash.put("Name", residentName);
                                tmpHash.put("profileId", profileId);
                                tmpHash.put("UnitRelationship", unitRelation);
                                tmpHash.put("email", residentEmail);
                                tmpHash.put("photo", residentPhoto);
                                tmpHash.put("Sex", residentGender);
                                tmpHash.put("ActivationCode", activationCode);
                                tmpHash.put("Status", residentStatus);
                                tmpHash.put("Photo", residentPhoto);
                                residentList.add(tmpHash);
                            }

                            // The resident section is added only if at least one resident was
                            // parsed and is added first, so when present it is group 0.
                            if (residentJsonArray.length() > 0) {
                                HashMap<String, Object> tmpHashEventParent = new HashMap<String, Object>();
                                String strEventParent = getResources().getString(R.string.txt_resident);
                                tmpHashEventParent.put("groupTitle", strEventParent);
                                groupList.add(tmpHashEventParent);
                                // The value is residentList itself, so rows added for later unit
                                // objects appear under this same title.
                                childrenMap.put(strEventParent, residentList);
                            }

                        } else {
                            // No residents: one placeholder row with blank name and relation,
                            // which getChildView shows as the no-resident layout and the click
                            // handler ignores.
                            HashMap<String, Object> tmpHash = new HashMap<String, Object>();
                            tmpHash.put("UserId", "");
                            tmpHash.put("Name", "");
                            tmpHash.put("profileId", profileId);
                            tmpHash.put("email", residentEmail);
                            tmpHash.put("photo", residentPhoto);
                            tmpHash.put("UnitRelationship", "");
                            tmpHash.put("Sex", "");
                            tmpHash.put("ActivationCode", "");
                            tmpHash.put("Status", "");
                            tmpHash.put("Photo", "");
                            residentList.add(tmpHash);

                            // add resident to parent list
                            if (residentList.size() > 0) {
                                HashMap<String, Object> tmpHashEventParent = new HashMap<String, Object>();
                                String strEventParent = getResources().getString(R.string.txt_resident);
                                tmpHashEventParent.put("groupTitle", strEventParent);
                                groupList.add(tmpHashEventParent);
                                childrenMap.put(strEventParent, residentList);
                            }
                        }

                        // Contacts keep their priority as text; getChildView later parses it to
                        // pick the row icon.
                        if (!obj.getString("Contact").equalsIgnoreCase("null")) {
                            contactJson = obj.getString("Contact");
                            JSONArray contactJsonArray = new JSONArray(contactJson);
                            for (int i = 0; i < contactJsonArray.length(); i++) {
                                JSONObject contact = contactJsonArray.getJSONObject(i);

                                contactId = contact.getString("contactId");
                                contactPriority = contact.getString("priority");
                                contactName = contact.getString("name");
                                contactMobile = contact.getString("mobile");

                                HashMap<String, Object> tmpHash = new HashMap<String, Object>();
                                tmpHash.put("contactId", contactId);
                                tmpHash.put("priority", contactPriority);
                                tmpHash.put("name", contactName);
                                tmpHash.put("mobile", contactMobile);
                                contactList.add(tmpHash);
                            }
                            if (contactJsonArray.length() > 0) {
                                HashMap<String, Object> tmpHashEventParent = new HashMap<String, Object>();
                                String strEventParent = getResources().getString(R.string.txt_contact_no);
                                tmpHashEventParent.put("groupTitle", strEventParent);
                                groupList.add(tmpHashEventParent);
                                childrenMap.put(strEventParent, contactList);
                            }
                        }

                        // Vehicles are two levels deep: each outer entry has totalMobileUser and
                        // its own Vehicle array of rows.
                        if (!obj.getString("Vehicle").equalsIgnoreCase("null")) {
                            vehicleJson = obj.getString("Vehicle");
                            JSONArray vehicleJsonArray = new JSONArray(vehicleJson);
                            for (int i = 0; i < vehicleJsonArray.length(); i++) {
                                JSONObject vehicle = vehicleJsonArray.getJSONObject(i);

                                totalMobileUser = vehicle.getString("totalMobileUser");
                                if (vehicle.getString("Vehicle").equalsIgnoreCase("null")) {
                                } else {
                                    vehicleListJson = vehicle.getString("Vehicle");
                                    JSONArray vehicleListJsonArray = new JSONArray(vehicleListJson);
                                    for (int j = 0; j < vehicleListJsonArray.length(); j++) {
                                        JSONObject vList = vehicleListJsonArray.getJSONObject(j);

                                        String vehicleId = vList.getString("vehicleId");
                                        String parkingLot = vList.getString("parkingLot");
                                        String vehicleType = vList.getString("vehicleType");
                                        String vehicleNo = vList.getString("vehicleNo");
                                        String accessNo = vList.getString("accessNo");
                                        String lpr = vList.getString("usingLPR");
                                        String rfid = vList.getString("usingRFID");
                                        String ble = vList.getString("usingBLE");
                                        String rfidNo = vList.getString("rfidNo");

                                        String enable = vList.getString("enable");
                                        // mobileUserCount defaults to "0"; otherwise it is the
                                        // mobileUser array's length, so an array of three users
                                        // gives "3", while the raw text is kept under mobileUser.
                                        String mobileUserCount = "0";
                                        String mobileUserListString = "";
                                        if (vList.getString("mobileUser").equalsIgnoreCase("null")) {

                                        } else {
                                            mobileUserListString = vList.getString("mobileUser");
                                            JSONArray mobileUserListJSON = new JSONArray(mobileUserListString);
                                            mobileUserCount = String.valueOf(mobileUserListJSON.length());
                                        }

                                        HashMap<String, Object> tmpHash = new HashMap<String, Object>();
                                        tmpHash.put("vehicleId", vehicleId);
                                        tmpHash.put("parkingLot", parkingLot);
                                        tmpHash.put("vehicleType", vehicleType);
                                        tmpHash.put("vehicleNo", vehicleNo);
                                        tmpHash.put("accessNo", accessNo);
                                        tmpHash.put("usingLPR", lpr);
                                        tmpHash.put("usingRFID", rfid);
                                        tmpHash.put("usingBLE", ble);
                                        tmpHash.put("rfidNo", rfidNo);
                                        tmpHash.put("enable", enable);
                                        tmpHash.put("mobileUser", mobileUserListString);
                                        tmpHash.put("mobileUserCount", mobileUserCount);
                                        vehicleList.add(tmpHash);
                                    }
                                    // Each outer entry with a non-empty inner array appends a
                                    // car-park group entry with the same title, and all of them
                                    // point at the one shared vehicleList.
                                    if (vehicleListJsonArray.length() > 0) {
                                        HashMap<String, Object> tmpHashEventParent = new HashMap<String, Object>();
                                        String strEventParent = getResources().getString(R.string.txt_car_park_access);
                                        tmpHashEventParent.put("groupTitle", strEventParent);
                                        groupList.add(tmpHashEventParent);
                                        childrenMap.put(strEventParent, vehicleList);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException stops parsing where it happened; rows and groups built so
                    // far stay, and because requestSucceeded is already true, onPostExecute still
                    // shows them.
                    e.printStackTrace();
                    Log.d("MyUnitResidentsListFragmentNew", "Fail to catch json data. ");
                }
            } else {
                // On failure the lists stay as cleared and onPostExecute hides the list view.
                Log.e("MyUnitResidentsListFragmentNew",
                        "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // This also closes the dialog that an UpdtUnitStatusTask started just before this load
            // had shown.
            progressDialog.dismiss();
            // isAdded() guards against touching views after the fragment has gone; the progress dialog
            // is still dismissed either way.
            if (isAdded()) {
                if (requestSucceeded) {
                    Log.d("MyUnitResidentsListFragmentNew", "listtier1: " + groupList + " listtier2: " + childrenMap);

                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Screen width in pixels, used to put the group indicator near the right edge.
                    int width = metrics.widthPixels;

                    // Set the width of the group indicator depending on screen size
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Before API 18 only absolute bounds exist; later, relative bounds follow
                        // layout direction. With width 1080 and density 3, the bounds are 1080 −
                        // 120 = 960 to 1080 − 30 = 1050, i.e. 40 dp to 10 dp in from the edge.
                        residentsListView.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    } else {
                        residentsListView.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                    }

                    // The adapter keeps references to groupList and childrenMap rather than
                    // copies.
                    listAdapter = new MyUnitResidentAndContactAdapter(getActivity(), groupList, childrenMap);
                    residentsListView.setAdapter(listAdapter);
                    residentsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                    // Every section is expanded after each load, whatever was collapsed before.
                    for (int i = 0; i < groupList.size(); i++) {
                        residentsListView.expandGroup(i);
                    }

                    // set groupIndicator click to expand or collapse
                    residentsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {
                            // The arrow is looked up inside the header view that was tapped.
                            ImageView navigate = (ImageView) view.findViewById(R.id.iv_navigation);
                            Log.d("MyUnitResidentsListFragmentNew", "isopen: " + groupExpanded);

                            if (groupExpanded) {
                                groupExpanded = false;
                                navigate.setImageResource(R.drawable.arrow_down_white);
                            } else {
                                groupExpanded = true;
                                navigate.setImageResource(R.drawable.arrow_up_white);
                            }
                            return false;
                        }
                    });

                    residentsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v,
                                                    int groupPosition, int childPosition, long id) {
                            // The section is chosen by comparing the title with the string
                            // resources, not by position, so a missing section does not shift the
                            // match.
                            String groupValue = (String) groupList.get(groupPosition).get("groupTitle");
                            if (groupValue.equalsIgnoreCase(getResources().getString(R.string.txt_resident))) {
                                HashMap<String, Object> childHashMap = childrenMap.get(groupValue).get(childPosition);
                                String strUserId = (String) childHashMap.get("UserId");
                                String strUserName = (String) childHashMap.get("Name");
                                String strUserRelation = (String) childHashMap.get("UnitRelationship");
                                String strUserStatus = (String) childHashMap.get("Status");
                                String strActivationCode = (String) childHashMap.get("ActivationCode");
                                String strProfileId = (String) childHashMap.get("profileId");
                                String strEmail = (String) childHashMap.get("email");
                                String strPhotoUrl = (String) childHashMap.get("photo");

                                // The placeholder row has both fields blank; the tap is consumed
                                // and nothing opens.
                                if (strUserName.equalsIgnoreCase("") && strUserRelation.equalsIgnoreCase("")) {
                                    return true;    // do nothing
                                } else {
                                    Log.d("MyUnitResidentsListFragmentNew", "hereeee");
                                    currentFragment = new MyUnitResidentProfileFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle args = new Bundle();
                                    args.putString("USER_ID", strUserId);
                                    args.putString("USER_NAME", strUserName);
                                    args.putString("USER_RELATION", strUserRelation);
                                    args.putString("UNIT_OWNER_RELATION", myRole);
                                    args.putString("USER_STATUS", strUserStatus);
                                    args.putString("USER_ACTIVATION_CODE", strActivationCode);
                                    args.putString("UNIT_ID", unitId);
                                    args.putString("PROFILE_ID", strProfileId);
                                    args.putString("EMAIL", strEmail);
                                    args.putString("PHOTO", strPhotoUrl);
                                    currentFragment.setArguments(args);
                                    // Same hide-and-add pattern as the header buttons, so
                                    // returning shows this list as it was.
                                    fragmentManager.beginTransaction().add(R.id.frame_container, currentFragment).hide(MyUnitResidentsListFragmentNew.this).addToBackStack("MyUnitResidentsListFragmentNew").commit();
                                }
                            }else if (groupValue.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))) {
                                // Only the vehicle id goes along, together with the single
                                // totalMobileUser kept from the parse.
                                HashMap<String, Object> childHashMap = childrenMap.get(groupValue).get(childPosition);
                                String strVehicleId = (String) childHashMap.get("vehicleId");

                                currentFragment = new VehicleDetailsFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle args = new Bundle();
                                args.putString("vehicleId", strVehicleId);
                                args.putString("FRAGMENT_FROM", "MyUnitResidentsListFragmentNew");
                                args.putString("totalMobileUser", totalMobileUser);
                                currentFragment.setArguments(args);
                                fragmentManager.beginTransaction().add(R.id.frame_container, currentFragment).hide(MyUnitResidentsListFragmentNew.this).addToBackStack("MyUnitResidentsListFragmentNew").commit();
                            }
                            // Taps are consumed for every section; a contact row tap opens
                            // nothing.
                            return true;
                        }
                    });
                } else {
                    // The list is hidden, and the success path above sets no visibility, so a
                    // later successful load does not change it.
                    residentsListView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cannot be dismissed with the back key while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // setContentView comes after show because the dialog builds its own layout when first
            // shown; setting it afterwards replaces that layout with the loading indicator.
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Called each time the resident header is bound; every call installs a new listener and a new
     * adapter, and the spinner then reports its selection to the listener again.
     */
    public void setupOccupancySpinner(Spinner spinner) {

        occupancyOptions = new String[3];
        occupancyOptions[0] = getResources().getString(R.string.txt_owner);
        occupancyOptions[1] = getResources().getString(R.string.txt_rental);
        occupancyOptions[2] = getResources().getString(R.string.txt_vacant);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("MyUnitResidentsListFragmentNew", "position: " + i);
                // Starts from the status recorded for the unit, so a repeat report of the same
                // choice leads to no request.
                selectedStatus = previousStatus;
                // selectionCount is never below zero here, so this block runs on every callback
                // and maps the position to its code.
                if (selectionCount >= 0) {
                    previousStatus = selectedStatus; // store the previous status
                    statusChanged = true;

                    if (i == 0) {
                        selectedStatus = "O";
                    }
                    if (i == 1) {
                        selectedStatus = "R";
                    }
                    if (i == 2) {
                        selectedStatus = "V";
                    }
                }
                selectionCount++;
                if (statusChanged) {
                    // Choosing vacant needs confirmation unless the flag says this callback only
                    // restores a loaded vacant status.
                    if (selectedStatus.equalsIgnoreCase("V")) {
                        if (skipVacantConfirm) {
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            // Inflated with no parent because the dialog supplies the window it
                            // goes in.
                            View dialogView = inflater.inflate(R.layout.dialog_change_unit_to_vacant, null);
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setView(dialogView);
                            dialogBuilder.setCancelable(false);

                            Button btnContinue = (Button) dialogView.findViewById(R.id.btn_continue);
                            Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                            LinearLayout llMain = (LinearLayout) dialogView.findViewById(R.id.layout_root);

                            // The rounded dialog and button backgrounds are applied only on API 21
                            // and above.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                llMain.setBackgroundResource(R.drawable.common_dialog);
                                btnContinue.setBackgroundResource(R.drawable.common_dialog_button_right);
                                btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
                            }
                            btnContinue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String messageIfNotCompatible;
                                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                        if (CommonUtilities.isDeviceCompatible()) {
                                            Log.d("MyUnitResidentsListFragmentNew", "here1");
                                            // With AsyncTask's default serial executor, this
                                            // update request is sent before the reload started by
                                            // loadMyUnitInfo below.
                                            new UpdtUnitStatusTask(unitStatusAction, token, unitId, selectedStatus).execute();
                                            CommonUtilities.pendingLogout = false;
                                            // If either check fails, the dialog stays open and
                                            // nothing is sent.
                                            statusDialog.dismiss();
                                            loadMyUnitInfo();
                                        } else {
                                            CommonUtilities.dismissProgressDialog();
                                            messageIfNotCompatible = getResources().getString(
                                                    R.string.lost_connection_to_host);
                                            CommonUtilities.showMessageDialog(
                                                    getActivity(), messageIfNotCompatible, false);
                                        }
                                    } else {
                                        CommonUtilities.dismissProgressDialog();
                                        messageIfNotCompatible = getResources().getString(
                                                R.string.no_internet_connection);
                                        CommonUtilities.showMessageDialog(
                                                getActivity(), messageIfNotCompatible, false);
                                    }
                                }
                            });
                            statusDialog = dialogBuilder.create();
                            statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            statusDialog.show();
                            // Cancel restores the spinner to previousStatus. Example: from R the
                            // user picks vacant, previousStatus is R, so position 1 is selected;
                            // that callback sees R equal to R, sends nothing and sets unitStatus
                            // back to R.
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    statusDialog.dismiss();
                                    int position = 0; // default position = owner status
                                    if (previousStatus.equals("O")) position = 0;
                                    if (previousStatus.equals("R")) position = 1;
                                    if (previousStatus.equals("V")) position = 2;
                                    spinner.setSelection(position);
                                }
                            });
                        }
                        else{
                            // The skipped callback re-arms the dialog so the user's next choice of
                            // vacant asks for confirmation.
                            skipVacantConfirm = true; // the vacant status restored from the unit skips the dialog once
                        }
                    }
                    else {

                        Log.d("MyUnitResidentsListFragmentNew", "prevstatus: " + previousStatus + " selectedstatus: " + selectedStatus);
                        // A request goes out only when the code really changed. Example:
                        // previousStatus R and position 0 chosen gives O, so previousStatus
                        // becomes O, the update is sent and the list reloads.
                        if (!previousStatus.equalsIgnoreCase(selectedStatus)) {

                            String messageIfNotCompatible;
                            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                if (CommonUtilities.isDeviceCompatible()) {
                                    // Recorded before the request so a repeat callback with the
                                    // same position counts as no change.
                                    previousStatus = selectedStatus;
                                    Log.d("MyUnitResidentsListFragmentNew", "here2");
                                    new UpdtUnitStatusTask(unitStatusAction, token, unitId, selectedStatus).execute();
                                    loadMyUnitInfo();
                                    CommonUtilities.pendingLogout = false;

                                } else {
                                    CommonUtilities.dismissProgressDialog();
                                    messageIfNotCompatible = getResources().getString(
                                            R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(
                                            getActivity(), messageIfNotCompatible, false);
                                }
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                messageIfNotCompatible = getResources().getString(
                                        R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(
                                        getActivity(), messageIfNotCompatible, false);
                            }
                        }
                    }
                    // Set even while the vacant dialog is still open, so header binds and later
                    // arguments see the chosen code before it is confirmed.
                    unitStatus = selectedStatus;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Each position shows the label at the same index in occupancyOptions.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, occupancyOptions) {
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
    }


    /**
     * Sends the new occupancy code for unitId and stores the reply in the shared responseData and
     * requestSucceeded; nothing here acts on the result, and the progress dialog it shows is
     * closed by the reload that follows.
     */
    private class UpdtUnitStatusTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String propertyId;
        private final String unitStatus;

        UpdtUnitStatusTask(String action, String token, String propertyId, String unitStatus) {
            this.action = action;
            this.token = token;
            this.propertyId = propertyId;
            this.unitStatus = unitStatus;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The session's unit id is sent as iPropertyId, with the one-letter code as
            // sUnitStatus.
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sUnitStatus", unitStatus);

            responseData = webService.invokeProjectService(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Renders the fragment's groupList as section headers and childrenMap as rows, reading the
     * fragment's fields for user type and unit status and calling back into it for the spinner and
     * header buttons.
     */
    public class MyUnitResidentAndContactAdapter extends BaseExpandableListAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, Object>> parentList;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childMap;
        private LayoutInflater inflater;

        /**
         * Rows' progress bars are keyed by the same group-child path used for the view cache.
         */
        private HashMap<String, ProgressBar> progressBars;
        private ImageLoader imageDecoder;

        private final int[] emptyStateSet = new int[0];
        private final int[] expandedStateSet = {
                android.R.attr.state_expanded
        };
        private final int[][] stateSets = {emptyStateSet, expandedStateSet};

        /**
         * One inflated row view per group-child path, reused instead of convertView; it lives as
         * long as this adapter, which each load replaces.
         */
        HashMap<String, View> viewCache;

        public MyUnitResidentAndContactAdapter(Activity activity, ArrayList<HashMap<String, Object>> parentList, HashMap<String, ArrayList<HashMap<String, Object>>> childMap) {
            progressBars = new HashMap<String, ProgressBar>();
            this.imageDecoder = ImageLoader.getInstance();
            viewCache = new HashMap<String, View>();

            this.parentList = parentList;
            this.childMap = childMap;
            this.activity = activity;

            // The inflater is set only when an activity is given; the getView methods use it to
            // inflate rows.
            if (activity != null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("MyUnitResidentsListFragmentNew", "parentlist: " + parentList + " childlist: " + childMap);

        }

        @Override
        public int getGroupCount() {
            return parentList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The title of the group is the key into childMap; every title in the group list was
            // put into the map when it was added, so the lookup finds a list.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return parentList.get(groupPosition);
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition,
                                                int childPosition) {
            return childMap.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, and hasStableIds reports false to match.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }


        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolderTier2 holderTier2;

            // Cache key for this row: group 2, child 0 gives "2-0".
            String viewPath = groupPosition + "-" + childPosition;
            // Keys for all three row kinds are read; those not in this row's map come back null
            // and are only used in the branch for their own section.
            HashMap<String, Object> childHashMap = getChild(groupPosition, childPosition);
            String photoUrl = (String) childHashMap.get("Photo");
            String sex = (String) childHashMap.get("Sex");
            String name = (String) childHashMap.get("Name");
            String unitRelationship = (String) childHashMap.get("UnitRelationship");
            String status = (String) childHashMap.get("Status");

            String contactId = (String) childHashMap.get("contactId");
            String priority = (String) childHashMap.get("priority");
            String contactName = (String) childHashMap.get("name");
            String contactMobile = (String) childHashMap.get("mobile");

            String parkingLot = (String) childHashMap.get("parkingLot");
            String vehicleType = (String) childHashMap.get("vehicleType");
            String vehicleNo = (String) childHashMap.get("vehicleNo");
            String accessNo = (String) childHashMap.get("accessNo");
            String lpr = (String) childHashMap.get("usingLPR");
            String rfid = (String) childHashMap.get("usingRFID");
            String ble = (String) childHashMap.get("usingBLE");
            String rfidNo = (String) childHashMap.get("rfidNo");

            String enable = (String) childHashMap.get("enable");
            String mobileUserCount = (String) childHashMap.get("mobileUserCount");

            String tmpString = (String) getGroup(groupPosition).get("groupTitle");

            View view = viewCache.get(viewPath);

            // Any exception while binding, such as a null field for this row kind, is swallowed
            // and the view is returned as far as it was filled.
            try {
                if (view == null) {
                    holderTier2 = new ViewHolderTier2();

                    // A new row is inflated only on the first request for this path, then cached
                    // with its holder as tag.
                    view = inflater.inflate(R.layout.list_my_unit_resident_item_new, null);  // get access on list item
                    holderTier2.photoView = (CircleImageView) view.findViewById(R.id.img_photo);
                    holderTier2.photoProgressBar = (ProgressBar) view.findViewById(R.id.pb_photo);
                    holderTier2.nameView = (TextView) view.findViewById(R.id.tv_name);
                    holderTier2.relationshipView = (TextView) view.findViewById(R.id.tv_relationship);
                    holderTier2.statusView = (TextView) view.findViewById(R.id.tv_status);
                    holderTier2.innerContainer = (LinearLayout) view.findViewById(R.id.innerContainer);
                    holderTier2.noResidentLayout = (RelativeLayout) view.findViewById(R.id.rl_no_resident);
                    holderTier2.child1Layout = (LinearLayout) view.findViewById(R.id.ll_child1);
                    holderTier2.child2Layout = (LinearLayout) view.findViewById(R.id.ll_child2);

                    holderTier2.vehicleNoView = (TextView) view.findViewById(R.id.tv_vehicle_no);
                    holderTier2.vehicleTypeView = (TextView) view.findViewById(R.id.tv_vehicle_type);
                    holderTier2.parkingLotView = (TextView) view.findViewById(R.id.tv_parking_lot_no);
                    holderTier2.accessCardView = (TextView) view.findViewById(R.id.tv_access_card);
                    holderTier2.uhfStickerNoView = (TextView) view.findViewById(R.id.tv_uhf_sticker_no);
                    holderTier2.mobileAppUsersView = (TextView) view.findViewById(R.id.tv_mobile_app_users);
                    holderTier2.enableView = (TextView) view.findViewById(R.id.tv_enable);

                    holderTier2.uhfStickerNoLayout = (LinearLayout) view.findViewById(R.id.ll_uhf_sticker_no);
                    holderTier2.mobileAppUsersLayout = (LinearLayout) view.findViewById(R.id.ll_mobile_app_users);

                    view.setTag(holderTier2);
                    viewCache.put(viewPath, view);
                } else {
                    holderTier2 = (ViewHolderTier2) view.getTag();
                }

                holderTier2.photoView.setTag(viewPath);

                progressBars.put(viewPath, holderTier2.photoProgressBar);

                String relationLabel = "";
                // The section title decides which part of the shared row layout is shown and
                // filled.
                if (tmpString.equalsIgnoreCase(getResources().getString(R.string.txt_resident))) {
                    // A blank name or a blank relation shows the no-resident layout; the
                    // placeholder row has both blank.
                    if (name.equalsIgnoreCase("") || unitRelationship.equalsIgnoreCase("")) {
                        holderTier2.innerContainer.setVisibility(View.GONE);
                        holderTier2.noResidentLayout.setVisibility(View.VISIBLE);
                    } else {
                        holderTier2.innerContainer.setVisibility(View.VISIBLE);
                        holderTier2.noResidentLayout.setVisibility(View.GONE);
                        holderTier2.child1Layout.setVisibility(View.VISIBLE);
                        holderTier2.child2Layout.setVisibility(View.GONE);

                        //set resident photo
                        if (!photoUrl.equals("")) {

                            imageDecoder.displayImage(photoUrl, holderTier2.photoView);
                        } else {
                            if (sex.equals("M")) {
                                holderTier2.photoView.setImageResource(R.drawable.default_photo_male_user);
                            } else if (sex.equals("F")) {
                                holderTier2.photoView.setImageResource(R.drawable.default_photo_female_user);
                            } else {
                                holderTier2.photoView.setImageResource(R.drawable.default_photo_male_user);
                            }
                        }

                        // Status codes map to labels: A is active, P or PA pending activation, PR
                        // pending approval, R rejected; any other code hides the status text.
                        if (status.equalsIgnoreCase("A")) {

                            holderTier2.statusView.setTextColor(getResources().getColor(R.color.status_active));
                            holderTier2.statusView.setText(getResources().getString(R.string.txt_active));
                            holderTier2.statusView.setVisibility(View.VISIBLE);

                        } else if (status.equalsIgnoreCase("PA") || status.equalsIgnoreCase("P")) {
                            holderTier2.statusView.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                            holderTier2.statusView.setText(getResources().getString(R.string.txt_pending_activation));
                            holderTier2.statusView.setVisibility(View.VISIBLE);

                        } else if (status.equalsIgnoreCase("PR")) {
                            holderTier2.statusView.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                            holderTier2.statusView.setText(getResources().getString(R.string.txt_pending_approval));
                            holderTier2.statusView.setVisibility(View.VISIBLE);
                        } else if (status.equalsIgnoreCase("R")) {
                            holderTier2.statusView.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                            holderTier2.statusView.setText(getResources().getString(R.string.txt_pending_rejected));
                            holderTier2.statusView.setVisibility(View.VISIBLE);
                        } else {
                            holderTier2.statusView.setVisibility(View.GONE);
                        }

                        holderTier2.nameView.setText(name);
                        // Unmatched relation text leaves the label empty.
                        if (unitRelationship.equalsIgnoreCase("Owner")) {
                            relationLabel = activity.getResources().getString(R.string.txt_owner);
                        } else if (unitRelationship.equalsIgnoreCase("Family")) {
                            relationLabel = activity.getResources().getString(R.string.txt_family);
                        } else if (unitRelationship.equalsIgnoreCase("Friend")) {
                            relationLabel = activity.getResources().getString(R.string.txt_friend);
                        } else if (unitRelationship.equalsIgnoreCase("Tenant")) {
                            relationLabel = activity.getResources().getString(R.string.txt_tenant);
                        } else if (unitRelationship.equalsIgnoreCase("Master Tenant")) {
                            relationLabel = activity.getResources().getString(R.string.txt_master_tenant);
                        } else if (unitRelationship.equalsIgnoreCase("Tenant's Family")) {
                            relationLabel = activity.getResources().getString(R.string.txt_tenant_family);
                        } else if (unitRelationship.equalsIgnoreCase("Tenant's Friend")) {
                            relationLabel = activity.getResources().getString(R.string.txt_tenant_friend);
                        } else if (unitRelationship.equalsIgnoreCase("Maid")) {
                            relationLabel = activity.getResources().getString(R.string.txt_maid);
                        }
                        holderTier2.relationshipView.setText(relationLabel);
                    }
                } else if (tmpString.equalsIgnoreCase(getResources().getString(R.string.txt_contact_no))) {
                    holderTier2.child1Layout.setVisibility(View.VISIBLE);
                    holderTier2.child2Layout.setVisibility(View.GONE);
                    // The icon name is built from the priority number: priority "2" gives
                    // icn_contact2. A non-numeric priority throws here and the catch below returns
                    // the row unfilled past this point.
                    int imgContactId = getResources().getIdentifier("icn_contact" + Integer.parseInt(priority), "drawable", getActivity().getPackageName());
                    holderTier2.photoView.setImageResource(imgContactId);
                    holderTier2.nameView.setText(contactName);
                    // For contacts, the relationship text view shows the mobile number.
                    holderTier2.relationshipView.setText(contactMobile);
                } else if (tmpString.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))) {
                    holderTier2.child1Layout.setVisibility(View.GONE);
                    holderTier2.child2Layout.setVisibility(View.VISIBLE);
                    holderTier2.photoView.setImageResource(R.drawable.icn_car);

                    holderTier2.vehicleNoView.setText(vehicleNo);
                    // The vehicle type must match exactly in upper case; any other value shows
                    // only ": ".
                    switch (vehicleType) {
                        case "CAR":
                            holderTier2.vehicleTypeView.setText(": " + getResources().getString(R.string.txt_car));
                            break;
                        case "MOTORCYCLE":
                            holderTier2.vehicleTypeView.setText(": " + getResources().getString(R.string.txt_motorcycle));
                            break;
                        case "LORRY":
                            holderTier2.vehicleTypeView.setText(": " + getResources().getString(R.string.txt_lorry));
                            break;
                        case "VAN":
                            holderTier2.vehicleTypeView.setText(": " + getResources().getString(R.string.txt_van));
                            break;
                        default:
                            holderTier2.vehicleTypeView.setText(": ");
                            break;
                    }

                    // Empty values in this section show as ": -".
                    if (parkingLot.equalsIgnoreCase(""))
                        holderTier2.parkingLotView.setText(": -");
                    else holderTier2.parkingLotView.setText(": " + parkingLot);

                    // The sticker row is made visible only for vehicles using RFID; it is not
                    // hidden again here for others.
                    if(rfid.equalsIgnoreCase("Y")) {
                        holderTier2.uhfStickerNoLayout.setVisibility(View.VISIBLE);
                        if(rfidNo.equalsIgnoreCase(""))
                            holderTier2.uhfStickerNoView.setText(": -");
                        else
                            holderTier2.uhfStickerNoView.setText(": "+rfidNo);
                    }

                    if (accessNo.equalsIgnoreCase("")) {
                        holderTier2.accessCardView.setText(": -");
                    } else {
                        holderTier2.accessCardView.setText(": " + accessNo);
                    }

                    // With BLE on, the user count reads ": 1" plus the singular word, ": 3" plus
                    // the plural, and ": -" for zero.
                    if(ble.equalsIgnoreCase("Y")) {
                        holderTier2.mobileAppUsersLayout.setVisibility(View.VISIBLE);
                        if(Integer.parseInt(mobileUserCount) > 0){
                            if(Integer.parseInt(mobileUserCount) > 1){
                                holderTier2.mobileAppUsersView.setText(": "+mobileUserCount+" "+getResources().getString(R.string.txt_users));
                            }
                            else holderTier2.mobileAppUsersView.setText(": "+mobileUserCount+" "+getResources().getString(R.string.txt_user));
                        }
                        else holderTier2.mobileAppUsersView.setText(": -");
                    }

                    // Any enable value other than Y reads as disabled.
                    String strEnable = getResources().getString(R.string.txt_disabled);
                    if(enable.equalsIgnoreCase("Y")) {
                        strEnable = getResources().getString(R.string.txt_enabled);
                    }
                    holderTier2.enableView.setText(": "+strEnable);
                }
            } catch (Exception e) {

            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            // Rows must be selectable for the child click listener in onPostExecute to receive
            // taps.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            ViewHolderTier1 holderTier1;

            HashMap<String, Object> parentMap = getGroup(groupPosition);
            getChildrenCount(groupPosition);
            String parentTitle = (String) parentMap.get("groupTitle");

            // Captured so the arrow listener acts on the group this view was bound for.
            final int pos = groupPosition;

            try {
                // Header views are recycled through convertView with a holder, unlike the cached
                // child rows.
                if (convertView == null) {
                    holderTier1 = new ViewHolderTier1();

                    convertView = inflater.inflate(R.layout.list_single_my_unit_resident_parent, null);
                    holderTier1.groupContainer = (LinearLayout) convertView.findViewById(R.id.ll_group);
                    holderTier1.titleView = (TextView) convertView.findViewById(R.id.tv_parent_title);
                    holderTier1.occupancySpinner = (Spinner) convertView.findViewById(R.id.spin_occupancy);
                    holderTier1.addResidentButton = (ImageView) convertView.findViewById(R.id.iv_add_resident);
                    holderTier1.editContactButton = (ImageView) convertView.findViewById(R.id.iv_edit_contact);
                    holderTier1.navigationButton = (ImageView) convertView.findViewById(R.id.iv_navigation);
                    convertView.setTag(holderTier1);
                } else {
                    holderTier1 = (ViewHolderTier1) convertView.getTag();
                }

                final ViewHolderTier1 holder = holderTier1;
                // The arrow collapses or expands this group directly, using the shared
                // groupExpanded flag to pick which.
                holderTier1.navigationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("MyUnitResidentsListFragmentNew", "isopen: " + groupExpanded);
                        if (groupExpanded) {
                            groupExpanded = false;
                            holder.navigationButton.setImageResource(R.drawable.arrow_down_white);
                            residentsListView.collapseGroup(pos);
                        } else {
                            groupExpanded = true;
                            holder.navigationButton.setImageResource(R.drawable.arrow_up_white);
                            residentsListView.expandGroup(pos);
                        }
                    }
                });

                setAddActions(holderTier1.addResidentButton, holderTier1.editContactButton, holderTier1.navigationButton, groupPosition);
                // The resident header shows the occupancy label and spinner instead of its own
                // title.
                if (parentTitle.equalsIgnoreCase(getResources().getString(R.string.txt_resident))) {
                    holderTier1.titleView.setText(getResources().getString(R.string.txt_occupancy_status));
                    holderTier1.occupancySpinner.setVisibility(View.VISIBLE);
                    holderTier1.addResidentButton.setVisibility(View.VISIBLE);
                    holderTier1.editContactButton.setVisibility(View.GONE);

                    setupOccupancySpinner(holderTier1.occupancySpinner);
                    // Only RESIDENTOWNER users can change occupancy; for a vacant unit the
                    // add-resident button is hidden and disabled.
                    if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
                        // make spinner enabled
                        holderTier1.occupancySpinner.setEnabled(true);
                        holderTier1.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background3_with_arrow));
                        if(unitStatus.equalsIgnoreCase("V")) {
                            holderTier1.addResidentButton.setVisibility(View.GONE);
                            holderTier1.addResidentButton.setEnabled(false);
                            holderTier1.occupancySpinner.setEnabled(true);
                            holderTier1.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background3_with_arrow));
                        }
                        else
                            holderTier1.addResidentButton.setEnabled(true);
                    } else {
                        // make spinner disabled so that can't click on it
                        holderTier1.occupancySpinner.setEnabled(false);
                        holderTier1.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background2));
                        holderTier1.addResidentButton.setEnabled(false);
                    }
                }
                else {
                    // Contact and car park headers show their own title and the edit button,
                    // enabled only for RESIDENTOWNER.
                    holderTier1.titleView.setText(parentTitle);
                    holderTier1.occupancySpinner.setVisibility(View.GONE);
                    holderTier1.addResidentButton.setVisibility(View.GONE);
                    holderTier1.editContactButton.setVisibility(View.VISIBLE);
                    if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
                        holderTier1.editContactButton.setEnabled(true);
                    } else {
                        holderTier1.editContactButton.setEnabled(false);
                    }
                    //remove edit image from Car Park Access
                    if (parentTitle.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))) {
                        holderTier1.editContactButton.setVisibility(View.GONE);
                    }
                }

                // Runs on every header bind, including those whose spinner is hidden, resetting
                // previousStatus to unitStatus and selecting the matching position. Example:
                // unitStatus R selects position 1, and the spinner's callback then sees no change.
                previousStatus = unitStatus;
                if (unitStatus.equalsIgnoreCase("O")) {
                    holderTier1.occupancySpinner.setSelection(0);
                    selectionCount++;
                }
                if (unitStatus.equalsIgnoreCase("R")) {
                    holderTier1.occupancySpinner.setSelection(1);
                }
                if (unitStatus.equalsIgnoreCase("V")) {
                    holderTier1.occupancySpinner.setSelection(2);
                    // A loaded vacant status arms the one-time skip so restoring position 2 opens
                    // no confirmation dialog.
                    skipVacantConfirm = false;
                }
            } catch (Exception j) {
            }
            return convertView;
        }

        /**
         * Holds the header views found once at inflation, so rebinding a recycled header skips the
         * lookups.
         */
        private class ViewHolderTier1 {
            private LinearLayout groupContainer;
            private TextView titleView;
            private Spinner occupancySpinner;
            private ImageView addResidentButton;
            private ImageView editContactButton;
            private ImageView navigationButton;
        }

        /**
         * Holds every view of the shared row layout; each section fills only its own part and
         * hides the other.
         */
        private class ViewHolderTier2 {
            CircleImageView photoView;
            ProgressBar photoProgressBar;
            TextView nameView, relationshipView, statusView;
            TextView vehicleNoView, vehicleTypeView, parkingLotView, accessCardView, uhfStickerNoView, mobileAppUsersView, enableView;
            LinearLayout innerContainer;
            RelativeLayout noResidentLayout;
            LinearLayout child1Layout;
            LinearLayout child2Layout;
            LinearLayout uhfStickerNoLayout;
            LinearLayout mobileAppUsersLayout;
        }
    }
}
