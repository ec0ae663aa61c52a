/*
 * Shows the security guards of the logged-in user's company as a list and opens a guard's profile
 * when a row is tapped. onCreate checks the login and reads the session values. onCreateView sets
 * up the toolbar and views, then calls loadGuards("first"). loadGuards checks the network and
 * device, then runs GetSecurityCompanyGuards, which posts the action, token and company id, turns
 * the returned "data" array into maps in the guard list and, back on the UI thread, either binds
 * that list through SecurityGuardAdapterNew or shows an empty-state message. The load type decides
 * whether an inline indicator or a modal dialog shows progress.
 */
package com.ixririx.ipjh.fragment.Security;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.SecurityUserProfileFragment;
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

public class SecurityViewSecurityGuardsFragment extends Fragment {

    //create object for session manager class
    private SessionManager sessionManager;

    private ImageView img_photo;
    private TextView tv_msg;
    private LinearLayout ll_msg;
    private ListView listView;
    private TextView textView;
    private ImageView iconImage;

    /**
     * Written by doInBackground on a worker thread and read in onPostExecute, so they hold the
     * result of the latest load.
     */
    HashMap<String, Object> response;
    JSONArray guardsJson;
    Boolean success;

    // Loading Dialog
    private AVLoadingIndicatorView avLoadingIndicatorView;

    private String action, token, userId, companyId, condoId, userType;

    // create object for web service
    RequestParams requestParams = new RequestParams();

    /**
     * Backs the adapter and is also used to resolve a tapped position, so row index N in the list
     * is entry N here.
     */
    ArrayList<HashMap<String, String>> guard = new ArrayList<HashMap<String, String>>();

    SecurityGuardAdapterNew securityGuardAdapterNew;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * action is fixed and sent as sAction; the other strings are empty placeholders until onCreate
     * fills them from the session.
     */
    public SecurityViewSecurityGuardsFragment() {
        // Required empty public constructor
        action = "getSecurityGuards";
        token = "";
        companyId = "";
        userId = "";
        userType = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // Login is enforced before the user details are read, because token and companyId come
        // from that session.
        sessionManager.requireLogin();

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        // get token
        token = user.get("token");

        // get userid
        userId = user.get("userid");

        // get companyid
        companyId = user.get("companyid");

        // get condoid
        condoId = user.get("condoid");

        // get usertype
        userType = user.get("usertype");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout supplies the toolbar, the list, the loading indicator and the empty-state
        // block that are looked up below.
        View view = inflater.inflate(R.layout.common_listview, container, false);

        // Set the title bar
        textView = (TextView) view.findViewById(R.id.toolbar_title);
        textView.setText(getResources().getString(R.string.txt_security_guards));
        iconImage = (ImageButton) view.findViewById(R.id.toolbar_icon);
        // The toolbar icon is hidden, and the back button pops the back stack, which shows the
        // fragment that was hidden when this one was added.
        iconImage.setVisibility(View.GONE);
        ImageButton navigateBack = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        navigateBack.setVisibility(View.VISIBLE);
        navigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // ListView
        listView = (ListView) view.findViewById(R.id.common_listview);

        // AVLoading Indicator
        avLoadingIndicatorView= (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);

        // no data found
        ll_msg = (LinearLayout) view.findViewById(R.id.linear_msg);
        tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        img_photo = (ImageView) view.findViewById(R.id.img_photo);

        //call method to trigger web service to load guards
        loadGuards("first");



        return view;
    }

