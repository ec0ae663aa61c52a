/*
 * Shows the user's emergency history as a paged list fetched from a web service. onCreate reads
 * the session details and wires the toolbar back button. onCreateView builds the list,
 * swipe-to-refresh and scroll listener, then asks for the first page through loadHistory, which
 * checks connectivity before starting a ReqHistoryTask. The task posts the request and parses the
 * returned JSON array into shared fields on a background thread, then on the UI thread appends
 * Histories rows to the histories list that HistoryAdapter renders. lastId, loadedCount and
 * isLoading are shared between the scroll listener and the task to step through pages of pageSize
 * rows.
 */
package com.ixririx.ipjh.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.ipjh.helper.Histories;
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

import android.widget.ArrayAdapter;

/**
 * Lists the emergency history of the user
 */
public class EmergencyHistoryFragment extends Fragment {

    /**
     * Built in onCreate from the application context; it supplies the login check and the user
     * details read there.
     */
    private SessionManager sessionManager;

    private String token = "";
    /**
     * Sent as iCompanyUserId in every history request.
     */
    private String userId = "";
    private String companyId = "";
    /**
     * Compared, ignoring case, with "Owner" and "Staff" in onCreate; either match sets role to
     * "ADMIN".
     */
    private String userType = "";
    private String role = "";
    /**
     * Read from the FRAGMENT_FROM argument and passed on as FRAGMENT_FROM_ROOT when an entry is
     * opened.
     */
    private String fromFragment = "";

    /**
     * Replaced by a fresh instance in each task's onPreExecute.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Set when a task starts and cleared in that task's onPostExecute.
     */
    private ReqHistoryTask historyTask = null;

    private ListView historyList;
    private TextView emptyText;
    private LinearLayout emptyLayout;

    HistoryAdapter adapter = null;
    ArrayList<Histories> histories = new ArrayList<>();

    /**
     * Serves as the requested row limit and as the step by which lastId advances; a row total that
     * is a multiple of 20 means another page may exist.
     */
    final int pageSize = 20;
    String statusMessage;
    boolean success;
    /**
     * Written by doInBackground on the worker thread and read back in onPostExecute on the UI
     * thread.
     */
    HashMap<String, Object> responseMap;
    JSONArray historyArray;
    /**
     * Offset of the page to request; starts at 0, grows by pageSize on each scroll load and
     * returns to 0 on refresh, so after two scroll loads it is 40.
     */
    int lastId = 0;
    /**
     * Number of rows in the most recent page.
     */
    int itemCount;
    /**
     * Running total of rows parsed so far; the scroll listener compares it with the list size, and
     * the "No Record" branch tests it for zero.
     */
    int loadedCount;
    /**
     * Set when a scroll load starts and cleared after a successful response, so a scroll to the
     * end cannot start a second scroll load while it is set.
     */
    Boolean isLoading = false;

