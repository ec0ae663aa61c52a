/*
 * Searches the resident directory by keyword and lists the matching units, and each unit opens a
 * unit-details screen. Pressing Enter in the search box calls performSearch, which checks network
 * and device state, starts SearchTask with the session token read in onCreate, and hides the
 * keyboard. The task posts the action, token and keyword off the UI thread and turns each returned
 * record into a map of PropertyId, Unit, HomeTel and Resident. In onPostExecute it binds those
 * maps to the list, showing only Unit, or shows the no-result panel when the service reports
 * failure. The task passes its outcome through fragment fields (responseMap, success, data,
 * residents) that onPostExecute reads afterwards.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class SearchDirectoryFragment extends Fragment {

    private ImageButton backButton;

    private EditText searchInput;

    /**
     * These are filled from the session in onCreate only for a logged-in user, and only token is
     * sent with a search; companyId keeps its empty default otherwise.
     */
    private String token;
    private String userId;
    private String companyId = "";

    private LinearLayout resultLayout;
    private ListView resultList;
    private RelativeLayout noResultLayout;
    ProgressDialog progressDialog;

    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray data;
    SessionManager sessionManager;

    /**
     * This is overwritten by the "fragment_before" argument, which becomes null when a bundle
     * lacks that key.
     */
    private String fragmentBefore = "";

    /**
     * This is sent as sAction on every search.
     */
    private String actionName = "searchResidentDirectory";

    /**
     * One instance is shared by every SearchTask of this fragment, and each run overwrites the
     * same three keys with its own values.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Filled on the background thread and shown by the adapter on the UI thread; it is replaced
     * before each search so results never pile up across searches.
     */
    ArrayList<HashMap<String, Object>> residents = new ArrayList<>();

    /**
     * These are scratch fields written once per record in the parse loop; only the per-record map
     * copies outlive each iteration.
     */
    private String propertyId, unit, homeTel, resident;

    SimpleAdapter adapter;

    public SearchDirectoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());
        // Session values and the caller argument are read only for a logged-in session.
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();

            token = user.get("token");
            userId = user.get("userid");
            companyId = user.get("companyid");

            Bundle b = getArguments();
            if (b != null) {
                fragmentBefore = b.getString("fragment_before");
                Log.d("SearchDirectoryFragment", "bundle: " + b);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_directory, container, false);

        bindViews(view);
        setListeners();

        return view;
    }

    public void bindViews(View v) {
        searchInput = (EditText) v.findViewById(R.id.edt_input_search);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);

        resultLayout = (LinearLayout) v.findViewById(R.id.ll_search);
        resultList = (ListView) v.findViewById(R.id.lv_search);
        noResultLayout = (RelativeLayout) v.findViewById(R.id.rl_no_result);
    }

    public void hideKeyboard(View v) {
        // The keyboard is dismissed using the given view's window token, so any view in this
        // window works.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void performSearch() {
        String inputText = searchInput.getText().toString();

        String action = actionName;

        boolean isError = false;
        String errorMessage;

        // Without network an error dialog is shown with isError true. With network but a failed
        // device check, the loading dialog is dismissed and a lost-connection message is shown
        // with isError false.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                // A new list before execute keeps a fresh search from appending to the previous
                // results, while the bound adapter keeps its own list until it is replaced.
                residents = new ArrayList<>();
                new SearchTask(action, token, inputText).execute();
                // The pending-logout flag is cleared only once a search has actually been started.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, isError);
            }
        } else {
            isError = true;
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, isError);
        }
    }

    public void setListeners() {
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);

                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops one back-stack entry, returning to whatever screen added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one Enter press (down plus up) runs one search;
                // the inner switch can only see ENTER here. Returning true consumes the key event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            performSearch();

                            hideKeyboard(view);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The search request runs on a background thread, and its results are applied to the views on
     * the UI thread after the loading dialog.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String keyword;

        SearchTask(String action, String token, String inputText) {
            this.action = action;
            this.token = token;
            this.keyword = inputText;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The shared requestParams is written here, on the background thread.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);

            responseMap = webService.invokeProjectService(requestParams);
            // The flag is true only when the string form of "success" equals "true", ignoring
            // case; any other value takes the failure path.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success == true) {
                try {
                    data = new JSONArray(responseMap.get("data").toString());

                    // If a record lacks a key, getString throws, and the loop stops there: records
                    // 0..k-1 stay in residents and the rest are dropped. Example: with 5 records
                    // and the third bad, 2 are shown.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObj = data.getJSONObject(i);

                        propertyId = jsonObj.getString("PropertyId");
                        unit = jsonObj.getString("Unit");
                        homeTel = jsonObj.getString("HomeTel");
                        resident = jsonObj.getString("Resident");

                        HashMap<String, Object> map = new HashMap<String, Object>();

                        map.put("PropertyId", propertyId);
                        map.put("Unit", unit);
                        map.put("HomeTel", homeTel);
                        map.put("Resident", resident);

                        residents.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchDirectoryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchDirectoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // This closes the dialog opened in onPreExecute.
            CommonUtilities.dismissProgressDialog();

            // The advertisement flag is turned on after every search, whatever the outcome.
            CommonUtilities.isAdvertisementEnabled = true;

            // A successful reply with zero records still shows the result layout with an empty
            // list; the no-result panel appears only when success is false.
            if (success) {
                try {
                    Log.d("Jack", String.valueOf(data.length()));

                    resultLayout.setVisibility(View.VISIBLE);
                    noResultLayout.setVisibility(View.GONE);

                    // Only the Unit key is drawn (into tv_parent_title); the other keys stay in
                    // each map for the click handler.
                    adapter = new SimpleAdapter(getActivity(), residents, R.layout.list_single_block_street,
                            new String[]{"Unit"}, new int[]{R.id.tv_parent_title});

                    adapter.notifyDataSetChanged();
                    resultList.setAdapter(adapter);
                    resultList.setTextFilterEnabled(true);

                    resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // This returns the map at that position in the residents list this
                            // adapter was built with.
                            HashMap<String, Object> itemMap = (HashMap<String, Object>) adapter.getItem(position);

                            Fragment fragment = new UnitDetailsFragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


                            Bundle bundle = new Bundle();


                            bundle.putString("PropertyId", (String) itemMap.get("PropertyId"));
                            bundle.putString("Unit", (String) itemMap.get("Unit"));
                            bundle.putString("HomeTel", (String) itemMap.get("HomeTel"));
                            bundle.putString("Resident", (String) itemMap.get("Resident"));
                            bundle.putString("FRAGMENT_FROM", "SearchDirectoryFragment");

                            fragment.setArguments(bundle);


                            // Hiding rather than replacing keeps this fragment and its results
                            // alive underneath, so popping the back stack shows the same list
                            // again.
                            fragmentManager.beginTransaction()
                                    .hide(SearchDirectoryFragment.this)
                                    .add(R.id.frame_container, fragment)
                                    .addToBackStack("DirectoryStreetBlockFragment")
                                    .commit();
                        }
                    });
                } catch (Exception e) {
                    // Any failure while binding the list is only logged, which leaves the views as
                    // they were.
                    Log.e("SearchDirectoryFragment", "Error :" + e.getMessage());
                }
            } else {
                resultLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This runs on the UI thread before doInBackground, so the loading dialog is up for
            // the whole request.
            String msg = getResources().getString(R.string.loading_progress);
            CommonUtilities.showLoadingDialog(getActivity(), msg);
        }
    }
}
