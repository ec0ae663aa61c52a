/*
 * Loads a list of blocks or streets from the project web service, shows each as a lettered tile,
 * and opens a block's detail or a search screen on tap. onCreate reads the session credentials and
 * the FRAGMENT_FROM argument, onCreateView wires the toolbar and calls loadDirectory, and
 * loadDirectory starts the background task only if the network and device checks pass. The task
 * fills the shared fields response, success, directoryData and directoryList off the UI thread,
 * and onPostExecute reads them to build the adapter and click handler. Each navigation hides this
 * fragment, adds the next one to frame_container and records a back stack entry.
 */
package com.ixririx.ipjh.fragment.Security;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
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
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.amulyakhare.textdrawable.TextDrawable;

public class NeighbourhoodDirectoryFragment extends Fragment {
    Fragment nextFragment = null;

    /**
     * Sent to the web service as sAction to select which data the server returns.
     */
    private String directoryAction = "getResidentDirectory";
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean success;
    JSONArray directoryData;
    /**
     * Filled row by row by the background task; the adapter is built directly over this list, so
     * its maps are the items returned by getItem.
     */
    ArrayList<HashMap<String, Object>> directoryList = new ArrayList<HashMap<String, Object>>();

    private TextView toolbarTitle;
    private ImageView searchButton;

    /**
     * The session fields keep these empty defaults when no user is logged in, so the request is
     * then sent with an empty token.
     */
    private String companyId = "";
    private String userId = "";
    private String userType = "";
    private String emptyText = "";
    private String token = "";
    private String fragmentFrom = "";

    ImageLoader appState;
    SessionManager sessionManager;

    /**
     * Written by the background task for every parsed row, so after parsing these hold the values
     * of the last row.
     */
    private String blockStreet;
    private String prefix;

    private ListView directoryListView;
    private LinearLayout directoryLayout;
    private RelativeLayout noDirectoryLayout;

    private CustomDirectoryAdapterNew directoryAdapter;

    public NeighbourhoodDirectoryFragment() {
        appState = ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        // Credentials are copied only for a logged-in session; the keys companyid, userid,
        // usertype and token must match those the session stores.
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            // get user data from session
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
            token = user.get("token");
        }
        Bundle args = getArguments();
        if (args != null) {
            // This caller tag decides back button visibility and is forwarded to the next
            // fragments as fragment_before.
            fragmentFrom = args.getString("FRAGMENT_FROM");
            Log.d ("NeighbourhoodDirectoryFragment", "bundle: "+args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_neighbourhood_directory, container, false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_intercom));

