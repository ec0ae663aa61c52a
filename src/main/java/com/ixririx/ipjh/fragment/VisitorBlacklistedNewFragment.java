/*
 * Shows a paged, searchable list of blacklisted visitors and lets the user open a visitor's
 * profile, start a QR scan or register a walk-in visitor. Every fetch runs through the inner
 * GetTodayPreVisitor task. It posts the action, token, type "BLACKLISTED", keyword, offset and
 * page size to the web service, parses the rows on a background thread, and on the UI thread
 * appends them to visitorList. A new CustomVisitorAdapter is built over visitorList only when a
 * request starts at offset 0. The first load, search, pull-to-refresh and scroll paging share
 * lastVisitorId, loadedCount, isLoadingMore and listKeyword, so each one resets or advances them
 * in a set order before it starts a task.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ShowImageByUrlActivity;
import com.ixririx.ipjh.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ixririx.ipjh.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.ipjh.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Navigation away from this screen adds the next fragment over it and hides it, so its fields and
 * list survive until the user comes back.
 */
public class VisitorBlacklistedNewFragment extends Fragment{
    Fragment targetFragment=null;
    ProgressDialog progressDialog;
    /**
     * Static, so one value is shared by every instance of this fragment. onCreateView compares it,
     * ignoring case, with "MoreUserMenuFragment" to decide whether the back button is shown.
     */
    public static String callerFragmentName = "";
    /**
     * doInBackground writes it for each parsed row and getView writes it for each bound row, so it
     * holds whichever was written last. Each row's click handler reads its own local copy instead.
     */
    private String identityPhotoUrl;
    /**
     * responseMap, requestSucceeded and visitorDataArray are written by doInBackground on a worker
     * thread and read by onPostExecute after the task finishes.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSucceeded;
    JSONArray visitorDataArray;
    private SessionManager sessionManager;
    /**
     * Sent as sAction on every request made from this screen.
     */
    private String requestAction = "getNeighbourhoodVisitors";
    /**
     * A single instance is reused by every task. Each request puts the same six keys again,
     * overwriting the values from the previous request.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * The adapter is constructed over this same list object, so rows appended here show up after
     * notifyDataSetChanged. Search and refresh clear it before they fetch offset 0.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
    /**
     * Filled from the session in onCreate. queryOwnerId is condoId for security roles and
     * companyId for every other role.
     */
    private String
            token="",
            companyId="",
            userType="",
            condoId="",
            queryOwnerId;
    /**
     * Scratch values that the parsing loop in doInBackground overwrites for each row; after a
     * fetch they hold the last row of the page.
     */
    private String
            visitorId,
            visitorName,
            visitTime,
            visitorGender,
            visitorPhoto,
            identityTypeValue,
            identityNoValue,
            vehicleTypeValue,
            vehicleNoValue,
            checkInValue,
            checkOutValue,
            statusValue;



    private ListView visitorListView;
    private EditText searchEditText;
    private ImageButton scanQrButton;
    private CustomVisitorAdapter visitorAdapter;
    private FloatingActionButton walkInFab;
    private AVLoadingIndicatorView loadingIndicator;
    private AlertDialog noPhotoDialog;
    /**
     * Used three ways: as the iLimit of every request, as the step added to the offset when
     * scrolling, and as the divisor that decides whether the last page was full.
     */
    final int pageSize = 20;
    /**
     * lastVisitorId grows by pageSize per scroll page, so it works as a row offset sent as
     * iLastId. loadedCount adds up the rows received since the last reset and is raised on the
     * worker thread.
     */
    int lastVisitorId = 0, loadedCount = 0;
    /**
     * Set before a scroll-page request and cleared in onPostExecute.
     */
    Boolean isLoadingMore = false;
    // keyword of the list currently shown, reused when loading further pages
    private String listKeyword = "";
    /**
     * ImageLoader singleton; the adapter and each ViewHolder call getInstance again, so they reach
     * the same loader.
     */
    ImageLoader apiHelper = ImageLoader.getInstance();
    //refresh
    SwipeRefreshLayout swipeRefreshLayout;
    CoordinatorLayout coordinatorLayout;
    LinearLayout noEventLayout;
    TextView noEventText;
    ImageView noDataImage;
    /**
     * Set by searchVisitors and read only when a result is empty, to pick which empty-state text
     * is shown.
     */
    private boolean isSearching = false;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // Start Session
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details are read, because those details are used as
        // the request token.
        sessionManager.requireLogin();

