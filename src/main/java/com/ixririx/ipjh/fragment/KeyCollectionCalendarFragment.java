/*
 * Shows one month of key collection appointments in a grid and lets the user open the approved,
 * pending or booking screens for a chosen day. Loading runs as a chain of three background tasks:
 * the appointment request fills the approved lists and the pending count, its completion starts
 * the public holiday request, and that one's completion starts the working day request, whose
 * completion attaches the adapter and redraws the grid. The fragment and its static nested adapter
 * share state through static lists and fields, and the adapter holds the very Calendar object
 * stored in currentCalendar. Month navigation therefore only changes that object and calls
 * refreshCalendarView. A tap on a cell runs onDateSelected to fill the summary panel and booking
 * button, then selectDay to mark the cell, and a refresh broadcast clears the approved lists and
 * restarts the chain.
 */
package com.ixririx.ipjh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * The static fields below are read and written both by this fragment and by the static
 * KcCalendarAdapter, which has no other way to reach the approved, holiday and non-working data.
 */
public class KeyCollectionCalendarFragment extends Fragment {
    /**
     * Last date passed to onDateSelected, either from a tap or from the adapter's automatic
     * selection of today; it is the date handed to the booking screen.
     */
    private static String clickedDate;
    /**
     * The three approved lists are parallel: index i of each describes the same date, count and
     * slot limit. GetKcCalendarTask appends to them, and onDateSelected reads them by index, so
     * they must stay the same length.
     */
    public static ArrayList<String> approvedDates;
    public static ArrayList<String> approvedCounts;
    public static ArrayList<String> approvedMaxSlots;
    public static ArrayList<String> bookedDates = new ArrayList<>();
    /**
     * Weekday codes such as "MON" whose "open" flag came back as "N"; buildCalendarDays turns them
     * into concrete grid dates.
     */
    public static ArrayList<String> nonWorkingDays = new ArrayList<>();
    /**
     * Holiday dates in yyyy-MM-dd form, compared as plain strings against the cell dates.
     */
    public static ArrayList<String> publicHolidays = new ArrayList<>();
    /**
     * Written by KcCalendarAdapter.selectDay and sent to the approved appointments screen as
     * bundle_date.
     */
    private static String selectedDate;
    private static boolean selectionFlag = false;
    private static View selectedView;
    public Handler handler;
    GridView calendarGrid;
    /**
     * Both fields are written in a task's doInBackground and read back in that same task's
     * onPostExecute; since each step starts only after the previous one finishes, a step reads its
     * own response.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;
    JSONObject calendarData;
    JSONArray holidayData;
    private ImageButton backButton;
    private ImageButton iconButton;
    /**
     * One RequestParams instance is shared by all three tasks. Each task overwrites the keys it
     * sets, but a key set by an earlier task stays in place. For example, sMonth from the calendar
     * request is still present when the working-day request runs.
     */
    RequestParams requestParams = new RequestParams();
    Fragment currentFragment = null;
    /**
     * The three action names are sent as sAction, and each task parses its data only when its
     * action matches the expected one.
     */
    private String calendarAction = "getKeyCollectionCalendar";
    private String publicHolidayAction = "getCompanyPublicHoliday";
    private String workingDayAction = "getCompanyWorkingDay";
    /**
     * Overwritten for every approved JSON entry; only the list entries built from them outlive the
     * loop.
     */
    private String itemDate;
    private String maximumSlot;
    private String itemCount;
    private String isFull;
    /**
     * Set by the appointment request and read when the chain ends to decide whether the pending
     * panel is shown.
     */
    private String pendingCount;
    /**
     * Filled from the fragment arguments; the value "N" hides the walk-in booking button both at
     * view setup and on every date selection.
     */
    private String enableBooking = "";
    private String advanceBookingDay = "";
    private String userType = "";
    private String token = "";
    private String companyId = "";
    private String userId = "";
    /**
     * 1 means the adapter auto-selects today while drawing, calling onDateSelected for it; a tap
     * sets 0 so redraws stop overriding the user's choice, and month changes and refreshes set it
     * back to 1.
     */
    private int selectionMode = 1;
    private View rootView;
    private RelativeLayout previousMonthLayout;
    private RelativeLayout nextMonthLayout;
    private TextView monthTitle;
    private LinearLayout approveView;
    private LinearLayout pendingView;
    private TextView approveStatusText;
    private TextView approveFullText;
    private TextView pendingStatusText;
    private SessionManager sessionManager;
    private Button walkInBookButton;
    /**
     * Comes from the NEIGHBOUR_KEY_COLLECTION role permission; when false the booking button stays
     * visible but disabled and dimmed to 0.8 alpha.
     */
    private boolean bookingEnabled = true;

