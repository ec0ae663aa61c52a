/*
 * Lists the signed-in user's favourite lists and lets the user pick one to hold the visitor passed
 * in the arguments. onCreate reads the session token, visitorId and visitorType. onCreateView
 * binds the views and wires the listeners, and that step starts the first load.
 * GetMyFavouriteListsTask parses the reply into the shared favouriteContacts list and builds a
 * CustomFavListAdapter over it. Tapping a row starts UpdtMyFavouriteListTask with that row's id,
 * which closes the host activity with RESULT_OK when the update succeeds. Both tasks write the
 * fragment's response and success fields, and their onPostExecute reads them back on the main
 * thread.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

import com.nostra13.universalimageloader.core.ImageLoader;

public class FavouriteListingUpdateExistingFragment extends Fragment {
    // Layout View
    private AVLoadingIndicatorView loadingIndicator;
    private ListView favouriteListView;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noFavouriteLayout;
    private TextView noFavouriteText;
    private ImageButton backButton;
    private CustomFavListAdapter adapter;
    /**
     * Holds the reply of whichever task last ran doInBackground; success is its parsed "success"
     * entry, read again in onPostExecute.
     */
    HashMap<String,Object> response;
    boolean success;
    //Api Settings
    private String actionName = "getMyFavouriteLists";
    private String token ="";
    /**
     * Each keeps the last non-empty value read from a row, because a row's "id" or "PERSONAL"
     * replaces it only when that value is not empty.
     */
    private String personalJson,favouriteId;
    private String visitorId = "";
    private String visitorType = "";
    // Data List
    JSONArray dataArray;
    /**
     * Backing list of the adapter. A refresh clears it, and the list task appends the parsed rows
     * to it on the main thread.
     */
    ArrayList<HashMap<String,Object>> favouriteContacts = new ArrayList<>();
    /**
     * Copied into every row map; the values change only when a row brings non-empty PERSONAL data.
     */
    private String name = "", gender = "", photo = "", mobile = "";
    private SessionManager sessionManager;

    /**
     * Shared by every list load; the update task builds its own params.
     */
    RequestParams requestParams = new RequestParams();
    ImageLoader imageLoader = ImageLoader.getInstance();


    public FavouriteListingUpdateExistingFragment() {
    }

    /**
     * For navigation back button and refresh layout for get current favourite contact list.
     */
    private void setupListeners() {
        // Pops this fragment off the activity's back stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Runs the same network and device checks as loadFavourites, but empties the list first so
        // old rows disappear before the new reply arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isDeviceCompatible()){
                        refreshLayout.setRefreshing(true);
                        favouriteContacts.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        loadFavourites();
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errMsg,false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errMsg,false);
                }
                // Turns the spinner off right away in every branch; during the load the loading
                // dialog shows progress instead.
                refreshLayout.setRefreshing(false);
            }
        });

        // The first load starts here, so each call of onCreateView fetches the lists again.
        loadFavourites();
    }

    /**
     * Binding views for related variables
     * @param view for attach with current view.
     */
    private void bindViews(View view) {
        // Must run before setupListeners, which uses backButton and refreshLayout.
        loadingIndicator     = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        favouriteListView     = (ListView) view.findViewById(R.id.lv_favourite);
        refreshLayout        = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noFavouriteLayout    = (RelativeLayout) view.findViewById(R.id.rl_no_favourite_contact);
        noFavouriteText      = (TextView) view.findViewById(R.id.tv_no_fav_contact);
        backButton           = (ImageButton) view.findViewById(R.id.img_navigate_back);
    }

    /**
     * Obtain informations from preference storage and arguments.
     * For arguments, 'visitorId' is to obtain visitor's personal contact detail.
     * And, 'visitorType' is sent as the request type when updating the favourite.
     * @param savedInstanceState is Bundle class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        // getArguments must not be null here; a missing key keeps the empty-string default.
        Bundle bundle = getArguments();
        visitorId   = bundle.getString("visitorId",visitorId);
        visitorType = bundle.getString("visitorType",visitorType);
    }

    /**
     * Setup On create view and directly for call function from this fragment.
     * @param inflater is instance of layout creation
     * @param container is instance of view container
     * @param savedInstanceState is instance of state of bundle
     * @return specific created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favourite_listing_update_existing, container, false);
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    /**
     * To load list of favourite contact list from backend.
     * Connect with asynchronous task to load data and show info.
     */
    public void loadFavourites() {
        // Check if network is connected
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            // Starts the task only when both checks pass; otherwise it shows the matching error
            // message and loads nothing.
            if (CommonUtilities.isDeviceCompatible()) {
                //start to load
                GetMyFavouriteListsTask getMyFav = new GetMyFavouriteListsTask(actionName,token);
                getMyFav.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * To activate asynchronous task to show flow of loading data with waiting dialog.
     */
    public class GetMyFavouriteListsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Collects rows in loadedContacts off the main thread; onPostExecute then copies them into
         * favouriteContacts, so the adapter's list is changed only on the main thread.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final ArrayList<HashMap<String,Object>> loadedContacts = new ArrayList<>();

        GetMyFavouriteListsTask(String action, String token) {
            this.action        = action;
            this.token        = token;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background call and dismissed in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity() ,
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Make web service
            requestParams.put("sAction", this.action);
            // Written into the fragment's shared requestParams, not into a per-task copy.
            requestParams.put("sToken", this.token);

            response = webService.invokeProjectService(requestParams);
            // parseBoolean yields true only for the text "true", ignoring case; any other value
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE",String.valueOf(response));

            if (success) {
                try {
                    // Compares references; the check passes because loadFavourites hands in this
                    // same field.
                    if(action == actionName) {

                        // "data" is a JSON array; each element has "id" and "PERSONAL", and
                        // PERSONAL is itself a JSON object string with name, gender, photo and
                        // mobile.
                        dataArray = new JSONArray(response.get("data").toString());

                        for(int i=0; i<dataArray.length();i++) {

                            JSONObject c = dataArray.getJSONObject(i);

                            // A missing key makes getString throw JSONException, which ends the
                            // loop in the catch below; rows added before it stay in loadedContacts
                            // and are still shown.
                            if (!c.getString("id").equalsIgnoreCase("")) {
                                favouriteId = c.getString("id");
                            }
                            if (!c.getString("PERSONAL").equalsIgnoreCase("")) {
                                personalJson = c.getString("PERSONAL");
                            }

                            // If the first row has an empty "PERSONAL", personalJson is still null
                            // and the row is added with the current name, gender, photo and mobile.
                            if (personalJson != null && !personalJson.equalsIgnoreCase("")) {
                                JSONObject personalObj = new JSONObject(personalJson);

                                name   = personalObj.getString("name");
                                gender = personalObj.getString("gender");
                                photo  = personalObj.getString("photo");
                                mobile = personalObj.getString("mobile");
                            }

                            // Builds a new map per row, so two elements in "data" give two maps,
                            // in reply order.
                            HashMap<String,Object> favData = new HashMap<>();
                            favData.put("id", favouriteId);
                            favData.put("name", name);
                            favData.put("gender", gender);
                            favData.put("photo", photo);
                            favData.put("mobile", mobile);

                            loadedContacts.add(favData);
                        } //end of for loop
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteListingUpdateExistingFragment","Fail to catch json data. ");
                }

            } else {
                Log.e("FavouriteListingUpdateExistingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Runs even when the fragment has been detached; the views are touched only when
            // isAdded is true.
            favouriteContacts.addAll(loadedContacts);

            //Can access parent resources when this fragment attached to parent activity.
            if( isAdded() ) {

                //-------------------------------- Fill info to list view adapter ---------------------------- //
                if (success) {
                    // An empty "data" array still takes this branch, so the no-favourite layout
                    // shows only when success is false.
                    refreshLayout.setVisibility(View.VISIBLE);
                    noFavouriteLayout.setVisibility(View.GONE);
                    Log.d("FavouriteListingUpdateExistingFragment", "favouriteContactList:" + favouriteContacts);

                    try {
                        if (getActivity() != null) {
                            // The from and to arrays are empty because getView fills every field
                            // of the row itself.
                            adapter = new CustomFavListAdapter(getActivity(),
                                    favouriteContacts, R.layout.list_single_favourite_contact_item_no_delete,
                                    new String[]{},
                                    new int[]{});
                            favouriteListView.setAdapter(adapter);
                            favouriteListView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        // Reads the "id" string from the row map in
                                        // favouriteContacts at the tapped position.
                                        String favorite_id = (String) ((HashMap<String, Object>) adapter.getItem(position)).get("id");

                                        // Uses the fragment's token rather than the task's field
                                        // of the same name, plus the visitorType and visitorId
                                        // taken from the arguments.
                                        new UpdtMyFavouriteListTask(FavouriteListingUpdateExistingFragment.this.token, visitorType, favorite_id, visitorId).execute();

                                    } catch (IndexOutOfBoundsException exception) {
                                        Log.e("FavouriteListingUpdateExistingFragment", "Index out of bound Error :" + exception.getMessage());
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        Log.e("FavouriteListingUpdateExistingFragment", "Error :" + e.getMessage());
                    }
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    noFavouriteLayout.setVisibility(View.VISIBLE);
                }
            }
            //-------------------------------- End of Fill info to list view adapter ---------------------------- //
        }
    }

    /**
     * Binds favouriteContacts rows to list_single_favourite_contact_item_no_delete, reusing row
     * views through ViewHolder tags and keeping one progress bar per position in progressBars.
     */
    public class CustomFavListAdapter extends SimpleAdapter {

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomFavListAdapter(Context context, List<? extends Map<String, ?>> data,
                                    int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast requires the data to be an ArrayList; here it is always favouriteContacts.
            this.items   = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder vh;
                // A new row inflates the layout and stores a ViewHolder in its tag; a reused row
                // reads the holder back instead of calling findViewById again.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_favourite_contact_item_no_delete, null);
                    // well set up the ViewHolder
                    vh = new ViewHolder();
                    vh.mobileView = (TextView) convertView.findViewById(R.id.tv_mobile);
                    vh.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                    vh.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
                    vh.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    vh.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);
                    vh.bottomWrapper = (LinearLayout) convertView.findViewById(R.id.bottom_wrapper);
                    // store the view holder with the view.
                    convertView.setTag(vh);

                    // progressBars holds each new row's bar at its position.
                    vh.photoView.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    progressBars.set(position, vh.progressBar);

                } else {
                    vh = (ViewHolder) convertView.getTag();

                    // On a reused row, a bar is appended only while the list is shorter than items
                    // and exactly position entries long. For example, with 5 items and 3 bars
                    // stored, position 3 appends at index 3, but position 4 adds nothing.
                    if (progressBars.size() < items.size())
                        if (progressBars.size() == position)
                            progressBars.add(position, vh.progressBar);
                }

                //------------------------------- Start to implement SwipeLayout -------------------------------- //
                vh.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                // Dragging from the right edge reveals bottom_wrapper under the row; the listener
                // below only logs each swipe stage.
                vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                vh.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("FavouriteListingUpdateExistingFragment", "onStartOpen");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("FavouriteListingUpdateExistingFragment", "onOpen");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("FavouriteListingUpdateExistingFragment", "onStartClose");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("FavouriteListingUpdateExistingFragment", "onClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                        Log.d("FavouriteListingUpdateExistingFragment", "onUpdate");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d("FavouriteListingUpdateExistingFragment", "onHandRelease");
                    }
                });

                //------------------------------- End implement SwipeLayout -------------------------------- //
                HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);

                String id        = (String)item.get("id");
                String nameValue = (String)item.get("name");
                String genderValue = (String)item.get("gender");
                String photoValue = (String)item.get("photo");
                String mobileValue = (String)item.get("mobile");

                vh.nameView.setText(CommonUtilities.encodeSecureValue(nameValue));
                vh.mobileView.setText(CommonUtilities.encodeSecureValue(mobileValue));

                // The text "null" or an empty value means there is no photo. Gender "M" or "m"
                // picks the male default, "F" or "f" the female one, and any other value falls
                // back to male.
                if(photoValue.equalsIgnoreCase(null) || photoValue.equalsIgnoreCase("null") || photoValue.equalsIgnoreCase("")){
                    //If there is no photo, display the default image by gender
                    if(genderValue.equalsIgnoreCase("M")){
                        vh.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if(genderValue.equalsIgnoreCase("F")){
                        vh.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        vh.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                } else {
                    // ImageLoader fills the view in the background, so the check just below sees
                    // only the drawable the view already holds, such as one left by a reused row.
                    imageLoader.displayImage(photoValue, vh.photoView);
                    //If the photo failed to load, display the default image by gender
                    if (vh.photoView.getDrawable() == null) {
                        if(genderValue.equalsIgnoreCase("M")){
                            vh.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        } else if (genderValue.equalsIgnoreCase("F")){
                            vh.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                        } else {
                            vh.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    }
                }

                final ViewHolder finalVh = vh;
                // After one second it shows the photo and hides the bar, whether or not the image
                // has finished loading; Handler() binds to the main looper because getView runs on
                // the UI thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finalVh.photoView.setVisibility(View.VISIBLE);
                        finalVh.progressBar.setVisibility(View.GONE);
                    }}, 1000);

            }  catch(Exception e){
                // Any failure while binding is logged, and the row view is returned as it stands.
                Log.e("FavouriteListingUpdateExistingFragment", "Error :" + e.getMessage());
            }
            return convertView;
        }
        private class ViewHolder {
            TextView nameView;
            TextView mobileView;
            ProgressBar progressBar;
            ImageView photoView;
            SwipeLayout swipeLayout;
            LinearLayout bottomWrapper;
        }

    }

    /**
     * Sends action updtMyFavouriteList with the token, the visitor type as sType, the chosen
     * list's id and the visitor's id, then acts on the shared success flag.
     */
    public class UpdtMyFavouriteListTask extends AsyncTask<Void, Void, Void> {
        /**
         * onPostExecute sets RESULT_OK and closes the activity only when the update worked and
         * the fragment is still attached.
         */
        private final String action = "updtMyFavouriteList";
        private final String token;
        private final String type;
        private final String favouriteId;
        private final String visitorId;

        WebService webService = new WebService();

        UpdtMyFavouriteListTask(String token, String type, String favouriteId, String visitorId){
            this.token = token;
            this.type = type;
            this.favouriteId = favouriteId;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the main thread before the request and dismissed first thing
            // in onPostExecute.
            CommonUtilities.showLoadingDialog(getContext() ,
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Make web service
            RequestParams requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iFavouriteId", favouriteId);
            requestParams.put("iVisitorId", visitorId);

            response = webService.invokeProjectService(requestParams);
            // Writes the fragment's shared response and success fields, which onPostExecute reads.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE",String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();
            super.onPostExecute(result);
            // If the fragment has detached by the time this runs, getActivity() returns null and
            // nothing is done.
            Activity activity = getActivity();
            if (success && activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }

    }

}