        //Get Data from session using session class and store in token variable
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        companyId = user.get("companyid");

        // usertype
        userType=user.get("usertype");
        condoId=user.get("condoid");


        // The role decides the owner id: the three security roles use the condo id, and any other
        // value falls to the company id.
        switch (userType){
            case "SECADMIN":
            case "SECGUARDHS":
            case "SECGUARD":
                queryOwnerId=condoId;
                break;
            default:
                queryOwnerId=companyId;
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the shared visitor-list layout and adapts it to blacklist use through the
        // toolbar title and the empty-state texts set in initViews.
        final View rootView = inflater.inflate(R.layout.fragment_visitors_list, container, false);

        //Initialize the toolbar icon
        ImageButton ib = (ImageButton)rootView.findViewById(R.id.toolbar_icon);
        // The icon gets its background and is then hidden, so it takes no space in the toolbar.
        ib.setBackgroundResource(R.drawable.icn_white_blacklist_yellow);
        ib.setVisibility(View.GONE);

        //Initialize the toolbar title
        ((TextView)rootView.findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_blacklisted_visitor));

        //Initialize the toolbar back button
        ImageButton backResButton = (ImageButton)rootView.findViewById(R.id.toolbar_back_btn);
        // When the caller was the more-menu screen there is no back button, because that screen is
        // reached some other way.
        if(callerFragmentName.equalsIgnoreCase("MoreUserMenuFragment")) {
            backResButton.setVisibility(View.GONE);
        } else {
            backResButton.setVisibility(View.VISIBLE);
        }
        backResButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The target is chosen from the name of the oldest back-stack entry, index 0, not
                // the newest one. getBackStackEntryAt throws if the stack is empty.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentManager.BackStackEntry firstBackStackEntry = fragmentManager.getBackStackEntryAt(0);
                // User type
                switch (userType){
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        // Security roles go back to the more menu or to the security home; the
                        // home is also chosen when the stack began at RegisterWalkInVisitorNew4.
                        if(firstBackStackEntry.getName().equals("MoreUserMenuFragment")) {

                            targetFragment = new MoreUserMenuFragment();
                        } else  if(firstBackStackEntry.getName().equals("SecurityHomeBottomMenuFragment") || firstBackStackEntry.getName().equals("RegisterWalkInVisitorNew4")) {

                            targetFragment = new SecurityHomeBottomMenuFragment();
                        }
                        break;
                    // Committee, owner and staff users go back to the committee home or the more
                    // menu, depending on the first entry's name.
                    case "COMMITTEE":
                    case "OWNER":
                    case "STAFF":
                        if(firstBackStackEntry.getName().equals("CommitteeHomeBottomMenuFragment")) {

                            targetFragment = new CommitteeHomeBottomMenuFragment();
                        } else if(firstBackStackEntry.getName().equals("MoreUserMenuFragment")) {

                            targetFragment = new MoreUserMenuFragment();
                        }
                        break;
                }


               FragmentManager fragmentManager2 = getActivity().getSupportFragmentManager();