    private SwipeRefreshLayout refreshLayout;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Pop the back stack down to and including its first entry
     */
    private void popFragment() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // Does nothing on an empty back stack.
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            // Popping inclusively to the id of entry 0 removes that entry and every entry above
            // it, which empties the whole stack.
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Request one page of the emergency history
     */
    private void loadHistory(int lastid, int limit){
        // Network availability is checked first, then device compatibility; either failure shows a
        // message dialog instead of starting a task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.txt_loading_history));
                // The task's offset only decides whether onPostExecute builds a new adapter (0) or
                // refreshes the current one; the request itself reads the lastId field.
                historyTask = new ReqHistoryTask(lastid, limit);
                historyTask.execute((Void) null);
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),message,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            statusMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),statusMessage,false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if user is already logged in or not
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details are read.
        sessionManager.requireLogin();

        // Fetching user details
        HashMap<String, String> userMap = sessionManager.getUserDetails();
        token = userMap.get("token");
        userId = userMap.get("userid");
        companyId = userMap.get("companyid");
        userType = userMap.get("usertype");

        // Get bundle values
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing argument bundle leaves fromFragment as the empty string.
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("EmergencyHistoryFragment", "bundle: " + bundle + fromFragment );
        }
        boolean owner = userType.equalsIgnoreCase("Owner");
        boolean staff = userType.equalsIgnoreCase("Staff");

        if (owner || staff){
            role = "ADMIN";
        }

        // Setup back button
        ImageButton back_btn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With back stack entries, one entry is popped; otherwise the container is
                // replaced with the residence home fragment.
                if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                else {
                    Fragment fragment = new ResidenceHomeBottomMenuFragment();
                    // Insert the fragment by replacing any existing fragment
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).setPrimaryNavigationFragment(EmergencyHistoryFragment.this).commit();

                    popFragment();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_no_history);
        emptyText = (TextView) view.findViewById(R.id.tv_no_history);
        historyList = (ListView) view.findViewById(R.id.lvHistory);

        // Setup fragment title
        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_emergency_history));

        ImageButton image = (ImageButton)  view.findViewById(R.id.toolbar_icon);
        image.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.ic_toolbar_add));
        // The add icon is assigned and then hidden, so this screen shows no toolbar action.
        image.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        // The spinner is switched off again at the end of this same callback, just
                        // after the task starts; the loading dialog shows progress instead.
                        refreshLayout.setRefreshing(true);
                        // Clearing the list and resetting lastId makes the next response arrive
                        // with offset 0, which builds a new adapter rather than appending; the
                        // adapter still bound to the list is told it was emptied.
                        histories.clear();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        lastId = 0;
                        loadHistory(lastId,pageSize);
                        // A refresh that starts a load also clears the shared pendingLogout flag.
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(),message,false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(),message,false);
                }
                refreshLayout.setRefreshing(false);
            }
        });

        // Load the next page when the list is scrolled to its end
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                {
                    // The outer test requires every list row to be counted in loadedCount and the
                    // list to be longer than the screen.
                    if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                        // The inner test requires the last row to be visible.
                        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                            // With 40 rows and 10 visible from row 30, 30+10 equals 40 and 40 % 20
                            // is 0, so a load starts; with 35 rows 35 % 20 is 15, meaning the last
                            // page came back short, so no load starts.
                            boolean loadMore = totalItemCount % pageSize == 0;
                            if (loadMore && !isLoading) {
                                isLoading = true;
                                // The += updates the field before the call, so both the argument
                                // and lastId carry the new offset, for example 20 after the first
                                // page.
                                loadHistory(lastId += pageSize, pageSize);
                            }
                        }
                    }
                }
            }
        });

        // Each new view clears the rows and requests from the current lastId, so the list is
        // rebuilt whenever the view is recreated.
        histories.clear();
        loadHistory(lastId,pageSize);
        return view;
    }

    /**
     * Wraps the fragment's own histories list, and items refers to that same list, so rows
     * appended in onPostExecute show up after notifyDataSetChanged.
     */
    private class HistoryAdapter extends ArrayAdapter<Histories> {

        private ArrayList<Histories> items;

        HistoryAdapter(Context context, int textViewResourceId,
                       ArrayList<Histories> histories) {
            super(context, textViewResourceId, histories);
            this.items = histories;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Inflates a row and caches its child views in a ViewHolder tag only when no recycled
            // view is given; recycled rows reuse the cached lookups.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                convertView = vi.inflate(R.layout.list_single_history, null);

                holder = new ViewHolder();
                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);
                holder.background = (LinearLayout)convertView.findViewById(R.id.ll_history_bg);
                holder.photo = (ImageView)convertView.findViewById(R.id.iv_photo);
                holder.titleText = (TextView)convertView.findViewById(R.id.tv_title);
                holder.timeText = (TextView)convertView.findViewById(R.id.tv_time);
                holder.durationText = (TextView)convertView.findViewById(R.id.tv_duration);
                holder.trashButton = (ImageButton)convertView.findViewById(R.id.ib_trash);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Swiping is turned off for every row, so the trash button behind the swipe layout is
            // never revealed.
            holder.swipeLayout.setSwipeEnabled(false);

            final Histories history = items.get(position);

            // With no photo URL, "F" (any case) gets the female placeholder, and any other gender
            // gets the male one.
            if(!history.getPhoto().equals("")){
                imageLoader.displayImage(history.getPhoto(), holder.photo);
            }
            else{
                if(history.getGender().equalsIgnoreCase("F"))
                    holder.photo.setImageResource(R.drawable.default_photo_female_user);
                else
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
            }

            String content = history.getContent();

            // The text may carry a duration after a "<duration>" marker
            String[] details =  content.split("<duration>");
            String title = details[0];
            String duration = "";

            if(details.length > 1 && details[1] != null) {
                duration = details[1];
                holder.durationText.setText(duration);
                holder.durationText.setVisibility(View.VISIBLE);
            }
            else{
                holder.durationText.setVisibility(View.GONE);
            }

            holder.titleText.setText(title);

            // createdTime is an ISO timestamp turned into relative text for display.
            final String relativeTime = CommonUtilities.getRelativeTimeFromIso(getContext(), history.getCreatedTime());
            holder.timeText.setText(relativeTime);

            // A tap opens the panic event details for the entry's typeId.
            holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new PanicEventDetailsNewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "EmergencyHistoryFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT",fromFragment);
                    bundle.putString("PanicId",history.getTypeId());
                    fragment.setArguments(bundle);
                    FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                    // add rather than replace keeps this list underneath, and the named back stack
                    // entry lets Back return to it.
                    fragTransaction.add(R.id.frame_container, fragment).setPrimaryNavigationFragment(EmergencyHistoryFragment.this).addToBackStack("fragment_history_detail").commit();
                }
            });

            // Each child view carries its Histories entry as a tag.
            holder.background.setTag(history);
            holder.photo.setTag(history);
            holder.titleText.setTag(history);
            holder.timeText.setTag(history);
            holder.durationText.setTag(history);
            holder.trashButton.setTag(history);

            return convertView;
        }//End of getView

        private class ViewHolder {
            SwipeLayout swipeLayout;
            LinearLayout background;
            ImageView photo;
            TextView titleText;
            TextView timeText;
            TextView durationText;
            ImageButton trashButton;
        }
    }

    /*
     * Async Task to retrieve history list
     */

    public class ReqHistoryTask extends AsyncTask<Void, Void, Boolean> {

        WebService webService = new WebService();
        /**
         * Sent as sAction and sType to select the emergency history feed.
         */
        private final String action = "getNotifications";
        private final String type = "EMERGENCY_HISTORY";
        /**
         * Zero marks the first page; any other value appends to the current adapter.
         */
        private final int offset;
        private final int limit;

        ReqHistoryTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sType", type);
            requestParams.put("iCompanyUserId", userId);
            // iLastId comes from the fragment field, which holds the same value as offset for
            // every call made through loadHistory; iLimit is always pageSize.
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", pageSize);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Runs on the worker thread and stores the response in the shared responseMap field.
            responseMap = webService.invokeProjectService(requestParams);
            // Boolean.parseBoolean yields true only for "true" in any case; any other text is a
            // failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            if(success){
                try {
                    // The data value is parsed as a JSON array string, and loadedCount grows only
                    // when that parse succeeds.
                    historyArray = new JSONArray(responseMap.get("data").toString());
                    // A parse failure counts as a failed load, so onPostExecute never reads a
                    // previous page or null.
                    loadedCount += historyArray.length();
                } catch (JSONException e) {
                    success = false;
                    Log.e("EmergencyHistoryFragment", action +" Error Occurred while parsing [Server's JSON response might be invalid]!" +
                            " e:" + e);
                } catch (NullPointerException e) {
                    // A missing data entry makes toString throw NullPointerException, which is
                    // logged and treated as failure.
                    success = false;
                    Log.e("EmergencyHistoryFragment", "Webservice " + action+" returns null. Error: "+e);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The task reference and the loading dialog are cleared whatever the outcome.
            historyTask = null;
            CommonUtilities.dismissProgressDialog();

            if (success) {
                itemCount = historyArray.length();
                for (int i = 0; i < itemCount; i++) {
                    try {
                        // A row missing any of the ten keys throws JSONException and is logged and
                        // skipped; the other rows are still added.
                        JSONObject row = historyArray.getJSONObject(i);

                        String id = row.getString("id");
                        String photo = row.getString("userphoto");
                        String gender = row.getString("gender");
                        String title = row.getString("title");
                        String createdTime = row.getString("createdtime");
                        String content = row.getString("content");
                        String isRead = row.getString("read");
                        String reportType = row.getString("type");
                        String typeId = row.getString("typeid");
                        String senderId = row.getString("senderid");

                        // Field order here is the order the Histories constructor receives.
                        String[] data =    {id,photo,gender,title,createdTime,content,isRead,reportType,typeId,senderId};

                        Histories history = new Histories(data,false,false,false);
                        histories.add(history);

                    } catch (JSONException e) {
                        Log.e("EmergencyHistoryFragment", action +"Error:"+e);
                    }
                }

                // With no activity (fragment detached), rows are still added to histories but no
                // adapter is touched.
                if (getActivity() != null) {

                    // Page 0 binds a new adapter over histories; later pages only notify the
                    // adapter already bound.
                    if (offset == 0) {
                        adapter = new HistoryAdapter(getActivity(), R.layout.list_single_history, histories);
                        historyList.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                }

                // Scroll-triggered loading is re-enabled after a successful page.
                isLoading = false;
            }
            else if (getActivity() != null && responseMap.get("error").equals("No Record")) {
                // With nothing ever loaded the empty placeholder replaces the list; otherwise a
                // toast says there is no more, except when the page limit is 1. As above, this
                // is shown only while an activity exists.
                if(loadedCount == 0) {
                    historyList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyText.setText(getResources().getString(R.string.txt_no_history));
                } else if(limit != 1){
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_history), Toast.LENGTH_LONG).show();
                }
            }
        }//End of onPostExecute
    }// End of ReqHistoryTask
}