    /**
     * Shared by reference with the adapter as its month, and its day is forced to 1 by the adapter
     * constructor, so month arithmetic on it never rolls into the following month.
     */
    public Calendar currentCalendar;
    public Calendar baseCalendar;
    public KcCalendarAdapter calendarAdapter;
    public ArrayList<String> calendarDates;

    /**
     * On the refresh action the summary panels are hidden, today's auto-selection is re-armed and
     * the approved lists are emptied before the chain is restarted. The "show_progress" extra
     * defaults to false, so a broadcast without it reloads silently.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            Log.d("KeyCollectionCalendarFragment", "calendar changes received: " + intent.getAction());
            boolean showProgress = intent.getBooleanExtra("show_progress" , false);
            // requireNonNull makes an intent that carries no action fail here instead of falling
            // through the switch.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "com.ixririx.ipjh.refresh_calendar":
                    pendingView.setVisibility(View.GONE);
                    approveView.setVisibility(View.GONE);
                    selectionMode = 1;
                    approvedCounts = new ArrayList<>();
                    approvedDates = new ArrayList<>();
                    approvedMaxSlots = new ArrayList<>();
                    loadCalendarData(showProgress);
                    // This redraw runs at once with the emptied approved lists; the grid is drawn
                    // again when the chain's last step completes.
                    refreshCalendarView();
                    break;
            }
        }
    };

    /**
     * The filter matches only the calendar refresh action, so the receiver's switch never sees any
     * other action.
     */
    private static IntentFilter createRefreshFilter() {
        IntentFilter f = new IntentFilter();
        f.addAction("com.ixririx.ipjh.refresh_calendar");
        return f;
    }

    /**
     * Must run after currentCalendar is set: creating the adapter moves that calendar to day 1 and
     * builds the first grid. The approved lists are created here because GetKcCalendarTask appends
     * to them and would fail on null lists.
     */
    private void initViews(View view) {
        calendarAdapter = new KcCalendarAdapter(getActivity(), currentCalendar, this);
        previousMonthLayout = view.findViewById(R.id.previousMonth);
        nextMonthLayout = view.findViewById(R.id.nextMonth);
        monthTitle = view.findViewById(R.id.monthTitle);
        approveStatusText = view.findViewById(R.id.tv_status_approve);
        approveFullText = view.findViewById(R.id.tv_approve_full);
        pendingStatusText = view.findViewById(R.id.tv_status_pending);
        approveView = view.findViewById(R.id.approve_view);
        pendingView = view.findViewById(R.id.pending_view);
        calendarGrid = view.findViewById(R.id.gridview_calendar);
        walkInBookButton = view.findViewById(R.id.walkInBookBtn);
        monthTitle.setText(android.text.format.DateFormat.format("MMMM yyyy", currentCalendar));

        if(enableBooking.equals("N")){
            walkInBookButton.setVisibility(View.GONE);
        }
        if (!bookingEnabled) {
            walkInBookButton.setEnabled(false);
            walkInBookButton.setAlpha(0.8f);
        }
        approvedCounts = new ArrayList<>();
        approvedMaxSlots = new ArrayList<>();
        approvedDates = new ArrayList<>();
        calendarDates = new ArrayList<>();
    }

