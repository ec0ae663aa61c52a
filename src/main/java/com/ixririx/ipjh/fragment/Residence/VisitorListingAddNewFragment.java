/*
 * Shows the signed-in user's visitors in a paged, pull-to-refresh list fetched from a web service,
 * and lets the user pick one either to add as a new favourite or to update an existing one.
 * setListeners, called from onCreateView, wires the back button and the refresh and scroll
 * listeners, then starts the first load. loadVisitors checks connectivity and starts
 * GetAllMyVisitorsTask, which parses a page off the main thread; its onPostExecute appends the
 * page to visitorList and switches between the loading layout, the list and the empty layout.
 * Paging state (pageOffset, visitorCount, loadingMore, firstLoad) and the last response
 * (responseData, success) are fragment fields shared by the listeners and both tasks. Tapping a
 * row opens a dialog: its first button runs AddMyFavouriteListTask and then finishes the activity,
 * and its second pushes FavouriteListingUpdateExistingFragment onto the back stack.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.R;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The lifecycle sets the order of work. onCreate reads the session and the arguments, and
 * onCreateView binds the views before setListeners starts the first request, so the tasks always
 * find their views bound.
 */
public class VisitorListingAddNewFragment extends Fragment {

    private AVLoadingIndicatorView loadingIndicator;
    private ListView visitorListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown in place of the list only when the server answers "No Visitor" and no visitors have
     * been counted since the last refresh.
     */
    private RelativeLayout noVisitorsLayout;
    private TextView noFavContactText;
    /**
     * Full-screen loading state, used only while firstLoad is true. Later loads show
     * progressDialog instead.
     */
    private RelativeLayout contactLoadingLayout;
    /**
     * Parent whose direct children are switched by showOnlyChild, so that only one of the loading
     * layout and the list is visible at a time.
     */
    private LinearLayout contactParentLayout;
    private ImageButton backButton;

    /**
     * Sent as sAction. GetAllMyVisitorsTask also compares its own action with this value to decide
     * whether to parse a visitor page.
     */
    private String getAllVisitorsAction = "getAllMyVisitors";
    private String addFavouriteAction = "addMyFavouriteList";

    // shared preference
    private SessionManager sessionManager;
    /**
     * Filled in onCreate from the session. Of these values, only the token is sent with the
     * requests shown here.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";

    /**
     * Running total of visitors parsed since the last refresh. It is increased in the background
     * before the page reaches the adapter. onScroll compares it with the list's item count, and a
     * value of zero after a "No Visitor" answer selects the empty layout.
     */
    int visitorCount;
    ProgressDialog progressDialog;
    /**
     * Written by whichever task last finished its background work and read in onPostExecute. Both
     * tasks share these two fields.
     */
    HashMap<String, Object> responseData;
    boolean success;
    /**
     * Holds the JSON array of the most recent page only; earlier pages live on in visitorList.
     */
    JSONArray visitorsArray;
    /**
     * Kept as a field so the dialog's button listeners can dismiss it; it is assigned before
     * show().
     */
    AlertDialog optionsDialog;
    /**
     * Offset of the last page requested, sent as iLastId. A scroll load raises it by pageSize, and
     * it is lowered again when a request does not start or the server returns an error other than
     * "No Visitor".
     */
    int pageOffset;
    private String selectedVisitorId = "";

    /**
     * Scratch values overwritten for each JSON object while a page is parsed. showOptionsDialog's
     * parameters of the same names hide the first two.
     */
    private String visitorId = "";
    private String visitorType = "";
    private String visitorName = "";
    private String visitorMobile = "";
    private String visitorPhoto = "";
    private String visitorDate = "";
    private String visitorNeighbourhood = "";
    private String visitorGender = "";

    /**
     * Keeps "" when the arguments lack FRAGMENT_FROM, or when there are no arguments at all.
     */
    private String fromFragment = "";

    /**
     * Page size for every request. A scroll load fires only when the item count is an exact
     * multiple of it, which means the last page came back full.
     */
    final int pageSize = 20;
    /**
     * Picks the loading UI. It is true until the first response is handled while the fragment is
     * added.
     */
    boolean firstLoad = true;
    private String loadMode = "first";

    /**
     * The same list instance is passed to the adapter, so addAll followed by notifyDataSetChanged
     * is enough to show new pages.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
    private CustomVisitorListAdapter visitorAdapter;

    /**
     * Blocks overlapping scroll loads. It is set in onScroll and cleared on success, on a non-"No
     * Visitor" error, or when the request never starts.
     */
    Boolean loadingMore = false;

