/*
 * Lists the signed-in user's favourite visitors and, after a confirm dialog, sends an update
 * request carrying the tapped row's id and the visitor id from the fragment arguments, then
 * returns to the previous screen. onCreate reads session values and arguments. onCreateView wires
 * the views and starts GetMyFavouriteListsTask, which fetches and flattens rows off the main
 * thread and then binds CustomFavListAdapter over favouriteList. A row tap opens
 * showUpdateExistingDialog, and confirming runs UpdtMyFavouriteListTask. Both tasks write the
 * fragment's shared requestParams, responseMap and isSuccess fields in doInBackground and read
 * them back in onPostExecute.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FavouriteVisitorUpdateExistingFragment extends Fragment {
    private AVLoadingIndicatorView loadingIndicator;
    private ListView favouriteListView;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noFavLayout;
    private TextView noFavContactText;
    private ImageButton backButton;
    private SessionManager sessionManager;

    /**
     * Sent as sAction. getListAction is also compared by identity inside GetMyFavouriteListsTask,
     * so the task must be given this very field.
     */
    private String getListAction = "getMyFavouriteLists";
    private String updateAction = "updtMyFavouriteList";

    /**
     * Filled from the session in onCreate. accessLevel becomes "ADMIN" only for Owner or Staff
     * users, otherwise it stays empty.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String accessLevel = "";

    /**
     * Per-row scratch values that the list task overwrites for each JSON row before copying them
     * into that row's map.
     */
    private String visitorName = "";
    private String gender = "";
    private String photo = "";
    private String mobile = "";
    private String email = "";
    private String nationality = "";
    private String identityType = "";
    private String identityNo = "";

    private String vehicleType = "";
    private String vehicleNo = "";
    private String vehicleColor = "";

    /**
     * Taken from the FRAGMENT_FROM argument. Through the parameter order of updateFavourite it
     * ends up sent as sType.
     */
    private String fragmentFrom = "";

    /**
     * Set by whichever task ran last on its background thread. onPostExecute reads isSuccess to
     * choose between the list and the empty layout.
     */
    JSONArray favouriteArray;
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    boolean isSuccess;
    /**
     * Nothing shown here changes it, so onPreExecute and onPostExecute of the list task always
     * take the inline loader branch.
     */
    private String loadMode = "first";

    /**
     * Carried across rows. favouriteId keeps the last non-empty id seen, and the two JSON strings
     * are reset at the start of each row.
     */
    private String favouriteId;
    private String personalJson;
    private String vehicleJson;
    private String visitorId;

    /**
     * The same list object the adapter wraps, so clearing or appending here changes what the
     * ListView shows after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> favouriteList = new ArrayList<HashMap<String, Object>>();

    /**
     * Set to false after a successful bind.
     */
    Boolean isLoading = false;

    private CustomFavListAdapter favListAdapter;
    AlertDialog confirmDialog;

    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireLogin runs before the user details are read, so token, userId, companyId and
        // userType come from the current session.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Without arguments, fragmentFrom stays "" and visitorId stays null, and those values are
        // what the update request later sends.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            visitorId = bundle.getString("visitorId");
            Log.d("FavouriteVisitorUpdateExistingFragment", "bundle: " + bundle);
        }

        // Matching is case-insensitive. For example, "owner" or "STAFF" both give ADMIN, and any
        // other type leaves accessLevel empty.
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");
        if(isOwner || isStaff){
            accessLevel = "ADMIN";
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_favourite_visitor_update_existing, container, false);

        //FIND VIEWS BY ID
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        favouriteListView = (ListView) view.findViewById(R.id.lv_favourite);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noFavLayout = (RelativeLayout) view.findViewById(R.id.rl_no_fav_list);
        noFavContactText = (TextView) view.findViewById(R.id.tv_no_fav_contact);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to whichever screen pushed this fragment onto the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Connectivity is checked first and device compatibility second. Each failure
                // closes any open progress dialog and shows its own message instead of loading.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    if (CommonUtilities.isDeviceCompatible()) {
                        // Old rows are removed and the adapter notified before reloading, because
                        // the task only appends to favouriteList and would otherwise duplicate
                        // every row.
                        refreshLayout.setRefreshing(true);
                        favouriteList.clear();
                        if (favListAdapter != null) {
                            favListAdapter.notifyDataSetChanged();
                        }
                        loadFavouriteLists();
                        CommonUtilities.pendingLogout = false;

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                // Runs right after the task is started rather than when it finishes. Progress
                // during the fetch comes from the task's own loader.
                refreshLayout.setRefreshing(false);
            }
        });

        // Initial fetch for each created view. Rows arrive asynchronously through
        // GetMyFavouriteListsTask.onPostExecute.
        loadFavouriteLists();

        return view;
    }

    /**
     * Starts the list task only when the network is up and the device passes isDeviceCompatible.
     * pendingLogout is cleared only on that path.
     */
    public void loadFavouriteLists() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetMyFavouriteListsTask(getListAction, token).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Called as updateFavourite(rowId, visitorId). Through the task constructor's order the
     * request gets sType = fragmentFrom, iFavouriteId = rowId and iVisitorId = visitorId.
     */
    public void updateFavourite(String type, String favouriteId){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new UpdtMyFavouriteListTask(updateAction, token, fragmentFrom, type, favouriteId).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Fetches the favourites and turns each entry's PERSONAL and VEHICLE JSON into one flat map
     * per row, collected on the background thread and appended to favouriteList when it finishes.
     */
    public class GetMyFavouriteListsTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;

        WebService webService = new WebService();
        private final ArrayList<HashMap<String, Object>> loadedItems = new ArrayList<HashMap<String, Object>>();

        /**
         * The token is passed in rather than read from the field so the request uses the value
         * captured when the task was created.
         */
        GetMyFavouriteListsTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes into the fragment-wide requestParams, so a key of the same name from an
            // earlier request is replaced.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            responseMap = webService.invokeProjectService(requestParams);

            // responseMap must hold a "success" entry. Only a string equal to "true" in any case
            // gives true, and anything else counts as failure.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (isSuccess) {
                try {
                    // Reference comparison holds only because loadFavouriteLists passes
                    // getListAction itself. Any other action string skips parsing and yields no
                    // rows.
                    if (action == getListAction) {
                        // "data" must be a JSON array string, and each element must have id,
                        // PERSONAL and VEHICLE keys or getString throws.
                        favouriteArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < favouriteArray.length(); i++) {
                            JSONObject object = favouriteArray.getJSONObject(i);

                            // The id carries over from the previous row when blank, because
                            // favouriteId is a field and is only reassigned on non-empty input; a
                            // row with an empty "id" reuses the last non-empty id.
                            personalJson = "";
                            vehicleJson = "";
                            if(!object.getString("id").equalsIgnoreCase("")){
                                favouriteId = object.getString("id");
                            }

                            if(!object.getString("PERSONAL").equalsIgnoreCase("")){
                                personalJson = object.getString("PERSONAL");
                            }

                            if(!object.getString("VEHICLE").equalsIgnoreCase("")){
                                vehicleJson = object.getString("VEHICLE");
                            }

                            // The personal and vehicle fields are also fields of the fragment, so
                            // they are cleared when a row has no JSON for them.
                            if(!personalJson.equalsIgnoreCase("")){
                                // PERSONAL is itself a JSON string, parsed again here. All eight
                                // keys must be present or the JSONException ends the whole loop.
                                JSONObject personal = new JSONObject(personalJson);

                                visitorName = personal.getString("name");
                                gender = personal.getString("gender");
                                photo = personal.getString("photo");
                                mobile = personal.getString("mobile");
                                email = personal.getString("email");
                                nationality = personal.getString("nationality");
                                identityType = personal.getString("identityType");
                                identityNo = personal.getString("identityNo");
                            } else {
                                visitorName = "";
                                gender = "";
                                photo = "";
                                mobile = "";
                                email = "";
                                nationality = "";
                                identityType = "";
                                identityNo = "";
                            }

                            if(!vehicleJson.equalsIgnoreCase("")){
                                // VEHICLE is parsed the same way and needs vehicleType, vehicleNo
                                // and vehicleColor.
                                JSONObject vehicle = new JSONObject(vehicleJson);

                                vehicleType = vehicle.getString("vehicleType");
                                vehicleNo = vehicle.getString("vehicleNo");
                                vehicleColor = vehicle.getString("vehicleColor");
                            } else {
                                vehicleType = "";
                                vehicleNo = "";
                                vehicleColor = "";
                            }

                            // These keys are the ones getView and the row click listener read
                            // back, so renaming one here means renaming it there too.
                            HashMap<String, Object> items = new HashMap<String, Object>();
                            items.put("id", favouriteId);
                            items.put("name", visitorName);
                            items.put("gender", gender);
                            items.put("photo", photo);
                            items.put("mobile", mobile);
                            items.put("email", email);
                            items.put("nationality", nationality);
                            items.put("identityType", identityType);
                            items.put("identityNo", identityNo);
                            items.put("vehicleType", vehicleType);
                            items.put("vehicleNo", vehicleNo);
                            items.put("vehicleColor", vehicleColor);

                            // Rows are gathered in the task's own list off the main thread and
                            // merged into favouriteList in onPostExecute, so the adapter's backing
                            // list changes only on the main thread.
                            loadedItems.add(items);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorUpdateExistingFragment", "Fail to catch json data. ");
                }
            } else {
                // Covers the server reporting failure. onPostExecute then shows the empty-list
                // layout.
                Log.e("FavouriteVisitorUpdateExistingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void done) {
            super.onPostExecute(done);

            // Merged before the isAdded check, so the rows land in favouriteList even if the
            // fragment has been detached.
            favouriteList.addAll(loadedItems);

            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            // Views are touched only while the fragment is attached, since the response can arrive
            // after it has left its activity.
            if (isAdded()) {
                if (isSuccess) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    noFavLayout.setVisibility(View.GONE);

                    try {
                        if (getActivity() != null) {
                            // Empty from/to arrays because getView binds every field itself. A new
                            // adapter is built on each load over the same favouriteList.
                            favListAdapter = new CustomFavListAdapter(getActivity(), favouriteList, R.layout.list_single_favourite_contact_item, new String[]{}, new int[]{});
                            favouriteListView.setAdapter(favListAdapter);
                            favouriteListView.setTextFilterEnabled(true);
                            favListAdapter.notifyDataSetChanged();

                            favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        // getItem returns the row's map at that position. The
                                        // catch covers a position no longer in the list.
                                        HashMap<String, Object> item = (HashMap<String, Object>) favListAdapter.getItem(i);

                                        String itemId = (String) item.get("id");
                                        String itemName = (String) item.get("name");

                                        // The row id is passed as the dialog's first parameter and
                                        // from there becomes updateFavourite's first argument.
                                        showUpdateExistingDialog(itemId, itemName);
                                    }catch (IndexOutOfBoundsException e){
                                        Log.e("FavouriteVisitorUpdateExistingFragment", "Index out of bound Error :" + e.getMessage());
                                    }
                                }
                            });
                        }
                    }catch (Exception e){
                        Log.e("FavouriteVisitorUpdateExistingFragment", "Error :" + e.getMessage());
                    }
                    isLoading = false;

                } else {
                    // A failed fetch hides the list and shows the no-favourites layout instead.
                    refreshLayout.setVisibility(View.GONE);
                    noFavLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds a two-button confirm dialog from a custom layout. Only the Yes button leads to a
     * network call.
     */
    private void showUpdateExistingDialog(final String type, String visitorName){
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(dialogView);
        // Non-cancelable, so back or an outside tap cannot close it. Only the two buttons dismiss
        // it.
        adb.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        TextView infoText = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied only on Lollipop and later. Older
        // devices keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            imageView.setImageResource(R.drawable.icon_alert);
            // The message string contains a "[visitor_name]" placeholder. For example, a row named
            // Ali gets its name substituted there.
            infoText.setText(getResources().getString(R.string.txt_update_existing_confirm_msg).replace("[visitor_name]", visitorName));
        }catch (Exception e){
            Log.e("FavouriteVisitorUpdateExistingFragment", "" + e.getMessage());
        }

        confirmDialog = adb.create();
        // A transparent window background lets the layout's own rounded drawable show without the
        // default dialog frame.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the tapped row's id together with the visitorId from the fragment
                // arguments, then closes the dialog while the task runs.
                updateFavourite(type, visitorId);
                confirmDialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Posts one update request with a blocking progress dialog. On success it pops this fragment,
     * and on failure it shows the empty-list layout.
     */
    public class UpdtMyFavouriteListTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String type;
        private final String favouriteId;
        private final String visitorId;

        WebService webService = new WebService();

        /**
         * Parameter order is type, favouriteId, visitorId. updateFavourite fills these with
         * fragmentFrom, the row id and the argument visitorId.
         */
        UpdtMyFavouriteListTask(String action, String token, String type, String favouriteId, String visitorId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.favouriteId = favouriteId;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Shares requestParams with the list task, so sAction and sToken from the list fetch
            // are overwritten here and the three new keys are added.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iFavouriteId", favouriteId);
            requestParams.put("iVisitorId", visitorId);

            responseMap = webService.invokeProjectService(requestParams);

            // Same success parsing as the list task. Only failure is logged, because the response
            // body is not otherwise used.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (!isSuccess) {
                Log.e("FavouriteVisitorUpdateExistingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Always a modal dialog here, unlike the list task's inline loader, so the user cannot
            // tap another row mid-request.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void done) {
            super.onPostExecute(done);

            CommonUtilities.dismissProgressDialog();

            // Nothing is touched once the fragment is no longer attached.
            if (!isAdded()) {
                return;
            }
            if (isSuccess) {
                // A successful update leaves this screen for whichever screen pushed it.
                getActivity().getSupportFragmentManager().popBackStack();

            } else {
                refreshLayout.setVisibility(View.GONE);
                noFavLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Extends SimpleAdapter for its list storage, count and getItem. getView is fully overridden,
     * so the adapter's from/to bindings are never used.
     */
    public class CustomFavListAdapter extends SimpleAdapter {

        private Context context;
        private ArrayList<HashMap<String, Object>> favouriteItems = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;

        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public CustomFavListAdapter(Context context, List<? extends Map<String, ?>> favouriteList, int resource, String[] strings, int[] ints) {
            super(context, favouriteList, resource, strings, ints);

            this.context = context;

            // The list passed in must really be an ArrayList of HashMaps or this cast throws.
            // favouriteItems is the same object as favouriteList.
            favouriteItems = (ArrayList<HashMap<String, Object>>) favouriteList;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            try {
                final ViewHolder holder;

                // Inflates and caches child views only for a new row. A recycled row reuses the
                // holder stored in its tag.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_favourite_contact_item, null);
                    holder = new ViewHolder();

                    holder.mobileView = (TextView) view.findViewById(R.id.tv_mobile);
                    holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                    holder.photoView = (ImageView) view.findViewById(R.id.iv_photo);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_photo);
                    holder.swipeLayout = (SwipeLayout)view.findViewById(R.id.sl_reveal);

                    view.setTag(holder);

                    // A fresh row's bar is set at its position; a recycled row is appended only
                    // when its position equals the current size.
                    holder.photoView.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    progressBars.set(position, holder.progressBar);

                } else {
                    holder = (ViewHolder) view.getTag();

                    // progressBars grows only while it is shorter than the item count, so it never
                    // holds more entries than there are rows.
                    if(progressBars.size() < favouriteItems.size()){
                        if(progressBars.size() == position){
                            progressBars.add(position, holder.progressBar);
                        }
                    }

                }

                // Swipe mode, drag edge and a listener that only logs are configured, but
                // setSwipeEnabled(false) below switches swiping off.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout swipeLayout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onStartOpen");

                    }

                    @Override
                    public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onHandRelease");

                    }

                    @Override
                    public void onStartClose(SwipeLayout swipeLayout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onStartClose");

                    }

                    @Override
                    public void onOpen(SwipeLayout swipeLayout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onOpen");

                    }

                    @Override
                    public void onClose(SwipeLayout swipeLayout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onClose");

                    }

                    @Override
                    public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onUpdate");

                    }
                });

                holder.swipeLayout.setSwipeEnabled(false);

                // Reads the row map built by GetMyFavouriteListsTask. Every value is a String,
                // empty when the row had no PERSONAL or VEHICLE JSON.
                HashMap<String, Object> my_item = (HashMap<String, Object>) getItem(position);

                //ASSIGN VALUE
                String itemId = (String) my_item.get("id");
                String itemName = (String) my_item.get("name");
                String itemGender = (String) my_item.get("gender");
                String itemPhoto = (String) my_item.get("photo");
                String itemMobile = (String) my_item.get("mobile");
                String itemEmail = (String) my_item.get("email");
                String itemNationality = (String) my_item.get("nationality");
                String itemIdentityType = (String) my_item.get("identityType");
                String itemIdentityNo = (String) my_item.get("identityNo");
                String itemVehicleType = (String) my_item.get("vehicleType");
                String itemVehicleNo = (String) my_item.get("vehicleNo");
                String itemVehicleColor = (String) my_item.get("vehicleColor");

                // Name and mobile pass through encodeSecureValue before display.
                holder.nameView.setText(CommonUtilities.encodeSecureValue(itemName));
                holder.mobileView.setText(CommonUtilities.encodeSecureValue(itemMobile));

                // Loads a remote photo only when the value is neither empty nor the literal text
                // "null". Otherwise a gender default is shown directly.
                if (!itemPhoto.equalsIgnoreCase(null) && !itemPhoto.equalsIgnoreCase("null") && !itemPhoto.equalsIgnoreCase("")) {
                    // displayImage can finish later. If no drawable is set yet, a default is
                    // placed so the row is never blank: "M" or any other gender gets male, and
                    // only "F" gets female.
                    imageLoader.displayImage(itemPhoto, holder.photoView);

                    if (holder.photoView.getDrawable() == null) {
                        if (itemGender.equalsIgnoreCase("M")) {
                            holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);

                        } else if (itemGender.equalsIgnoreCase("F")) {
                            holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);

                        } else {
                            holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    }

                } else {
                    // With no photo, "F" gets the female default and every other value, including
                    // empty, gets the male one.
                    if (itemGender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);

                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }

                // After one second the photo is shown and the progress bar hidden, whether or not
                // the remote image has finished loading.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }, 1000);


            } catch (Exception e) {
                // Any binding error is logged and the view is returned as it stands, so a single
                // bad row doesn't crash the list.
                Log.e("FavouriteVisitorUpdateExistingFragment", "Error :" + e.getMessage());
            }
            return view;
        }


        /**
         * Holds the row's child views so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            TextView nameView, mobileView;
            ImageView photoView;
            ProgressBar progressBar;
            SwipeLayout swipeLayout;
        }
    }
}
