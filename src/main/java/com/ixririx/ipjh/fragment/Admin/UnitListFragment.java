/*
 * Lists the units of one block/street, lets the user search them, and opens a residences screen
 * for the unit tapped. onCreate reads the session token and the BLOCK_STREET_ID and
 * BLOCK_STREET_NAME arguments, then starts a GetUnits load with an empty keyword; onCreateView
 * binds the views and then attaches the listeners. GetUnits posts sAction, sToken, iBlockStreetId
 * and sKeyword and flattens the returned nested arrays into one list of unit maps off the UI
 * thread. On the UI thread it appends them to units, rebuilds the adapter and wires the list
 * listeners. Pressing Enter in the search box stores the keyword, clears units and loads again.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomUnitAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class UnitListFragment extends Fragment {

    private SessionManager session;
    private ListView listView;
    private EditText searchInput;
    private ImageButton backButton;
    private LinearLayout unitLayout;
    private LinearLayout noUnitLayout;
    private CustomUnitAdapter adapter;
    private TextView hostNameView;
    /**
     * response, success and data are written by the background task and read in onPostExecute;
     * each new task overwrites them.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray data;
    String unitsAction = "getNeighbourhoodUnits2";
    String searchAction = "getSearchProperties";
    private String blockStreetId,blockStreetName,typedKeyword;
    private String token = "", userId = "", companyId = "";
    /**
     * One RequestParams is reused for every request. Each put overwrites sAction, sToken,
     * iBlockStreetId and sKeyword, so every request carries the current values.
     */
    RequestParams params = new RequestParams();
    /**
     * Backing list for the adapter. It is appended to on the UI thread in onPostExecute and
     * cleared before each keyword search.
     */
    ArrayList<HashMap<String, String>> units = new ArrayList<>();

    private class GetUnits extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        /**
         * Units parsed in the background stay here until onPostExecute, so units is not changed
         * off the UI thread.
         */
        private final ArrayList<HashMap<String, String>> fetchedUnits = new ArrayList<>();
        private final String unitsAction, token, keyword, blockStreetId;

        GetUnits(String unitsAction, String token, String blockStreetId, String keyword) {
            this.unitsAction = unitsAction;
            this.token = token;
            this.keyword = keyword;
            this.blockStreetId = blockStreetId;
        }

        @Override
        protected Void doInBackground(Void... args) {
            params.put("sAction", unitsAction);
            params.put("sToken", UnitListFragment.this.token);
            // The block/street id comes from the fragment field that onCreate read from the
            // arguments.
            params.put("iBlockStreetId", blockStreetId);
            params.put("sKeyword", keyword);
            response = webService.invokeProjectService(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Get json array object from sub section
                    data = new JSONArray(response.get("data").toString());
                    // looping through All jsonArrays
                    for (int i = 0; i < data.length(); i++) {
                        // data is an array of arrays, and every inner array holds unit objects.
                        // They are flattened in order, so [[u1,u2],[u3]] yields three rows: u1,
                        // u2, u3.
                        JSONArray unitObjects = data.getJSONArray(i);

                        for (int j = 0; j < unitObjects.length(); j++) {
                            JSONObject unitObj = unitObjects.getJSONObject(j);
                            String unitId = unitObj.getString("unitId");
                            String unit = unitObj.getString("unit");
                            String status = unitObj.getString("status");
                            String occupancyStatus = unitObj.getString("occupancyStatus");

                            // Each unit must carry a UNIT_OWNER object with name, email and
                            // relation. Any missing field throws JSONException and stops parsing,
                            // but the units already parsed are kept and still shown.
                            JSONObject userObj = unitObj.getJSONObject("UNIT_OWNER");
                            String name = userObj.getString("name");
                            String email = userObj.getString("email");
                            String relation = userObj.getString("relation");

                            // These keys are the ones the adapter and the click handler read;
                            // unitId and unit are passed on to the next screen.
                            HashMap<String, String> unitList = new HashMap<>();
                            unitList.put("unitId", unitId);
                            unitList.put("unit", unit);
                            unitList.put("name", name);
                            unitList.put("email", email);
                            unitList.put("relation", relation);
                            unitList.put("occupancyStatus", occupancyStatus);
                            unitList.put("status", status);

                            fetchedUnits.add(unitList);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ManageUnitBlockList", "Fail to catch json data. ");
                }
            } else {
                Log.e("ManageUnitBlockList", "Couldn't get any data from the url");
            }

            return (null);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Appended before the success check. This adds nothing on failure, because
            // fetchedUnits is filled only when success is true.
            units.addAll(fetchedUnits);
            CommonUtilities.dismissProgressDialog();

            if (success) {

                listView.setVisibility(View.VISIBLE);
                noUnitLayout.setVisibility(View.GONE);
                // A new adapter is built on each successful load, and the listeners below are
                // registered again, replacing the earlier ones.
                adapter = new CustomUnitAdapter(getActivity(), units, R.layout.list_unit_list, new String[]{}, new int[]{});
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        hideKeyboard(view);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });


                 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                     @Override
                     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                         // The row is read from the adapter, so the position matches the row the
                         // list shows.
                         HashMap<String, String> unit = (HashMap<String, String>) adapter.getItem(position);

                         final String unitId = unit.get("unitId");
                         final String unitNo = unit.get("unit");

                         Fragment newContent = new UnitResidencesListFragment();
                         FragmentManager fm = getActivity().getSupportFragmentManager();
                         Bundle bundle = new Bundle();
                         // TYPED_KEYWORD is the last text submitted with Enter and is null if no
                         // search has been made yet. SELECTED_POSITION is the index of the tapped
                         // row.
                         bundle.putString("FRAGMENT_FROM", "UnitFragment");
                         bundle.putString("UNIT_ID", unitId);
                         bundle.putString("UNIT_NO", unitNo);
                         bundle.putString("BLOCK_STREET_ID", UnitListFragment.this.blockStreetId);
                         bundle.putString("TYPED_KEYWORD", typedKeyword);
                         bundle.putInt("SELECTED_POSITION",position);
                         newContent.setArguments(bundle);
                         // Adding and hiding keeps this fragment and its list alive. Popping the
                         // "ManageUnit" back-stack entry shows it again without reloading.
                         fm.beginTransaction().add(R.id.frame_container, newContent).hide(UnitListFragment.this).addToBackStack("ManageUnit").commit();
                     }
                 });
            } else {
                // On a failed request the no-unit layout replaces the list.
                noUnitLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opened before the request runs and closed in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Must run before setupListeners, which attaches listeners to the views found here.
     */
    private void bindViews(View rootView) {

        listView = (ListView) rootView.findViewById(R.id.listview);
        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        unitLayout = (LinearLayout) rootView.findViewById(R.id.ll_unit_list);
        noUnitLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_unit);
        hostNameView = (TextView) rootView.findViewById(R.id.tv_host_name);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        // Requires the fragment to have been created with arguments. blockStreetId must be set
        // here before loadUnits, which sends it.
        Bundle bundle = getArguments();
        blockStreetId = bundle.getString("BLOCK_STREET_ID");
        blockStreetName = bundle.getString("BLOCK_STREET_NAME");
        Log.d("ManageUnitBlockList","bundle: "+bundle);

        // The load starts before the view exists, so GetUnits touches views only in onPostExecute.
        loadUnits("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_unit_list, container, false);
        bindViews(rootView);
        // Listeners are set only after bindViews has found the views they use.
        setupListeners();
        return rootView;
    }

    /**
     * Starts a GetUnits task for the current blockStreetId only when both CommonUtilities checks
     * pass. Otherwise it dismisses any loading dialog and shows a message, leaving units
     * unchanged.
     */
    public void loadUnits(String keyword) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                GetUnits unitsList = new GetUnits(unitsAction, token, blockStreetId, keyword);
                unitsList.execute();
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
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setupListeners(){

        // blockStreetName is already set here, because a Fragment's onCreate runs before
        // onCreateView.
        hostNameView.setText(blockStreetName);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers a search; other keys return false so typing
                // proceeds normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Stored in a field so the item click handler can pass it on as
                        // TYPED_KEYWORD.
                        typedKeyword = searchInput.getText().toString();

                        // A blank box reloads with an empty keyword, the same request onCreate
                        // makes.
                        if (!(TextUtils.isEmpty(typedKeyword))) {
                            units.clear();
                            loadUnits(typedKeyword);
                        } else {
                            units.clear();
                            loadUnits("");
                        }
                        // loadUnits only starts the task, so this notify shows the cleared, empty
                        // list until onPostExecute fills units again.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // Consuming the Enter key-down stops the EditText from handling it.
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
                    // Closes the keyboard when the search box loses focus.
                    hideKeyboard(v);
                }
            }
        });

        unitLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard only when the container holds focus. Returning false lets the
                // touch reach child views.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
    }

}
