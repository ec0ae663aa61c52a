/*
 * Shows the guards of the signed-in user's company as a tappable list. onCreate reads the token
 * and company id from the session and, once the network and device checks pass, starts an
 * AsyncTask that posts a "getSecurityGuards" request and turns the returned JSON array into maps
 * in the shared guards list. onCreateView binds the list and empty-state layouts, and
 * onPostExecute then shows either the empty state or the guards through a SecurityGuardAdapter.
 * The adapter inflates rows, loads photos through the Universal Image Loader singleton and tracks
 * a progress bar per row. Tapping a row hides this screen and stacks a SecurityUserProfileFragment
 * for that guard's id.
 */
package com.ixririx.ipjh.fragment.Residence;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.SecurityUserProfileFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ResidentSecurityGuardInfoFragment extends Fragment {

    //Session
    private SessionManager sessionManager;
    /**
     * action is the operation name sent as sAction; token and the ids are filled from the session
     * in onCreate, and of these only token and companyId go into the request.
     */
    private String action = "getSecurityGuards", token = "";
    private String userId = "", companyId = "", userType = "";

    //Data
    RequestParams request = new RequestParams();
    /**
     * Filled by the background task and read on the UI thread by the adapter and the click
     * handler; the adapter is given this same list object, so a list position indexes both.
     * Nothing here clears it, so each run of the task appends to what is already there.
     */
    ArrayList<HashMap<String, Object>> guards = new ArrayList<>();
    HashMap<String, Object> response;
    JSONArray data;
    /**
     * Boxed and null until doInBackground parses the response; onPostExecute unboxes it, so the
     * task must have reached the parse step first.
     */
    Boolean success;

    //UI
    ProgressDialog progressDialog;
    private LinearLayout guardsLayout;
    private RelativeLayout noGuardsLayout;
    private ListView guardsListView;
    SecurityGuardAdapter guardAdapter;
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        //instantiate session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        //Check for login
        sessionManager.requireLogin();

        //Retrieve and store user details
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");
        userId = userDetails.get("userid");
        companyId = userDetails.get("companyid");
        userType = userDetails.get("usertype");

        // Both checks must pass before any request is made; otherwise the shared progress dialog
        // is dismissed and a no-connection message shown, leaving the layouts as the XML inflates
        // them.
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()) {
            //Get security company guards
            new GetSecurityCompanyGuards(action, token, companyId).execute();
            CommonUtilities.pendingLogout = false;
        } else {
            CommonUtilities.dismissProgressDialog();

            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }


    /**
     * AsyncTask to get guard data
     **/
    private class GetSecurityCompanyGuards extends AsyncTask<Void, Void, Void> {

        /**
         * The task keeps its own copies of the request values, taken at construction, rather than
         * reading the fragment's fields from the worker thread.
         */
        private final String action, token, companyId;
        WebService webservice = new WebService();

        GetSecurityCompanyGuards(String action, String token, String companyId) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
        }


        @Override
        protected Void doInBackground(Void... params) {

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iCompanyId", companyId);

            // Blocking network call, which is why it runs in doInBackground off the UI thread.
            response = webservice.invokeProjectService(request);

            // parseBoolean is true only for the text "true" in any case: a value printing as
            // "True" gives true, while "1" or "yes" gives false and sends the UI to the empty
            // state.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {

                try {
                    // The data value is turned back into text and reparsed. Every element needs
                    // all four keys, because getString throws on a missing one; the catch then
                    // ends the loop, so rows added before the bad element stay in guards and
                    // success stays true.
                    data = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        String user_id = jsonObject.getString("UserId");
                        String name = jsonObject.getString("Name");
                        String photo = jsonObject.getString("Photo");
                        String gender = jsonObject.getString("Gender");

                        HashMap<String, Object> guardMap = new HashMap<>();
                        guardMap.put("UserId", user_id);
                        guardMap.put("Name", name);
                        guardMap.put("Photo", photo);
                        guardMap.put("Gender", gender);

                        guards.add(guardMap);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ResidentSecurityGuardInfoFragment", "Fail to catch json data. ");
                }

            } else {

                Log.e("ResidentSecurityGuardInfoFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The task can finish after the fragment has been detached; touching views or
            // resources then would fail, so nothing is updated unless the fragment is still added.
            if (isAdded()) {

                if (success) {

                    // One catch covers the whole list setup, so any failure here is only logged
                    // and the layouts keep whatever visibility they had just been given.
                    try {

                        //Set visibility of layout
                        noGuardsLayout.setVisibility(View.GONE);
                        guardsLayout.setVisibility(View.VISIBLE);

                        // The from and to arrays are empty, so SimpleAdapter binds no fields
                        // itself; all row binding happens in the overridden getView.
                        guardAdapter = new SecurityGuardAdapter(getActivity(),
                                guards, R.layout.list_single_guard,
                                new String[]{}, new int[]{});

                        guardAdapter.notifyDataSetChanged();
                        guardsListView.setAdapter(guardAdapter);
                        guardsListView.setTextFilterEnabled(true);

                        guardsListView
                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    public void onItemClick(
                                            AdapterView<?> parent,
                                            View view, int position, long id) {

                                        // The shared flag is cleared before navigating, so further
                                        // taps do nothing while it stays false and only one
                                        // profile screen is opened per tap.
                                        if (CommonUtilities.clickEnabled) {
                                            CommonUtilities.clickEnabled = false;

                                            Fragment newFragment = new SecurityUserProfileFragment();
                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                            //Get the user id
                                            String userid = (String) guards.get(position).get("UserId");

                                            //Set data to fragment
                                            Bundle data = new Bundle();//Use bundle to pass data
                                            data.putString("iUserID", userid);
                                            newFragment.setArguments(data);

                                            // Hiding rather than replacing keeps this fragment and
                                            // its list alive underneath; popping the named
                                            // back-stack entry removes the profile and shows this
                                            // screen again.
                                            fragmentManager
                                                    .beginTransaction()
                                                    .hide(CommonUtilities.screenOf(ResidentSecurityGuardInfoFragment.this))
                                                    .add(R.id.frame_container, newFragment)
                                                    .addToBackStack("ResidentSecurityGuardInfoFragment")
                                                    .commit();
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        Log.d("Tobin", "Error :" + e.getMessage());
                    }


                } else {
                    //Set visibility of layout
                    noGuardsLayout.setVisibility(View.VISIBLE);
                    guardsLayout.setVisibility(View.GONE);

                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show progress
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
        }

    }

    //Adapter class
    public class SecurityGuardAdapter extends SimpleAdapter {

        /**
         * Holds the list passed to the constructor, cast to ArrayList; the cast succeeds here
         * because guards is an ArrayList.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        private Context context;
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Indexed by adapter position, so callbacks that know a row's position can reach that
         * row's progress bar.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public SecurityGuardAdapter(Context context,
                                    List<? extends Map<String, ?>> data, int resource,
                                    String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            items = (ArrayList<HashMap<String, Object>>) data;

            // The inflater is obtained only when a context was given; getView inflates new rows
            // with it.
            if (context != null) {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            try {
                ViewHolder holder;

                // A new row is inflated only when the list view has no recycled row to hand over;
                // its views are looked up once and cached in the holder.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_guard,
                            null);
                    holder = new ViewHolder();
                    holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_name);

                    convertView.setTag(holder);

                    // The photo tag holds the row position so the image callbacks can find this
                    // row's progress bar, so the bar list index matches the adapter position.
                    holder.photo.setTag(position);
                    while (progressBars.size() <= position) progressBars.add(null);
                    // Example: if the first inflated row is at position 3 with an empty list,
                    // indices 0 to 2 are padded with null and index 3 gets this row's bar.
                    progressBars.set(position, holder.progressBar);

                } else {
                    holder = (ViewHolder) convertView.getTag();

                    // A recycled row adds its bar only when the list is still shorter than the
                    // data and exactly as long as the position. With 5 guards and 3 bars, position
                    // 3 appends at index 3; any other position leaves the list as it is.
                    if (progressBars.size() < items.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, holder.progressBar);
                        }
                    }
                }

                // getItem returns the map at this position in the list given to the superclass
                // constructor.
                HashMap<String, Object> o = (HashMap<String, Object>) getItem(position);

                String photo = (String) o.get("Photo");
                String gender = (String) o.get("Gender");

                // A non-empty URL starts an asynchronous load into the row's image view, and the
                // default guard photo fills the view if it has no drawable yet; an empty URL shows
                // the default photo straight away.
                if (!photo.equals("")) {

                    imageLoader.displayImage(photo, holder.photo);

                    if (holder.photo.getDrawable() == null) {
                        holder.photo.setImageResource(R.drawable.default_photo_security_guard);
                    }

                } else {

                    holder.photo.setImageResource(R.drawable.default_photo_security_guard);

                }

                final ViewHolder viewHolder = holder;
                // After 1000 ms the photo is shown and the progress bar hidden, whatever became of
                // the load; the Handler posts to the looper of the thread running getView, which
                // the list view calls on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        viewHolder.photo.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }
                }, 1000);//1sec delay

                String name = (String) o.get("Name");

                holder.name.setText(name);

            } catch (Exception e) {

            }

            // Any exception while binding is swallowed, so the row comes back as far as it got
            // bound.
            return convertView;
        }

        /**
         * Caches the views of an inflated row so recycled rows skip repeated findViewById lookups.
         */
        private class ViewHolder {
            ImageLoader imageLoader = ImageLoader.getInstance();

            ImageView photo;
            ProgressBar progressBar;
            TextView name;

        }

        private ImageLoadingListener imageListener = new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

                final ImageView imageView = (ImageView) view;
                final int position = (int) imageView.getTag();
                final HashMap<String, Object> o = (HashMap<String, Object>) getItem(position);
                final String photo = (String) o.get("Photo");

                //get the image from image loader
                imageView.setImageBitmap(loadedImage);

                final ProgressBar progressBar = progressBars.get(position);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ImageView imageView = (ImageView) view;

                int position = (int) imageView.getTag();
                ProgressBar progressBar = progressBars.get(position);

                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                final ImageView imageView = (ImageView) view;

                int position = (int) imageView.getTag();
                ProgressBar progressBar = progressBars.get(position);

                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                try {
                    HashMap<String, Object> o = (HashMap<String, Object>) getItem(position);

                    String photo = (String) o.get("Photo");

                    if (photo.equals("M")) {
                        imageView.setImageResource(R.drawable.default_photo_male_user);
                    } else if (photo.equals("F")) {
                        imageView.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        imageView.setImageResource(R.drawable.default_photo_male_user);
                    }
                } catch (Exception e) {

                    Log.wtf("Tobin", "Error :" + e.getMessage());
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

                ImageView imageView = (ImageView) view;

                int position = (int) imageView.getTag();
                ProgressBar progressBar = progressBars.get(position);

                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View guardView = inflater.inflate(R.layout.fragment_resident_security_guard_info, container, false);

        //UI
        guardsLayout = (LinearLayout) guardView.findViewById(R.id.ll_guards);
        // These fields must be set before onPostExecute changes their visibility and adapter.
        guardsListView = (ListView) guardView.findViewById(R.id.lv_guards);
        noGuardsLayout = (RelativeLayout) guardView.findViewById(R.id.rl_no_guards);

        return guardView;
    }

}