                // targetFragment is a shared field that the walk-in and item-click handlers also
                // assign. If no case above matched, it still holds whatever an earlier handler
                // stored there.
                if (targetFragment != null) {
                     // The top back-stack entry is popped first and then the target replaces the
                     // container contents, so the new screen is not layered over this one.
                     getActivity().getSupportFragmentManager().popBackStack();
                    fragmentManager2.beginTransaction()
                            .replace(R.id.frame_container, targetFragment)
                            .hide(CommonUtilities.screenOf(VisitorBlacklistedNewFragment.this))
                            .commit();
                }
            }
        });

        // Keeps the soft keyboard closed when the screen opens, even though the search box is
        // present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        /**
         * Initialize the views, set the listeners and load the first page
         */

        initViews(rootView);

        setListeners();
        // First page: offset 0, empty keyword, and source "first", which makes the task use the
        // inline loader instead of a modal dialog.
        loadVisitors(requestAction, token, "BLACKLISTED", "", lastVisitorId, pageSize,
                "first");

        return rootView;
    }


    /**
     * Must run before setListeners and before any fetch, because both the listeners and
     * onPostExecute use these view fields.
     */
    public void initViews(View view){

        // Initialize the views
        visitorListView = (ListView) view.findViewById(R.id.list_visitor);
        searchEditText = (EditText) view.findViewById(R.id.edt_input_search);
        scanQrButton = (ImageButton) view.findViewById(R.id.img_scan_qr);
        swipeRefreshLayout = view.findViewById(R.id.pullToRefresh);
        walkInFab = (FloatingActionButton) view.findViewById(R.id.fab_walkin_registration);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_visitorList);
        noEventLayout = (LinearLayout) view.findViewById(R.id.ll_no_event);
        noEventText = (TextView) view.findViewById(R.id.tv_no_event);
        noDataImage = (ImageView) view.findViewById(R.id.no_data_image);

        // The empty-state text and image are set to their blacklist versions here. onPostExecute
        // may later swap the text for the search variant.
        noEventText.setText(R.string.txt_no_blacklist);
        noDataImage.setImageResource(R.drawable.icon_no_blacklisted);

    }


    /**
     * Loads a page of visitors if the network and the host are reachable
     */
    public void loadVisitors(String action, String token, String type, String keyword, int lastId, int limit, String source){
        // Two checks come before any request: network availability, then isDeviceCompatible. Each
        // failure dismisses a shared progress dialog and shows its own message instead of starting
        // the task.
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                GetTodayPreVisitor getTodayPreVisitor = new GetTodayPreVisitor(action, token, type, keyword, lastId,
                        limit, source);
                getTodayPreVisitor.execute();
                // The pendingLogout flag is cleared right after the task is started, without
                // waiting for the response.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }
        else{
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }

    }

    /**
     * To hide the keyboard
     * @param view
     */
    public void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * Always restarts from offset 0 with the current search text. The task constructor copies that
     * text into listKeyword, so later scroll pages keep the same filter.
     */
    public void searchVisitors(){
        // Never set back to false on this screen, so once a search has run, every later empty
        // result shows the search wording.
        isSearching = true;
        String keyword = searchEditText.getText().toString();
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                // The list is cleared and both counters are reset before the task starts.
                // Otherwise the new results would be appended after the old rows and the paging
                // test would use stale counts.
                visitorList.clear();
                lastVisitorId = 0;
                loadedCount = 0;
                GetTodayPreVisitor getTodayPreVisitor = new GetTodayPreVisitor(requestAction, token, "BLACKLISTED", keyword, lastVisitorId,
                        pageSize, "search");
               getTodayPreVisitor.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }
        else{
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }


    /**
     * Set listeners for the views in the fragment layout
     */
    public void setListeners() {

        searchEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the enter key then search
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                   // Enter on key-down starts the search and closes the keyboard. Returning true
                   // consumes the key, so no newline reaches the field.
                   searchVisitors();
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });

        // The keyboard is closed whenever the search box loses focus.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });


        // Hide the keyboard when performed any touch event on the list view
        visitorListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                // Returning false lets the list handle the touch as usual, so scrolling and item
                // clicks keep working after the keyboard is hidden.
                return false;
            }
        });

        // Open the QR code scanner
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role-based home navigation and the scan-source marker are set before the
                // scanner is shown.
                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.lastScanSource = "TabVisitorFragment";

                // Create a new Fragment to be placed in the activity layout
                Fragment newFragment;

                int currentApiVersion = Build.VERSION.SDK_INT;
                // On API 23 and above the second scanner fragment is used; on older releases the
                // first one is used.
                if (currentApiVersion >= Build.VERSION_CODES.M) {
                    newFragment = new ScanQRcodeFragment2();
                } else {
                    newFragment = new ScanQRcodeFragment();
                }

                // Add the fragment to the 'frame_container' layout
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                FragmentManager fragmentManager2 = getActivity().getSupportFragmentManager();
                fragmentManager2.getBackStackEntryCount();
                // add plus hide keeps this fragment alive under the scanner. The entry named
                // "BlacklistedVisitor" lets back return to this list with its rows intact.
                fragmentManager
                        .beginTransaction()
                        .add(R.id.frame_container, newFragment)
                        .hide(CommonUtilities.screenOf(VisitorBlacklistedNewFragment.this))
                        .addToBackStack("BlacklistedVisitor")
                        .commit();


            }
        });


        // Send to walk in registration page
        walkInFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the QR button: home navigation, then the scan-source marker,
                // then the walk-in form is added over this hidden fragment under the same
                // back-stack name.
                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.lastScanSource = "TabVisitorFragment";
                targetFragment = new RegisterWalkInVisitorNew1();

                if (targetFragment != null) {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.frame_container, targetFragment)
                            .hide(CommonUtilities.screenOf(VisitorBlacklistedNewFragment.this))
                            .addToBackStack("BlacklistedVisitor")
                            .commit();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh drops any search and reloads from offset 0; see refreshVisitors.
                refreshVisitors();
            }
        });

        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Paging is only considered once every row the adapter reports has been counted as
                // received.
                if(loadedCount >= totalItemCount) {
                    // No paging while the whole list fits on screen, so a short list cannot
                    // trigger further loads.
                    if(totalItemCount > visibleItemCount) {

                        // Example: 40 rows loaded, 8 visible, first visible index 32, so 32 + 8 =
                        // 40 is the end of the list and 40 % 20 == 0, which means a full last page
                        // and a fetch. With 35 rows, 35 % 20 != 0, so the list is treated as
                        // complete.
                        if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
                                && totalItemCount % pageSize == 0) {

                            // isLoadingMore blocks repeated requests while onScroll keeps firing
                            // at the bottom. It is cleared after a successful response and after a
                            // page that failed other than with "No Record".
                            if(!isLoadingMore) {
                                isLoadingMore = true;
                                // Example: after two full pages lastVisitorId goes from 20 to 40,
                                // so the request asks for 20 rows starting at offset 40, using the
                                // keyword of the list being shown.
                                lastVisitorId = lastVisitorId + pageSize;
                                loadVisitors(requestAction, token, "BLACKLISTED", listKeyword, lastVisitorId,
                                        pageSize, "scroll");
                            }
                        }
                    } // end if totalItem > visibleItem
                } // end if loadedCount >= totalItemCount
            }
        });
    }


    /**
     * Differs from a search: the search box is emptied and its hint restored, and the empty
     * keyword resets listKeyword through the task constructor.
     */
    private void refreshVisitors() {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The refresh spinner is switched on here but switched off at the end of this
                // method, before the response arrives. While the fetch runs, the loading dialog
                // started by onPreExecute shows progress instead, because the source is not
                // "first".
                swipeRefreshLayout.setRefreshing(true);
                visitorList.clear();
                lastVisitorId = 0;
                loadedCount = 0;
                // The search text is cleared before the fetch, so the search box shows no filter
                // while the unfiltered list loads.
                searchEditText.setText("");
                searchEditText.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));

                GetTodayPreVisitor getTodayPreVisitor = new GetTodayPreVisitor(requestAction, token,
                        "BLACKLISTED", "", lastVisitorId, pageSize, "refresh");
                getTodayPreVisitor.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }
        else{
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Adapter for the visitor list view
     */
    public class CustomVisitorAdapter extends SimpleAdapter {

        /**
         * Set in the constructor to the same list object the fragment appends to, which is why
         * notifyDataSetChanged is enough to show new pages.
         */
        private ArrayList<HashMap<String, Object>> visitorItems = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;

        private Context context;

        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Holds one progress bar per position. It is padded with nulls so that a bar can be stored
         * at an index beyond the current size.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        /**
         * SimpleAdapter's own field binding is given empty from and to arrays; getView does all
         * the binding itself.
         */
        private CustomVisitorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.visitorItems = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Binds each row by hand and rebinds every field on each call, because recycled rows still
         * carry the values from their previous position.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View gridView = v;
            ViewHolder holder;
            try {
                // A fresh row creates its holder and its image display options once; a recycled
                // row reuses the holder stored in its tag.
                if (v == null) {
                    gridView = inflater.inflate(R.layout.list_item_visitor, null);
                    holder = new ViewHolder();

                    holder.photoView = gridView.findViewById(R.id.ivPhoto);
                    holder.nameView = gridView.findViewById(R.id.tvName);
                    holder.idView = gridView.findViewById(R.id.tvID);
                    holder.carView = gridView.findViewById(R.id.tvCar);
                    holder.statusView = gridView.findViewById(R.id.tvStatus);
                    holder.progressBar = gridView.findViewById(R.id.pb_photo);
                    holder.statusIcon = gridView.findViewById(R.id.ivStatus);
                    holder.statusLayout = gridView.findViewById(R.id.llStatus);
                    holder.swipeLayout = gridView.findViewById(R.id.sl_reveal);

                    //Instantiate imageLoader
                    holder.imageLoader = ImageLoader.getInstance();

                    //Set display option
                    holder.displayOptions = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build();

                    gridView.setTag(holder);

                    // Index i in progressBars stays the bar for row i.
                    holder.photoView.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    // Example: binding position 3 with only 1 bar stored pads the list to size 4
                    // with nulls, then stores this row's bar at index 3.
                    progressBars.set(position, holder.progressBar);

                } else {
                    holder = (ViewHolder) gridView.getTag();

                    // A recycled row adds its bar only when the bar list is shorter than the data
                    // and its size equals this position, so the bar is appended at exactly that
                    // index.
                    if (progressBars.size() < visitorItems.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, holder.progressBar);
                        }
                    }
                }

                // The status area is made visible on every bind, because a recycled row may have
                // hidden it.
                holder.statusLayout.setVisibility(View.VISIBLE);
                HashMap<String, Object> visitorItem;
                // getItem returns the visitor map at this position; its keys are the ones written
                // in doInBackground.
                visitorItem = (HashMap<String, Object>) this.getItem(position);

                final String
                        Photo = (String) visitorItem.get("photo"),
                        Name = (String) visitorItem.get("name"),
                        Id = (String) visitorItem.get("id"),
                        CarNo = (String) visitorItem.get("vehicleNo"),
                        Status = (String) visitorItem.get("status"),
                        checkIn = (String) visitorItem.get("checkIn"),
                        visitorGender = (String) visitorItem.get("gender"),
                        identityPhotoUrl = (String) visitorItem.get("identityPhoto");
                // Each binding overwrites the fragment's field with this row's URL. The click
                // handler below reads its own final local copy, so each row opens its own photo.
                VisitorBlacklistedNewFragment.this.identityPhotoUrl = identityPhotoUrl;

                // Owners, committee members and staff can open the identity photo
                switch (userType){
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        // Only owner, committee and staff users get a tap handler on the photo;
                        // other roles have no listener set here.
                        holder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    // An empty URL or the literal text "null" counts as no photo
                                    // and opens the alert dialog instead of the viewer.
                                    if(!identityPhotoUrl.equalsIgnoreCase("") && !identityPhotoUrl.equals("null") && identityPhotoUrl != null)
                                    {
                                        // Opens the full-screen viewer with the URL and the "from"
                                        // tag, and overridePendingTransition(0, 0) turns off the
                                        // transition animation.
                                        Intent intent = new Intent( getActivity(),	ShowImageByUrlActivity.class);
                                        intent.putExtra("url",	identityPhotoUrl);
                                        intent.putExtra("from","vstChckIn");
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(0,	0);
                                    }
                                    else {
                                        showNoPhotoDialog();
                                    }
                                }catch(Exception e){
                                    Log.e("BlacklistedVisitor","Error : "+e.getMessage());
                                }
                            }
                        });
                        break;
                }


                //Show visitor photo, or show default gender photo icon if visitor doesn't submit the photo
                if (!TextUtils.isEmpty(Photo) && !Photo.equalsIgnoreCase("null")) {

                    /** Load photo using ImageLoader **/
                    final ViewHolder finalHolder = holder;
                    // The listener runs for the load of this URL. Loading hides the photo and
                    // shows the bar; completion, failure and cancellation hide the bar and show
                    // the photo again.
                    holder.imageLoader.displayImage(Photo, holder.photoView, holder.displayOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            finalHolder.photoView.setVisibility(View.VISIBLE);
                            finalHolder.progressBar.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            finalHolder.photoView.setVisibility(View.GONE);
                            finalHolder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            finalHolder.photoView.setVisibility(View.VISIBLE);
                            finalHolder.progressBar.setVisibility(View.GONE);
                            // Only "F" gives the female placeholder, since a value equal to "F"
                            // can never equal "M". Every other gender value gets the male one.
                            if(!visitorGender.equalsIgnoreCase("M") && visitorGender.equalsIgnoreCase("F")){
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                            }
                            else {
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            finalHolder.photoView.setVisibility(View.VISIBLE);
                            finalHolder.progressBar.setVisibility(View.GONE);
                            if(!visitorGender.equalsIgnoreCase("M") && visitorGender.equalsIgnoreCase("F")){
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                            }
                            else {
                                finalHolder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            }
                        }
                    });
                    } else {
                       // With no photo URL the spinner stays hidden and a gender placeholder is
                       // set directly: "M" and any unknown value give the male image, and "F"
                       // gives the female one.
                       holder.photoView.setVisibility(View.VISIBLE);
                       holder.progressBar.setVisibility(View.GONE);
                       if(visitorGender.equalsIgnoreCase("M")){
                           holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                       }
                       else if(visitorGender.equalsIgnoreCase("F")){
                           holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                       }
                       else {
                           holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                       }

                    }

                holder.nameView.setText(Name);

                // Shows a dash when the identity number is empty. equalsIgnoreCase(null) always
                // returns false, so only the empty-string test can choose the dash.
                if(!Id.equalsIgnoreCase("") && !Id.equalsIgnoreCase(null)){
                    holder.idView.setText(Id);
                } else {
                    holder.idView.setText("-");
                }

                if(!CarNo.equalsIgnoreCase("") && !CarNo.equalsIgnoreCase(null)){
                    holder.carView.setText(CarNo);
                } else {
                    holder.carView.setText("-");
                }

                // Status codes: "B" shows as blacklisted, in red with the red icon; "PB" shows as
                // pending, in the pending colour with its icon.
                if(!Status.equalsIgnoreCase("") && !Status.equalsIgnoreCase(null)){
                    if (Status.equalsIgnoreCase("B")) {
                        holder.statusView.setText("Blacklisted");
                        holder.statusView.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        holder.statusIcon.setImageResource(R.drawable.icn_blacklist_red);
                    } else if (Status.equalsIgnoreCase("PB")) {
                        holder.statusView.setText("Pending Blacklist");
                        holder.statusView.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                        holder.statusIcon.setImageResource(R.drawable.icn_blacklist_pending);
                    } else {
                        // For any other status code only the text is replaced with a dash; the
                        // icon and text colour are left as they were.
                        holder.statusView.setText("-");
                    }
                } else {
                    holder.statusView.setText("-");
                }


            } catch (Exception e){
                // Any exception while binding is logged, and the row is returned in whatever state
                // it reached.
                Log.e("BlacklistedVisitor","Error :"+e.getMessage());
            }
            return gridView;
        }


        //implement ViewHolder
        private class ViewHolder {

            /**
             * Views of one row are looked up once at inflation and reached through the row's tag
             * afterwards.
             */
            ImageView photoView;
            TextView nameView;
            TextView idView;
            TextView carView;
            TextView statusView;

            //loading photo from url
            ImageLoader imageLoader;
            /**
             * Built with memory and disk caching and EXIF handling, once per inflated row.
             */
            DisplayImageOptions displayOptions;
            ProgressBar progressBar;

            LinearLayout statusLayout;
            ImageView statusIcon;
            SwipeLayout swipeLayout;
        }

    }

    /**
     * Async task that fetches a page of visitors and shows them in the list
     */

    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {

        /**
         * Each task makes one request and is run once; the fragment creates a new task for every
         * fetch.
         */
        WebService webService = new WebService();
        private final String action, token, type, keyword;
        private final int lastId, limit;
        private final String source;
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();


        /**
         * The constructor runs on the calling UI thread, so listKeyword is updated before the
         * request is sent.
         */
        GetTodayPreVisitor(String action, String token, String type, String keyword, int lastId, int limit, String source) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.lastId = lastId;
            this.limit = limit;
            this.source = source;
            // Only a request starting at offset 0 (first load, search or refresh) sets the keyword
            // that later scroll pages reuse. A scroll page passes listKeyword in, so the value
            // stays the same.
            if (lastId == 0) {
                listKeyword = keyword;
            }
        }


        @Override
        protected Void doInBackground(Void... arg0) {

            // The six request fields go into the shared RequestParams object, replacing the values
            // put by the previous task.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("sKeyword", keyword);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            // A blocking call, which is why it runs in doInBackground.
            responseMap = webService.invokeProjectService(requestParams);

            // Boolean.parseBoolean gives true only for the text "true" in any case, so any other
            // value of "success" is treated as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {

                try {
                    // loadedCount is raised by the full array length before any row is parsed, and
                    // onScroll compares it with the adapter's row count.
                    visitorDataArray = new JSONArray(responseMap.get("data").toString());
                    loadedCount += visitorDataArray.length();

                    // Rows are collected in pageRows, which belongs to this task, and reach
                    // visitorList only in onPostExecute on the UI thread.
                    for (int i = 0; i < visitorDataArray.length(); i++){

                        JSONObject visitorData = visitorDataArray.getJSONObject(i);

                        // JSONObject.getString throws JSONException when a key is missing, which
                        // ends the loop at that row. Rows added before it stay in pageRows.
                        visitorId = visitorData.getString("id");
                        visitorName = visitorData.getString("name");
                        visitorGender = visitorData.getString("gender");
                        visitorPhoto = visitorData.getString("photo");
                        identityPhotoUrl = visitorData.getString("identityPhoto");
                        statusValue = visitorData.getString("status");
                        identityTypeValue = visitorData.getString("identityType");
                        identityNoValue = visitorData.getString("identityNo");
                        vehicleTypeValue = visitorData.getString("vehicleType");
                        vehicleNoValue = visitorData.getString("vehicleNo");
                        visitTime = visitorData.getString("visitTime");
                        checkInValue = visitorData.getString("checkIn");
                        checkOutValue = visitorData.getString("checkOut");

                        // Creating new HashMap
                        HashMap<String, Object> hashMap = new HashMap<>();

                        // The server's visitor id is stored as "visitorID" for the profile screen,
                        // while "id" holds the identity number that the row displays.
                        hashMap.put("visitorID", visitorId);
                        hashMap.put("id", identityNoValue);
                        hashMap.put("name", visitorName);
                        hashMap.put("status", statusValue);
                        hashMap.put("checkIn", checkInValue);
                        hashMap.put("gender", visitorGender);
                        hashMap.put("photo", visitorPhoto);
                        hashMap.put("vehicleNo", vehicleNoValue);
                        hashMap.put("identityPhoto", identityPhotoUrl);


                        /**
                         * Adding child HashMap in array List
                         */

                        pageRows.add(hashMap);
                    }

                } catch (JSONException e) {
                    // The stack trace and a log line are written; requestSucceeded stays true, so
                    // onPostExecute still shows the rows parsed before the error.
                    e.printStackTrace();
                    Log.d("BlacklistedVisitor", "Fail to catch json data. ");
                }
            } else {
                Log.e("BlacklistedVisitor", "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first load uses the inline loader; search, refresh and scroll show the shared
            // modal loading dialog.
            if(source.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                String msg = getResources().getString(R.string.loading_progress);
                CommonUtilities.showLoadingDialog(getActivity(), msg);
            }
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(source.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }
            // Views are touched only while the fragment is attached, so a response arriving after
            // the user has left only closes its loader.
            if(isAdded()) {
                if (requestSucceeded) {
                    // The offset is set back to the one this request used, which matches what
                    // onScroll set before it started the request.
                    lastVisitorId = lastId;
                    // Appending to the list the adapter wraps is what makes the new rows visible
                    // after notify or after setAdapter.
                    visitorList.addAll(pageRows);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);
                    coordinatorLayout.setVisibility(View.VISIBLE);

                    // A request with lastId 0 (first load, refresh or search) builds a new adapter
                    // over visitorList. Later pages only notify, because the adapter holds the
                    // same list object that onPostExecute appends to.
                    if (lastId == 0) {

                        try {
                            if (getActivity() != null) {
                                // The adapter is created with the fragment's visitorList object,
                                // not a copy, so later pages only need a notify.
                                visitorAdapter = new CustomVisitorAdapter(getActivity(), visitorList, R.layout.list_item_visitor,
                                        new String[]{}, new int[]{});
                                visitorListView.setAdapter(visitorAdapter);
                                // Text filtering is switched on for the list view here.
                                visitorListView.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();
                                visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        // clickEnabled is a shared gate that is cleared before
                                        // navigating, so a second tap is ignored. Nothing here
                                        // sets it back to true.
                                        if (CommonUtilities.clickEnabled) {
                                            CommonUtilities.clickEnabled = false;
                                            try {
                                                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                                                HashMap<String, Object> niceAdaVis =
                                                        (HashMap<String, Object>) visitorAdapter.getItem(position);
                                                // The row map is read from the adapter at the tapped
                                                // position, and its "visitorID" key supplies the
                                                // profile id.
                                                String visitorId = (String) niceAdaVis.get("visitorID");
                                                targetFragment = new VisitorProfileFragment();
                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                Bundle bundle = new Bundle();
                                                // The profile screen receives the visitor id and the
                                                // caller tag "CheckInVisitor".
                                                bundle.putString("ID", visitorId);
                                                bundle.putString("caller", "CheckInVisitor");
                                                targetFragment.setArguments(bundle);

                                                // The profile is added over this hidden fragment
                                                // with its own back-stack name, so back returns to
                                                // the list unchanged.
                                                fragmentManager.beginTransaction()
                                                        .add(R.id.frame_container, targetFragment)
                                                        .hide(CommonUtilities.screenOf(VisitorBlacklistedNewFragment.this))
                                                        .addToBackStack("VisitorProfileFragment")
                                                        .commit();
                                            } catch (Exception e) {
                                                Log.d("BlacklistedVisitor", e.getMessage());
                                            }
                                        } else {
                                            Log.d("Dana", "flag disable");
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("BlacklistedVisitor", "Error :" + e.getMessage());
                        }
                    } else {
                        visitorAdapter.notifyDataSetChanged();
                    }
                    isLoadingMore = false;
                } else {
                    // A page that failed other than with "No Record" (the end of the list) gives
                    // its offset back, so the next scroll asks for it again.
                    if (lastId != 0 && !"No Record".equals(responseMap.get("error"))) {
                        // Example: a failed request at offset 40 sets lastVisitorId back to 20, so
                        // the next scroll to the bottom adds 20 and asks for offset 40 again.
                        lastVisitorId = lastId - pageSize;
                        isLoadingMore = false;
                    }
                    // Nothing has been received since the last reset, so the list is hidden and
                    // the empty-state layout is shown in its place.
                    if (loadedCount == 0) {
                        swipeRefreshLayout.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.VISIBLE);
                        // The search wording is used whenever a search has run on this screen;
                        // otherwise the blacklist wording is restored.
                        if(isSearching) {
                            noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                        } else {
                            noEventText.setText(getResources().getString(R.string.txt_no_blacklist));
                        }
                    } else if(limit == 1) {
                        // With a limit of 1 the list stays visible and the empty state is hidden.
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Show the alert dialog for a missing photo
     */
    public void showNoPhotoDialog(){

        // Alert icon for the dialog; it is set inside the try block below together with the
        // message.
        int drawable = R.drawable.icon_alert;

        // Inflate the layout under dialog_common
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        // Build alert dialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        // The dialog cannot be cancelled from outside, so the OK button is the only way to close
        // it.
        alertDialogBuilder.setCancelable(false);

        /**
         * Initialize the components
         */
        LinearLayout linearLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button okButton = (Button) promptView.findViewById(R.id.btn_ok);
        TextView informationTextView = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView img_ic = (ImageView) promptView.findViewById(R.id.img_icon) ;

        // The rounded backgrounds for the dialog and its button are applied only on API 21 and
        // above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }


        try{
            img_ic.setImageResource(drawable);
            informationTextView.setText(getResources().getString(R.string.txt_no_photo_captured));

        }catch(Exception e){
            Log.e("BlacklistedVisitor",""+e.getMessage());
        }

        // Create alert dialog
        noPhotoDialog = alertDialogBuilder.create();

        // Show alert dialog
        noPhotoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window background is made transparent before showing, so only the layout's own
        // background is drawn.
        noPhotoDialog.show();

        // The listener is set after show, which still works because the button belongs to the
        // dialog's view; noPhotoDialog holds the dialog created last.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noPhotoDialog.dismiss();
            }
        });

    }



}
