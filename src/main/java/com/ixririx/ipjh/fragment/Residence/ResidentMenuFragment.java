/*
 * Shows the resident's menu screen: a card with the latest announcement, plus tiles that each open
 * another screen. onCreate reads the session and starts LatestAnnouncementTask. In the background,
 * the task fetches one announcement and stores its fields in this fragment's fields. Back on the
 * main thread, it shows either the announcement card or the "no announcement" layout in the views
 * bound by onCreateView. Every tile click hides this fragment and adds the chosen fragment to
 * frame_container on the back stack, so pressing back brings this screen back unchanged.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabImportantResourceFragment;
import com.ixririx.ipjh.fragment.Admin.SharedPollFragment;
import com.ixririx.ipjh.fragment.FacilitiesFragment;
import com.ixririx.ipjh.merchant.ExploreFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Shares its fields with the inner task: doInBackground writes the response fields, and
 * onPostExecute reads them to fill the views.
 */
public class ResidentMenuFragment extends Fragment {

    /**
     * Once a response has been handled, exactly one of these two layouts is visible: the first on
     * success, the second on any failure or empty result.
     */
    private RelativeLayout latestAnnouncementLayout, noAnnouncementLayout;
    private TextView toolbarTitle, announcementTitle, announcementContent, announcementDate;
    private ImageView toolbarIcon, photoImage;
    private ProgressBar progressBar;

    private Button seeAllButton;

    /**
     * Filled from the session map in onCreate; token is passed to LatestAnnouncementTask and sent
     * as sToken.
     */
    private String  username, companyName, userType, companyLogo,
            userId, token,
            companyType, companyPropertyType;

    // For API calling
    HashMap<String, Object> responseMap;
    /**
     * Set in doInBackground from the response's "success" entry and forced to false when parsing
     * fails; onPostExecute uses it to choose which layout to show.
     */
    Boolean successful;

    // For API Response
    JSONArray announcements;
    /**
     * Copied from the first object of the response's data array; title, content, createdTime,
     * gender and userPhoto feed the views in onPostExecute.
     */
    private String  announcementId, senderId, senderName, title, content, read,
            createdTime, modifiedTime, shareManagement, shareResident, shareSecurity,
            gender, userPhoto;

    /**
     * Sent to every opened fragment as its "caller" argument, and used as the name of each
     * back-stack entry these transactions add.
     */
    private String callerTag = "ResidentMenuFragment";
    /**
     * Passed as the task's action and compared again in doInBackground, where the same String
     * object makes the == check succeed.
     */
    private String announcementAction = "getAnnouncements2";
    /**
     * One instance per fragment, filled with the four request keys each time a task runs.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Holds the fragment that the most recent tile click opened.
     */
    Fragment selectedFragment = null;

    /**
     * Sent as iLastId and iLimit; a limit of 1 matches doInBackground reading only element 0 of
     * the returned array.
     */
    private int lastId = 0, limit = 1;