        searchButton = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        searchButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_search2));
        searchButton.setVisibility(View.VISIBLE);

        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        // The back button is hidden only when the caller tag equals SecurityHomeActivityBM,
        // ignoring case; any other value shows it.
        if (fragmentFrom.equalsIgnoreCase("SecurityHomeActivityBM")) {
            backButton.setVisibility(View.GONE);
        }
        else {
            backButton.setVisibility(View.VISIBLE);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Keeps the soft keyboard hidden while the directory is on screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        noDirectoryLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_directory);
        directoryListView = (ListView) rootView.findViewById(R.id.lv_directory);
        directoryLayout = (LinearLayout) rootView.findViewById(R.id.ll_directory);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role-based home navigation runs first, with the session's userType, before
                // the search fragment is added.
                CommonUtilities.navigateHomeByRole(getActivity(), userType);
                Fragment nextFragment = new SearchDirectoryFragment();
                FragmentManager frgManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_before", fragmentFrom);
                nextFragment.setArguments(bundle);
                // Hiding instead of replacing keeps this fragment and its loaded list alive;
                // popping the back stack entry removes the search fragment and shows this one
                // again.
                frgManager.beginTransaction().hide(NeighbourhoodDirectoryFragment.this)
                        .add(R.id.frame_container, nextFragment).addToBackStack("NeighbourhoodDirectoryFragment")
                        .commit();
            }
        });
        // The request starts from onCreateView, so every creation of the view issues a new load.
        loadDirectory();
        return rootView;
    }

    /**
     * Checks the network first, then device compatibility; on either failure it dismisses any open
     * progress dialog and shows the matching message, and no request is made.
     */
    public void loadDirectory() {
        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isDeviceCompatible()){
                GetNeighbourhoodDirectoryTask directoryTask = new GetNeighbourhoodDirectoryTask(directoryAction,
                        token);
                directoryTask.execute();
                // The logout flag is cleared as soon as the task has been started, before its
                // result arrives.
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

    /**
     * Renders each directory row itself in getView, with a text tile built from the prefix and the
     * block or street name below it.
     */
    public class CustomDirectoryAdapterNew extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        public LayoutInflater inflater = null;
        private ImageLoader settings = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();
        private String defaultColor = "#fffffff";

        public CustomDirectoryAdapterNew(Context c, List<? extends Map<String, ?>> items, int resource,
                                         String[] from, int[] to) {
            super(c, items, resource, from, to);
            this.context = c;
            // Assumes the caller passes an ArrayList of HashMap; the fragment passes
            // directoryList, whose values are all Strings.
            this.items = (ArrayList<HashMap<String, String>>) items;
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                // A new row view is inflated only when none is recycled; its child views are
                // cached in a ViewHolder tag so recycled rows skip the lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_directory, null);

                    holder = new ViewHolder();
                    holder.photo = (ImageView) convertView.findViewById(R.id.iv_unit_photo);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_unit_name);

                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, String> item = (HashMap<String, String>) getItem(position);

                String prefix = item.get("prefix");
                String blockStreet = item.get("BlockStreet");

                // without a prefix, use the initials of the first two words of the block/street
                if (prefix.equals("")){
                    try {
                        String[] value = blockStreet.split(" ");
                        String val1 = value[0];
                        String val2 = value[1];

                        prefix = String.valueOf(val1.charAt(0))
                                + String.valueOf(val2.charAt(0));
                    } catch (Exception e) {
                        // An empty name makes charAt throw here too; that error is caught by the
                        // outer handler, which logs it and leaves the row's previous tile and text
                        // in place.
                        prefix = String.valueOf(blockStreet.charAt(0));
                    }
                }

                ColorGenerator tileStyle = ColorGenerator.MATERIAL;

                // Every tile uses this same fixed color regardless of the row.
                int color = Color.parseColor ("#4ccff6");
                TextDrawable drawable = TextDrawable.builder().build(prefix, color);
                holder.photo.setImageDrawable(drawable);
                holder.nameText.setText(blockStreet);

            } catch (Exception e) {
                // Any failure while binding is only logged; the view is still returned so the list
                // keeps drawing.
                Log.e("CustomDirectoryAdapterNew","Error :"+e.getMessage());
            }
            return convertView;
        }

        private class ViewHolder {

            ImageView photo;
            TextView nameText;
        }
    }

    /**
     * Shows a loading dialog, fetches and parses the directory in the background, then switches
     * the layout and binds the list on the UI thread.
     */
    private class GetNeighbourhoodDirectoryTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action;
        private final String token;

        GetNeighbourhoodDirectoryTask(String action, String token) {
            this.webService = new WebService();
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // requestParams is a fragment field, so later runs overwrite the same two keys rather
            // than adding new ones.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.invokeProjectService(requestParams);
            // The success value is converted with toString and parseBoolean, so anything but
            // "true" in any letter case counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // Each entry must have BlockStreet, prefix and ChildUnit; a missing key throws
                    // JSONException, which ends the loop while rows added before it stay in the
                    // list.
                    directoryData = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < directoryData.length(); i++) {
                        JSONObject object = directoryData.getJSONObject(i);
                        blockStreet = object.getString("BlockStreet");
                        prefix = object.getString("prefix");
                        String childUnit = object.getString("ChildUnit");

                        HashMap<String, Object> hashMap = new HashMap<String, Object>();
                        hashMap.put("BlockStreet", blockStreet);
                        hashMap.put("prefix", prefix);
                        hashMap.put("ChildUnit", childUnit);

                        // Rows are added from the background thread; the list is first read by the
                        // adapter in onPostExecute, after this method has returned.
                        directoryList.add(hashMap);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d ("NeighbourhoodDirectoryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e ("NeighbourhoodDirectoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Marked as loaded whatever the outcome, after the dialog is dismissed.
            CommonUtilities.dataLoaded = true;
            // A successful reply with an empty data array still shows the directory layout, with
            // no rows.
            if (success) {
                try {
                    Log.d ("Robin", String.valueOf(directoryData.length()));
                    directoryLayout.setVisibility(View.VISIBLE);
                    noDirectoryLayout.setVisibility(View.GONE);

                    // The from and to arrays are empty because CustomDirectoryAdapterNew binds
                    // each row itself in getView.
                    directoryAdapter = new CustomDirectoryAdapterNew (getActivity(), directoryList,
                            R.layout.list_single_directory,
                            new String[]{},
                            new int[]{});

                    directoryAdapter.notifyDataSetChanged();
                    directoryListView.setAdapter(directoryAdapter);

                    directoryListView.setTextFilterEnabled(true);
                    directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                            CommonUtilities.navigateHomeByRole(getActivity(), userType);

                            // The tapped row's map supplies BlockStreet, ChildUnit and prefix,
                            // which are passed on together with the caller tag as fragment_before.
                            HashMap<String, String> listItem = (HashMap<String, String>)
                                    directoryAdapter.getItem (i);
                            String blockStreet = listItem.get("BlockStreet");
                            String unit = listItem.get("ChildUnit");
                            String prefix = listItem.get("prefix");

                            Fragment nextFragment = new DirectoryStreetBlockFragment();
                            FragmentManager frgManager = getActivity().getSupportFragmentManager();
                            Bundle bundle = new Bundle();
                            bundle.putString("BlockStreet", blockStreet);
                            bundle.putString("ChildUnit", unit.toString());
                            bundle.putString("prefix", prefix);
                            bundle.putString("fragment_before", fragmentFrom);
                            nextFragment.setArguments(bundle);
                            // Same hide-and-add pattern as the search button, so going back
                            // returns to this list as it was.
                            frgManager.beginTransaction().hide(NeighbourhoodDirectoryFragment.this)
                                    .add(R.id.frame_container, nextFragment)
                                    .addToBackStack("NeighbourhoodDirectoryFragment")
                                    .commit();
                        }
                    });

                } catch (Exception e) {
                    Log.e ("NeighbourhoodDirectoryFragment", "Error :"+e.getMessage());
                }
            } else {
                // On failure the list area is hidden and the no-directory layout is shown instead.
                directoryLayout.setVisibility(View.GONE);
                noDirectoryLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
