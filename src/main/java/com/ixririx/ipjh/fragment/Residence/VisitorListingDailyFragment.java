/*
 * Lists the visitors invited for one chosen day. onCreate reads the session credentials and the
 * day passed in the arguments, works out whether that day is before today, and starts
 * GetVisitorsDaily; onCreateView then binds the views and listeners, which onPostExecute later
 * relies on. The task posts a getInvitedVisitors request and turns each returned JSON object into
 * a map holding a loaded photo bitmap. It appends each map to the shared visitors list, which
 * onPostExecute hands to the adapter, or on failure replaces the list with a no-invitation
 * message. Taps open a details fragment chosen by visitor type, the send-invitation controls open
 * a multiple-invitation form, and pull-to-refresh reruns the task on a fresh list.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomVisitorDailyAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Show daily visitor's details under specific date
 */
public class VisitorListingDailyFragment extends Fragment {
    /**
     * Sent as sAction on every request, both at first load and on refresh.
     */
    private String action = "getInvitedVisitors";
    /**
     * Copied from the session in onCreate; token and userId go into each request.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";

    /**
     * Raw yyyy-MM-dd string from the arguments, sent as sVisitDate and used for the past-day test.
     */
    private String selectedDate = "";
    private String selectedDay = "";
    /**
     * Day-month-year label built once in onCreate and shown in the header with selectedDay.
     */
    private String formattedDate;

    private SessionManager sessionManager;
    /**
     * response, success and data are written by doInBackground on the worker thread and read on
     * the main thread in onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray data;
    /**
     * Replaced on each successful load; the item click listener reads rows back through it.
     */
    SimpleAdapter adapter;
    /**
     * Created once in onCreate and shown again by every task run.
     */
    ProgressDialog progressDialog;
    SwipeRefreshLayout swipeRefresh;
    private Button sendInvitationButton;
    private LinearLayout noInvitationLayout;
    private ListView listView;
    private TextView nameView, noInvitationText;
    private ImageView sendInvitationImage;
    private ImageButton backButton;

    /**
     * Set on each tap to the details fragment for that row's visitor type.
     */
    Fragment detailsFragment = null;
    /**
     * One RequestParams shared by every task run; each run puts the same four keys again.
     */
    RequestParams request = new RequestParams();
    /**
     * The list the task appends to and the adapter displays.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    /**
     * Used synchronously on the worker thread so each row already holds a Bitmap before the list
     * is shown.
     */
    ImageLoader photoLoader = ImageLoader.getInstance();

    /**
     * Set in onCreate before any view exists; it hides the invite controls and picks the
     * empty-list message.
     */
    boolean isPastDate = false;