    ImageLoader imageLoader = ImageLoader.getInstance();

    public VisitorListingAddNewFragment() {
    }

    /**
     * requireLogin runs before getUserDetails, so the token and ids are read only after the login
     * check has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and reused for every load after the first one.
        progressDialog = new ProgressDialog(getActivity());

        // session manager
        sessionManager = new SessionManager(getActivity()
                .getApplicationContext());

        // check logged in
        sessionManager.requireLogin();

        // get logged in user details
        HashMap<String, String> user = sessionManager.getUserDetails();

        // get user data from session
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Arguments are optional; without them fromFragment keeps its default.
        Bundle bundle = getArguments();
        if (bundle != null) {

            fromFragment = bundle.getString("FRAGMENT_FROM", fromFragment);
        }
    }

    /**
     * bindViews must run before setListeners, because setListeners uses the bound views and ends
     * by starting the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_visitor_listing_add_new, container, false);
        bindViews(view);
        setListeners();
        return view;

    }

    public void bindViews(View view) {
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        visitorListView = (ListView) view.findViewById(R.id.lv_visitor);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noVisitorsLayout = (RelativeLayout) view.findViewById(R.id.rl_no_visitors);

        noFavContactText = (TextView) view.findViewById(R.id.tv_no_fav_contact);
        contactLoadingLayout = (RelativeLayout)view.findViewById(R.id.rl_contact_loading);
        contactParentLayout = (LinearLayout)view.findViewById(R.id.ll_contact_parent);
        backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);

    }

    /**
     * Builds the row-action dialog from dialog_common. It removes the layout's own children and
     * adds two buttons with a 1 px separator between them. The visitorId and visitorType
     * parameters come from the tapped row, not from the parsing fields.
     */
    private void showOptionsDialog(final String visitorId, final String visitorType) {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View view = layoutInflaterAndroid.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        LinearLayout.LayoutParams layoutParamsPortrait88 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Clears whatever dialog_common declares, so only the views added below appear.
        layoutRoot.removeAllViewsInLayout();

        // Converts 8 dp to pixels for the top and bottom padding. For example, at a display
        // density of 3.0 it gives round(24.0) = 24 px.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        layoutRoot.setPadding(0, padding, 0, padding);

        // The background drawable is applied only on Lollipop or newer; older releases keep the
        // layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        // Separator line between the buttons: a TextView one pixel high with a background colour.
        TextView txtViewLine = new TextView(getContext());
        txtViewLine.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        txtViewLine.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        txtViewLine.setHeight(1);
        txtViewLine.setPadding(20, 0, 20, 0);

        Button buttonAddNew = new Button(getContext());
        buttonAddNew.setText(getResources().getString(R.string.txt_add_new));
        buttonAddNew.setAllCaps(false);
        buttonAddNew.setTextColor(getResources().getColor(R.color.light_blue));
        buttonAddNew.setBackgroundColor(Color.WHITE);

        // The buttons use MATCH_PARENT width and WRAP_CONTENT height; the separator is added with
        // default layout params.
        layoutRoot.addView(buttonAddNew, layoutParamsPortrait88);
        layoutRoot.addView(txtViewLine);

        Button buttonUpdateExisting = new Button(getContext());
        buttonUpdateExisting.setText(getResources().getString(R.string.txt_update_existing));
        buttonUpdateExisting.setAllCaps(false);
        buttonUpdateExisting.setTextColor(getResources().getColor(R.color.light_blue));
        buttonUpdateExisting.setBackgroundColor(Color.WHITE);

        layoutRoot.addView(buttonUpdateExisting, layoutParamsPortrait88);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        buttonAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is dismissed before the request starts. The task's onPostExecute then
                // finishes the whole activity.
                optionsDialog.dismiss();
                new AddMyFavouriteListTask(addFavouriteAction, token, visitorType, visitorId)
                        .execute();

            }
        });

        // Passes the row's id and type to the update screen as the "visitorId" and "visitorType"
        // arguments.
        buttonUpdateExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                optionsDialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("visitorId", visitorId);
                bundle.putString("visitorType", visitorType);

                Fragment fragment = new FavouriteListingUpdateExistingFragment();
                fragment.setArguments(bundle);
                // Uses add, not replace, so this fragment stays underneath. The back-stack entry
                // lets Back return here. The host activity's layout must contain
                // frame_container_add_fav_contact.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame_container_add_fav_contact,
                                fragment).addToBackStack("FavouriteVisitorListingAddNewFragment").commit();

            }
        });

        // optionsDialog is assigned here, before any button can be clicked, so the listeners above
        // read a non-null dialog.
        optionsDialog = builder.create();
        optionsDialog.setCanceledOnTouchOutside(true);
        // A transparent window background leaves only layoutRoot's own background visible.
        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionsDialog.show();
    }

    /**
     * Hides every direct child of contactParentLayout and then shows the given view. The view
     * should be one of those children, otherwise all of them stay hidden.
     */
    private void showOnlyChild(View child) {

        int children = contactParentLayout.getChildCount();
        for (int i = 0; i < children; i++) {
            contactParentLayout.getChildAt(i).setVisibility(View.GONE);
        }

        child.setVisibility(View.VISIBLE);

    }

    /**
     * Starts a page request only when the network is available and the device check passes;
     * otherwise it shows a message dialog. offset is the page start and limit the page size. Note
     * that GetAllMyVisitorsTask takes them in the order limit, lastId.
     */
    public void loadVisitors(int offset, int limit) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCompatible()) {

                new GetAllMyVisitorsTask(getAllVisitorsAction, token, limit, offset).execute();

                // Reset only on the path where a request was started.
                CommonUtilities.pendingLogout = false;
                return;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(),
                        getResources().getString(R.string.lost_connection_to_host), false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(),
                    getResources().getString(R.string.no_internet_connection), false);
        }
        // The request did not start, so a scroll load gives its page back.
        if (offset != 0) {
            // For example, a scroll that raised pageOffset from 20 to 40 while offline sets it
            // back to 20 and clears loadingMore, so the next scroll to the bottom asks for offset
            // 40 again. The first load (offset 0) has nothing to give back.
            loadingMore = false;
            pageOffset = offset - pageSize;
        }
    }

    public void setListeners() {

        // Back closes the whole host activity, not just this fragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // A refresh empties the list, resets the counters and reloads from offset 0. Because
        // lastId is 0, the response builds a new adapter.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    if (CommonUtilities.isDeviceCompatible()) {

                        //start refresh
                        swipeRefreshLayout.setRefreshing(true);

                        //clear visitorList
                        visitorList.clear();
                        // The adapter is still null if no successful first page has arrived yet.
                        if (visitorAdapter != null) {
                            visitorAdapter.notifyDataSetChanged();
                        }
                        visitorCount = 0;
                        pageOffset = 0;
                        loadVisitors(pageOffset, pageSize);

                        CommonUtilities.pendingLogout = false;
                    } else {

                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(),
                                getResources().getString(R.string.lost_connection_to_host), false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(),
                            getResources().getString(R.string.no_internet_connection), false);
                }
                // The task runs asynchronously, so this stops the swipe spinner right after the
                // request starts. When firstLoad is false, the progress dialog shows the wait
                // instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // visitorCount at least equal to the item count means every parsed visitor has
                // reached the adapter.
                if (visitorCount >= totalItemCount) {

                    // Loads only when the list is longer than the screen and the last item is
                    // visible. For example, with 40 items and 8 visible rows, a first visible
                    // index of 32 gives 32 + 8 = 40.
                    if (totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {

                        // For example, 40 % 20 == 0, so offset 40 is requested (pageOffset 20 →
                        // 40). With 35 items, 35 % 20 == 15, so the last page was partial and
                        // nothing is requested.
                        if (totalItemCount % pageSize == 0 && !loadingMore) {
                            // Set before the request so further scroll events during the same
                            // fetch are ignored. It is cleared in onPostExecute unless the server
                            // reports no more visitors.
                            loadingMore = true;
                            pageOffset = pageOffset + pageSize;
                            loadVisitors(pageOffset, pageSize);
                        }
                    }
                }
            }
        });


        //first load
        loadVisitors(pageOffset, pageSize);
    }

    /**
     * Fetches one page of visitors. lastId carries the offset, not a visitor id. doInBackground
     * parses the page into pageItems, and onPostExecute merges it on the main thread and updates
     * the UI.
     */
    public class GetAllMyVisitorsTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final int limit;
        private final int lastId;

        /**
         * Filled off the main thread and merged into visitorList only in onPostExecute, so the
         * adapter's data changes on the UI thread.
         */
        private final ArrayList<HashMap<String, Object>> pageItems = new ArrayList<>();

        WebService webService = new WebService();

        GetAllMyVisitorsTask(String action, String token, int limit, int lastId) {
            this.action = action;
            this.token = token;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            RequestParams requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLimit", limit);
            requestParams.put("iLastId", lastId);

            responseData = webService.invokeProjectService(requestParams);

            // parseBoolean gives true only for the text "true", ignoring case; any other value
            // counts as a failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {

                try {

                    // Only a visitor-page action is parsed. For any other action, pageItems stays
                    // empty.
                    if (action.equals(getAllVisitorsAction)) {

                        visitorsArray = new JSONArray(responseData.get("data").toString());

                        // Counted before the items are built, so a JSON error part way through
                        // still counts the whole page length.
                        visitorCount += visitorsArray.length();

                        for (int i = 0; i < visitorsArray.length(); i++) {

                            JSONObject obj = visitorsArray.getJSONObject(i);

                            // optString returns "" for a missing key. getView treats both "" and
                            // "null" as no value.
                            visitorId = obj.optString("id");
                            visitorType = obj.optString("type");
                            visitorName = obj.optString("name");
                            visitorGender = obj.optString("gender");
                            visitorMobile = obj.optString("mobile");
                            visitorPhoto = obj.optString("photo");
                            visitorDate = obj.optString("date");
                            visitorNeighbourhood = obj.optString("neighbourhood");

                            HashMap<String, Object> map = new HashMap<>();
                            map.put("id", visitorId);
                            map.put("type", visitorType);
                            map.put("name", visitorName);
                            map.put("gender", visitorGender);
                            map.put("mobile", visitorMobile);
                            map.put("photo", visitorPhoto);
                            map.put("date", visitorDate);
                            map.put("neighbourhood", visitorNeighbourhood);

                            // adding HashMap to ArrayList
                            pageItems.add(map);
                        }
                    }

                } catch (JSONException e) {
                    // A parse error keeps the items parsed before it and leaves success true, so
                    // onPostExecute still handles the response as a success.
                    e.printStackTrace();

                    Log.d("FavouriteVisitorListingAddNewFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FavouriteVisitorListingAddNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            super.onPostExecute(param);

            // Appended before the isAdded() check, so the page reaches visitorList even when the
            // view is gone.
            visitorList.addAll(pageItems);

            //dismiss progress
            if (!firstLoad) {
                // Dismissed only on the path where onPreExecute showed the dialog, that is when
                // firstLoad was already false.
                progressDialog.dismiss();
            }


            // The result is applied only while isAdded() holds. Otherwise firstLoad also stays true.
            if (isAdded()) {

                if (success) {

                    if (firstLoad) {
                        // The first successful response replaces the full-screen loading layout
                        // with the list.
                        showOnlyChild(swipeRefreshLayout);
                    }

                    // Offset 0 means a first load or a refresh. It builds a new adapter over
                    // visitorList and sets the row click listener. Later pages only notify the
                    // existing adapter.
                    if (lastId == 0) {

                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        noVisitorsLayout.setVisibility(View.GONE);

                        Log.d("FavouriteVisitorListingAddNewFragment", "visitorList:" + visitorList);

                        try {

                            if (getActivity() != null) {

                                // from and to are empty, so SimpleAdapter binds nothing by itself;
                                // CustomVisitorListAdapter.getView fills every row.
                                visitorAdapter = new CustomVisitorListAdapter(getActivity(), visitorList,
                                        R.layout.list_single_visitor_listing_for_favourite_contact,
                                        new String[]{}, new int[]{});

                                visitorListView.setAdapter(visitorAdapter);
                                visitorListView.setTextFilterEnabled(true);

                                visitorAdapter.notifyDataSetChanged();

                                visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                                        try {
                                            // The position is an index into visitorList, which
                                            // backs the adapter, so the map carries the "id" and
                                            // "type" keys written during parsing.
                                            HashMap<String, Object> item = (HashMap<String, Object>) visitorAdapter.getItem(position);

                                            String visitorId = (String) item.get("id");
                                            String visitorType = (String) item.get("type");
                                            showOptionsDialog(visitorId, visitorType);

                                        } catch (IndexOutOfBoundsException e) {
                                            Log.e("FavouriteVisitorListingAddNewFragment", "Index out of bound Error :" + e.getMessage());

                                        }
                                    }
                                });

                            }
                        } catch (Exception e) {
                            Log.e("FavouriteVisitorListingAddNewFragment", "Error :" + e.getMessage());

                        }
                    } else {
                        // Relies on the adapter created by an earlier offset-0 success. The new
                        // items are already in visitorList.
                        visitorAdapter.notifyDataSetChanged();
                    }

                    loadingMore = false;

                } else {

                    if (firstLoad) {
                        showOnlyChild(swipeRefreshLayout);
                    }

                    // "No Visitor" marks the end of the data. Any other error text is shown to the
                    // user as it is.
                    String error = responseData.get("error").toString();

                    if (error.equalsIgnoreCase("No Visitor")) {

                        // With no visitors counted since the last refresh, the empty layout
                        // replaces the list. Otherwise a toast reports that there are no more,
                        // except when the request asked for a single item.
                        if (visitorCount == 0) {

                            swipeRefreshLayout.setVisibility(View.GONE);
                            noVisitorsLayout.setVisibility(View.VISIBLE);

                        } else if (limit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Gives back a scroll page as loadVisitors does. For example, lastId 40
                        // sets pageOffset to 20 and clears loadingMore so the same page can be
                        // retried.
                        if (lastId != 0) {
                            loadingMore = false;
                            pageOffset = lastId - pageSize;
                        }
                        CommonUtilities.showMessageDialog(getActivity(), error, false);
                    }

                }

                // Cleared once any response has been handled while isAdded() holds, so later loads use
                // the dialog instead of the full-screen loading layout.
                firstLoad = false;
            }
        }

        /**
         * Runs on the main thread before the request. firstLoad chooses between the full-screen
         * loading layout and the blocking progress dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (firstLoad) {
                showOnlyChild(contactLoadingLayout);

            } else {
                //show progress bar
                progressDialog.setCancelable(false);
                // The transparent window background leaves only the custom loading view visible.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                // Set after show(), because the dialog builds its own layout when it is first
                // shown and would replace content set earlier.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }
    }

    /**
     * Sends the chosen visitor's type and id to add them to the favourite list, behind a shared
     * loading dialog, then closes the activity.
     */
    public class AddMyFavouriteListTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String type;
        private final String visitorId;

        WebService webService = new WebService();

        AddMyFavouriteListTask(String action, String token, String type, String visitorId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            RequestParams requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iVisitorId", visitorId);

            // Writes the fragment's shared responseData and success fields, the same fields the
            // page task uses.
            responseData = webService.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Closes the loading dialog that onPreExecute opened through CommonUtilities.
            CommonUtilities.dismissProgressDialog();
            super.onPostExecute(aVoid);

            // Finishes with RESULT_OK once the call returns, whatever success holds, while the
            // fragment is still added.
            if (isAdded()) {
                // RESULT_OK is reported to the caller of the host activity, which is then
                // finished.
                getActivity().setResult(getActivity().RESULT_OK);
                getActivity().finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getContext(), getResources().getString(R.string.loading_progress));

        }
    }

    /**
     * SimpleAdapter subclass that binds each row by hand in getView, using a ViewHolder kept in
     * the row's tag.
     */
    public class CustomVisitorListAdapter extends SimpleAdapter {

        /**
         * Replaced in the constructor by the data list itself, so its size follows visitorList.
         */
        private ArrayList<HashMap<String, Object>> visitorItems = new ArrayList<>();
        public LayoutInflater inflater = null;

        private class ViewHolder {

            TextView nameText;
            TextView mobileText;
            TextView lastVisitText;
            TextView neighbourhoodText;
            LinearLayout neighbourhoodLayout;

            ImageView photoView;
            ProgressBar photoProgress;
            SwipeLayout swipeLayout;

            ImageButton trashButton;
        }

        /**
         * Progress bars indexed by list position. Gaps are padded with null.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();
        private Context context;

        public CustomVisitorListAdapter(Context context, List<? extends Map<String, ?>> data,
                                        int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);

            this.context = context;
            // The cast requires the caller to pass an ArrayList of HashMaps, which the fragment
            // does with visitorList.
            visitorItems = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A new row inflates the layout and caches its views in a ViewHolder; a recycled row
         * reuses its holder. Both then set up swiping, texts and the photo. Any exception is
         * logged and convertView is returned as it stands.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {

                ViewHolder holder;

                if (convertView == null) {

                    // Inflated without a parent, so the root layout params in the XML are not
                    // applied against the ListView.
                    convertView = inflater.inflate(R.layout.list_single_visitor_listing_for_favourite_contact,
                            null);

                    holder = new ViewHolder();
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.mobileText = (TextView) convertView.findViewById(R.id.tv_mobile_no);
                    holder.lastVisitText = (TextView) convertView.findViewById(R.id.tv_last_visit);
                    holder.neighbourhoodText = (TextView) convertView.findViewById(R.id.tv_neighbourhood_name);

                    holder.neighbourhoodLayout = (LinearLayout)convertView.findViewById(R.id.ll_neighbourhood_name);

                    holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
                    holder.photoProgress = (ProgressBar) convertView.findViewById(R.id.pb_photo);

                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);

                    holder.trashButton = (ImageButton)convertView.findViewById(R.id.ib_trash);

                    convertView.setTag(holder);

                    // Records each new row's progress bar at its position.
                    holder.photoView.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    progressBars.set(position, holder.photoProgress);


                } else {
                    holder = (ViewHolder) convertView.getTag();

                    // A recycled row is recorded only while fewer bars than items are stored, and
                    // only when the position is the next free index. For example, size 5, 40 items
                    // and position 5 appends at index 5.
                    if(progressBars.size() < visitorItems.size()) {

                        if (progressBars.size() == position) {
                            progressBars.add(position, holder.photoProgress);
                        }
                    }

                }

                // LayDown keeps bottom_wrapper underneath and uncovers it as the row is dragged
                // from the right edge. The listener only logs.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onStartOpen");

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onHandRelease");

                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onStartClose");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onOpen");

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {

                        Log.d("FavouriteVisitorListingAddNewFragment", "onClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                        Log.d("FavouriteVisitorListingAddNewFragment", "onUpdate");
                    }
                });


                // getItem returns the visitorList map for this position, with the keys written
                // during parsing.
                HashMap<String, Object> item = (HashMap<String, Object>) this.getItem(position);

                String id = (String) item.get("id");
                String name = (String)item.get("name");
                String gender = (String)item.get("gender");
                String photo = (String) item.get("photo");
                String mobile = (String)item.get("mobile");
                String date = (String)item.get("date");
                String neighbourhood = (String)item.get("neighbourhood");

                holder.nameText.setText(CommonUtilities.encodeSecureValue(name));

                // The text "null" or an empty value shows as "-". Other values go through
                // CommonUtilities.encodeSecureValue before display.
                if(mobile.equalsIgnoreCase("null") || mobile.isEmpty()){
                    holder.mobileText.setText("-");

                }else{
                    holder.mobileText.setText(CommonUtilities.encodeSecureValue(mobile));

                }

                if(date.equalsIgnoreCase("null") || date.isEmpty()){
                    holder.lastVisitText.setText("-");

                }else{
                    holder.lastVisitText.setText(CommonUtilities.encodeSecureValue(date));

                }

                // Without a neighbourhood, the whole label row is hidden rather than left empty.
                if(neighbourhood.equalsIgnoreCase("null") || neighbourhood.isEmpty()){
                    holder.neighbourhoodLayout.setVisibility(View.GONE);

                }else{
                    holder.neighbourhoodLayout.setVisibility(View.VISIBLE);
                    holder.neighbourhoodText.setText(CommonUtilities.encodeSecureValue(neighbourhood));

                }

                // equalsIgnoreCase(null) is always false, so the gender default is used when the
                // photo text is "null" or empty.
                if (photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase("")) {

                    // Any gender other than "F", in either case, gets the male default, including
                    // an empty gender.
                    if (!gender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    }

                } else {

                    // Images are cached in memory and on disk, and EXIF orientation is taken into
                    // account.
                    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                            .considerExifParams(true)
                            .cacheOnDisk(true)
                            .cacheInMemory(true)
                            .build();

                    imageLoader.displayImage(photo, holder.photoView, imageOptions);

                    // If the view has no drawable right after the call, the gender default is set
                    // in the meantime.
                    if (holder.photoView.getDrawable() == null) {

                        if (!gender.equalsIgnoreCase("F")) {
                            holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        } else {
                            holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                        }
                    }

                }

                final ViewHolder finalHolder = holder;
                // The Handler is created in getView, on the main thread. One second later it shows
                // the photo and hides the spinner on whatever row now uses this holder.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        finalHolder.photoView.setVisibility(View.VISIBLE);
                        finalHolder.photoProgress.setVisibility(View.GONE);

                    }
                }, 1000);

            } catch (Exception e) {
                Log.e("FavouriteVisitorListingAddNewFragment", "Error :" + e.getMessage());
            }

            return convertView;
        }
    }
}