    /**
     * First step of the chain. Calendar.MONTH is zero based, so March (2) is sent as "3". When the
     * network or device check fails, the dialog is dismissed, a message is shown and no later step
     * runs; a NullPointerException anywhere in the block is only logged.
     */
    private void loadCalendarData(Boolean showProgress) {
        try {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isDeviceCompatible()) {
                    int year = currentCalendar.get(Calendar.YEAR);
                    int month = currentCalendar.get(Calendar.MONTH);
                    String yearText = String.valueOf(year);
                    String monthText = String.valueOf(month + 1);
                    new GetKcCalendarTask(calendarAction, token, yearText, monthText, showProgress).execute();
                    CommonUtilities.pendingLogout = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the chain; only the year is set here, while sMonth left over from earlier steps
     * remains in the shared parameters.
     */
    private void loadNonWorkingDays() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                String yearText = String.valueOf(currentCalendar.get(Calendar.YEAR));
                new GetNonWorkingTask(workingDayAction, token, yearText).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Middle step, started from GetKcCalendarTask.onPostExecute; sends the year and the one-based
     * month like the first step.
     */
    private void loadPublicHolidays() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                int year = currentCalendar.get(Calendar.YEAR);
                int month = currentCalendar.get(Calendar.MONTH);
                String yearText = String.valueOf(year);
                String monthText = String.valueOf(month + 1);
                new GetPublicHolidayTask(publicHolidayAction, token, yearText, monthText).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Starts the first load with a progress dialog before wiring the listeners; the dialog stays
     * up until a later step dismisses it.
     */
    private void setupListeners() {
        loadCalendarData(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;

        // tighter row spacing on low-density screens
        if (densityDpi <= 265) {
            calendarGrid.setVerticalSpacing(85);
        }

        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionFlag = false;
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // With more than two back stack entries, popping to entry 1 without the inclusive flag
        // keeps entries 0 and 1, and the second pop removes entry 1. For example, four entries 0
        // to 3 end with only entry 0; with two or fewer entries only the single pop runs.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionFlag = false;
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 2) {
                    fm.popBackStack(fm.getBackStackEntryAt(1).getId(), 0);
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Only enabled cells reach this listener, because isEnabled returns false for past dates
        // and for days outside the shown month.
        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the adapter's static days list, which holds one yyyy-MM-dd
                // string per cell in grid order.
                String onDate = KcCalendarAdapter.days.get(position);
                selectedView = view;
                onDateSelected(onDate);

                // selectionMode must be 0 before selectDay repaints the previously selected cell:
                // if that cell is today and the mode were still 1, updateDayView would call
                // onDateSelected for today and overwrite the panels for the tapped date.
                selectionMode = 0;
                ((KcCalendarAdapter) parent.getAdapter()).selectDay(view, onDate);
            }
        });

        // The month is changed first, since loadCalendarData reads the year and month from
        // currentCalendar and refreshCalendarView rebuilds the grid from the same object.
        previousMonthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionFlag = false;
                moveToPreviousMonth();
                selectionMode = 1;
                loadCalendarData(true);
                refreshCalendarView();
            }
        });

        nextMonthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionFlag = false;
                moveToNextMonth();
                selectionMode = 1;
                loadCalendarData(true);
                refreshCalendarView();
            }
        });

        // The pending screen is added on top of this one, which is only hidden, so its state
        // survives until the back stack returns to it.
        pendingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment = new KeyCollectionPendingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .add(R.id.frame_container, currentFragment)
                        .hide(KeyCollectionCalendarFragment.this)
                        .addToBackStack("KeyCollectionCalendarFragment")
                        .commit();
            }
        });

        approveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment = new KeyCollectionApproveFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                // selectedDate is the date stored by selectDay, which may still be null if no cell
                // has been tapped.
                bundle.putString("bundle_date", selectedDate);
                currentFragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .add(R.id.frame_container, currentFragment)
                        .hide(KeyCollectionCalendarFragment.this)
                        .addToBackStack("KeyCollectionCalendarFragment")
                        .commit();
            }
        });

        walkInBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment = new KeyCollectionBookFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                // clickedDate also covers today's automatic selection, because onDateSelected runs
                // for today during drawing while selectionMode is 1.
                bundle.putString("bundle_date", clickedDate);
                bundle.putString("advanceBookingDay", advanceBookingDay);
                currentFragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .add(R.id.frame_container, currentFragment)
                        .hide(KeyCollectionCalendarFragment.this)
                        .addToBackStack("KeyCollectionCalendarFragment")
                        .commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireLogin runs before the user details are read, and the token read here is sent with
        // every request in the chain.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        try {
            // From Android 13 (TIRAMISU) a runtime receiver must be registered with an explicit
            // exported flag, which ContextCompat passes; older versions register on the activity
            // directly. Any exception is only logged, so the fragment still opens without the
            // receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(getContext(), refreshReceiver, createRefreshFilter(), ContextCompat.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without arguments the empty-string defaults for enableBooking and advanceBookingDay stay
        // in place.
        Bundle bundle = getArguments();
        if (bundle != null) {
            enableBooking = bundle.getString("enableBooking");
            advanceBookingDay = bundle.getString("advanceBookingDay");
        }
        // The permission is read only once menu availability has loaded and the role map has
        // entries; otherwise bookingEnabled keeps its default of true.
        if (CommonUtilities.isMenuAvailabilityLoaded && !CommonUtilities.systemRoleManagers.isEmpty()){
            bookingEnabled = CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").isAllowed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_key_collection_calendar, container, false);

        View toolbar = rootView.findViewById(R.id.common_toolbar);
        backButton = toolbar.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.ic_previous_btn1);
        iconButton = toolbar.findViewById(R.id.toolbar_icon);
        iconButton.setBackgroundResource(R.drawable.ic_btn_cross_red);
        iconButton.setVisibility(View.VISIBLE);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(getActivity().getString(R.string.txt_key_collection));
        // currentCalendar starts at the current moment; initViews then moves it to day 1 of this
        // month through the adapter.
        currentCalendar = Calendar.getInstance();
        baseCalendar = (Calendar) currentCalendar.clone();

        // initViews must come before setupListeners, which uses the views and adapter it creates
        // and starts the first data load.
        initViews(rootView);

        setupListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the fragment.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Fills the approved panel and sets the booking button for one date. Every index whose date
     * matches rewrites the panel, so if a date was appended twice the last entry wins.
     */
    public void onDateSelected(String date) {
        clickedDate = date;
        Log.d("KeyCollectionCalendarFragment", "onItemClick: " + clickedDate);
        String totalCount = getActivity().getResources().getString(R.string.txt_approved_appointment);
        if (approvedDates != null) {
            if (approvedDates.contains(clickedDate)) {
                if (approvedDates != null) {
                    for (int i = 0; i < approvedDates.size(); i++) {
                        if (clickedDate.equals(approvedDates.get(i))) {
                            String statusCount = approvedCounts.get(i);
                            // When the approved count equals the slot limit, compared as text
                            // ignoring case, the count is replaced by the upper-cased "full"
                            // string; for example count "5" with maximumSlot "5".
                            if (statusCount.equalsIgnoreCase(approvedMaxSlots.get(i))) {
                                statusCount = getActivity().getResources().getString(R.string.txt_action_full).toUpperCase();
                            }
                            totalCount = totalCount.replace("[count]", statusCount);
                            approveStatusText.setText(totalCount);
                            approveView.setVisibility(View.GONE);
                            approveView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else {
                // Here the placeholder with its parentheses, "([count])", is removed, whereas the
                // approved branch replaces only "[count]" and keeps the parentheses around the
                // number.
                totalCount = totalCount.replace("([count])", "");
                approveStatusText.setText(totalCount);
                approveView.setVisibility(View.GONE);
            }
        }

        //validate isBefore and adjust booking and view status valid button
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Today is formatted and parsed back so both dates sit at midnight and compare by day
        // only; today is not before itself, so booking stays open for today. If date fails to
        // parse, bookingDate stays null and the date is treated as not past.
        String currentDate = simpleDateFormat.format(Calendar.getInstance().getTime());

        Date bookingDate = null, currDate = null;
        try {
            currDate = simpleDateFormat.parse(currentDate);
            bookingDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if ((bookingDate != null && bookingDate.before(currDate)) || enableBooking.equals("N")) {
            walkInBookButton.setVisibility(View.GONE);

        } else {
            walkInBookButton.setVisibility(View.GONE);
            walkInBookButton.setVisibility(View.VISIBLE);
            if (!bookingEnabled) {
                walkInBookButton.setEnabled(false);
                walkInBookButton.setAlpha(0.8f);
            }
        }
    }

    /**
     * Must run after the month changes, because buildCalendarDays reads the adapter's month, which
     * is the same object as currentCalendar.
     */
    public void refreshCalendarView() {
        calendarAdapter.buildCalendarDays();
        calendarAdapter.notifyDataSetChanged();
        handler = new Handler();
        handler.post(emptyRunnable);
        monthTitle.setText(android.text.format.DateFormat.format("MMMM yyyy", currentCalendar));
    }

    public Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };


    /**
     * Static class that still reaches into fragment state: it reads the fragment's static
     * approved, holiday and non-working lists and writes fragment.selectionMode and the fragment's
     * static selectedDate. days and nonWorkingDates are static too, so creating a new adapter
     * clears them for any existing one.
     */
    public static class KcCalendarAdapter extends BaseAdapter {
        public static List<String> days;
        /**
         * Scratch copy of month that getPreviousMonthLastDay moves back one month;
         * buildCalendarDays then clones it to start the grid.
         */
        public GregorianCalendar monthCalendar;
        /**
         * Walks forward one day per cell from the first cell shown in the grid.
         */
        public GregorianCalendar gridCalendar;
        /**
         * Grid dates falling on a weekday listed in nonWorkingDays; updateDayView paints their
         * numbers red.
         */
        public static List<String> nonWorkingDates;
        KeyCollectionCalendarFragment fragment;
        private Context context;
        /**
         * Cloned before month is moved to day 1, so it still holds the creation moment and gives
         * todayString.
         */
        private GregorianCalendar originalMonth;
        private ArrayList<String> dateCache;
        private Calendar month;
        java.text.DateFormat dateFormat;
        String todayString;
        /**
         * Grid geometry recomputed on every build: week rows, length of the previous month,
         * weekday of the 1st, cell total and the previous-month day before the first cell.
         */
        int maxWeeks, previousMonthDays, firstDayOfWeek, cellCount, gridStartDay;
        String cellDate;
        private String selectedDate;
        private View selectedView;

        /**
         * month is the fragment's currentCalendar, not a copy; setting its day to 1 here changes
         * the fragment's calendar too.
         */
        public KcCalendarAdapter(Context context, Calendar month, KeyCollectionCalendarFragment fragment) {
            super();
            days = new ArrayList<>();
            nonWorkingDates = new ArrayList<>();
            this.fragment = fragment;
            this.month = month;
            this.originalMonth = (GregorianCalendar) month.clone();
            this.context = context;
            this.month.set(Calendar.DAY_OF_MONTH, 1);
            this.dateCache = new ArrayList<String>();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            todayString = dateFormat.format(originalMonth.getTime());
            buildCalendarDays();
        }

        /**
         * Restyles one cell for its date. Past dates are blanked and disabled; other dates are
         * marked as today, approved or holiday, and non-working dates get red text on top. It is
         * used by getView and by selectDay to restore the previously selected cell.
         */
        private void updateDayView(View dayView, String date) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String currentDate = simpleDateFormat.format(Calendar.getInstance().getTime());
            Date bookingDate = null, currDate = null;
            try {
                currDate = simpleDateFormat.parse(currentDate);
                bookingDate = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (bookingDate != null && bookingDate.before(currDate)){
                if (dayView instanceof TextView) {
                    ((TextView) dayView).setTextColor(Color.TRANSPARENT);
                }
                dayView.setBackgroundColor(Color.TRANSPARENT);
                dayView.setClickable(false);
                dayView.setFocusable(false);
                dayView.setEnabled(false);
            } else {
                // todayString is fixed when the adapter is built, so after midnight the today
                // marker stays on the old date until a new adapter is created.
                if ((date.equals(todayString)) ||
                        (approvedDates.contains(date)) ||
                        (publicHolidays.contains(date))) {
                    if ((date.equals(todayString))) {
                        if ((approvedDates.contains(date))) {
                            dayView.findViewById(R.id.tv_underlined).setBackgroundColor(context.getResources().getColor(R.color.white));
                            dayView.findViewById(R.id.tv_underlined).setVisibility(View.VISIBLE);
                        }
                        ((TextView) dayView.findViewById(R.id.date)).setTextColor(Color.WHITE);
                        dayView.setBackgroundResource(R.drawable.calendar_today_background);
                        // While selectionMode is 1, drawing today's cell also selects it, so the
                        // panels and booking button show today's state without a tap; assigning 1
                        // again leaves the mode unchanged.
                        if (fragment.selectionMode == 1) {
                            fragment.onDateSelected(date);
                            fragment.selectionMode = 1;
                        }
                    }
                    if ((approvedDates.contains(date)) && !(date.equals(todayString))) {
                        dayView.setBackgroundResource(R.drawable.calendar_normal_background);
                        dayView.findViewById(R.id.tv_underlined).setVisibility(View.VISIBLE);
                    }
                    // The holiday background is applied last, so it replaces the today and
                    // approved backgrounds when a date is in more than one group.
                    if ((publicHolidays.contains(date))) {
                        dayView.setBackgroundResource(R.drawable.calendar_holiday_background);
                    }
                } else {
                    dayView.setBackgroundResource(R.drawable.calendar_normal_background);
                }

                if ((nonWorkingDates.contains(date))) {
                    ((TextView) dayView.findViewById(R.id.date)).setTextColor(Color.RED);
                }
            }
        }


        /**
         * Returns the number of days in the month before month and leaves monthCalendar set to
         * that month. For March 2024 it moves to February 2024 and returns 29; January takes the
         * first branch and moves to December of the previous year. Because the day is 1,
         * subtracting a month never overflows.
         */
        private int getPreviousMonthLastDay() {
            if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
                monthCalendar.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
            } else {
                monthCalendar.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
            }
            return monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public String getItem(int position) {
            return days.get(position);
        }

        /**
         * Rebuilds days, one yyyy-MM-dd string per cell, and nonWorkingDates from month and
         * nonWorkingDays, so it must be called again after either changes.
         */
        public void buildCalendarDays() {
            dateCache.clear();
            days.clear();
            nonWorkingDates.clear();

            monthCalendar = (GregorianCalendar) month.clone();
            // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives how many leading cells belong
            // to the previous month when columns start on Sunday.
            firstDayOfWeek = month.get(Calendar.DAY_OF_WEEK);
            // The row count comes from the calendar's week numbering, which depends on the
            // locale's first day of the week.
            maxWeeks = month.getActualMaximum(Calendar.WEEK_OF_MONTH);
            cellCount = maxWeeks * 7;
            previousMonthDays = getPreviousMonthLastDay();
            // Worked example for March 2024: the 1st is a Friday (6), February has 29 days, so
            // gridStartDay is 29 - 5 = 24 and the grid starts on Sunday 25 February. In the US
            // week numbering March spans 6 weeks, giving 42 cells.
            gridStartDay = previousMonthDays - (firstDayOfWeek - 1);

            gridCalendar = (GregorianCalendar) monthCalendar.clone();
            // When the 1st is a Sunday, gridStartDay equals the previous month's length and day
            // length + 1 rolls over to the 1st of the shown month, so no leading cells appear.
            gridCalendar.set(Calendar.DAY_OF_MONTH, (gridStartDay + 1));

            for (int i = 0; i < cellCount; i++) {
                // This local list shadows the static days field, which is why the new cell is
                // added through KcCalendarAdapter.days below.
                List<String> days = nonWorkingDays;
                cellDate = dateFormat.format(gridCalendar.getTime());
                // Each weekday code is checked against the cell's weekday; codes other than MON to
                // SUN match nothing, and a repeated code adds the date twice, which does not
                // affect the contains checks.
                for (int j = 0; j < days.size(); j++) {
                    if (days.get(j).equals("MON")) {
                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                            nonWorkingDates.add(cellDate);
                        }
                    } else if (days.get(j).equals("TUE")) {
                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                            nonWorkingDates.add(cellDate);
                        }
                    } else if (days.get(j).equals("WED")) {
                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                            nonWorkingDates.add(cellDate);
                        }
                    } else if (days.get(j).equals("THU")) {
                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                            nonWorkingDates.add(cellDate);
                        }
                    } else if (days.get(j).equals("FRI")) {
                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                            nonWorkingDates.add(cellDate);
                        }
                    } else if (days.get(j).equals("SAT")) {
                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            nonWorkingDates.add(cellDate);
                        }
                    } else if (days.get(j).equals("SUN")) {
                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            nonWorkingDates.add(cellDate);
                        }
                    }
                }
                gridCalendar.add(Calendar.DATE, 1);
                KcCalendarAdapter.days.add(cellDate);
            }
        }


        /**
         * Repaints the previously selected cell through updateDayView before painting the new one,
         * and records the date both here and in the fragment's static selectedDate for the
         * approved screen.
         */
        public View selectDay(View view, String date) {
            if ((approvedDates.contains(date))) {
                // selectionFlag is only ever set to true here; the fragment resets it to false on
                // navigation.
                selectionFlag = true;
            }
            if (selectedView != null) {
                updateDayView(selectedView, selectedDate);
            }

            selectedView = view;
            selectedDate = date;
            KeyCollectionCalendarFragment.selectedDate = date;
            view.setBackgroundResource(R.drawable.calendar_selected_background);
            return view;
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Cells outside the shown month are made invisible and non-interactive; cells in it are
         * coloured for past or future and then passed to updateDayView for the remaining styling.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View vv = view;
            if (vv == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    vv = inflater.inflate(R.layout.vp_calendar_item, null);
                }
            }
            final String dayString = getItem(position);
            final TextView day = vv.findViewById(R.id.date);
            // Recycled views keep the underline from their previous date, so it is hidden first
            // and shown again only by updateDayView.
            vv.findViewById(R.id.tv_underlined).setVisibility(View.GONE);
            final String dString[] = dayString.split("-");
            String tempDay, tempMonth;
            // Leading zeros are stripped so "03" becomes "3", which parses to the same month
            // number as Calendar.MONTH + 1 and is shown as the day label.
            tempMonth = dString[1].replaceFirst("^0*", "");
            tempDay = dString[2].replaceFirst("^0*", "");
            if (month.get(Calendar.MONTH) + 1 != Integer.parseInt(tempMonth)) {
                day.setTextColor(Color.TRANSPARENT);
                vv.setBackgroundColor(Color.TRANSPARENT);
                day.setClickable(false);
                day.setFocusable(false);
                day.setEnabled(false);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                String currentDate = simpleDateFormat.format(Calendar.getInstance().getTime());
                Date bookingDate = null, currDate = null;
                try {
                    currDate = simpleDateFormat.parse(currentDate);
                    bookingDate = simpleDateFormat.parse(dayString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (bookingDate != null && bookingDate.before(currDate)) {
                    day.setTextColor(Color.GRAY);
                    vv.setBackgroundColor(Color.TRANSPARENT);
                    day.setClickable(false);
                    day.setFocusable(false);
                    day.setEnabled(false);
                } else {
                    day.setTextColor(Color.BLACK);
                }
                updateDayView(vv, dayString);
            }
            day.setText(tempDay);
            String tempMonths = month.get(Calendar.MONTH) + 1 + "";
            int size = tempMonths.length();
            return vv;
        }

        /**
         * The grid asks this for every position because areAllItemsEnabled returns false. Past
         * dates and days outside the shown month return false, so onItemClick never fires for
         * them.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean flag = false;

            String date = getItem(position);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String currentDate = simpleDateFormat.format(Calendar.getInstance().getTime());
            Date bookingDate = null, currDate = null;
            try {
                currDate = simpleDateFormat.parse(currentDate);
                bookingDate = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (bookingDate != null && bookingDate.before(currDate)) {
                return false;
            }

            String[] day = date.split("-");
            String strMonth = day[1].replaceFirst("^0*", "");
            if (month.get(Calendar.MONTH) + 1 == Integer.parseInt(strMonth)) {
                return true;

            }
            return flag;
        }
    }

    /**
     * December is detected by comparing with the maximum month value, 11, and moves to January of
     * the next year; for example December 2024 becomes 1 January 2025. Other months just add one,
     * which cannot overflow because the day is 1.
     */
    protected void moveToNextMonth() {
        walkInBookButton.setVisibility(View.GONE);
        approveView.setVisibility(View.GONE);
        pendingView.setVisibility(View.GONE);

        if (currentCalendar.get(Calendar.MONTH) == currentCalendar.getActualMaximum(Calendar.MONTH)) {
            currentCalendar.set((currentCalendar.get(Calendar.YEAR) + 1), currentCalendar.getActualMinimum(Calendar.MONTH), 1);
        } else {
            currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * Mirror of moveToNextMonth: January moves to December of the previous year on day 1, other
     * months step back one.
     */
    protected void moveToPreviousMonth() {
        walkInBookButton.setVisibility(View.GONE);
        approveView.setVisibility(View.GONE);
        pendingView.setVisibility(View.GONE);

        if (currentCalendar.get(Calendar.MONTH) == currentCalendar.getActualMinimum(Calendar.MONTH)) {
            currentCalendar.set((currentCalendar.get(Calendar.YEAR) - 1), currentCalendar.getActualMaximum(Calendar.MONTH), 1);
        } else {
            currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) - 1);
        }
    }

    /**
     * First step of the chain: loads the approved dates with their counts and slot limits plus the
     * pending count for the shown month. The progress dialog it may open stays up until the last
     * step or a failed step dismisses it.
     */
    private class GetKcCalendarTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String year;
        private final String month;
        private final boolean showProgress;
        WebService webService = new WebService();

        GetKcCalendarTask(String action, String token, String year, String month, Boolean showProgress) {
            this.action = action;
            this.token = token;
            this.year = year;
            this.month = month;
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Written on the background thread into the shared requestParams, which later steps
            // reuse.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sYear", year);
            requestParams.put("sMonth", month);

            responseMap = webService.invokeProjectService(requestParams);

            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            if (requestSuccess) {

                if (action.equals(calendarAction)) {
                    try {
                        // APPROVED is read as a string and parsed again as an array. The entries
                        // are appended without clearing, so clearing the approved lists is left to
                        // initViews and the refresh receiver.
                        calendarData = new JSONObject(Objects.requireNonNull(responseMap.get("data")).toString());
                        String approveObject = calendarData.getString("APPROVED");
                        pendingCount = calendarData.getString("PENDING");

                        JSONArray jsonArray = new JSONArray(approveObject);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            itemDate = jsonObject.getString("date");
                            maximumSlot = jsonObject.getString("maximumSlot");
                            itemCount = jsonObject.getString("count");
                            isFull = jsonObject.getString("isFull");

                            approvedDates.add(itemDate);
                            approvedCounts.add(itemCount);
                            approvedMaxSlots.add(maximumSlot);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                Log.e("KeyCollectionCalendarFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isAdded() guards against updating a fragment that is no longer added when the network call
            // returns late.
            if (isAdded()) {
                // A successful response starts the holiday step; a failed one only dismisses the
                // dialog and ends the chain.
                if (requestSuccess) {
                    try {
                        if (getActivity() != null) {
                            loadPublicHolidays();
                        }

                    } catch (Exception ex) {
                        Log.e("KeyCollectionCalendarFragment", "onPostExecute Error:" + ex.getMessage());
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(showProgress){
                Log.d("KeyCollectionCalendarFragment", "show progress true");
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }
    }

    /**
     * Last step of the chain: loads the company's weekly open flags for the year and keeps the
     * weekday codes marked "N". Its completion is the only place the adapter is attached to the
     * grid.
     */
    private class GetNonWorkingTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String year;
        WebService webService = new WebService();

        GetNonWorkingTask(String action, String token, String year) {
            this.action = action;
            this.token = token;
            this.year = year;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sYear", year);

            responseMap = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            if (requestSuccess) {

                if (action.equals(workingDayAction)) {
                    try {
                        // Entries are appended to the static nonWorkingDays list without clearing
                        // it first.
                        holidayData = new JSONArray(Objects.requireNonNull(responseMap.get("data")).toString());
                        for (int i = 0; i < holidayData.length(); i++) {
                            JSONObject jsonObject = holidayData.getJSONObject(i);

                            String openDay = jsonObject.getString("day");
                            String openFlag = jsonObject.getString("open");

                            if (openFlag.equals("N")) {
                                nonWorkingDays.add(openDay);
                            }

                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                Log.e("KeyCollectionCalendarFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                // The dialog is dismissed as soon as this step returns, whether the request
                // succeeded or not.
                CommonUtilities.dismissProgressDialog();
                // A "NO_WORKING_DAY" error is treated like success, so the calendar is still drawn
                // when the company has no working day data.
                if (requestSuccess || responseMap.get("error").equals("NO_WORKING_DAY")) {
                    try {
                        if (getActivity() != null) {
                            calendarGrid.setAdapter(calendarAdapter);
                            handler = new Handler();
                            handler.post(emptyRunnable);
                            // A null pendingCount leaves the pending panel as it was; an empty
                            // string, "null" or "0" hides it, and any other value is shown in
                            // place of "[count]".
                            if (pendingCount!=null){
                                if (!TextUtils.isEmpty(pendingCount) && !pendingCount.equals("null") && !pendingCount.equals("0")){
                                    pendingView.setVisibility(View.VISIBLE);
                                    String pendingStatusTextString = getActivity().getResources().getString(R.string.txt_pending_approved_count);
                                    pendingStatusText.setText(pendingStatusTextString.replace("[count]", pendingCount));
                                }else{
                                    pendingView.setVisibility(View.GONE);
                                }
                            }
                            // The rebuild runs after the holiday and non-working lists are filled,
                            // so holiday backgrounds and red non-working dates appear in this
                            // redraw.
                            refreshCalendarView();
                        }

                    } catch (Exception ex) {
                        Log.e("KeyCollectionCalendarFragment", "onPostExecute Error:" + ex.getMessage());
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Middle step of the chain. It gathers holiday dates only and ignores the names. Success, or
     * the "NO_PUBLIC_HOLIDAY" error, moves on to the working days; any other failure closes the
     * dialog and ends the chain.
     */
    private class GetPublicHolidayTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String year;
        private final String month;
        WebService webService = new WebService();

        GetPublicHolidayTask(String action, String token, String year, String month) {
            this.action = action;
            this.token = token;
            this.year = year;
            this.month = month;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sYear", year);
            requestParams.put("sMonth", month);

            responseMap = webService.invokeProjectService(requestParams);
            Log.d("KeyCollectionCalendarFragment", "getHolidayError: " + responseMap.get("error"));
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            if (requestSuccess) {

                if (action.equals(publicHolidayAction)) {
                    try {
                        holidayData = new JSONArray(responseMap.get("data").toString());
                        for (int i = 0; i < holidayData.length(); i++) {
                            JSONObject jsonObject = holidayData.getJSONObject(i);

                            String holidayName = jsonObject.getString("name");
                            String holidayDate = jsonObject.getString("date");
                            // Holiday dates are appended to the static publicHolidays list without
                            // clearing it first.
                            publicHolidays.add(holidayDate);

                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                Log.e("KeyCollectionCalendarFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                // Comparing from the constant side keeps a missing error value from throwing here.
                if (requestSuccess || "NO_PUBLIC_HOLIDAY".equals(responseMap.get("error"))) {
                    try {
                        if (getActivity() != null) {
                            loadNonWorkingDays();
                        }

                    } catch (Exception ex) {
                        Log.e("KeyCollectionCalendarFragment", "onPostExecute Error:" + ex.getMessage());
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
