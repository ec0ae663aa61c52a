/*
 * Shows a searchable list of block/street entries fetched from a project web service, and opens a
 * unit list for the entry tapped. onCreate reads the session token and starts the first load with
 * an empty keyword. Pressing Enter in the search box clears the shared blocks list and loads again
 * with the typed text. Each load runs a GetBlockStreet task that shows a loading dialog and posts
 * sAction, sToken and sKeyword. The task parses the returned data array into name/id/type maps off
 * the UI thread, then on the UI thread appends them to blocks, rebuilds the adapter and wires the
 * scroll and click listeners.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomBlockAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class UnitBlockStreetListFragment extends Fragment {

    private SessionManager session;
    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private ListView listView;
    private EditText searchInput;
    private LinearLayout blockLayout;
    private RelativeLayout noResultLayout;
    private CustomBlockAdapter adapter;
    /**
     * response, success and data are written by the background task and read back in
     * onPostExecute; each later task overwrites them.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray data;
    String blockAction = "getNeighbourhoodBlockStreet";
    String searchAction = "getSearchProperties";
    private String token = "", userId = "", companyId = "";
    /**
     * One RequestParams is reused for every request. Each put overwrites sAction, sToken and
     * sKeyword, so no stale key is carried over between searches.
     */
    RequestParams params = new RequestParams();
    /**
     * Backing list for the adapter, filled only on the UI thread in onPostExecute and emptied
     * before each keyword search, so search results replace earlier rows instead of piling up.
     */
    ArrayList<HashMap<String, String>> blocks = new ArrayList<>();

    /**
     * Runs one request/parse cycle; loadBlockStreets makes a new instance for every load because
     * an AsyncTask can execute only once.
     */
    private class GetBlockStreet extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String blockAction, token, keyword;
        /**
         * Rows parsed in the background are kept private to the task, so blocks, which the adapter
         * reads, is not touched off the UI thread.
         */
        private final ArrayList<HashMap<String, String>> fetched = new ArrayList<>();

        GetBlockStreet(String blockAction, String token, String keyword) {
            this.blockAction = blockAction;
            this.token = token;
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... args) {
            params.put("sAction", blockAction);
            params.put("sToken", token);
            params.put("sKeyword", keyword);
            response = webService.invokeProjectService(params);
            // The "success" value is read through toString, so either a Boolean true or the text
            // "true" gives true and any other text gives false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // Get json array object from sub section
                    data = new JSONArray(response.get("data").toString());
                    // Each element must be an object with string fields name, id and type. The
                    // first missing field throws JSONException and ends the loop, but rows parsed
                    // before it stay in fetched and are still shown because success stays true.
                    // For example, three objects where the third lacks "type" display two rows.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        String blockStreetName = obj.getString("name");
                        String id = obj.getString("id");
                        String type = obj.getString("type");

                        HashMap<String, String> block = new HashMap<>();
                        block.put("name", blockStreetName);
                        block.put("id", id);
                        block.put("type", type);

                        // Rows are collected here and handed to blocks on the UI thread in
                        // onPostExecute.
                        fetched.add(block);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ManageUnitBlockList", "Fail to catch json data. ");
                }
            } else {
                Log.e("ManageUnitBlockList", "Couldn't get any data from the url");
            }

            return(null);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the dialog opened in onPreExecute, whether or not the request succeeded.
            CommonUtilities.dismissProgressDialog();

            // Relies on onCreateView having bound listView and noResultLayout before this runs,
            // since the first load is started from onCreate.
            if (success) {

                blocks.addAll(fetched);
                listView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
                // A fresh adapter is built on every successful load, and the scroll and click
                // listeners below are registered again each time, replacing the earlier ones.
                adapter = new CustomBlockAdapter(getActivity(), blocks, R.layout.list_block_list, new String[]{}, new int[]{});
                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Any scroll state change, including the start of a drag, closes the soft
                        // keyboard.
                        hideKeyboard(view);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });


                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row is taken from the adapter rather than from blocks, so the
                        // position matches the row the list actually shows.
                        HashMap<String, String> block = (HashMap<String, String>) adapter.getItem(position);

                        final String blockStreetId = block.get("id");
                        final String blockStreetName = block.get("name");

                        Fragment newContent = new UnitListFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("BLOCK_STREET_ID", blockStreetId);
                        bundle.putString("BLOCK_STREET_NAME", blockStreetName);
                        newContent.setArguments(bundle);
                        // Adding and hiding, rather than replacing, keeps this fragment and its
                        // loaded list alive. Popping the "ManageUnitBlockList" back-stack entry
                        // shows the list again unchanged, without a new request.
                        fm.beginTransaction().add(R.id.frame_container, newContent).hide(UnitBlockStreetListFragment.this).addToBackStack("ManageUnitBlockList").commit();
                    }
                });
            } else {
                // On a failed request the no-result layout is shown and blocks is left as it was.
                listView.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opened before doInBackground starts and closed again in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Binds the views and attaches the input listeners. It must run before any load finishes,
     * because onPostExecute uses listView and noResultLayout.
     */
    private void setupViews(View rootView) {

        listView = (ListView) rootView.findViewById(R.id.listview);
        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        blockLayout = (LinearLayout) rootView.findViewById(R.id.ll_unit_block_street);
        noResultLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_result);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search. The matching key-up and every other
                // key fall through to return false, so normal typing continues.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        String typedKeyword = searchInput.getText().toString();

                        // A blank box reloads with an empty keyword, the same request onCreate
                        // makes. Both branches clear blocks first and notify the adapter, so the
                        // old rows disappear while the new request is in flight.
                        if (!(TextUtils.isEmpty(typedKeyword))) {
                            blocks.clear();
                            if (adapter != null) adapter.notifyDataSetChanged();
                            loadBlockStreets(typedKeyword);

                        } else {
                            blocks.clear();
                            if (adapter != null) adapter.notifyDataSetChanged();
                            loadBlockStreets("");

                        }

                        // Consuming the Enter key-down keeps the EditText from handling that key
                        // itself.
                        return true;
                    }

                }
                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        blockLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the list container hides the keyboard only when the container holds
                // focus. Returning false lets the touch go on to the child views.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session details must be read before loadBlockStreets, which sends the token.
        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");

        // The load starts before the view exists, which is why GetBlockStreet reads views only in
        // onPostExecute.
        loadBlockStreets("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_unit_block_street_list, container,
                false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_manage_unit));

        toolbarIcon = (ImageButton)rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton backButton = (ImageButton)rootView.findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to whatever screen added this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        setupViews(rootView);
        return rootView;
    }

    /**
     * Starts a GetBlockStreet task only when both CommonUtilities checks pass. Otherwise it
     * dismisses any loading dialog and shows a message instead, leaving blocks as it was, which
     * may already have been cleared by the search handler.
     */
    public void loadBlockStreets(String keyword) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                GetBlockStreet blockList = new GetBlockStreet(blockAction, token, keyword);
                blockList.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the given view; flag 0 requests no special
        // hiding behaviour.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
