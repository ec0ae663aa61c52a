/*
 * Shows a list of handover blocks fetched from the main web service and opens a unit screen for
 * the block the user taps. onCreate reads the session token, and onCreateView binds the views and
 * starts getHandoverBlocksTask. Either pull-to-refresh layout starts the same task again. The task
 * writes its results into fields of the fragment on a background thread, and onPostExecute reads
 * them on the main thread to choose which layout to show and to rebuild the adapter. Because of
 * this shared state, only one task is meant to run at a time.
 */
package com.ixririx.ipjh.fragment.Admin.handoverChecklist;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.HandoverBlockListAdapter;
import com.ixririx.ipjh.entity.HandoverChecklist.HandoverBlocks;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class HandoverChecklistFragment extends Fragment {

    private SessionManager sessionManager;
    public static String TAG = HandoverChecklistFragment.class.getSimpleName();
    /**
     * Argument key under which the tapped block's id is passed, as a string, to the unit fragment.
     */
    public static String BLOCK_ID_KEY = "blockId";

    /**
     * These stay "" until onCreate reads the session. If a key is missing, get() returns null and that
     * null is sent as the token.
     */
    private String token = "", userId = "", companyId = "", userType;
    private RequestParams requestParams = new RequestParams();
    /**
     * The next three fields are written in doInBackground and read in onPostExecute, so they only
     * describe the latest run.
     */
    private HashMap<String, Object> responseData;
    private Boolean requestSucceeded;
    private String errorMessage;
    private AccountSettingManager accountSettingManager;
    private JSONArray blocksJson;
    //handle next data
    private final int pageSize = 20;
    /**
     * loadedCount adds up the rows of every successful load and is never reset. For example, if
     * the first load returns 12 blocks and a later refresh fails, it stays at 12 and the list
     * layout stays visible.
     */
    private int pageIndex = 0, loadedCount = 0;
    private Boolean isLoading = false;

    //refresh
    private boolean hasPendingRefresh = false;

    /**
     * Replaced by a new list on each successful parse rather than refilled in place.
     */
    private ArrayList<HandoverBlocks> handoverBlocks = new ArrayList<>();
    private HandoverBlockListAdapter blockAdapter = null;

    // bind views
    private TextView toolbarTitle;
    private ImageButton backButton;
    /**
     * The two layouts are alternatives: onPostExecute makes one visible and hides the other,
     * depending on the result.
     */
    private SwipeRefreshLayout hasDataRefresh, noDataRefresh;
    private ListView blockListView;
    private TextView statusText;

    private void onBackClicked(View v) {
        // Pops the transaction added in onBlockItemClicked or the one that showed this fragment,
        // whichever is on top.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void refreshHasData() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                hasDataRefresh.setRefreshing(true);
                handoverBlocks.clear();
                new HandoverChecklistFragment.getHandoverBlocksTask(token, true).execute();
                // Runs only when the network and device checks pass, which is also the only case
                // where a task starts.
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
        // execute() returns at once, so the spinner is cleared before the task finishes; the
        // loading dialog from onPreExecute shows progress instead.
        hasDataRefresh.setRefreshing(false);
    }

    private void refreshNoData() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                noDataRefresh.setRefreshing(true);
                handoverBlocks.clear();
                new HandoverChecklistFragment.getHandoverBlocksTask(token, true).execute();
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
        // Same early clearing as in refreshHasData, applied to the empty-state layout.
        noDataRefresh.setRefreshing(false);
    }

    private void onBlockItemClicked(AdapterView<?> parent, View view, int position, long id) {
        HandoverBlocks blocks = blockAdapter.getItem(position);
        Fragment handoverChecklistUnitFragment = new HandoverChecklistUnitFragment();
        Bundle args = new Bundle();
        args.putString(BLOCK_ID_KEY, String.valueOf(blocks.getBlockId()));
        handoverChecklistUnitFragment.setArguments(args);
        // hide plus add, not replace, keeps this fragment and its loaded list alive, so popping
        // the back stack shows it again without reloading.
        getActivity().getSupportFragmentManager().beginTransaction().hide(HandoverChecklistFragment.this).add(R.id.frame_container, handoverChecklistUnitFragment)
                .addToBackStack(TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

       HashMap<String, String>user = sessionManager.getUserDetails();
        // The token must be read here, before onCreateView, because the first task copies it when
        // it is constructed.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        getArguments();
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();
    }

    public void bindViews(View view) {
        toolbarTitle        = view.findViewById(R.id.toolbar_title);
        backButton          = view.findViewById(R.id.toolbar_back_btn);
        hasDataRefresh      = view.findViewById(R.id.srl_has_data);
        noDataRefresh       = view.findViewById(R.id.srl_no_data);
        blockListView       = (ListView) view.findViewById(R.id.lv_handover_block);
        statusText          = view.findViewById(R.id.tv_status);
        toolbarTitle.setText(getString(R.string.txt_handover_checklist));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_handover_checklist, container, false);

        // Allow network calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        bindViews(view);
        setListeners();

        // First load, with the blocking loading dialog.
        new getHandoverBlocksTask(token, true).execute();
        return view;
    }

    public void setListeners() {
        backButton.setOnClickListener((View v) -> {
            onBackClicked(v);
        });

        hasDataRefresh.setOnRefreshListener(() -> {
            refreshHasData();
        });

        noDataRefresh.setOnRefreshListener(() -> {
            refreshNoData();
        });

        blockListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        blockListView.setOnItemClickListener((adapterView, view, position, id) -> {
            onBlockItemClicked(adapterView, view, position, id);
        });
    }

    /**
     * Runs one getHandoverBlocks request: onPreExecute and onPostExecute run on the main thread,
     * and doInBackground runs in between on a worker thread.
     */
    private class getHandoverBlocksTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * Copied at construction, so a later change to the fragment's token does not affect a task
         * that is already running.
         */
        private String token;
        private boolean showProgress;

        getHandoverBlocksTask(String token, boolean showProgress) {
            this.token = token;
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Rebuilt on each run so parameters from an earlier request are not carried over.
            requestParams = new RequestParams();
            requestParams.put("sAction", "getHandoverBlocks");
            requestParams.put("sToken", token);
            requestParams.put("sApplication", "ANDROID");

            responseData = webService.invokeMainWebService(requestParams);
            // parseBoolean gives true only for the text "true", ignoring case, so a value such as
            // "1" counts as a failure.
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSucceeded) {
                try {
                    JSONArray jsonArray = new JSONArray(responseData.get("data").toString());
                    blocksJson = jsonArray;
                    // Counted before parsing, so it grows by the array length even if a row later
                    // fails to parse.
                    loadedCount += blocksJson.length();

                    // If the data text is not a JSON array, this line is never reached and the
                    // previous list is kept.
                    handoverBlocks = new ArrayList<>();

                    for (int i = 0; i < blocksJson.length(); i++) {
                        JSONObject blockObj = blocksJson.getJSONObject(i);

                        HandoverBlocks block = new HandoverBlocks(blockObj);
                        // A JSONException on row 3 stops the loop with rows 0 to 2 already added,
                        // and requestSucceeded stays true, so those rows are still shown.
                        handoverBlocks.add(block);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (showProgress)
                CommonUtilities.dismissProgressDialog();

            // The task can finish after the fragment is detached; this check prevents touching
            // getActivity() and the views when it is no longer attached.
            if (isAdded()) {
                if (requestSucceeded) {
                    hasDataRefresh.setVisibility(View.VISIBLE);
                    noDataRefresh.setVisibility(View.GONE);
                    try {
                        // A new adapter is created on every success, and onBlockItemClicked reads
                        // items through it.
                        blockAdapter = new HandoverBlockListAdapter(getActivity(), handoverBlocks);
                        blockListView.setAdapter(blockAdapter);

                        blockAdapter.notifyDataSetChanged();
                        isLoading = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {        //request failed
                    // The empty-state layout appears only if nothing has ever loaded; otherwise
                    // the earlier list stays on screen.
                    if (loadedCount == 0) {
                        hasDataRefresh.setVisibility(View.GONE);
                        noDataRefresh.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showProgress is the flag that decides both opening the dialog here and dismissing it
            // in onPostExecute.
            if (showProgress) {
                CommonUtilities.showLoadingDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
            }
        }
    }
}