    /**
     * Parses yyyy-MM-dd and rewrites it as two-digit day, short English month name and four-digit
     * year.
     */
    public static String formatDate(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        // Stays null and is returned as null when the input does not match yyyy-MM-dd.
        String formattedDate = null;
        try {
            Date d = inputFormat.parse(date);
            formattedDate = outputFormat.format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Needs formattedDate, selectedDay and isPastDate from onCreate, which runs before
     * onCreateView.
     */
    private void initViews(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        swipeRefresh.setVisibility(View.VISIBLE);
        listView = (ListView) view.findViewById(R.id.listView);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        nameView.setText(formattedDate + ", " + selectedDay);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        noInvitationLayout = (LinearLayout) view.findViewById(R.id.ll_no_invitation);
        noInvitationText = (TextView) view.findViewById(R.id.tv_no_invitation);
        sendInvitationButton = (Button) view.findViewById(R.id.btn_send_invitation);
        sendInvitationImage = (ImageView) view.findViewById(R.id.img_send_invitation);

        // A day already gone cannot be invited to, so both invite controls are removed from the
        // layout.
        if (isPastDate) {
            sendInvitationButton.setVisibility(View.GONE);
            sendInvitationImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built with the activity here so onPreExecute can show it without a context of its own.
        progressDialog = new ProgressDialog(getActivity());

        //session info
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> info = sessionManager.getUserDetails();
        token = info.get("token");
        userId = info.get("userid");
        companyId = info.get("companyid");

        //receive value from previous fragment
        Bundle bundle = getArguments();
        // The caller must supply selectedDate and selectedDay; a missing bundle throws here.
        selectedDate = bundle.getString("selectedDate");
        selectedDay = bundle.getString("selectedDay");
        formattedDate = formatDate(selectedDate);

        // Formatting today and parsing it back drops the time of day, so both dates sit at
        // midnight and before() is true only for earlier days; today itself counts as not past.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String todayDate = formatter.format(Calendar.getInstance().getTime());
        Date selectedDate_ = null;
        Date today_ = null;
        try {
            Log.d("Robin", selectedDate);
            Log.d("Robin", todayDate);
            today_ = formatter.parse(todayDate);
            selectedDate_ = formatter.parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (selectedDate_.before(today_)) {
            //selected date is in the past
            isPastDate = true;
        } else {
            isPastDate = false;
        }

        // check network connection and load the data
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                GetVisitorsDaily task = new GetVisitorsDaily(action, token, userId, selectedDate);
                task.execute();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_visitor_listing_daily, container, false);
        // Keeps the soft keyboard hidden while this listing is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        initViews(view);
        // Must run after initViews, since every listener is attached to a view bound there.
        setListeners();

        return view;
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the transaction that added this fragment, returning to the screen that
                // opened it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVisitors();
            }
        });

        // The button and the image open the same multiple-invitation form with the same arguments.
        sendInvitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment newFragment;

                //pass argument to next fragment
                newFragment = new MultipleInvitationFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VisitorListingDailyFragment");
                bundle.putString("invitation_type","Multiple");
                // The date is passed converted by toDisplayDate and uppercased, not in its raw
                // form.
                bundle.putString("SELECTED_DATE", CommonUtilities.toDisplayDate(selectedDate).toUpperCase());
                newFragment.setArguments(bundle);

                // Hiding rather than replacing keeps this fragment and its loaded list alive, so
                // popping the back stack shows it again without a reload.
                fragmentManager.beginTransaction()
                        .hide(VisitorListingDailyFragment.this)
                        .add(R.id.frame_container, newFragment)
                        .addToBackStack("VisitorListingDailyFragment")
                        .commit();
            }
        });

        sendInvitationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment;

                //pass argument to next fragment
                newFragment = new MultipleInvitationFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VisitorListingDailyFragment");
                bundle.putString("invitation_type","Multiple");
                bundle.putString("SELECTED_DATE", CommonUtilities.toDisplayDate(selectedDate).toUpperCase());
                newFragment.setArguments(bundle);

                fragmentManager.beginTransaction()
                        .hide(VisitorListingDailyFragment.this)
                        .add(R.id.frame_container, newFragment)
                        .addToBackStack("VisitorListingDailyFragment")
                        .commit();
            }
        });

    }

    /**
     * One instance runs once; first load and each refresh build a new one with the current
     * credentials and date.
     */
    private class GetVisitorsDaily extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String userId;
        private final String visitDate;

        GetVisitorsDaily(String action, String token, String userId, String visitDate) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.visitDate = visitDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog cannot be dismissed by the user; its window is made transparent
            // and its content replaced by the loading indicator after show.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected Void doInBackground(Void... params) {
            // setup request parameter
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iCompanyUserId", userId);
            request.put("sVisitDate", visitDate);

            //get the response
            response = webService.invokeProjectService(request);
            // parseBoolean gives true only for the text true in any letter case, so "TRUE" is a
            // success and "1" or "yes" is a failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // The data value must be the text of a JSON array; anything else throws and is
                    // caught below.
                    data = new JSONArray(response.get("data").toString());

                    // use for loop to read each object in data variable
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        String id = jsonObject.getString("VisitorId");
                        String name = jsonObject.getString("VisitorName");
                        String date = jsonObject.getString("VisitDate");
                        String time = jsonObject.getString("VisitTime");
                        String purpose = jsonObject.getString("VisitPurpose");
                        String status = jsonObject.getString("Status");
                        String sex = jsonObject.getString("Sex");
                        String photo = jsonObject.getString("Photo");
                        String type = jsonObject.getString("VisitorType");

                        // Blocks the worker thread once per visitor; the row stores the Bitmap
                        // under Photo instead of the URL.
                        Bitmap photoBMP = photoLoader.loadImageSync(photo);

                        HashMap<String, Object> visitor = new HashMap<>();
                        visitor.put("VisitorId", id);
                        visitor.put("VisitorName", name);
                        visitor.put("VisitDate", date);
                        visitor.put("VisitTime", time);
                        visitor.put("VisitPurpose", purpose);
                        visitor.put("Status", status);
                        visitor.put("Sex", sex);
                        visitor.put("VisitorType", type);
                        visitor.put("Photo", photoBMP);
                        // Appends to the shared list, so a list left over from an earlier run
                        // would show its rows again.
                        visitors.add(visitor);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("VisitorListingDailyFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorListingDailyFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed on both outcomes before the result is shown.
            progressDialog.dismiss();
            if (success) {
                // A success with an empty data array gives an empty list here, not the
                // no-invitation message.
                adapter = new CustomVisitorDailyAdapter(getActivity(),
                        visitors, R.layout.list_visitor_daily_item, new String[]{},
                        new int[]{});
                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);
                adapter.notifyDataSetChanged();

                //List view item on click listener
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The flag gates taps; it is cleared before opening a fragment so further
                        // taps do nothing until something sets it true again.
                        if (CommonUtilities.isAdvertisementEnabled == true) {
                            CommonUtilities.isAdvertisementEnabled = false;

                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
                            String visitorId = (String) item.get("VisitorId");
                            String visitorType = (String) item.get("VisitorType");
                            // Only "VISITOR" and "NEIGHBOUR" choose a details fragment. Any other
                            // type opens nothing and lets a later tap through again.
                            if (visitorType.equals("VISITOR")) {
                                detailsFragment = new VisitDetailsDailyFragment();
                            } else if (visitorType.equals("NEIGHBOUR")) {
                                detailsFragment = new InvitedNeighbourDetailsFragment();
                            } else {
                                CommonUtilities.isAdvertisementEnabled = true;
                                return;
                            }

                            // The details fragment gets the visitor id and a caller tag naming
                            // this listing.
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Bundle bundle = new Bundle();
                            bundle.putString("ID", visitorId);
                            bundle.putString("caller", "VisitorListingDaily");
                            detailsFragment.setArguments(bundle);
                            // Same hide and add pattern as the invite form, so back returns to
                            // this list as it was.
                            fragmentManager.beginTransaction()
                                    .hide(VisitorListingDailyFragment.this)
                                    .add(R.id.frame_container, detailsFragment)
                                    .addToBackStack("VisitDetailsDailyFragment")
                                    .commit();

                        } else {
                            Log.d("Robin", "flag disable");
                        }
                    }
                });

            } else {
                // On a failed request the list is hidden, and the message tells past days apart
                // from today and later days.
                listView.setVisibility(View.GONE);
                noInvitationLayout.setVisibility(View.VISIBLE);
                if (isPastDate) {
                    noInvitationText.setText(getResources().getString(R.string.txt_no_invitation_sent));
                } else {
                    noInvitationText.setText(getResources().getString(R.string.txt_no_invitation_sent_lets_invite));
                }

            }

        }
    }

    /**
     * Runs the same network and device checks as onCreate before reloading.
     */
    private void refreshVisitors() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCompatible()) {
                // Shows the swipe spinner while the new task is being started.
                swipeRefresh.setRefreshing(true);
                // The task appends every fetched visitor to the shared visitors list and never
                // clears it itself. Starting a new list here, before the new task starts, keeps a
                // refresh from showing each visitor twice and leaves the shown list untouched.
                visitors = new ArrayList<>();
                GetVisitorsDaily task = new GetVisitorsDaily(action, token, userId, selectedDate);
                task.execute();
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
        // Runs right after the task starts, so the swipe spinner stops at once and the task's own
        // progress dialog shows the loading.
        swipeRefresh.setRefreshing(false);
    }

}
