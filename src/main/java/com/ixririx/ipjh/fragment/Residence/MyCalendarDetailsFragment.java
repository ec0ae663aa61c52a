/*
 * Shows the events of one day for the session's user in an expandable list grouped by event type,
 * with buttons to start a visit, send invitations or book a facility. onCreate reads the session
 * values, the facilities module flag and the day passed in the arguments, and works out whether
 * that day is already past. onCreateView wires the buttons, hides them for past days and starts
 * GetEvents. That task asks the project web service for the day's events off the UI thread, turns
 * the JSON into per-type groups and participant maps, and then shows either the list or the
 * no-events layout. Tapping a list row opens a detail screen chosen by its group type, which is
 * added over this fragment in the shared frame container.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.CustomEventExpandAdapter;
import com.ixririx.ipjh.fragment.FacilityBookingFragment;
import com.ixririx.ipjh.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.utils.AccountSettingManager;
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
 * Single-day event screen. It expects arguments holding selectedDate as yyyy-MM-dd, plus
 * selectedDay and separateSlot. Every onward screen is added on top of this one while it is
 * hidden, not replacing it, so going back shows this fragment again with its list intact.
 */
@SuppressWarnings("deprecation")
public class MyCalendarDetailsFragment extends Fragment {
    /**
     * Holds the fragment last built for an INVITE row. It is assigned only inside the child click
     * handler, according to the participant's type.
     */
    Fragment profileFragment = null;

    private ImageButton navigateBackButton;

    private TextView titleText;
    private LinearLayout eventParent;
    private LinearLayout eventList;
    private LinearLayout noEventLayout;
    private ExpandableListView eventListView;
    private Button visit1Button;
    private Button visit2Button;
    private Button invite1Button;
    private Button invite2Button;
    private Button book1Button;
    private Button book2Button;
    private Space bookFacilitySpace1;
    private Space bookFacilitySpace2;
    private TextView noEventText;

    /**
     * Points at the running fetch while one is in flight; onPostExecute sets it back to null.
     */
    private GetEvents getEventsTask = null;

    private SessionManager sessionManager;
    private AccountSettingManager accountSettings;
    private SwipeRefreshLayout refreshLayout;

    /**
     * These four fields are written by GetEvents on its background thread and read later in
     * onPostExecute. eventCount decides whether the list or the empty layout is shown.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray data;
    int eventCount; // count how many events
    /**
     * One parameter object is reused by every fetch, so each run puts the same keys again before
     * the request.
     */
    RequestParams requestParams = new RequestParams();

    ArrayList<HashMap<String, String>> groupList = new ArrayList<>(); // one entry per event type
    /**
     * Maps each event type to its participant rows, which are kept in the same order as the server
     * returned them. Both this map and groupList are handed to the adapter, so they are changed
     * only on the UI thread in onPostExecute.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childMap = new HashMap<>();

    /**
     * The shared singleton loader. GetEvents calls it synchronously on its worker thread, so each
     * booking icon has been downloaded before the list is built.
     */
    ImageLoader bitmapLoader = ImageLoader.getInstance(); // used to download the facility icons

    private String token = "";
    private String companyId = "";
    private String userType;
    private String condoId = "";

    private String selectedDate = "";
    private String selectedDay = "";
    private String displayDate;

    private String caller = "";

    /**
     * This is static, so the value is shared by every instance; each time one of these fragments
     * is created, the argument overwrites it. GetEvents reads it to send sSeparateSlot and to
     * decide which booking fields to parse. If the argument is missing, Bundle.getBoolean gives
     * false.
     */
    public static boolean separateSlot = true;

    /**
     * Becomes true only when the module settings map is non-empty and its FACILITIES entry is
     * enabled.
     */
    private Boolean hasFacilities = false;