    /**
     * Any loadtype other than "first" (case-insensitive) shows a modal progress dialog instead of
     * the inline indicator.
     */
    private void loadGuards(String loadtype){

        // Both checks must pass; otherwise any open progress dialog is dismissed and a
        // no-connection message is shown, so no task runs.
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()) {
            // trigger web service
            new GetSecurityCompanyGuards(action, token, companyId, loadtype).execute();
            // The global pendingLogout flag is cleared once a request has been started.
            CommonUtilities.pendingLogout = false;

        }else{

            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }



    }

    /**
     * The constructor copies its arguments into final fields, so a running task keeps the values
     * it was created with even if the fragment's fields change.
     */
    private class GetSecurityCompanyGuards extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String companyId;
        private final String loadtype;
        WebService webService = new WebService();

        //constructor
        GetSecurityCompanyGuards(String action, String token, String companyId, String loadtype) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
            this.loadtype=loadtype;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loadtype.equalsIgnoreCase("first")){CommonUtilities.showLoader(avLoadingIndicatorView);}
            else{CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));}
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Add data to parameter

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);

            // request datas from url
            response = webService.invokeProjectService(requestParams);
            // parseBoolean is true only for "true" in any case; any other value, such as "1",
            // counts as a failure and leads to the empty-state view.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                //get json array data from url
                try {
                    // Every element needs UserId, Name, Photo and Gender, because getString throws
                    // if a key is missing. The catch then ends the loop, so rows parsed before the
                    // bad element stay in guard while success stays true.
                    guardsJson = new JSONArray(
                            response.get("data").toString());

                    for (int i = 0; i < guardsJson.length(); i++) {
                        JSONObject e = guardsJson.getJSONObject(i);

                        String userId = e.getString("UserId");
                        String userName = e.getString("Name");
                        String photo = e.getString("Photo");

                        // ArrayList<HashMap<String, String>> = list data
                        // HashMap<String, String> = item data
                        // Hold each JSON item values into hash map list
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("UserId", userId);
                        item.put("Name", userName);
                        item.put("Photo", photo);
                        item.put("Gender", e.getString("Gender"));

                        // Rows are appended in array order; for example, a data array of three
                        // objects adds maps at positions 0, 1 and 2.
                        guard.add(item);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                    Log.d("SecurityViewSecurityGuardsFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("SecurityViewSecurityGuardsFragment", "Couldn't get any data from the url");
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The same loadtype test as onPreExecute, so whichever loader was shown is the one
            // hidden.
            if(loadtype.equalsIgnoreCase("first")){CommonUtilities.hideLoader(avLoadingIndicatorView);}
            else{CommonUtilities.dismissProgressDialog();}

            // check if the fragment still alive
            if (isAdded()) {
                if (success) {
                    listView.setVisibility(View.VISIBLE);
                    ll_msg.setVisibility(View.GONE);
                    img_photo.setVisibility(View.GONE);

                    // show data as list
                    securityGuardAdapterNew = new SecurityGuardAdapterNew(getActivity(), guard, R.layout.list_item_security_guard, new String[]{
                    }, new int[]{
                    });


                    securityGuardAdapterNew.notifyDataSetChanged();
                    listView.setAdapter(securityGuardAdapterNew);

                    // enable filtering of ListView
                    listView.setTextFilterEnabled(true);

                    securityGuardAdapterNew.notifyDataSetChanged();

                    // on item listener
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // clickEnabled is a shared global flag. It is set false at once, so a
                            // second tap is ignored until something sets it back to true and
                            // cannot open a second profile.
                            if (CommonUtilities.clickEnabled) {
                                CommonUtilities.clickEnabled = false;

                                // go to guard profile page
                                Fragment newFragment = new SecurityUserProfileFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                // The tapped position indexes guard directly, which holds because
                                // guard is the adapter's backing list.
                                String selected_user = guard.get(position).get("UserId");

                                Bundle fragArgs = new Bundle();
                                fragArgs.putString("iUserID", selected_user);
                                fragArgs.putString("FRAGMENT_FROM", "SecurityViewSecurityGuardsFragment");
                                newFragment.setArguments(fragArgs);

                                // Hiding rather than replacing keeps this fragment and its view
                                // alive; popping the "SecurityUserProfile" entry removes the
                                // profile and shows this list again without reloading.
                                fragmentManager
                                        .beginTransaction()
                                        .hide(SecurityViewSecurityGuardsFragment.this)
                                        .add(R.id.frame_container, newFragment).addToBackStack("SecurityUserProfile").commit();

                            }

                        }
                    });

                } else {
                    // On failure the list is hidden and the empty-state image and text are shown
                    // in its place.
                    listView.setVisibility(View.GONE);
                    ll_msg.setVisibility(View.VISIBLE);
                    img_photo.setVisibility(View.VISIBLE);
                    img_photo.setImageResource(R.drawable.icn_no_security);
                    tv_msg.setText(getResources().getString(R.string.txt_no_security_guard));
                }
            }
        }


    }

    /**
     * Extends SimpleAdapter only for its list handling; getView does all binding from each row
     * map's Name and Photo values.
     */
    public class SecurityGuardAdapterNew extends SimpleAdapter {
        //add vars
        private Context context;

        private ArrayList<HashMap<String, Object>> items= new ArrayList<HashMap<String,Object>>();
        public LayoutInflater inflater = null;
        ImageLoader imageLoader = ImageLoader.getInstance();

        public SecurityGuardAdapterNew(Context context, List<? extends Map<String, ?>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
            this.context = context;
            // The fragment passes guard, a list of string maps; the cast succeeds because generic
            // types are erased at runtime, and entries are read back as string maps in getView.
            this.items = (ArrayList<HashMap<String, Object>>) items;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        private class ViewHolder{
            TextView nameView;
            ImageView photoView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try{
                SecurityViewSecurityGuardsFragment.SecurityGuardAdapterNew.ViewHolder holder = null;

                // A new row is inflated and its holder stored as the tag; recycled rows take the
                // holder from the tag instead of repeating the lookups.
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.list_item_security_guard, null);

                    //Holder pattern
                    holder = new SecurityViewSecurityGuardsFragment.SecurityGuardAdapterNew.ViewHolder();

                    holder.nameView = (TextView)convertView.findViewById(R.id.tv_user_name);
                    holder.photoView = (ImageView) convertView.findViewById(R.id.img_photo);

                    convertView.setTag(holder);

                    HashMap<String, String> items = (HashMap<String, String>) getItem(position);
                    String user_name = items.get("Name");
                    String photoUrl = items.get("Photo");
                    String gender = items.get("Gender");

                    // The name goes through CommonUtilities.encodeSecureValue before it is
                    // displayed.
                    holder.nameView.setText(CommonUtilities.encodeSecureValue(user_name));

                    // The string "null" and the empty string both fall back to the default guard
                    // photo; any other value is given to ImageLoader as the URL to load into the
                    // view.
                    if(photoUrl.equalsIgnoreCase(null)|| photoUrl.equalsIgnoreCase("null") || photoUrl.equalsIgnoreCase("")){
                        holder.photoView.setImageResource(R.drawable.default_photo_security_guard);}
                    else{imageLoader.displayImage(photoUrl, holder.photoView);}

                }
                else{
                    holder = (SecurityViewSecurityGuardsFragment.SecurityGuardAdapterNew.ViewHolder) convertView.getTag();
                }


                //Add data to view
                HashMap<String, String> items = (HashMap<String, String>) getItem(position);
                String user_name = items.get("Name");
                String photoUrl = items.get("Photo");
                String gender = items.get("Gender");

                holder.nameView.setText(CommonUtilities.encodeSecureValue(user_name));

                if(photoUrl.equalsIgnoreCase(null)|| photoUrl.equalsIgnoreCase("null") || photoUrl.equalsIgnoreCase("")){
                    holder.photoView.setImageResource(R.drawable.default_photo_security_guard);}
                else{imageLoader.displayImage(photoUrl, holder.photoView);}


            }catch(Exception e){
                Log.e("SecurityViewSecurityGuardsFragment", "Error :" + e.getMessage());
            }

            return convertView;
        }
    }
}
