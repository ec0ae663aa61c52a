/*
 * Lists e-polling polls for the signed-in user, lets searching and refreshing reload them, and
 * opens the right poll screen when a row's status button is tapped. onCreate reads the session,
 * the entry point from the arguments and whether polling management is allowed; onCreateView wires
 * the views and starts the first load. loadPollings checks connectivity and starts a
 * GetPollingsTask, which fetches and filters the polls on a background thread and sorts them. Its
 * onPostExecute copies them into the shared pollings list and binds CustomPollAdapter or shows the
 * empty-state layout. Other screens are shown by hiding this fragment and adding theirs on the
 * back stack, so popping it shows the list again.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Navigation keeps this fragment alive but hidden while a poll screen or the create screen is on
 * top, so its fields and loaded list survive the trip back.
 */
public class PollListingFragment extends Fragment {
    SessionManager sessionManager;
    private Boolean loggedIn = false;
    private String companyId = "", userId = "", token = "",userType="";
    /**
     * True unless account settings are loaded, non-empty and mark the NEIGHBOUR_E_POLLING module
     * disabled; it gates both add controls for STAFF and OWNER users.
     */
    private boolean canManage;
    private AccountSettingManager accountSettings;

    /**
     * Set once the user submits a search with Enter; onPostExecute uses it to choose between the
     * no-search-result and no-poll-created messages when nothing comes back.
     */
    private boolean isSearching;
    /**
     * Page size the scroll listener compares against: a further load is only considered when the
     * row count is an exact multiple of it.
     */
    final int pageSize = 30;
    int offset = 0, totalCount;
    /**
     * success and error are written on the background thread by GetPollingsTask and read in
     * onPostExecute, so they always describe the latest finished request.
     */
    Boolean success, loadingMore = false;
    String error;

    private ImageButton addIcon;
    private TextView titleView;
    private EditText searchInput;
    private SwipeRefreshLayout swipeRefresh;
    private ListView pollListView;
    private LinearLayout pollLayout;
    private RelativeLayout noPollLayout;
    private Button addButton;
    private TextView noPollView;

    private CustomPollAdapter pollAdapter;

    ProgressDialog progressDialog;

    /**
     * response and dataArray hold the raw reply of the latest request; dataArray is only replaced
     * when the reply was successful and the action matched.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    /**
     * The task compares its action to this same field, so a task built from it always takes the
     * parsing branch.
     */
    private String pollingAction = "getPollings2";
    /**
     * One parameter object shared by every task; each request overwrites the same three keys
     * before it is sent.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * The list the adapter is bound to: loadPollings and swipe refresh clear it, and onPostExecute
     * refills it from the task's own list.
     */
    ArrayList<HashMap<String, Object>> pollings = new ArrayList<>();


    /**
     * Scratch values overwritten for each JSON object while the background thread parses the
     * reply; each row is copied into its own map, so these only hold the last parsed poll.
     */
    private int pollingId;
    private String pollingTitle;
    private int totalResponses;
    private String pollingStatus;
    private int expiryDays;
    private String canVote, voted, creatorName, creatorId;


    /**
     * Name of the screen that opened this one, taken from the FRAGMENT_FROM argument; it decides
     * the poll filter and is passed on to detail screens as FRAGMENT_FROM_ROOT.
     */
    private String fromFragment = "";
    Fragment pendingFragment = null;
    /**
     * Becomes ADMIN for STAFF and OWNER users; together with canManage it controls whether the
     * add-now button is shown.
     */
    private String userRole = "";