    /**
     * Set at the end of onCreate and read in onCreateView to hide every action button for days
     * before today.
     */
    boolean isPastDate = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token, company, user type and condo values are read from the session here, once, and
        // kept in fields. The token is later sent with each events request.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettings.getAccountSettingsMap();

        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()) {
                hasFacilities = true;
            }
        }

        // Without arguments, selectedDate stays empty and displayDate stays null. In that case the
        // date parse below does not get a valid date.
        Bundle args = getArguments();
        if (args != null) {
            caller = args.getString("caller");
            selectedDate = args.getString("selectedDate");
            selectedDay = args.getString("selectedDay");
            separateSlot = args.getBoolean("separateSlot");

            // Turns the ISO date into the title form. For example, day 09 of month 07 becomes "09
            // Jul" followed by the year.
            displayDate = formatDate(selectedDate);
        }

        // Today is formatted to yyyy-MM-dd and parsed back, which drops the time of day. Both
        // dates are therefore midnight values, so when selectedDate is today it does not count as
        // past.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String strDate = dateFormat.format(Calendar.getInstance().getTime());

        Date date1 = null;
        Date date2 = null;
        try {
            Log.d("DateCheck", selectedDate);
            Log.d("DateCheck", strDate);
            date1 = dateFormat.parse(strDate);
            date2 = dateFormat.parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        isPastDate = date2.before(date1);
    }

    /**
     * Inflates the layout and hides the soft keyboard. It then wires navigation for the visit,
     * invite and book buttons, shows or hides the booking buttons from the facilities settings,
     * and finally starts the first fetch without the swipe indicator.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_my_calendar_details, container, false);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        navigateBackButton = fragmentView.findViewById(R.id.ib_navigate_back);
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry. This removes this fragment, which was itself
                // added on top of whatever screen opened it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        titleText = fragmentView.findViewById(R.id.tv_title);
        // The title shows the formatted date and the day text passed in, separated by a comma.
        titleText.setText(displayDate + ", " + selectedDay);

        eventParent = fragmentView.findViewById(R.id.ll_event_parent);
        eventList = fragmentView.findViewById(R.id.ll_event_list);

        refreshLayout = fragmentView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // GetEvents builds fresh collections and swaps them into these on the UI thread
                // when it finishes, so a refresh does not duplicate the groups.
                loadEvents(true);
            }
        });

        visit1Button = fragmentView.findViewById(R.id.btn_visit1);
        visit2Button = fragmentView.findViewById(R.id.btn_visit2);
        // Both visit buttons share this listener. It hides this fragment and adds the
        // neighbourhood search on top, tagging the entry "MyCalendarDetails" so Back returns here.
        View.OnClickListener visitOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFragment = new SearchNeighbourhoodFragmentNew();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyCalendarDetails");
                nextFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().hide(MyCalendarDetailsFragment.this).add(R.id.frame_container, nextFragment).addToBackStack("MyCalendarDetails").commit();
            }
        };
        visit1Button.setOnClickListener(visitOnClick);
        visit2Button.setOnClickListener(visitOnClick);

        invite1Button = fragmentView.findViewById(R.id.btn_invite1);
        invite2Button = fragmentView.findViewById(R.id.btn_invite2);
        // Both invite buttons open the multiple-invitation screen. They pass the selected date,
        // converted by CommonUtilities and upper-cased.
        View.OnClickListener inviteOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFragment = new MultipleInvitationFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();

                bundle.putString("FRAGMENT_FROM", "MyCalendarDetails");
                bundle.putString("invitation_type", "Multiple");
                bundle.putString("SELECTED_DATE", CommonUtilities.formatIsoDateToDashedDateText(selectedDate).toUpperCase());

                nextFragment.setArguments(bundle);
                fm.beginTransaction().hide(MyCalendarDetailsFragment.this).add(R.id.frame_container, nextFragment).addToBackStack("MyCalendarDetails").commit();
            }
        };
        invite1Button.setOnClickListener(inviteOnClick);
        invite2Button.setOnClickListener(inviteOnClick);

        book1Button = fragmentView.findViewById(R.id.btn_book1);
        book2Button = fragmentView.findViewById(R.id.btn_book2);
        bookFacilitySpace1 = fragmentView.findViewById(R.id.sp_btn_book_facility);
        bookFacilitySpace2 = fragmentView.findViewById(R.id.sp_btn_book_facility2);

        // The booking buttons and their spacers are shown and wired in two cases: when the
        // facilities module is enabled, or when the module settings map is empty. In every other
        // case they are hidden. Both wired branches attach identical listeners.
        if (!hasFacilities) {
            book1Button.setVisibility(View.GONE);
            book2Button.setVisibility(View.GONE);
            bookFacilitySpace1.setVisibility(View.GONE);
            bookFacilitySpace2.setVisibility(View.GONE);
        } else if (CommonUtilities.moduleSettingManagers.isEmpty()) {
            book1Button.setVisibility(View.VISIBLE);
            book2Button.setVisibility(View.VISIBLE);
            bookFacilitySpace1.setVisibility(View.VISIBLE);
            bookFacilitySpace2.setVisibility(View.VISIBLE);
            View.OnClickListener bookFacilityOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment nextFragment = new FacilityBookingFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();

                    bundle.putString("fragment_from", "MyCalendarDetails");
                    // The booking screen gets the date twice: once reformatted and upper-cased
                    // under SELECTED_DATE, and once raw under selected_date, together with the day
                    // text.
                    bundle.putString("SELECTED_DATE", CommonUtilities.formatIsoDateToDashedDate(selectedDate).toUpperCase());
                    bundle.putString("selected_date", selectedDate);
                    bundle.putString("selected_day", selectedDay);

                    nextFragment.setArguments(bundle);
                    fm.beginTransaction().hide(MyCalendarDetailsFragment.this).add(R.id.frame_container, nextFragment).addToBackStack("MyCalendarDetails").commit();
                }
            };
            book1Button.setOnClickListener(bookFacilityOnClick);
            book2Button.setOnClickListener(bookFacilityOnClick);
        } else if (CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()) {
            book1Button.setVisibility(View.VISIBLE);
            book2Button.setVisibility(View.VISIBLE);
            bookFacilitySpace1.setVisibility(View.VISIBLE);
            bookFacilitySpace2.setVisibility(View.VISIBLE);
            View.OnClickListener bookFacilityOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment nextFragment = new FacilityBookingFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();

                    bundle.putString("fragment_from", "MyCalendarDetails");
                    bundle.putString("SELECTED_DATE", CommonUtilities.formatIsoDateToDashedDate(selectedDate).toUpperCase());
                    bundle.putString("selected_date", selectedDate);
                    bundle.putString("selected_day", selectedDay);

                    nextFragment.setArguments(bundle);
                    fm.beginTransaction().hide(MyCalendarDetailsFragment.this).add(R.id.frame_container, nextFragment).addToBackStack("MyCalendarDetails").commit();
                }
            };
            book1Button.setOnClickListener(bookFacilityOnClick);
            book2Button.setOnClickListener(bookFacilityOnClick);
        } else {
            book1Button.setVisibility(View.GONE);
            book2Button.setVisibility(View.GONE);
            bookFacilitySpace1.setVisibility(View.GONE);
            bookFacilitySpace2.setVisibility(View.GONE);
        }

        eventListView = (ExpandableListView) fragmentView.findViewById(R.id.elv_event);
        noEventLayout = fragmentView.findViewById(R.id.ll_no_event);
        noEventText = (TextView) fragmentView.findViewById(R.id.tv_no_event);

        // hide the action buttons for a past date
        if (isPastDate) {
            visit1Button.setVisibility(View.GONE);
            visit2Button.setVisibility(View.GONE);
            invite1Button.setVisibility(View.GONE);
            invite2Button.setVisibility(View.GONE);
            book1Button.setVisibility(View.GONE);
            book2Button.setVisibility(View.GONE);
            bookFacilitySpace1.setVisibility(View.GONE);
            bookFacilitySpace2.setVisibility(View.GONE);
        }

        // The first load passes false, so the swipe indicator is not started. Only the loading
        // dialog from onPreExecute shows progress.
        loadEvents(false);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reparses an ISO date into "dd MMM yyyy" with English month names. For example, month 12
     * becomes "Dec". If the input cannot be parsed, the stack trace is printed and null is
     * returned.
     */
    public static String formatDate(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        String result = null;
        try {
            result = outputFormat.format(inputFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Starts GetEvents only when the network is available and CommonUtilities reports the device
     * as compatible. Otherwise it closes any progress dialog and shows the matching message. On a
     * refresh, the swipe indicator is switched on and then off again as soon as the task has been
     * handed to the executor, not when it finishes.
     */
    private void loadEvents(boolean isRefresh) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                if (isRefresh) {
                    refreshLayout.setRefreshing(true);
                }
                getEventsTask = new GetEvents(selectedDate);
                CommonUtilities.executeAsyncTask(getEventsTask);
            } else {
                CommonUtilities.dismissProgressDialog();
                String msgLostConnectToHost = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msgLostConnectToHost, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msgNoInternetConnection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msgNoInternetConnection, false);
        }
        if (isRefresh) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Hides every direct child of eventParent and then shows the one given. The argument therefore
     * has to be one of those children; otherwise nothing in the container is left visible.
     */
    private void showOnlyChild(View currentChild) {
        for (int i = 0; i < eventParent.getChildCount(); i++) {
            View child = eventParent.getChildAt(i);
            child.setVisibility(View.GONE);
        }
        currentChild.setVisibility(View.VISIBLE);
    }

    // convert dp to pixels (Expandable list view indicator)
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Fetches the events for one day into its own collections off the UI thread. The result is
     * then copied into groupList and childMap and rendered on the UI thread.
     */
    private class GetEvents extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each task creates its own service client, which is used once in doInBackground.
         */
        WebService webService = new WebService();
        private final ArrayList<HashMap<String, String>> loadedGroups = new ArrayList<>();
        private final HashMap<String, ArrayList<HashMap<String, Object>>> loadedChildren = new HashMap<>();
        private final String dateString;
        private final String action = "getEvents";

        private String year;
        private String month;
        private String day;

        GetEvents(String dateString) {
            this.dateString = dateString;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // dateString must have three dash-separated parts. Leading zeros are removed from each
            // part, so "07" is sent as "7" and "2024" stays unchanged.
            String[] dateValue = dateString.split("-");
            year = dateValue[0].replaceFirst("^0*", "");
            month = dateValue[1].replaceFirst("^0*", "");
            day = dateValue[2].replaceFirst("^0*", "");

            // add parameters to the request parameters object
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sYear", year);
            requestParams.put("sMonth", month);
            requestParams.put("sDay", day);
            requestParams.put("sSeparateSlot", separateSlot);

            // The response map must contain a success entry. Its string form is parsed, and only
            // the text true, ignoring case, counts as success.
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    // data is expected to be a JSON array of events, each with a type and a
                    // participants field. The participants field is read as a string and then
                    // parsed into an array of its own.
                    data = new JSONArray(response.get("data").toString());
                    eventCount = data.length(); //how many events

                    for (int i = 0; i < eventCount; i++) {
                        JSONObject jsonObject = data.getJSONObject(i);

                        String type = jsonObject.getString("type"); // get event type

                        JSONArray participants = new JSONArray(jsonObject.getString("participants"));

                        // Each event adds one group entry holding only its type. If two events
                        // share a type, both group entries end up showing the participant list of
                        // the later event, because loadedChildren is keyed by type.
                        HashMap<String, String> type_list_hash_map = new HashMap<>();
                        type_list_hash_map.put("type", type);
                        loadedGroups.add(type_list_hash_map);
                        ArrayList<HashMap<String, Object>> type_child_list_hash_maps = new ArrayList<>();

                        for (int j = 0; j < participants.length(); j++) {
                            JSONObject jsonData = participants.getJSONObject(j);
                            HashMap<String, Object> child_list_hash_map = new HashMap<>();

                            //to differentiate access to visitor detail or booking detail
                            if (type.equals("BOOKING")) {
                                Bitmap bitmap = null;
                                // With separate slots, a booking row stores courtname and
                                // slotname. Without them it stores slotsummary instead. Both forms
                                // keep the slot JSON as a parsed array.
                                if (separateSlot) {
                                    child_list_hash_map.put("bookingid", jsonData.getString("bookingid"));
                                    child_list_hash_map.put("facilityid", jsonData.getString("facilityid"));
                                    child_list_hash_map.put("bookingstatus", jsonData.getString("bookingstatus"));
                                    child_list_hash_map.put("bookingremark", jsonData.getString("bookingremark"));
                                    child_list_hash_map.put("bookingdate", jsonData.getString("bookingdate"));
                                    child_list_hash_map.put("facilityname", jsonData.getString("facilityname"));
                                    child_list_hash_map.put("facilitytype", jsonData.getString("facilitytype"));
                                    child_list_hash_map.put("latesttime", jsonData.getString("latesttime"));
                                    child_list_hash_map.put("slot", new JSONArray(jsonData.getString("slot")));
                                    child_list_hash_map.put("courtname", jsonData.getString("courtname"));
                                    child_list_hash_map.put("slotname", jsonData.getString("slotname"));
                                } else {
                                    child_list_hash_map.put("bookingid", jsonData.getString("bookingid"));
                                    child_list_hash_map.put("facilityid", jsonData.getString("facilityid"));
                                    child_list_hash_map.put("bookingstatus", jsonData.getString("bookingstatus"));
                                    child_list_hash_map.put("bookingremark", jsonData.getString("bookingremark"));
                                    child_list_hash_map.put("bookingdate", jsonData.getString("bookingdate"));
                                    child_list_hash_map.put("facilityname", jsonData.getString("facilityname"));
                                    child_list_hash_map.put("facilitytype", jsonData.getString("facilitytype"));
                                    child_list_hash_map.put("latesttime", jsonData.getString("latesttime"));
                                    child_list_hash_map.put("slot", new JSONArray(jsonData.getString("slot")));
                                    child_list_hash_map.put("slotsummary", jsonData.getString("slotsummary"));
                                }
                                // The icon is downloaded only when the field is neither the text
                                // "null" nor empty. In those two cases bitmapicon is stored as
                                // null, while urlicon still stores the raw field.
                                if (!jsonData.getString("facilityicon").equals("null") && !jsonData.getString("facilityicon").equals("")) {
                                    String imageUrl = jsonData.getString("facilityicon");
                                    bitmap = bitmapLoader.loadImageSync(imageUrl);
                                }
                                child_list_hash_map.put("bitmapicon", bitmap);
                                child_list_hash_map.put("urlicon", jsonData.getString("facilityicon"));
                            } else {
                                // Rows that are not bookings store the fields the visitor detail
                                // screens need. This includes their own type, which the INVITE
                                // click handler uses to choose a screen.
                                child_list_hash_map.put("id", jsonData.getString("id"));
                                child_list_hash_map.put("name", jsonData.getString("name"));
                                child_list_hash_map.put("time", jsonData.getString("time"));
                                child_list_hash_map.put("gender", jsonData.getString("gender"));
                                child_list_hash_map.put("photo", jsonData.getString("photo"));
                                child_list_hash_map.put("status", jsonData.getString("status"));
                                child_list_hash_map.put("type", jsonData.getString("type"));
                            }

                            type_child_list_hash_maps.add(child_list_hash_map);
                        }
                        loadedChildren.put(type, type_child_list_hash_maps);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyCalendarDetails", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyCalendarDetails", "Couldn't get any data from the url");
            }
            // The task's result is not used: onPostExecute decides what to show from eventCount.
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Boolean result) {
            getEventsTask = null;
            CommonUtilities.dismissProgressDialog();

            // The fragment may have been detached while the request ran. This guard stops the view
            // and resource calls below from running in that case.
            if (isAdded()) {
                if (eventCount > 0) { // have event(s) and inflate listview, set visibility

                    // get phone width
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // The indicator bounds are measured from the left edge of the screen. For
                    // example, on a screen 1080 px wide at density 2.625, the bounds become 1080 -
                    // 105 = 975 and 1080 - 26 = 1054, which puts the arrow near the right edge.
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int mWidth = displayMetrics.widthPixels;

                    // pass parameters in pixel (dpToPx)= make the indicator is the same place (left/right)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        eventListView.setIndicatorBounds(mWidth - dpToPx(40), mWidth - dpToPx(10));
                    } else {
                        eventListView.setIndicatorBoundsRelative(mWidth - dpToPx(40), mWidth - dpToPx(10));
                    }

                    showOnlyChild(eventList);
                    // This swap happens on the UI thread, so the adapter never sees the
                    // collections while they are only half filled.
                    groupList.clear();
                    groupList.addAll(loadedGroups);
                    childMap.clear();
                    childMap.putAll(loadedChildren);
                    CustomEventExpandAdapter eventExpandableAdapter = new CustomEventExpandAdapter(getActivity(), groupList, childMap);
                    eventListView.setAdapter(eventExpandableAdapter);
                    eventListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    // Every group is expanded at the start, so all of the day's entries are
                    // visible without any taps.
                    for (int i = 0; i < groupList.size(); i++) {
                        eventListView.expandGroup(i);
                    }

                    eventListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView expandableListView, View view, int pos, long id) {
                            // Returning false lets the list handle expanding and collapsing the
                            // group as usual.
                            return false;
                        }
                    });

                    eventListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long id) {
                            // The tapped row is found through its group's type in childMap. The
                            // switch then opens the detail screen that matches that type.
                            final String selected = groupList.get(groupPos).get("type");
                            HashMap hashMap = childMap.get(selected).get(childPos);
                            String detailTypes;

                            FragmentManager fragmentManager;
                            FragmentTransaction fragmentTransaction;
                            Fragment nextFragment;

                            switch (selected) {
                                case "VISITORS":
                                    nextFragment = new VisitDetailsDailyFragment();
                                    fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID", (String) hashMap.get("id"));
                                    bundle.putString("caller", "MyCalendarDetails");
                                    bundle.putString("FRAGMENT_FROM_ROOT", "MyCalendarDetails");
                                    nextFragment.setArguments(bundle);
                                    fragmentTransaction = fragmentManager.beginTransaction().hide(MyCalendarDetailsFragment.this).add(R.id.frame_container, nextFragment);
                                    // Each case tags its back-stack entry with its own name. Any
                                    // of these entries returns to this fragment when it is popped.
                                    fragmentTransaction.addToBackStack("ResidentVisitorProfileFragment").commit();
                                    break;
                                case "MYVISIT":
                                    nextFragment = new MyVisitDetail2();
                                    fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle bundleMyVisit = new Bundle();
                                    bundleMyVisit.putString("ID", (String) hashMap.get("id"));
                                    bundleMyVisit.putString("caller", "MyCalendarDetails");
                                    bundleMyVisit.putString("FRAGMENT_FROM_ROOT", "MyCalendarDetails");
                                    nextFragment.setArguments(bundleMyVisit);
                                    fragmentTransaction = fragmentManager.beginTransaction().hide(MyCalendarDetailsFragment.this).add(R.id.frame_container, nextFragment);
                                    fragmentTransaction.addToBackStack("MyVisitUpcoming").commit();
                                    break;
                                case "INVITE":
                                    detailTypes = (String) hashMap.get("type");
                                    // VISITOR and NEIGHBOUR invitees both open
                                    // VisitDetailsDailyFragment. Along with the ID, this case also
                                    // passes the selected date and day.
                                    if (detailTypes.equals("VISITOR")) {
                                        profileFragment = new VisitDetailsDailyFragment();
                                    } else if (detailTypes.equals("NEIGHBOUR")) {
                                        profileFragment = new VisitDetailsDailyFragment();
                                    }

                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    Bundle bundleInvite = new Bundle();
                                    bundleInvite.putString("ID", (String) hashMap.get("id"));
                                    bundleInvite.putString("caller", "MyCalendarDetails");
                                    bundleInvite.putString("FRAGMENT_FROM_ROOT", "MyCalendarDetails");
                                    bundleInvite.putString("selectedDate", selectedDate);
                                    bundleInvite.putString("selectedDay", selectedDay);
                                    profileFragment.setArguments(bundleInvite);

                                    FragmentTransaction ft = fm.beginTransaction().hide(MyCalendarDetailsFragment.this).add(R.id.frame_container, profileFragment);
                                    ft.addToBackStack("ResidentVisitorProfileFragment").commit();
                                    break;
                                case "BOOKING":
                                    // Booking and facility IDs are stored as strings and parsed
                                    // into int extras here. A value that is not numeric throws
                                    // NumberFormatException.
                                    int bookingId = Integer.parseInt(hashMap.get("bookingid").toString());
                                    int faciltyId = Integer.parseInt(hashMap.get("facilityid").toString());
                                    String bookingStatue = (String) hashMap.get("bookingstatus");
                                    String remark = (String) hashMap.get("bookingremark");
                                    String date = (String) hashMap.get("bookingdate");
                                    String faceltyName = (String) hashMap.get("facilityname");
                                    String facilityType = (String) hashMap.get("facilitytype");
                                    String iconURL = (String) hashMap.get("urlicon");
                                    String latestTime = (String) hashMap.get("latesttime");
                                    JSONArray slots = (JSONArray) hashMap.get("slot"); // get slots (array of slot)

                                    Bundle bundleFacility = new Bundle();
                                    bundleFacility.putInt("bookingid", bookingId);
                                    bundleFacility.putInt("facilityid", faciltyId);
                                    bundleFacility.putString("bookingstatus", bookingStatue);
                                    bundleFacility.putString("bookingremark", remark);
                                    bundleFacility.putString("bookingdate", date);
                                    bundleFacility.putString("facilityname", faceltyName);
                                    bundleFacility.putString("facilitytype", facilityType);
                                    bundleFacility.putString("urlicon", iconURL);
                                    bundleFacility.putString("latesttime", latestTime);
                                    // A Bundle cannot hold a JSONArray, so the slots are passed as
                                    // their JSON text.
                                    bundleFacility.putString("slot", slots.toString());

                                    bundleFacility.putString("FRAGMENT_FROM", "MyCalendarDetails");

                                    nextFragment = new MyBookingDetailsFragment();

                                    nextFragment.setArguments(bundleFacility);

                                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction().hide(MyCalendarDetailsFragment.this).add(R.id.frame_container, nextFragment);
                                    fragmentTransaction.addToBackStack("MyCalendarDetailsFragment").commit();
                                    break;
                                default:
                                    break;
                            }
                            // The click is reported as handled for every type, including types
                            // that have no screen and leave the default case without doing
                            // anything.
                            return true;
                        }
                    });
                } else {
                    // Shown when the last parse reported no events, in place of the list.
                    showOnlyChild(noEventLayout); // no activity layout
                    noEventText.setText(getResources().getString(R.string.txt_my_calendar_no_activities));
                }
            }
        }
    }

}
