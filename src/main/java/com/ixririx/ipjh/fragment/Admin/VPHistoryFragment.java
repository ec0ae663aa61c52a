/*
 * Shows a paged list of appointment records from a web service, with pull-to-refresh and a toolbar
 * that switches between a title and a search field. onCreate reads the session token and user
 * fields, and onCreateView binds the views, wires the listeners and asks loadHistory for the first
 * page. loadHistory checks connectivity and device compatibility, then starts GetVPHistoryTask.
 * The task sends the request in the background and parses each JSON record into a map, fetching
 * the resident photo synchronously. On the UI thread it merges the rows into visitorItems. A first
 * page (last id 0) builds a CustomVisitorHistoryAdapter over that same list, while later pages
 * only notify it.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.CircleImageView;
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

import com.nostra13.universalimageloader.core.ImageLoader;

public class VPHistoryFragment extends Fragment {

    private SessionManager sessionManager;

    private SwipeRefreshLayout refreshLayout;

    private ListView historyList;

    /**
     * Swapped out by showSearchInput and restored by the back key while searchMode is true.
     */
    private ImageButton backButton, searchButton;
    private EditText searchInput;
    private TextView hostNameView;

    private CustomVisitorHistoryAdapter adapter;

    /**
     * Sent as sAction in every request; the task also compares its own copy against this field
     * before parsing.
     */
    private String actionName = "getVpAppointments";
    /**
     * Replaced with a fresh instance by each task's doInBackground.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written by the task on the background thread and read in onPostExecute; requestSuccess stays
     * null until the first task has run doInBackground.
     */
    HashMap<String, Object> responseData;
    Boolean requestSuccess, loading = false;
	
	/**
	 * Running total of records parsed across all tasks. Refresh does not reset it, so once any
	 * page has returned rows, a later failed response leaves the list visible.
	 */
	private int loadedCount = 0;
    /**
     * Paging cursor passed to loadHistory; 0 means a first page, which clears visitorItems and
     * rebuilds the adapter.
     */
    private int lastId = 0;
    private boolean listFull = false;
    /**
     * Sent as iLimit, the number of records asked for per request.
     */
    final int pageSize = 20;

    /**
     * Holds only the most recent page's raw array; each task reassigns it.
     */
    JSONArray historyArray;
    ImageLoader imageLoader = ImageLoader.getInstance();


    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";

    private boolean searchMode = false;
	
	/**
	 * The list the adapter is built on. The shown code changes it only on the UI thread: it is
	 * cleared in onRefresh and cleared or appended in onPostExecute.
	 */
	private ArrayList<HashMap<String, Object>> visitorItems = new ArrayList<>();

    /**
     * Must run before any listener is set, since the listeners and the back-key handler
     * dereference these fields.
     */
    private void bindViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.vp_srl_refresh);
        historyList = (ListView) view.findViewById(R.id.vp_lv_history);
        backButton = (ImageButton) view.findViewById(R.id.vp_navigate_back);
        searchButton = (ImageButton) view.findViewById(R.id.img_search_vp);
        hostNameView = (TextView) view.findViewById(R.id.vp_tv_host_name);
        searchInput = (EditText) view.findViewById(R.id.vp_edt_input_search);
    }
    
    /**
     * The root view is made focusable and given focus so hardware key events reach this listener.
     * Back first closes the search field if it is open; otherwise it pops the fragment back stack.
     */
    private void setupBackKeyListener(View parentView) {
        parentView.getRootView().setFocusableInTouchMode(true);
        parentView.getRootView().requestFocus();
        parentView.getRootView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only ACTION_DOWN changes state, so one press closes the search field or pops
                    // the stack once rather than twice.
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN: {
                            if (searchMode && searchInput.getVisibility() == View.VISIBLE) {
                                searchInput.setVisibility(View.GONE);
                                hostNameView.setVisibility(View.VISIBLE);
                                searchButton.setVisibility(View.VISIBLE);
                                searchMode = false;
                            } else {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    }
                    // the back key is consumed on both press and release
                    return true;
                }
                return false;
            }
        });
    }
    
     /**
      * Setting searchMode lets the back key undo this swap instead of leaving the screen.
      */
     private void showSearchInput(){
        hostNameView.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        this.searchMode = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        // The token read here is captured by each task and sent as sToken; the other three values
        // are kept in fields.
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        this.token = userDetails.get("token");
        this.userId = userDetails.get("userid");
        this.companyId = userDetails.get("companyid");
        this.userType = userDetails.get("usertype");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vp_history, container, false);
        bindViews(rootView);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchInput();
            }
        });

        // Returning true marks the search action as handled; any other editor action returns false
        // and falls through to the default handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Called after bindViews because the key handler reads searchInput, hostNameView and
        // searchButton.
        setupBackKeyListener(rootView);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stale rows are cleared and the adapter notified before the request, so the list
                // empties at once. Resetting lastId to 0 makes the task treat the response as a
                // first page and rebuild the adapter.
                refreshLayout.setRefreshing(true);
				visitorItems.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                lastId = 0;
                loadHistory(lastId, pageSize,"ALL","");
                refreshLayout.setRefreshing(false);
            }
        });

        // Initial load: cursor 0, status "ALL" and an empty keyword.
        loadHistory(0, pageSize,"ALL","");

        return rootView;
    }

    /**
     * The lastId parameter shadows the field. The network check comes first, then compatibility;
     * on either failure the progress dialog is dismissed, a message shown and the refresh spinner
     * stopped. pendingLogout is cleared only when a task is started.
     */
    public void loadHistory(int lastId ,int limit,String status, String keyword){

        if (CommonUtilities.isNetworkAvailable(getActivity()) == true){
            if (CommonUtilities.isDeviceCompatible()) {
                new GetVPHistoryTask(actionName, token, status, keyword, lastId, limit).execute();
                CommonUtilities.pendingLogout = false;
            }else {
                String NoServer = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), NoServer, false);
                refreshLayout.setRefreshing(false);
            }
        }else {
            String NoInternetPrompt = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), NoInternetPrompt, false);
            refreshLayout.setRefreshing(false);
        }
    }
	
	// For Async Task
    public class GetVPHistoryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String actionName;
        private final String token;
        private final String status ;
        private final String keyword ;
        private final int lastId;
        private final int limit;
        private final ArrayList<HashMap<String, Object>> pageItems = new ArrayList<>();

        GetVPHistoryTask(String actionName, String token, String status ,String keyword,int lastId , int limit) {
            this.actionName = actionName;
            this.token = token;
            this.status = status;
            this.keyword = keyword;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... unsued) {
            requestParams = new RequestParams();
            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("sStatus", status);
            requestParams.put("sKeyword", keyword);
            requestParams.put("iLimit", limit);
            requestParams.put("iLastId", lastId);

            responseData = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
            // value counts as failure.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSuccess == true) {
                try {
                    // Records are parsed only when the task's action is the same String object as
                    // the fragment's field, which loadHistory passes in.
                    if (actionName == VPHistoryFragment.this.actionName) {
                        historyArray = new JSONArray(responseData.get("data").toString());
                        // The count grows by the whole page length before any record is read, e.g.
                        // 20 records add 20 even if a later record fails to parse.
                        loadedCount += historyArray.length();
                        for (int i = 0; i < historyArray.length(); i++) {
                            JSONObject history = historyArray.getJSONObject(i);
                            // getString throws JSONException when a key is missing, which stops
                            // the loop. Rows already put in pageItems stay there and are still
                            // merged, because requestSuccess is true.
                            String bookingId = history.getString("bookingId");
                            String date = history.getString("date");
                            String time = history.getString("time");
                            String status = history.getString("status");
                            String residentName = history.getString("residentName");
                            String residentMobile = history.getString("residentMobile");
                            String residentGender = history.getString("residentGender");
                            String residentPhoto = history.getString("residentPhoto");
                            String unit = history.getString("unit");
                            String outstandingAmount = history.getString("outstandingAmount");

                            //  creating new HashMap

                            HashMap<String, Object> map = new HashMap<>();

                            map.put("bookingId", bookingId);
                            map.put("date", date);
                            map.put("time", time);
                            map.put("status", status);
                            map.put("residentName", residentName);
                            map.put("residentMobile", residentMobile);
                            map.put("residentGender", residentGender);
                            map.put("residentPhoto", residentPhoto);
                            map.put("unit", unit);
                            map.put("outstandingAmount", outstandingAmount);

                            Bitmap resPhoto = null ;
                            // The photo is fetched only when the field is neither the literal text
                            // "null" nor empty; otherwise the bitmap stays null.
                            if(!residentPhoto.equals("null") && !residentPhoto.equals("")) {
                                // loadImageSync blocks the background thread for each photo, so a
                                // page takes longer the more records carry a photo.
                                resPhoto = imageLoader.loadImageSync(residentPhoto);
                            }
                            // Overwrites the URL stored under the same key with the Bitmap, or
                            // null, which is what getView casts it to.
                            map.put("residentPhoto", resPhoto);
                            // Rows are collected on the background thread and only added to the
                            // list the adapter reads once the task is back on the UI thread.
                            pageItems.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VPHistoryFragment", "Fail to catch json data. ");
                }
            } else {
                // On failure pageItems stays empty, and onPostExecute leaves visitorItems
                // untouched.
                Log.e("VPHistoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes the dialog opened in onPreExecute whatever the outcome.
            CommonUtilities.dismissProgressDialog();
            // The parsed rows join the shared list here on the UI thread; a first page replaces
            // whatever the list held.
            if (requestSuccess) {
                // This is the task's own cursor, not the fragment field.
                if (lastId == 0) {
                    visitorItems.clear();
                }
                visitorItems.addAll(pageItems);
            }
            // Views are touched only while the fragment is attached; the list merge above happens
            // either way.
            if (isAdded()) {
                if (requestSuccess) {
                    refreshLayout.setVisibility(View.VISIBLE);

                    if (lastId == 0) {
                        try {

                            if (getActivity() != null) {
                                // The adapter wraps visitorItems itself, so later addAll calls
                                // followed by notifyDataSetChanged show new rows. The from/to
                                // arrays are empty because getView binds every field by hand.
                                adapter = new CustomVisitorHistoryAdapter(getActivity(), visitorItems,
                                        R.layout.fragment_vp_history_item, new String[]{}, new int[]{});
                                historyList.setAdapter(adapter);
                                historyList.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();

                                historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                                        // getItem returns the map at that position in
                                        // visitorItems.
                                        HashMap<String, Object> item = (HashMap<String, Object>)adapter.getItem(i);
                                        String bookingId = (String)item.get("bookingId");
                                        Toast.makeText(getActivity(), "booking id is:" + bookingId, Toast.LENGTH_SHORT).show();

                                    }
                                });


                            }

                        } catch (Exception e) {

                            Log.e("VPHistoryFragment", "onPostExecute: Error" + e.getMessage());
                        }
                    } else {
                        // A non-first page relies on the adapter created by an earlier first page.
                        adapter.notifyDataSetChanged();
                    }

                    loading = false;

                } else {
                    Log.d("VPHistoryFragment", "onPostExecute: " + String.valueOf(loadedCount));
                    // The list is hidden only if no records were ever parsed.
                    if (loadedCount == 0) {
                        refreshLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, which is why the dialog is dismissed
            // later in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Extends SimpleAdapter but binds rows itself in getView. The constructor casts the data to
     * ArrayList, so callers must pass one; items refers to the same list passed in.
     */
    public class CustomVisitorHistoryAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        private Context context;
        public LayoutInflater inflater = null;
        private ImageLoader photoLoader = ImageLoader.getInstance();
        /**
         * One photo progress bar per list position, appended in position order as rows are bound.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomVisitorHistoryAdapter(Context context, List<? extends Map<String, ?>> data,
                                                  int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Cached child views for one row, stored as the row's tag so recycled rows skip
         * findViewById.
         */
        public class ViewHolder {
            TextView nameView , dateView, timeView, unitView, mobileView,amountView;
            CircleImageView photoView;
            ImageView statusIcon;
            RelativeLayout greenRow , redRow;
            ProgressBar photoProgress;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.fragment_vp_history_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.vp_name);
                    viewHolder.dateView = (TextView) convertView.findViewById(R.id.vp_date);
                    viewHolder.timeView = (TextView) convertView.findViewById(R.id.vp_time);
                    viewHolder.unitView = (TextView) convertView.findViewById(R.id.vp_unit);
                    viewHolder.mobileView = (TextView) convertView.findViewById(R.id.vp_mobile_number);
                    viewHolder.amountView = (TextView) convertView.findViewById(R.id.vp_outstanding_amount);
                    viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_green_view);
                    viewHolder.photoView = (CircleImageView) convertView.findViewById(R.id.vp_iv_photo);
                    viewHolder.photoProgress = (ProgressBar) convertView.findViewById(R.id.vp_pb_photo);
                    viewHolder.greenRow = (RelativeLayout) convertView.findViewById(R.id.rl_right_green);
                    viewHolder.redRow = (RelativeLayout) convertView.findViewById(R.id.rl_right_red);
                    convertView.setTag(viewHolder);
                    // A newly inflated row registers its bar at its own position while there are
                    // fewer bars than items; e.g. with 20 items and 3 bars, a new row at position
                    // 3 adds the fourth.
                    if (progressBars.size() < items.size()) {
                        viewHolder.photoView.setTag(position);
                        progressBars.add(position,viewHolder.photoProgress);
                    }

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                    // A recycled row appends only when its position equals the current bar count,
                    // keeping the list in position order.
                    if (progressBars.size() < items.size() && progressBars.size() == position) {
                        progressBars.add(position,viewHolder.photoProgress);
                    }

                }

                HashMap<String, Object> visitor = (HashMap<String, Object>)getItem(position);

                String date = (String)visitor.get("date");
                String time = (String)visitor.get("time");
                String unit = (String)visitor.get("unit");
                Bitmap repPhoto = (Bitmap) visitor.get("residentPhoto");
                String resName = (String)visitor.get("residentName");
                String resMobile = (String)visitor.get("residentMobile");
                String resGender = (String)visitor.get("residentGender");
                String amount = (String)visitor.get("outstandingAmount");
                String status = (String)visitor.get("status");

                viewHolder.dateView.setText(date);
                viewHolder.timeView.setText(time);
                viewHolder.unitView.setText(unit);
                viewHolder.nameView.setText(resName);

                // A missing or empty mobile number shows " -".
                if (resMobile != null && !resMobile.equals("")){
                    viewHolder.mobileView.setText(resMobile);
                }else {
                    viewHolder.mobileView.setText(" -");
                }

                // The amount is hidden only for exactly "0.00" or "0", e.g. "12.50" shows as
                // "RM12.50". Both branches set visibility because a recycled row may carry the
                // other state.
                if (amount.equals("0.00") || amount.equals("0")){
                    viewHolder.amountView.setVisibility(View.GONE);
                }else {
                    viewHolder.amountView.setVisibility(View.VISIBLE);
                    viewHolder.amountView.setText("RM" + amount);
                }

                // With no bitmap, "F" in any case picks the female default picture; every other
                // gender value falls back to the male one.
                if (repPhoto == null){
                    if(resGender.equalsIgnoreCase("F")){
                        viewHolder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    }else {
                        viewHolder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }else {
                    try {
                        viewHolder.photoView.setImageBitmap(repPhoto);
                    }catch (Exception e) {
                        Log.e("VPHistoryFragment", "image loader Error :" + e.getMessage());
                    }
                }

                // Status "A" shows the green block; any other value shows the red one. Both are
                // set each time because recycled rows keep their old visibility.
                if (status.equals("A")){
                    viewHolder.greenRow.setVisibility(View.VISIBLE);
                    viewHolder.redRow.setVisibility(View.GONE);
                }else {
                    viewHolder.redRow.setVisibility(View.VISIBLE);
                    viewHolder.greenRow.setVisibility(View.GONE);
                }

                final ViewHolder finalViewHolder = viewHolder;

                // swap the progress indicator for the photo after a short delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalViewHolder.photoView.setVisibility(View.VISIBLE);
                        finalViewHolder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);


            } catch (Exception e) {
                // Any binding error is logged and the row is still returned, possibly only partly
                // filled.
                Log.e("VPHistoryFragment", "Error: " + e.getMessage());
            }
            return convertView;
        }

    }
}