    /**
     * Reads token, company, user id and user type only when the session is logged in; otherwise
     * they stay empty strings, and the later userType checks match no role.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());
        // Check if user is logged in
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");

            Log.d("PollListingFragment","usertype: "+userType);
            Log.d("PollListingFragment","userId: "+userId);
        }
        // Arguments are optional; with none, fromFragment stays empty and the task keeps every
        // poll.
        Bundle bundle = this.getArguments();
        if(bundle!=null){
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("PollListingFragment","bundle: "+bundle+fromFragment);
        }
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettings.getAccountSettingsMap();
        // The management flag is false only when all three checks hold; before settings load, or
        // with no module managers, management stays enabled.
        if(CommonUtilities.accountSettingLoaded && !CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("NEIGHBOUR_E_POLLING").isEnabled()){
            canManage = false;
        }else{
            canManage = true;
        }
    }

    /**
     * Builds the toolbar and list views, sets role-based visibility, attaches the search, refresh,
     * scroll and navigation listeners, then starts the first load before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_epolling, container, false);

        ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        titleView = (TextView) rootView.findViewById(R.id.toolbar_title);
        titleView.setText(getResources().getString(R.string.txt_epolling));

        addIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        // Residents never get the toolbar add icon; STAFF and OWNER get it only when management is
        // allowed, and any other user type leaves the layout's default visibility.
        if(userType.equalsIgnoreCase("RESIDENTOWNER")
                || userType.equalsIgnoreCase("RESIDENT")){
            addIcon.setVisibility(View.GONE);
        }else if(userType.equalsIgnoreCase("STAFF")||
                userType.equalsIgnoreCase("OWNER")){
            if(canManage){
                addIcon.setVisibility(View.VISIBLE);
                addIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_plus));
            }else{
                addIcon.setVisibility(View.GONE);
            }
        }

        // Keeps the soft keyboard closed when the screen opens, so it only appears after the
        // search box is tapped.
        getActivity(). getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInput = rootView.findViewById(R.id.edt_input_search);
        swipeRefresh = rootView.findViewById(R.id.srl_refresh);
        pollListView = rootView.findViewById(R.id.lv_poll);
        pollLayout = rootView.findViewById(R.id.ll_poll);
        addButton = rootView.findViewById(R.id.btn_add_now);
        noPollLayout = rootView.findViewById(R.id.rl_no_poll);
        noPollView = rootView.findViewById(R.id.tv_no_poll);

        searchInput.setHint(R.string.txt_search);
        noPollView.setText(getResources().getString(R.string.txt_no_poll_created));

        if(!searchInput.getText().toString().equals("")){
            searchInput.setText("");
        }

        if(userType.equalsIgnoreCase("STAFF")||
                userType.equalsIgnoreCase("OWNER")){
            userRole = "ADMIN";
        }
        // Initial state of the add-now button inside the empty layout; onPostExecute applies the
        // same rule again whenever a non-search load returns nothing.
        if(userRole.equalsIgnoreCase("ADMIN") && canManage) {
            addButton.setVisibility(View.VISIBLE);
        }else{
            addButton.setVisibility(View.GONE);
        }

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // A pull resets the list and offset and reloads; the refresh spinner is stopped right away
        // because the task shows its own progress dialog.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String body;
                if(CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isDeviceCompatible()) {
                        swipeRefresh.setRefreshing(true);
                        pollings.clear();
                        offset = 0;
                        loadPollings();
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        body = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), body, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    body = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), body, false);
                }
                swipeRefresh.setRefreshing(false);
            }
        });

        // Both touch listeners return false, so the touch still reaches the layout and list for
        // scrolling and clicks after the keyboard is hidden.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        pollListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Only the key-down of Enter triggers a search, so the matching key-up does not start a
        // second request; other keys fall through to normal editing.
        searchInput.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v,int keyCode,KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            isSearching = true;
                            loadPollings();
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Opens the create screen in the shared container and hides this list, so popping the back
        // stack entry returns here.
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new NewPoll2Fragment();

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.frame_container, fragment, null);
                    ft.hide(PollListingFragment.this);
                    ft.addToBackStack("PollListingFragment");
                    ft.commit();
            }
        });

        // Same navigation as the toolbar icon, but tells the create screen it was opened from this
        // list through FRAGMENT_FROM.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;

                fragment = new NewPoll2Fragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","PollListingFragment");
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().hide(PollListingFragment.this).
                        add(R.id.frame_container, fragment).addToBackStack("PollListingFragment").commit();

            }
        });

        pollListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View viewClick, int position, long id) {
                hideKeyboard(viewClick);
            }
        });

        // Load the next page when the list is scrolled to its end
        pollListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // All conditions must hold: the server count covers the rows shown, the list overflows
            // the screen, the last row is visible and the row count is a whole number of pages.
            // Example: 30 rows, 10 visible, first visible 20 gives 20 + 10 == 30 and 30 % 30 == 0,
            // so offset moves from 0 to 30 and another load starts.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                if(totalCount>=totalItemCount && totalItemCount > visibleItemCount &&
                        (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 &&
                        (totalItemCount%pageSize==0) && !loadingMore) {
                    // Set before loading so further scroll events during the same load do not
                    // start more requests.
                    loadingMore = true;
                    offset = offset+pageSize;
                    loadPollings();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(view);
            }
        });

        // First load on view creation, using whatever text the search box holds, which is empty
        // here.
        loadPollings();
        return rootView;
    }

    /**
     * Reloads the list with the current search text as keyword; without a network or a compatible
     * device it dismisses any shared progress dialog and shows a message instead of requesting.
     */
    public void loadPollings() {
        String body, search = searchInput.getText().toString();
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                // Clearing the list the adapter shares and notifying it removes the old rows at
                // once, before the new reply arrives.
                pollings.clear();
                if (pollAdapter != null) pollAdapter.notifyDataSetChanged();
                new GetPollingsTask(pollingAction, token, search).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                body = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), body, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            body = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), body, false);
        }
    }

    /**
     * Runs one poll request: onPreExecute shows the loading dialog, doInBackground fetches,
     * parses, filters and sorts into its own list, and onPostExecute publishes that list to the UI
     * on the main thread.
     */
    private class GetPollingsTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, keyword;
        /**
         * Collected off the UI thread and only copied into the bound list in onPostExecute, so the
         * adapter's data is not changed from the background thread.
         */
        private final ArrayList<HashMap<String, Object>> loaded = new ArrayList<>();

        GetPollingsTask(String action, String token, String keyword) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
        }

        /**
         * The local name pollings shadows the fragment field, so every add and swap below works on
         * the task's own list.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<HashMap<String, Object>> pollings = loaded;
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);

            // Blocks this background thread until the web service returns a map whose success and
            // error entries are read next.
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("PollListingFragment","status: "+success);

            if (success) {
                try {
                    // Reference comparison: true when the task was created with this fragment's
                    // pollingAction field, as loadPollings does.
                    if(action == pollingAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject pollObject = dataArray.getJSONObject(i);
                            pollingId = pollObject.getInt("pollingId");
                            pollingTitle = pollObject.getString("pollingTittle");
                            totalResponses = pollObject.getInt("totalResponse");
                            pollingStatus = pollObject.getString("pollingStatus");
                            expiryDays = pollObject.getInt("expiryDays");
                            canVote = pollObject.getString("canVote");
                            voted = pollObject.getString("voted");
                            creatorName = pollObject.getString("creatorName");
                            creatorId = pollObject.getString("creatorId");

                            // Numbers are stored as strings so every row value can be read back
                            // the same way, with Integer.parseInt where a number is needed.
                            HashMap<String, Object> poll = new HashMap<String, Object>();
                            poll.put("pollingId", Integer.toString(pollingId));
                            poll.put("pollingTittle", pollingTitle);
                            poll.put("totalResponse", Integer.toString(totalResponses));
                            poll.put("pollingStatus", pollingStatus);
                            poll.put("expiryDays", Integer.toString(expiryDays));
                            poll.put("canVote", canVote);
                            poll.put("voted", voted);
                            poll.put("creatorName", creatorName);
                            poll.put("creatorId", creatorId);

                            // When opened from the resident home or the more-user menu, only polls
                            // whose canVote is Y are kept; the first half of the test always holds
                            // for those. From any other screen, every poll is listed.
                            if(fromFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")
                                    ||fromFragment.equalsIgnoreCase("MoreUserMenuFragment")) {
                                if(!(canVote.equalsIgnoreCase("N")&&creatorId.equals(userId))
                                        &&canVote.equalsIgnoreCase("Y"))
                                    pollings.add(poll);
                            }else {
                                pollings.add(poll);
                            }

                        }
                        Log.d("PollListingFragment","Poll List Before Sort: "+pollings.toString());

                        // Bubble sort by status, vote state and expiry days
                        HashMap temp = new HashMap();
                        // Final order puts status A first, then T, then C. C and T polls run by
                        // ascending expiry days; A polls put canVote Y ahead of N and unvoted
                        // ahead of voted, each group by descending expiry days. Example: statuses
                        // C, T, A become T, C, A, then T, A, C, then A, T, C.
                        for (int i = 0; i < pollings.size() - 1; i++) {
                            for (int j = 0; j < (pollings.size() - i - 1); j++) {

                                String pollingStatus1 = pollings.get(j).get("pollingStatus").toString();
                                String pollingStatus2 = pollings.get(j+1).get("pollingStatus").toString();
                                String canVote1 = pollings.get(j).get("canVote").toString();
                                String canVote2 = pollings.get(j+1).get("canVote").toString();
                                String voted1 = pollings.get(j).get("voted").toString();
                                String voted2 = pollings.get(j+1).get("voted").toString();
                                int expiryDate1 = Integer.parseInt(pollings.get(j).get("expiryDays").toString());
                                int expiryDate2 = Integer.parseInt(pollings.get(j+1).get("expiryDays").toString());


                                // Two cancelled polls swap only when the first has more expiry
                                // days, giving ascending order.
                                if(pollingStatus1.equalsIgnoreCase("C")&&pollingStatus2.equalsIgnoreCase("C")){
                                    // Swap arr[j+1] and arr[j]
                                    if(expiryDate1>expiryDate2){
                                        temp = pollings.get(j);
                                        pollings.set(j,pollings.get(j+1));
                                        pollings.set(j+1, temp);
                                    }
                                }else if(pollingStatus1.equalsIgnoreCase("C")&&pollingStatus2.equalsIgnoreCase("T")){
                                    // Swap arr[j+1] and arr[j]
                                    temp = pollings.get(j);
                                    // A cancelled poll ahead of an expired one always swaps, so
                                    // expired polls rise above cancelled ones.
                                    pollings.set(j,pollings.get(j+1));
                                    pollings.set(j+1, temp);
                                }else if(pollingStatus1.equals("T")&&pollingStatus2.equalsIgnoreCase("T")){
                                    // Swap arr[j+1] and arr[j]
                                    if(expiryDate1>expiryDate2){
                                        // Two expired polls follow the same ascending expiry rule;
                                        // the first status here is compared case-sensitively.
                                        temp = pollings.get(j);
                                        pollings.set(j,pollings.get(j+1));
                                        pollings.set(j+1, temp);
                                    }
                                }else if(pollingStatus1.equalsIgnoreCase("T")&&pollingStatus2.equalsIgnoreCase("A")){
                                    // Swap arr[j+1] and arr[j]
                                    temp = pollings.get(j);
                                    // Active polls always move ahead of expired ones.
                                    pollings.set(j,pollings.get(j+1));
                                    pollings.set(j+1, temp);
                                }else if(pollingStatus1.equalsIgnoreCase("C")&&pollingStatus2.equalsIgnoreCase("A")){
                                    // Swap arr[j+1] and arr[j]
                                    temp = pollings.get(j);
                                    // Active polls always move ahead of cancelled ones.
                                    pollings.set(j,pollings.get(j+1));
                                    pollings.set(j+1, temp);
                                }else if(pollingStatus1.equalsIgnoreCase("A")&&pollingStatus2.equalsIgnoreCase("A")){
                                    // Swap arr[j+1] and arr[j]
                                    if(canVote1.equalsIgnoreCase("N")&&canVote2.equalsIgnoreCase("N")){
                                        // Among active polls the user cannot vote on, a smaller
                                        // expiry count moves down, giving descending order.
                                        if(expiryDate1<expiryDate2){
                                            temp = pollings.get(j);
                                            pollings.set(j,pollings.get(j+1));
                                            pollings.set(j+1, temp);
                                        }
                                    }else if(canVote1.equalsIgnoreCase("N")&&canVote2.equalsIgnoreCase("Y")){
                                        // Swap arr[j+1] and arr[j]
                                        temp = pollings.get(j);
                                        // Polls the user can vote on rise above ones they cannot.
                                        pollings.set(j,pollings.get(j+1));
                                        pollings.set(j+1, temp);
                                    }else if(canVote1.equalsIgnoreCase("Y")&&canVote2.equalsIgnoreCase("Y")){
                                        // Swap arr[j+1] and arr[j]
                                        if(voted1.equalsIgnoreCase("Y")&&voted2.equalsIgnoreCase("Y")){
                                            // Among voted polls, descending expiry days.
                                            if(expiryDate1<expiryDate2){
                                                temp = pollings.get(j);
                                                pollings.set(j,pollings.get(j+1));
                                                pollings.set(j+1, temp);
                                            }
                                        }else if(voted1.equalsIgnoreCase("Y")&&voted2.equalsIgnoreCase("N")){
                                            // Unvoted polls rise above voted ones, so polls still
                                            // needing a vote come first.
                                            temp = pollings.get(j);
                                            pollings.set(j,pollings.get(j+1));
                                            pollings.set(j+1, temp);
                                        }else if(voted1.equalsIgnoreCase("N")&&voted2.equalsIgnoreCase("N")){
                                            // Among unvoted polls, descending expiry days; pairs
                                            // not matched by any branch keep their order.
                                            if(expiryDate1<expiryDate2){
                                                temp = pollings.get(j);
                                                pollings.set(j,pollings.get(j+1));
                                                pollings.set(j+1, temp);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                        Log.d("PollListingFragment","Poll List After Sort: "+pollings.toString());

                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PollListingFragment", "Fail to catch json data. ");
                    return null;
                }
            } else {
                Log.e("PollListingFragment", "Couldn't get any data from the url");
                return null;
            }
            // Every path returns null; results travel through the task's list and the shared
            // success field rather than the return value.
            return null;
        }

        /**
         * Shows a non-cancelable dialog with a transparent background; the custom layout is set
         * after show, so it replaces the default progress content.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Runs on the UI thread: replaces the bound list with the task's results, then shows the
         * list, or the empty layout with a message chosen by search state and role.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On failure the task's list is empty, so the bound list is emptied too and the
            // failure branch below shows the empty layout.
            pollings.clear();
            pollings.addAll(loaded);
            String body;
            if(success){
                if(!pollings.isEmpty()) {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    pollListView.setVisibility(View.VISIBLE);
                    noPollLayout.setVisibility(View.GONE);
                    Log.d("Dana", String.valueOf(dataArray.length()));
                    try {
                        // A new adapter is built for each successful load over the same list; the
                        // empty from/to arrays leave all binding to getView.
                        pollAdapter = new CustomPollAdapter(getActivity(), pollings,
                                R.layout.list_single_poll,
                                new String[]{}, new int[]{});
                        pollListView.setAdapter(pollAdapter);
                        pollListView.setTextFilterEnabled(true);
                        pollAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("PollListingFragment", "Error :"+e.getMessage());
                    }
                }else{
                    // An empty search hides the add button and shows the no-result text; an empty
                    // plain load shows the no-poll text and the add button only to managing
                    // admins.
                    if(isSearching) {
                        addButton.setVisibility(View.GONE);
                        noPollView.setText(getResources().getString(R.string.txt_no_search_result_poll));
                    }else {
                        if(userRole.equalsIgnoreCase("ADMIN") && canManage)
                            addButton.setVisibility(View.VISIBLE);
                        else
                            addButton.setVisibility(View.GONE);
                        noPollView.setText(getResources().getString(R.string.txt_no_poll_created));
                    }
                    pollListView.setVisibility(View.GONE);
                    noPollLayout.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);
                }
            }else{
                // A failed request shows the same empty-state layout as an empty reply, since the
                // error text is not displayed here.
                if(isSearching) {
                    addButton.setVisibility(View.GONE);
                    noPollView.setText(getResources().getString(R.string.txt_no_search_result_poll));
                }else {
                    if(userRole.equalsIgnoreCase("ADMIN") && canManage)
                        addButton.setVisibility(View.VISIBLE);
                    else
                        addButton.setVisibility(View.GONE);
                    noPollView.setText(getResources().getString(R.string.txt_no_poll_created));
                }
                pollListView.setVisibility(View.GONE);
                noPollLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders each poll map into a list_single_poll row and gives its status button a label,
     * colour and target screen chosen from status, vote rights and vote state.
     */
    public class CustomPollAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        private Context context;
        public LayoutInflater inflater = null;

        public CustomPollAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast requires the data to be an ArrayList of HashMaps, which is what
            // onPostExecute passes.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("PollListingFragment", "polllist: "+items);
        }

        /**
         * Reuses row views through a ViewHolder kept in the view tag, then fills text and the
         * status button from the row's map; any exception is logged and the view is returned as it
         * stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            try {
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_single_poll, null);
                    holder = new ViewHolder();
                    holder.pollName = (TextView)vi.findViewById(R.id.tv_poll_name);
                    holder.createdBy = (TextView)vi.findViewById(R.id.tv_created_by);
                    holder.responsesText = (TextView)vi.findViewById(R.id.tv_responses);
                    holder.durationText = (TextView)vi.findViewById(R.id.tv_remaining_duration);
                    holder.statusButton = (Button)vi.findViewById(R.id.btn_poll_status);
                    vi.setTag(holder);
                } else {
                    holder =(ViewHolder)vi.getTag();
                }

                // Values are read back by the same keys the task stored; totalResponse and
                // pollingId are parsed from their string form.
                HashMap thisItem = (HashMap) getItem(position);
                final int pollingIdValue = Integer.parseInt(thisItem.get("pollingId").toString());
                final String pollingTitleValue = (String) thisItem.get("pollingTittle");
                int responsesValue = Integer.parseInt(thisItem.get("totalResponse").toString());
                final String pollingStatusValue = (String) thisItem.get("pollingStatus");
                final String expiryDateValue = (String) thisItem.get("expiryDays");
                final String canVoteValue = (String) thisItem.get("canVote");
                final String voteValue = (String) thisItem.get("voted");
                final String creatorName = (String) thisItem.get("creatorName");
                final String creatorId = (String) thisItem.get("creatorId");
                // Defaults to the remaining days, for example 5 gives the duration label, 5 and
                // the days label; expired and cancelled polls overwrite it with the expired text.
                String durationString = getResources().getString(R.string.txt_remaining_duration)
                        +": "+expiryDateValue+" "+getResources().getString(R.string.txt_days);



                // The title goes through encodeSecureValue before display; creatorName fills the
                // [name] placeholder of the created-by text.
                holder.pollName.setText(CommonUtilities.encodeSecureValue(pollingTitleValue));
                holder.responsesText.setText(getResources().getString(R.string.txt_participants)+": "+responsesValue);
                holder.createdBy.setText(getResources().getString(R.string.txt_created_by).replace("[name]",creatorName));

                if(pollingStatusValue.equalsIgnoreCase("T")) {
                    holder.statusButton.setText(getResources().getString(R.string.txt_result));
                    holder.statusButton.setTextColor(Color.parseColor("#3dcdf2"));
                    holder.statusButton.setBackgroundResource(R.drawable.button_poll_result);
                    durationString = getResources().getString(R.string.txt_remaining_duration) +": "+
                            getResources().getString(R.string.txt_expired);

                }else if(pollingStatusValue.equalsIgnoreCase("A")){
                    // An active poll the user cannot vote on but created is labelled View; one
                    // they can vote on shows Voted or Vote depending on whether they have voted.
                    if (canVoteValue.equalsIgnoreCase("N")&&creatorId.equals(userId)) {
                        holder.statusButton.setText(getResources().getString(R.string.txt_view));
                        holder.statusButton.setTextColor(Color.parseColor("#0969d0"));
                        holder.statusButton.setBackgroundResource(R.drawable.button_poll_view);
                    } else if (canVoteValue.equalsIgnoreCase("Y")) {
                        if (voteValue.equalsIgnoreCase("Y")) {
                            holder.statusButton.setText(getResources().getString(R.string.txt_voted));
                            holder.statusButton.setTextColor(Color.parseColor("#31d550"));
                            holder.statusButton.setBackgroundResource(R.drawable.button_poll_voted);
                        } else if (voteValue.equalsIgnoreCase("N")) {
                            holder.statusButton.setText(getResources().getString(R.string.txt_vote));
                            holder.statusButton.setTextColor(Color.parseColor("#e90100"));
                            holder.statusButton.setBackgroundResource(R.drawable.button_poll_vote);
                        }
                    }
                }else if(pollingStatusValue.equalsIgnoreCase("C")) {
                    holder.statusButton.setText(getResources().getString(R.string.txt_cancelled));
                    holder.statusButton.setTextColor(Color.parseColor("#646464"));
                    holder.statusButton.setBackgroundResource(R.drawable.button_poll_cancelled);
                    durationString = getResources().getString(R.string.txt_remaining_duration) +": "+
                            getResources().getString(R.string.txt_expired);
                }



                holder.durationText.setText(durationString);

                // A fresh listener is set on every bind, so a recycled row's button always acts on
                // the poll now shown in it.
                holder.statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = null;
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "PollListingFragment");
                        bundle.putString("FRAGMENT_FROM_ROOT", fromFragment);
                        bundle.putString("creatorId", creatorId);
                        bundle.putInt("pollingId", pollingIdValue);

                        // Expired polls open the result screen; active and cancelled polls open
                        // the detail screen with a status text telling it which mode to show.
                        if(pollingStatusValue.equalsIgnoreCase("T")) {
                            fragment = new PollResultNewFragment();
                            bundle.putString("status", getResources().getString(R.string.txt_result));
                        }else if(pollingStatusValue.equalsIgnoreCase("A")){
                            // Unlike the button label, this branch opens the detail screen in view
                            // mode for any active poll with canVote N, whoever created it.
                            if (canVoteValue.equalsIgnoreCase("N")) {
                                fragment = new PollDetailFragment();
                                    bundle.putString("status", getResources().getString(R.string.txt_view));
                            } else if (canVoteValue.equalsIgnoreCase("Y")) {
                                if (voteValue.equalsIgnoreCase("Y")) {
                                    fragment = new PollDetailFragment();
                                    bundle.putString("status", getResources().getString(R.string.txt_voted));
                                } else if (voteValue.equalsIgnoreCase("N")) {
                                    fragment = new PollDetailFragment();
                                    bundle.putString("status", getResources().getString(R.string.txt_vote));
                                }
                            }

                        }else if(pollingStatusValue.equalsIgnoreCase("C")) {
                            fragment = new PollDetailFragment();
                            bundle.putString("status", getResources().getString(R.string.txt_result));
                        }

                        // Statuses or vote values outside the handled cases leave fragment null,
                        // and the tap does nothing.
                        if(fragment!=null) {
                            fragment.setArguments(bundle);

                            // Hiding this fragment rather than replacing it keeps the loaded list
                            // and scroll position for when the back stack is popped.
                            getActivity().getSupportFragmentManager().beginTransaction().hide(PollListingFragment.this).
                                    add(R.id.frame_container, fragment).addToBackStack("PollListingFragment").commit();
                        }
                    }
                });

            } catch (Exception e) {
                Log.e("CustomPollAdapter", "Error :"+e.getMessage());
            }
            return vi;
        }

        /**
         * Caches the row's child views so recycled rows skip repeated findViewById lookups.
         */
        private class ViewHolder{
            TextView pollName, createdBy, responsesText, durationText;
            Button statusButton;
        }
    }

    /**
     * Hides the soft keyboard for the window the given view is attached to; callers pass whichever
     * view received the event.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
