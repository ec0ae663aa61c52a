/*
 * Shows today's pre-registered visitors in a grid, with a name search box, pull-to-refresh, and
 * QR-scan and walk-in buttons for the three guard roles. onCreate reads the session, picks the
 * scope id (condo for guard roles, company otherwise) and starts a load task; onCreateView then
 * finds the views and wires the listeners. Both AsyncTasks post the shared request parameters to
 * the web service off the main thread and parse the JSON data array into maps. Back on the main
 * thread, they append those maps to visitorList and rebuild the grid adapter. reloadVisitors and
 * searchVisitors clear visitorList before starting a task, so the new results replace the old. A
 * grid tap, the scan button or the walk-in button adds a new fragment over this one, hides this
 * one and records the change on the back stack.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.adapter.CustomVisitor2Adapter;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew1;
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

public class VisitorPreRegisterFragment extends Fragment {

    //communication
    RequestParams request = new RequestParams();
    /**
     * Set by whichever task last ran, from the response's success field; Boolean.parseBoolean
     * makes it true only for the text "true", in any letter case.
     */
    Boolean success;
    /**
     * Map returned by WebService.invokeProjectService; the tasks read its "success" entry and,
     * when that is true, its "data" entry as JSON array text.
     */
    HashMap<String, Object> responseData;
    JSONArray dataArray;
    // session
    private SessionManager sessionManager;
    /**
     * visitorScopeId has no initial value until onCreate sets it from the user type.
     */
    private String token = "", companyId = "", userType = "", condoId = "", visitorScopeId;
    private String todayAction = "getTodayPreVisitors"; //web service api action name
    /**
     * Action sent as sAction by searchVisitors, which also sends the typed text as sName.
     */
    String searchAction = "SearchTodayPreVisitors";
    //progress dialog
    ProgressDialog progressDialog;
    // custom adapter
    private CustomVisitor2Adapter visitorAdapter;
    private EditText searchInput;
    private GridView gridView;
    private ImageButton scanQrButton;
    private FloatingActionButton walkInButton;
    /**
     * Holds the fragment most recently opened by the walk-in button or a grid tap; each of those
     * clicks overwrites it.
     */
    Fragment targetFragment = null;
    //web service prams
    private String visitorId, visitorName, status, visitTime, sex, photo;
    /**
     * This list is filled in onPostExecute from each task's results and read by the adapter.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
    // image related
    ImageLoader instance = ImageLoader.getInstance();

    SwipeRefreshLayout refreshLayout;

    /**
     * Pull-to-refresh handler: clears the list and restarts the load task with the same action,
     * token and scope as onCreate. If either check fails, it dismisses any dialog held by
     * CommonUtilities and shows the matching message, leaving the list as it was. The final
     * setRefreshing(false) runs straight after the task starts, so the swipe spinner stops at once
     * and the task's own progress dialog covers the wait.
     */
    private void reloadVisitors()
    {
        String message;
        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            // A failed device check is reported as a lost connection to the host, not as a missing
            // network.
            if(CommonUtilities.isDeviceCompatible()){
                refreshLayout.setRefreshing(true);
                visitorList.clear();
                new GetTodayPreVisitor(todayAction, token, visitorScopeId).execute();
                CommonUtilities.pendingLogout =false;
            }
            else{

                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else{
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String message;
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // save token and ids
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // The three guard roles query by condoId; any other user type queries by companyId. For
        // example, a SECADMIN whose session holds condoid 12 sends 12 as iCompanyId.
        switch (userType)
        {
            case "SECGUARD":
            case "SECADMIN":
            case "SECGUARDHS":
                visitorScopeId = condoId;
                break;
            default:
                visitorScopeId = companyId;
                break;
        }

        // use Internet to fetch visitors.
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            // Unlike reloadVisitors, this neither clears visitorList, which is still empty here,
            // nor touches refreshLayout, which isn't found until onCreateView runs.
            if(CommonUtilities.isDeviceCompatible()){

                // fetch today's pre-registered visitors in the background
                new GetTodayPreVisitor(todayAction, token, visitorScopeId).execute();
                CommonUtilities.pendingLogout =false;
            }
            else{

                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }

        else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle iconBundle) {
        View rootView = inflater.inflate(R.layout.fragment_visitors_grid, container, false);
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the soft keyboard closed when the window gains
        // focus, even though the search box can take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // initViews must run before the size patch and setListeners, because both use the views it
        // looks up.
        initViews(rootView);

        // patch for the tablet display
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        Log.d("Pre-RegisterVisitor", "displaywidth: " + displayWidth + " displayheight: " + displayHeight + " " + displayMetrics.density + " " + displayMetrics.densityDpi);
        // Only an exact 1200 by 1920 pixel report matches, so the same screen in landscape,
        // reporting 1920 by 1200, keeps the layout's sizes. The sizes set below are raw pixels,
        // not dp.
        if(displayWidth==1200 && displayHeight==1920) {
            scanQrButton.getLayoutParams().height = 80;
            scanQrButton.getLayoutParams().width = 80;

            walkInButton.getLayoutParams().width = 120;
            walkInButton.getLayoutParams().height = 120;
        }
        setListeners();
        return rootView;
    }


    /**
     * Looks up the grid, search box, buttons and refresh layout. userType must already be set by
     * onCreate, because the role switch below reads it.
     */
    public void initViews(View view) {

        gridView = (GridView) view.findViewById(R.id.grid_visitor);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);

        scanQrButton = (ImageButton)view.findViewById(R.id.img_scan_qr);

        refreshLayout = view.findViewById(R.id.pullToRefresh);
        refreshLayout.setVisibility(View.VISIBLE);
        walkInButton = (FloatingActionButton)view.findViewById(R.id.fab_walkin_registration);


        // The same three guard roles as in onCreate get the QR scan and walk-in buttons. Keep both lists
        // in step, or a guard could see buttons for a scope that doesn't match.
        switch (userType){
            case "SECGUARDHS":
            case "SECADMIN":
            case "SECGUARD":
                scanQrButton.setVisibility(View.VISIBLE);
                walkInButton.setVisibility(View.VISIBLE);
                break;
            default:
                scanQrButton.setVisibility(View.GONE);
                walkInButton.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Closes the soft keyboard for the window that holds the given view; any attached view works,
     * not only the search box.
     */
    public void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Searches using the search box text exactly as typed, so an empty box still sends an empty
     * sName. Unlike reloadVisitors, it never starts the swipe spinner; the task's progress dialog
     * is the only indicator.
     */
    public void searchVisitors()
    {
        String message;
        String visitor = searchInput.getText().toString();
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {

                visitorList.clear();
                new SearchTodayPreVisitor(searchAction, token, visitorScopeId, visitor).execute();
                CommonUtilities.pendingLogout =false;
            }
            else{

                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else{

            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    public void setListeners() {

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    searchVisitors();
                    hideKeyboard(v);
                    // Returning true consumes the Enter key-down. The matching key-up falls
                    // through to return false, so one press starts one search.
                    return true;
                }
                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hiding the keyboard when focus leaves the box covers moves to other views that
                // have no listener of their own here.
                if (hasFocus == false)
                    hideKeyboard(v);
            }
        });

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus())
                    hideKeyboard(v);
                // Returning false leaves the touch to the grid, so it still scrolls and delivers
                // item clicks after the keyboard is hidden.
                return false;
            }
        });

        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get information by qr code
                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                // Stores this screen's tag in the shared static before the scanner opens.
                SecurityHomeActivityBM.lastScanSource = "TabVisitorFragment";
                Fragment scanCodeFragment;
                // API 23 (M) and above get ScanQRcodeFragment2; older releases get
                // ScanQRcodeFragment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    scanCodeFragment = new ScanQRcodeFragment2();
                else
                    scanCodeFragment = new ScanQRcodeFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                getActivity().getSupportFragmentManager().getBackStackEntryCount();
                // The scanner is added over this screen rather than replacing it, and this screen
                // is hidden. Popping the Pre-RegisterVisitor back stack entry therefore shows it
                // again with its grid as it was.
                fragmentManager.beginTransaction()
                        .add(R.id.frame_container, scanCodeFragment)
                        .hide(CommonUtilities.screenOf(VisitorPreRegisterFragment.this))
                        .addToBackStack("Pre-RegisterVisitor")
                        .commit();

            }
        });

        walkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // register walk in visitor
                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.lastScanSource = "TabVisitorFragment";
                targetFragment = new RegisterWalkInVisitorNew1();
                if(targetFragment != null) {
                    // Uses the same add-and-hide pattern as the scan button, so back returns to
                    // this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.frame_container, targetFragment)
                            .hide(CommonUtilities.screenOf(VisitorPreRegisterFragment.this))
                            .addToBackStack("Pre-RegisterVisitor")
                            .commit();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadVisitors();
            }
        });

    }

    /**
     * Loads today's list. Its companyId field holds whatever scope id the caller passes, condo or
     * company, and that value goes out as iCompanyId. Results gather in the task's own loadedList,
     * which only onPostExecute, on the main thread, moves into visitorList.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String companyId;
        private final ArrayList<HashMap<String, Object>> loadedList = new ArrayList<>();

        GetTodayPreVisitor (String action, String token, String companyId){
            this.action = action;
            this.token = token;
            this.companyId = companyId;
        }

        WebService webService = new WebService();

        @Override
        protected Void doInBackground(Void... voids) {
            // Both tasks fill the same request object; put replaces any earlier value stored under
            // the same key.
            request.put("sAction", action); //Set request parameters
            request.put("sToken", token);
            request.put("iCompanyId", companyId);

            // call the web service
            responseData = this.webService.invokeProjectService(request);

            // When success is anything other than true, parsing is skipped and loadedList stays
            // empty. After the caller's clear, the grid is then rebuilt with no items.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (success){
                try{
                    // The data entry arrives as text and is parsed here into an array of visitor
                    // objects.
                    dataArray = new JSONArray(responseData.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jObj = dataArray.getJSONObject(i);
                        // getString throws JSONException when a key is missing, and that ends the
                        // loop. For example, if element 3 of 5 lacks Photo, elements 0 to 2 stay
                        // in loadedList and elements 3 and 4 are dropped.
                        visitorId = jObj.getString("VisitorId");
                        visitorName = jObj.getString("VisitorName");
                        visitTime = jObj.getString("VisitTime");
                        status = jObj.getString("Status");
                        sex = jObj.getString("Sex");
                        photo = jObj.getString("Photo");

                        // Creating new HashMap
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("VisitorId", visitorId);
                        map.put("VisitorName", visitorName);
                        map.put("Status", status);
                        map.put("VisitTime", visitTime);
                        map.put("Sex", sex);
                        map.put("Photo", photo);
                        // adding HashList to ArrayList
                        loadedList.add(map);

                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegisterVisitor", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("Pre-RegisterVisitor", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled, so only onPostExecute dismisses it. Both tasks share
            // this one ProgressDialog.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // setContentView follows show() so that the custom loading layout replaces the one
            // ProgressDialog installs when it is first shown.
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Appending gives a fresh result set only because the caller cleared visitorList
            // before starting the task.
            visitorList.addAll(loadedList);

            // The grid is only rebuilt when isAdded() holds. When it doesn't, the list is filled but
            // never shown.
            if(isAdded()) {
                // A new adapter is built on every load over the same visitorList, with empty
                // from-key and view-id arrays.
                visitorAdapter = new CustomVisitor2Adapter(getActivity(), visitorList, R.layout.grid_item_visitor,
                        new String[]{}, new int[]{});

                // update the adapter
                visitorAdapter.notifyDataSetChanged();

                // attach adapter into list
                gridView.setAdapter(visitorAdapter);

                gridView.setTextFilterEnabled(true);

                gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Any change in scroll state, such as a fling starting or stopping, closes
                        // the keyboard.
                        hideKeyboard(view);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // isAdvertisementEnabled works as a one-shot gate: the first tap clears it
                        // before opening the profile, and taps made while it stays false only log.
                        if(CommonUtilities.isAdvertisementEnabled)
                        {
                            CommonUtilities.isAdvertisementEnabled = false;
                            try{

                                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                                // The tapped row's map is read through the adapter, and its
                                // VisitorId goes to the profile as the ID argument, with caller
                                // set to CheckInVisitor.
                                String selectedItem = (String) ((HashMap) visitorAdapter.getItem(position)).get("VisitorId");
                                targetFragment  = new VisitorProfileFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


                                Bundle bundle = new Bundle();
                                bundle.putString("ID", selectedItem);
                                bundle.putString("caller", "CheckInVisitor");
                                targetFragment.setArguments(bundle);


                                // The profile is added over this screen and this screen is hidden,
                                // on its own back stack entry, so back returns to the grid.
                                fragmentManager.beginTransaction()
                                        .add(R.id.frame_container, targetFragment)
                                        .hide(CommonUtilities.screenOf(VisitorPreRegisterFragment.this))
                                        .addToBackStack("VisitorProfileFragment")
                                        .commit();
                            }
                            catch(Exception e){
                                // Any failure while opening the profile is logged and swallowed,
                                // and the gate flag stays false afterwards.
                                Log.d("Pre-RegisterVisitor", e.getMessage());
                            }


                        }
                        else
                        {
                            Log.d("Jack", "flag disable");
                        }
                    }
                });

            }
        }
    }

    /**
     * Follows the same flow as the load task, with the typed name added as sName. Matches are
     * gathered in the task's own loadedList and appended to visitorList on the main thread.
     */
    private class SearchTodayPreVisitor extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String companyId;
        private final String name;
        private final ArrayList<HashMap<String, Object>> loadedList = new ArrayList<>();

        SearchTodayPreVisitor (String action, String token, String companyId, String name){
            this.action = action;
            this.token = token;
            this.companyId = companyId;
            this.name = name;
        }

        WebService webService = new WebService();

        @Override
        protected Void doInBackground(Void... voids) {
            request.put("sAction", action); //Set request parameters
            request.put("sToken", token);
            request.put("iCompanyId", companyId);
            // The name goes to the server as typed; no trimming or length check is applied here.
            request.put("sName", name);

            // call the web service
            responseData = this.webService.invokeProjectService(request);

            // As in the load task, a reply without success true leaves loadedList empty, so the
            // grid shows no matches.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (success){
                try{
                    dataArray = new JSONArray(responseData.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jObj = dataArray.getJSONObject(i);
                        // A missing key ends the loop through JSONException; rows parsed before
                        // the bad one are kept.
                        visitorId = jObj.getString("VisitorId");
                        visitorName = jObj.getString("VisitorName");
                        visitTime = jObj.getString("VisitTime");
                        status = jObj.getString("Status");
                        sex = jObj.getString("Sex");
                        photo = jObj.getString("Photo");

                        // Creating new HashMap
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("VisitorId", visitorId);
                        map.put("VisitorName", visitorName);
                        map.put("Status", status);
                        map.put("VisitTime", visitTime);
                        map.put("Sex", sex);
                        map.put("Photo", photo);
                        // adding HashList to ArrayList
                        loadedList.add(map);

                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegisterVisitor", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("Pre-RegisterVisitor", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same shared non-cancellable dialog as the load task; only onPostExecute
            // below dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // The caller cleared visitorList first, so after this line it holds only the search
            // results.
            visitorList.addAll(loadedList);

            // Like the load task, this only rebuilds the grid when isAdded() holds. Unlike it, this
            // doesn't replace the scroll listener set by the last load.
            if (!isAdded()) return;
            visitorAdapter = new CustomVisitor2Adapter(getActivity(), visitorList, R.layout.grid_item_visitor,
                    new String[]{}, new int[]{});
            // update the adapter
            visitorAdapter.notifyDataSetChanged();

            // attach adapter into grid
            gridView.setAdapter(visitorAdapter);

            gridView.setTextFilterEnabled(true);

            // Replaces the click listener set by the last load with one that behaves the same way,
            // so taps on search results use the same one-shot gate and profile arguments.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (CommonUtilities.isAdvertisementEnabled) {
                        CommonUtilities.isAdvertisementEnabled = false;

                        try {
                            CommonUtilities.navigateHomeByRole(getActivity(), userType);
                            // The position indexes the new adapter, which is built over
                            // visitorList, so it maps to a search result.
                            String selectedItem = (String) ((HashMap) visitorAdapter.getItem(position)).get("VisitorId");
                            targetFragment = new VisitorProfileFragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


                            Bundle bundle = new Bundle();
                            bundle.putString("ID", selectedItem);
                            bundle.putString("caller", "CheckInVisitor");
                            targetFragment.setArguments(bundle);

                            fragmentManager.beginTransaction()
                                    .add(R.id.frame_container, targetFragment)
                                    .hide(CommonUtilities.screenOf(VisitorPreRegisterFragment.this))
                                    .addToBackStack("VisitorProfileFragment")
                                    .commit();
                        } catch (Exception e) {
                            // Failures are logged and swallowed, as in the load task's listener.
                            Log.d("Pre-RegisterVisitor", e.getMessage());
                        }
                    } else {
                        Log.d("Jack", "flag disable");
                    }
                }
            });
        }

    }
}
