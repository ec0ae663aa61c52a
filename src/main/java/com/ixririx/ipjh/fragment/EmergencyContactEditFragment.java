/*
 * Shows a paged, pull-to-refresh list of emergency contact candidates fetched from a web service,
 * lets the user tick contacts, and posts the ticked ids back. loadContacts checks network and
 * device compatibility, shows a loading dialog and starts ReqEmergencyContactTask, which fetches
 * one page in the background and then, on the UI thread, appends parsed EmergencyContacts to the
 * contacts list that the adapter renders. Scrolling to the end of a full page moves offset on by
 * pageSize and loads the next page, while pull-to-refresh clears the list and starts again at
 * offset 0. The page task and the save task both overwrite the shared fields requestParams,
 * response and success. After a successful save, the whole back stack is popped and
 * EmergencyContactFragment is shown.
 */
package com.ixririx.ipjh.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.EmergencyContacts;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

public class EmergencyContactEditFragment extends Fragment {
    /**
     * Result of the latest request. The page task and the save task both write it on background
     * threads.
     */
    boolean success;
    /**
     * Result map from the web service. onPostExecute reads its "error" entry on the UI thread
     * after the background step has filled it.
     */
    HashMap<String, Object> response;
    /**
     * JSON rows of the page most recently parsed by ReqEmergencyContactTask. onPostExecute reads
     * its length to build contacts.
     */
    JSONArray data;
    /**
     * Backing list shared by reference with the adapter, so adding or clearing rows and then
     * notifying the adapter updates the screen.
     */
    ArrayList<EmergencyContacts> contacts;
    EmergencyContactEditFragment.EmergencyContactAdapter adapter;
    RequestParams requestParams;
    private SessionManager session;
    private String token;
    private String userId;
    private String companyId;
    private TextView noContactText;
    private LinearLayout noContactLayout;
    private ListView listView;
    private EmergencyContactEditFragment.ReqEmergencyContactTask task;
    private String selectedIds;
    private static List<String> selectedContactIds;
    private SwipeRefreshLayout swipeRefresh;
    private ImageButton backButton;
    private TextView titleText;
    /**
     * Sent as iLimit for every page request. The scroll listener also uses it to decide whether
     * another page may exist.
     */
    final int pageSize = 20; //per page
    /**
     * Offset for the next page request. Each scroll-triggered load raises it by pageSize, and
     * pull-to-refresh resets it to 0.
     */
    int offset = 0;
    /**
     * Running total of rows received, increased each time a page's data array parses. The scroll
     * listener compares it with the adapter's row count.
     */
    int totalLoaded;
    /**
     * Row count of the page most recently handled in onPostExecute.
     */
    int loadedCount;
    /**
     * Keeps the scroll listener from starting a second next-page request while one is pending.
     * Only a successful page load clears it.
     */
    Boolean loadingMore = Boolean.FALSE;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /*
    Whether going back should broadcast a refresh of the Emergency Contact List.
    */
    private boolean refreshOnBack = true;
    String noInternetMessage;