    /**
     * Reads the session and starts the load, so the request begins while the view is being
     * inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get user data from session
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        
        username            = user.get("username");
        companyName         = user.get("companyname");
        userType            = user.get("usertype");
        companyLogo         = user.get("companylogo");
        userId              = user.get("userid");
        token               = user.get("token");
        companyType         = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");

        // Called from onCreate rather than onCreateView, so it runs once per fragment instance and
        // not every time the view is rebuilt.
        loadLatestAnnouncement();
    }

    /**
     * Binds every view that onPostExecute writes to and wires the six menu tiles plus the "see
     * all" button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_resident_menu, container, false);

        // Toolbar
        toolbarTitle = root.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_menu));
        toolbarIcon = root.findViewById(R.id.toolbar_icon);
        // The menu toolbar shows only the title text; the icon is hidden.
        toolbarIcon.setVisibility(View.GONE);

        latestAnnouncementLayout = root.findViewById(R.id.rl_latest_announcement);
        noAnnouncementLayout = root.findViewById(R.id.rl_no_announcement);

        announcementTitle = root.findViewById(R.id.tv_announcement_title);
        announcementContent = root.findViewById(R.id.tv_announcement_content);
        announcementDate = root.findViewById(R.id.tv_announcement_date);

        photoImage = root.findViewById(R.id.img_photo);
        seeAllButton = root.findViewById(R.id.btn_see_all);
        progressBar = root.findViewById(R.id.pBar);

        // Every click handler follows the same pattern: create the target fragment, pass
        // callerTag, then hide this fragment and add the target instead of replacing. Hiding keeps
        // this fragment's views and loaded announcement alive, and addToBackStack lets back
        // reverse both the add and the hide.
        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFragment = new TabImportantResourceFragment();

                if (selectedFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", callerTag);
                    // TabImportantResourceFragment is opened by three buttons, which differ only
                    // in selectedTab: 0 here for "see all", 1 for documents and 2 for contact.
                    bundle.putInt("selectedTab", 0);
                    selectedFragment.setArguments(bundle);

                    // Uses getActivity() directly, so the click assumes the fragment is still
                    // attached to its activity.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .hide(ResidentMenuFragment.this)
                            .add(R.id.frame_container, selectedFragment)
                            .addToBackStack(callerTag)
                            .commit();
                }
            }
        });

        LinearLayout myPaymentLayout = root.findViewById(R.id.btn_mypayment);
        myPaymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFragment = new MyPaymentFragment();

                if (selectedFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", callerTag);
                    selectedFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .hide(ResidentMenuFragment.this)
                            .add(R.id.frame_container, selectedFragment)
                            .addToBackStack(callerTag)
                            .commit();
                }
            }
        });

        LinearLayout bookFacilitiesLayout = root.findViewById(R.id.btn_facilities);
        bookFacilitiesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFragment = new FacilitiesFragment();

                if (selectedFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", callerTag);
                    selectedFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .hide(ResidentMenuFragment.this)
                            .add(R.id.frame_container, selectedFragment)
                            .addToBackStack(callerTag)
                            .commit();
                }
            }
        });

        LinearLayout documentsLayout = root.findViewById(R.id.btn_documents);
        documentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFragment = new TabImportantResourceFragment();

                if (selectedFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", callerTag);
                    // Tab index 1 of the same resource screen that "see all" opens at index 0.
                    bundle.putInt("selectedTab", 1);
                    selectedFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .hide(ResidentMenuFragment.this)
                            .add(R.id.frame_container, selectedFragment)
                            .addToBackStack(callerTag)
                            .commit();
                }
            }
        });

        LinearLayout epollLayout = root.findViewById(R.id.btn_epolling);
        epollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFragment = new SharedPollFragment();

                if (selectedFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", callerTag);
                    // SharedPollFragment receives the same tag under two keys, "caller" and
                    // "FRAGMENT_FROM".
                    bundle.putString("FRAGMENT_FROM", callerTag);
                    selectedFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .hide(ResidentMenuFragment.this)
                            .add(R.id.frame_container, selectedFragment)
                            .addToBackStack(callerTag)
                            .commit();
                }
            }
        });

        LinearLayout contactLayout = root.findViewById(R.id.btn_contact);
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFragment = new TabImportantResourceFragment();

                if (selectedFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", callerTag);
                    // Tab index 2 of the shared resource screen.
                    bundle.putInt("selectedTab", 2);
                    selectedFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .hide(ResidentMenuFragment.this)
                            .add(R.id.frame_container, selectedFragment)
                            .addToBackStack(callerTag)
                            .commit();
                }
            }
        });

        LinearLayout iMerchantLayout = root.findViewById(R.id.btn_imerchant);
        iMerchantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFragment = new ExploreFragment();

                if (selectedFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", callerTag);
                    selectedFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .hide(ResidentMenuFragment.this)
                            .add(R.id.frame_container, selectedFragment)
                            .addToBackStack(callerTag)
                            .commit();
                }
            }
        });

        return root;
    }

    /**
     * The task starts only when both the network check and the device check pass. A failed device
     * check shows the lost-connection message, and no network shows the no-internet message; both
     * dismiss any progress dialog first, and neither starts a request.
     */
    public void loadLatestAnnouncement() {
        String msg;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                /** Call Latest Announcement API **/
                new LatestAnnouncementTask(announcementAction, token, lastId, limit).execute();
                // execute() returns at once, so pendingLogout is cleared as soon as the request
                // starts, before any response arrives.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Takes the action, token and paging values at construction. Its background step writes the
     * results into the outer fragment's fields, and onPostExecute then shows them on the main
     * thread.
     */
    private class LatestAnnouncementTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final int lastId, limit;

        /**
         * Each task creates its own WebService, but all tasks fill the outer fragment's shared
         * requestParams.
         */
        WebService webService = new WebService();

        LatestAnnouncementTask(String action, String token, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        /**
         * Fills the request, calls the service synchronously on the worker thread, then parses the
         * reply; no views are touched here.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            /** call API and compile response in map **/
            responseMap = webService.invokeProjectService(requestParams);
            // parseBoolean yields true only for the text "true", ignoring case; any other text
            // makes the call count as failed and skips parsing.
            successful = Boolean.parseBoolean(responseMap.get("success").toString());

            if (successful) {
                // Every JSONException below, whether from bad data, an empty array or a missing
                // key, is caught once and turned into a failure.
                try {
                    /** Retrieve api response in json array & processing **/
                    if (action == announcementAction) {
                        JSONObject announcement;

                        // data is parsed as a JSON array, and only its first element is read. If
                        // the array is empty, getJSONObject(0) throws JSONException, which is
                        // printed, and the empty notice is shown.
                        announcements = new JSONArray(responseMap.get("data").toString());
                        announcement = announcements.getJSONObject(0);

                        // getString throws if a key is absent; fields assigned before the throw
                        // keep their new values, but successful becomes false, so none of them are
                        // shown.
                        announcementId = announcement.getString("id");
                        senderId = announcement.getString("senderid");
                        senderName = announcement.getString("sendername");
                        title = announcement.getString("title");
                        content = announcement.getString("content");
                        read = announcement.getString("read");
                        createdTime = announcement.getString("createdtime");
                        modifiedTime = announcement.getString("modifiedtime");
                        shareManagement = announcement.getString("sharemanagement");
                        shareResident = announcement.getString("shareresident");
                        shareSecurity = announcement.getString("sharesecurity");
                        gender = announcement.getString("gender");
                        userPhoto = announcement.getString("userphoto");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Routes onPostExecute to the "no announcement" layout, the same as an
                    // unsuccessful response would.
                    successful = false;
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground and reads the fields that it stored.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Set before the isAdded check, so the flag is raised on every completion, including
            // failures and detached fragments.
            CommonUtilities.isAdvertisementEnabled = true;

            // If the fragment was removed while the request was pending, the views are left alone.
            if (isAdded()) {
                String dateTimeInAmPm;

                if (successful) {
                    // visible
                    latestAnnouncementLayout.setVisibility(View.VISIBLE);
                    noAnnouncementLayout.setVisibility(View.GONE);

                    // The sender's photo is loaded by a separate task, which is given the progress
                    // bar and image view to update, along with the gender value.
                    new DownloadProfilePhoto(
                            userPhoto,
                            gender,
                            progressBar,
                            photoImage
                    ).execute();

                    announcementTitle.setText(title);
                    announcementContent.setText(content);

                    // Convert date time
                    dateTimeInAmPm = CommonUtilities.formatDateTime(getContext(), createdTime);

                    // Replace date and time seperator
                    String newDateTime = dateTimeInAmPm.replace(",", "   ");

                    // Each comma in the formatted time is replaced by three spaces, so "A,B"
                    // becomes "A   B".
                    announcementDate.setText(newDateTime);
                } else {
                    // visible
                    latestAnnouncementLayout.setVisibility(View.GONE);
                    // Shown both when the service reports failure and when parsing fails,
                    // including when the data array is empty.
                    noAnnouncementLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