    /**
     * Pops from the top down to and including the first back-stack entry, which empties the back
     * stack. It does nothing when the stack is already empty.
     */
    private void popEditBackStack(){
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Credentials stay empty strings until onCreate reads the session. The contacts list exists
     * from construction, so refresh and the adapter can use it before any load.
     */
    public EmergencyContactEditFragment(){
        token = "";
        userId = "";
        companyId = "";
        requestParams = new RequestParams();
        task = null;
        adapter = null;
        contacts = new ArrayList<>();
    }

    /**
     * The offset and limit parameters shadow the fields. Both failure branches close any open
     * progress dialog before showing a message, so a dialog from an earlier step does not stay
     * open.
     */
    private void loadContacts(int offset, int limit){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()){
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
                task = new EmergencyContactEditFragment.ReqEmergencyContactTask(offset,limit);
                // The task's background step runs off the UI thread, and its post-execute step
                // closes the dialog shown just above.
                task.execute((Void) null);
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message,false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),noInternetMessage,false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        // Login is enforced before the stored user details are read below.
        session.requireLogin();

        HashMap<String, String> user = session.getUserDetails();

        // Of these three values, only the token is sent by the requests in this class.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_emergency_contact_edit, container, false);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleText = (TextView) view.findViewById(R.id.tv_ece_fragment_name);
        noContactLayout = (LinearLayout) view.findViewById(R.id.ll_no_emergency_contact_edit);
        noContactText = (TextView) view.findViewById(R.id.tv_no_emergency_contact_edit);
        listView =  (ListView) view.findViewById(R.id.lv_emergency_contact_edit);

        titleText.setText(getResources().getString(R.string.txt_add_emergency_contact));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshOnBack starts true and this class never changes it.
                if(refreshOnBack){
                    //ask the contact list to refresh, then go back
                    getActivity().sendBroadcast(new Intent("com.ixririx.ipjh.refresh_emergency_contact"));
                    getActivity().getSupportFragmentManager().popBackStack();
                }else{
                    //go back without refresh
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementEnabled = true;
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        // Clearing contacts and resetting offset to 0 makes the task build a fresh
                        // adapter over the emptied list rather than appending to old rows.
                        swipeRefresh.setRefreshing(true);
                        contacts.clear();
                        offset = 0;
                        loadContacts(offset, pageSize);
                        CommonUtilities.pendingLogout = Boolean.FALSE;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternetMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
                }
                // Runs as soon as the load has been started, so the swipe spinner stops at once
                // and the loading dialog shows progress instead.
                swipeRefresh.setRefreshing(false);
            }
        });

        Button saveButton = (Button)view.findViewById(R.id.btn_ece_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id list is static, so it is shared by every instance of this fragment. It is
                // rebuilt from this screen's contacts before each save.
                selectedContactIds = new ArrayList<>();
                for (EmergencyContacts contact : contacts) {
                    if (contact.isSelected()) {
                        selectedContactIds.add(contact.getContactId());
                    }
                }
                if (selectedContactIds != null) {
                    if (selectedContactIds.size() > 0) {
                        // Joins the ids into one comma-separated value with no brackets or spaces,
                        // so a list of [12, 40] is sent as "12,40". If no contact is checked, an
                        // empty string is sent.
                        selectedIds = selectedContactIds.toString().replace("[", "").replace("]", "").trim().replace(" ", "");
                    } else {
                        selectedIds = "";
                    }
                }else{
                    selectedIds = "";
                }
                // Sends setActiveEmergencyContacts with the token and the joined id string, then
                // replaces the screen on success.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Replaces the shared parameters, so no page-request keys such as iLastId
                        // or iLimit are sent with the save.
                        requestParams = new RequestParams();
                        requestParams.put("sAction", "setActiveEmergencyContacts");
                        requestParams.put("sToken", token);
                        requestParams.put("sEmergencyUsersId", selectedIds);
                        WebService webService = new WebService();
                        response = webService.invokeProjectService(requestParams);
                        // Boolean.parseBoolean returns true only for the text "true" in any letter
                        // case. Any other value of "success" counts as failure.
                        success = Boolean.parseBoolean(response.get("success").toString());
                        return success;
                    }

                    @Override
                    protected void onPreExecute() {
                        CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
                    }

                    @Override
                    protected void onPostExecute(final Boolean success) {
                        CommonUtilities.dismissProgressDialog();
                        if (!success) {
                            Object error = response.get("error");
                            CommonUtilities.showMessageDialog(getActivity(), error != null ? error.toString() : getResources().getString(R.string.lost_connection_to_host), false);
                            return;
                        }
                        Fragment fragment = new EmergencyContactFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        popEditBackStack();
                        fragmentManager.beginTransaction()
                                .replace(R.id.frame_container, fragment)
                                .addToBackStack("EmergencyContactEdit")
                                .commit();
                    }
                }.execute((Void) null, (Void) null, (Void) null);

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Stops while the adapter holds more rows than totalLoaded has counted.
                if (totalLoaded < totalItemCount) {
                    return;
                }
                // A next page is requested only when the list is longer than the screen, its last
                // row is visible, and the row count is a whole number of pages. For example, with
                // 20 rows, 8 visible and first visible 12: 12 + 8 = 20 and 20 % 20 = 0, so offset
                // becomes 20. If that page returns 15 rows, the total is 35, and 35 % 20 = 15
                // stops further loads.
                if (totalItemCount > visibleItemCount) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (totalItemCount != 0)
                            if (totalItemCount % pageSize == 0) { // it means
                                // there is more
                                // data
                                if (!loadingMore) {// make sure the last row
                                    // has been
                                    // loaded
                                    // completely
                                    loadingMore = Boolean.TRUE;
                                    offset = offset
                                            + pageSize;
                                    loadContacts(offset, pageSize);
                                }
                            }
                    }
                }
            }
        });

        // First page, at offset 0, which also creates and attaches the adapter.
        loadContacts(offset, pageSize);

        return view;
    }

    /**
     * Fetches one page of candidates and turns its rows into EmergencyContacts. Its own offset
     * decides whether a new adapter is built or the existing one is notified. Every caller in this
     * class passes pageSize (20) as mode, so the mode != 1 check below holds for them.
     */
    public class ReqEmergencyContactTask extends AsyncTask<Void, Void, Boolean> {
        WebService webService = new WebService();
        private final String action = "getEmergencyTenantSelection";
        private final int offset;
        private final int mode;

        ReqEmergencyContactTask(int offset, int mode) {
            this.offset = offset;
            this.mode = mode;
            // Replaces the shared request parameters, so the task always sends the action, token,
            // offset and page size from the latest construction.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The offset is sent under the key iLastId.
            requestParams.put("iLastId", offset);
            // The limit comes from the pageSize field, not from the mode argument.
            requestParams.put("iLimit", pageSize);
        }

        @Override
        protected Boolean doInBackground(Void... args) {

            // Runs off the UI thread and writes the shared response, success, data and totalLoaded
            // fields that onPostExecute reads afterwards.
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    // The array is rebuilt from the string form of the "data" entry. A
                    // JSONException or NullPointerException here is logged, and success stays as
                    // parsed.
                    data = new JSONArray(response.get("data").toString());
                    totalLoaded += data.length();
                }catch(JSONException e){
                    Log.e("EmergencyContactEdit", "getActiveEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                }catch(NullPointerException e){
                    Log.e("EmergencyContactEdit", "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field drops the fragment's reference to the finished task.
            task = null;
            CommonUtilities.dismissProgressDialog(); //progress dialog dismiss

            if (success) {
                loadedCount = data.length();
                for (int i = 0; i < loadedCount; i++) {
                    try {
                        JSONObject contact = data.getJSONObject(i);

                        // This local array shadows the data field. Its order is id, userid,
                        // mobile, status, name, gender, userphoto, and it is passed to
                        // EmergencyContacts as one array. If any key is missing, getString throws
                        // JSONException, which skips and logs only that row.
                        String data[] = {
                                contact.getString("id"),
                                contact.getString("userid"),
                                contact.getString("mobile"),
                                contact.getString("status"),
                                contact.getString("name"),
                                contact.getString("gender"),
                                contact.getString("userphoto")

                        };
                        boolean selected;
                        String selectedString = contact.getString("selected");
                        //tenants preset to be selected by backend are marked with "Y"
                        if ("Y".equals(selectedString)) {
                            selected = true;
                        } else {
                            selected = false;
                        }

                        boolean enableRemove = false;
                        EmergencyContacts newContact = new EmergencyContacts(data, selected, enableRemove,false);
                        contacts.add(newContact);
                    } catch (JSONException e) {
                        Log.e("EmergencyContactEdit", "Error:" + e);
                    }
                }

                // Uses the task's own offset. The first page builds the adapter over contacts, and
                // later pages only notify it, because contacts has already grown in place.
                if (offset == 0) {
                    adapter = new EmergencyContactEditFragment.EmergencyContactAdapter(getActivity(), R.layout.list_single_emergency_contact_edit, contacts);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                loadingMore = Boolean.FALSE;

            } else {
                // Only the "No Record" error is handled here. With nothing loaded so far, it swaps
                // the list for the empty-state message. Otherwise it shows a no-more-contacts
                // toast, provided mode is not 1.
                if (response.get("error").equals("No Record")) {
                    if (totalLoaded == 0) {
                        listView.setVisibility(View.GONE);
                        noContactLayout.setVisibility(View.VISIBLE);
                        noContactText.setText(getResources().getString(R.string.txt_no_emergency_contact));

                    } else if (mode != 1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_emergency_contact), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Renders each EmergencyContacts row and keeps its checkbox state in the item. It uses the
     * same list object as contacts.
     */
    private class EmergencyContactAdapter extends ArrayAdapter<EmergencyContacts> {

        private ArrayList<EmergencyContacts> items;

        EmergencyContactAdapter(Context context, int textViewResourceId, ArrayList<EmergencyContacts> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row view is inflated once, and its child views are cached in a ViewHolder
            // stored as the tag. Recycled views reuse the cached children.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.list_single_emergency_contact_edit, null);

                holder = new ViewHolder();

                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_ece_reveal);
                holder.topWrapper = (LinearLayout) convertView.findViewById(R.id.ll_ece_top_wrapper);
                holder.photo =  (ImageView) convertView.findViewById(R.id.iv_ece_photo);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_ece_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_ece_contact);
                convertView.setTag(holder);
            } else {
                holder = ((EmergencyContactEditFragment.EmergencyContactAdapter.ViewHolder) convertView.getTag());
            }

            EmergencyContacts item = items.get(position);

            // A non-empty photo URL is loaded with ImageLoader. Otherwise a default drawable is
            // chosen by gender, where only "F" in either case gives the female image and every
            // other value gives the male one.
            if(!item.getPhotoUrl().equals("")){
                imageLoader.displayImage(item.getPhotoUrl(), holder.photo);
            }else{
                if(item.getGender().equalsIgnoreCase("F")){
                    holder.photo.setImageResource(R.drawable.default_photo_female_user);
                }else{
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
                }
            }

            holder.nameText.setText(item.getName());
            holder.checkBox.setChecked(item.isSelected());

            // A tap on the row toggles the CheckBox found among the wrapper's direct children and
            // copies its new state into the item taken from the checkbox tag. It then rebuilds the
            // static selectedContactIds list from every item in the adapter.
            holder.topWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout layout = (LinearLayout) view;
                    int count = layout.getChildCount();

                    for (int i=0; i<count; i++) {
                        View viewChild = layout.getChildAt(i);

                        if(viewChild instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox) viewChild;
                            checkBox.setChecked(!checkBox.isChecked());

                            EmergencyContacts item = (EmergencyContacts) checkBox.getTag();
                            item.setSelected(checkBox.isChecked());

                            selectedContactIds = new ArrayList<>();
                            for(int j = 0; j < items.size() ; j++) {
                                //we need to keep track on which child selected, so build an array list
                                EmergencyContacts contact = items.get(j);
                                if(contact.isSelected()) {
                                    selectedContactIds.add(contact.getContactId());
                                }
                            }
                        }
                    }
                }
            });

            // Recycled views must be re-tagged with the current item on every bind, because the
            // click handler reads the item from the checkbox tag.
            holder.photo.setTag(item);
            holder.nameText.setTag(item);
            holder.checkBox.setTag(item);

            return convertView;
        }

        /**
         * Caches one row's child views so recycled rows avoid repeated findViewById calls.
         */
        private class ViewHolder {
            SwipeLayout swipeLayout;
            LinearLayout topWrapper;
            ImageView photo;
            TextView  nameText;
            CheckBox checkBox;
        }
    }
}
