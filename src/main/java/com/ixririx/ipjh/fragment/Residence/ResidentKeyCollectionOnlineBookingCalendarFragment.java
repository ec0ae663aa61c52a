/*
 * Shows a month calendar on which a resident picks a key-collection day, then opens a time-slot
 * list for that day in a child container. On creation the fragment reads the session token and an
 * advance-booking day count from its arguments. It then chains two background requests: first the
 * company's closed weekdays, then, on the first load only, that month's public holidays. When
 * holidays arrive, refreshCalendar sets the earliest selectable date from the advance count and
 * the closed weekdays, disables the holiday dates and redraws. Each month change fetches that
 * month's holidays again, while closed weekdays are fetched only when the view is created. One
 * shared progress dialog spans the chained requests, and isFirstLoad decides which task shows it.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralmetec.materialcalendarview.view.CalendarView;
import com.ixririx.ipjh.R;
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

public class ResidentKeyCollectionOnlineBookingCalendarFragment extends Fragment {

    private CalendarView calendarView;
    private ImageButton backButton;
    private TextView titleView;
    private String token;
    /**
     * Number of open days, counted from today, that block booking; 0 lets today be chosen, and a
     * negative value makes refreshCalendar leave the calendar untouched.
     */
    private int advanceBookingDays = 0;
    /**
     * Last blocked day, stored at 23:59 and passed to setMinDate; onDateSelected compares taps
     * against its day, month and year.
     */
    private Date minDate = new Date();
    /**
     * Parses the server's holiday dates; Locale.US keeps digit parsing independent of the device
     * locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private ProgressDialog progressDialog;
    /**
     * Stays true until the first holiday response succeeds. While true, the weekday task chains
     * the holiday fetch, and the holiday task skips showing the dialog that is already up.
     */
    private boolean isFirstLoad = true;

    /**
     * Calendar.DAY_OF_WEEK numbers (1 Sunday to 7 Saturday) of closed weekdays; appended without
     * clearing, so repeats can occur, which contains() tolerates.
     */
    private ArrayList<Integer> nonWorkingDays = new ArrayList<>();
    /**
     * Holiday dates from every month fetched so far; the list only grows, so a revisited month
     * keeps its dates disabled.
     */
    private ArrayList<Date> disabledDates = new ArrayList<>();

    /**
     * Walks forward from today, counting only open weekdays until advanceBookingDays are counted,
     * and leaves minDate on the last counted day. Example: count 2, today Friday, Saturday and
     * Sunday closed: Friday counts (1 left), the weekend is skipped, Monday counts (0 left), so
     * minDate is Monday 23:59.
     */
    private void disableNonBookableDates(Calendar cal) {
        int currentAdvanceBookingDay = advanceBookingDays;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        // Each counted day carries 23:59, the same time of day refreshCalendar uses for its
        // minimum.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);

        // Closed weekdays are stepped over without decrementing, so the loop runs until enough
        // open days are found.
        while (currentAdvanceBookingDay > 0) {

            Log.e("DayOfWeek", Integer.toString(calendar.get(Calendar.DAY_OF_WEEK)));
            calendarView.setCurrentDayTextColor((R.color.grey_dark));

            if (!nonWorkingDays.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                calendarView.setMinDate(calendar.getTime());
                minDate = calendar.getTime();
                Log.d("Disabled Date", Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
                currentAdvanceBookingDay = currentAdvanceBookingDay - 1;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (!disabledDates.isEmpty())
            calendarView.setDisabledDates(disabledDates);

        // A null cal (first load) shows the current month; otherwise the month whose holidays were
        // just fetched stays on screen.
        if (cal == null) {
            calendarView.update(Calendar.getInstance(Locale.getDefault()));
        } else {
            calendarView.update(cal);
        }
    }

    private void bindViews(View view) {
        calendarView = view.findViewById(R.id.calendar_view);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        titleView = view.findViewById(R.id.toolbar_title);

        titleView.setText(getResources().getString(R.string.txt_add_booking));
    }

    /**
     * With an advance period set, a tap on the minDate day is refused, comparing only day, month
     * and year so time of day is ignored. Any other date becomes an unpadded "d-M-yyyy" argument
     * for the time-slot list.
     */
    private void onDateSelected(Date date) {
        Log.e("comparison", Boolean.toString(minDate.equals(date)));
        if (advanceBookingDays > 0 && minDate.getDate() == date.getDate() && minDate.getMonth() == date.getMonth() && minDate.getYear() == date.getYear()) {
            Toast.makeText(getContext(), "Not allowed due to advanced booking date", Toast.LENGTH_SHORT).show();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int date1 = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so adding one gives 1 to 12; day 5 in month index 2
            // yields "5-3-" followed by the year.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);

            String compName = Integer.toString(date1) + "-" + Integer.toString(month) + "-" + Integer.toString(year);
            Fragment timeSlotListFragment = new ResidentKeyCollectionTimeSlotListFragment();
            FragmentManager fm = getChildFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("date", compName);
            timeSlotListFragment.setArguments(bundle);

            // replace keeps a single time-slot list; a new selection swaps out the previous one.
            fm.beginTransaction().replace(R.id.time_slot_list_fragment_container, timeSlotListFragment).commit();
        }
    }

    /**
     * Takes a zero-based month and sends it one-based. It runs only while attached to an activity.
     * If the network or device check fails, it dismisses the shared dialog and shows a message
     * instead of starting the task.
     */
    private void fetchNonWorkingDays(int month, int year) {

        if (getActivity() != null) {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isDeviceCompatible()) {
                    String formattedMonth = String.valueOf(month + 1);
                    String formattedYear = String.valueOf(year);

                    new GetNonWorkingTask(token, formattedMonth, formattedYear).execute();

                    // The pending-logout flag is cleared once a request has been launched.
                    CommonUtilities.pendingLogout = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String messageTitle = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), messageTitle, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                String messageTitle = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), messageTitle, false);
            }
        }
    }

    /**
     * Makes the same checks as fetchNonWorkingDays. On failure it also dismisses this fragment's
     * own dialog, which may still be up from the weekday task. cal is forwarded so the redraw
     * stays on that month.
     */
    private void fetchPublicHolidays(int month, int year, Calendar cal) {

        if (getActivity() != null) {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isDeviceCompatible()) {
                    String formattedYear = String.valueOf(year);
                    String formattedMonth = String.valueOf(month + 1);
                    new GetPublicHolidayTask(token, formattedYear, formattedMonth, cal).execute();

                    CommonUtilities.pendingLogout = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    String messageTitle = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), messageTitle, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                String messageTitle = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), messageTitle, false);
            }
        }
    }

    private void setListeners() {
        calendarView.setOnDateClickListener(new CalendarView.OnDateClickListener() {
            @Override
            public void onDateClick(Date date) {
                onDateSelected(date);
            }
        });

        // Back pops the host activity's fragment back stack.
        backButton.setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());

        // On each month change, holidays for the shown month are fetched, and the Calendar is
        // passed on so refreshCalendar redraws that same month; closed weekdays are not refetched.
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(Date date) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                fetchPublicHolidays(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), calendar);
                Log.d(getClass().getSimpleName(), "MonthIndex:" + calendar.get(Calendar.MONTH));
            }
        });
    }

    /**
     * Sets the minimum date. A positive count delegates to disableNonBookableDates. Zero sets
     * yesterday 23:59, which keeps today selectable and turns off the minDate refusal in
     * onDateSelected.
     */
    private void refreshCalendar(Calendar cal) {

        if (advanceBookingDays > 0) {
            disableNonBookableDates(cal);
        } else if (advanceBookingDays == 0) {
            Calendar temp_calendar = Calendar.getInstance();
            temp_calendar.setTime(new Date());
            // If today is the 10th, the minimum becomes the 9th at 23:59.
            temp_calendar.add(Calendar.DATE, -1);
            temp_calendar.set(Calendar.HOUR_OF_DAY, 23);
            temp_calendar.set(Calendar.MINUTE, 59);

            calendarView.setMinDate(temp_calendar.getTime());
            if (!disabledDates.isEmpty())
                calendarView.setDisabledDates(disabledDates);
            minDate = temp_calendar.getTime();

            if (cal == null) {
                calendarView.update(Calendar.getInstance(Locale.getDefault()));
            } else {
                calendarView.update(cal);
            }
        }
    }

    // Loads the weekdays on which the company is closed
    private class GetNonWorkingTask extends AsyncTask<Void, Void, Void> {
        final String action = "getCompanyWorkingDay";
        final String token;
        /**
         * month is not sent in this request; it is kept only to chain the holiday fetch.
         */
        final String month;
        final String year;
        private RequestParams request;
        private boolean success;
        private HashMap<String, Object> response;
        WebService webService = new WebService();

        GetNonWorkingTask(String token, String month, String year) {
            this.token = token;
            this.month = month;
            this.year = year;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sYear", year);
            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    JSONArray dataArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        String dayString = dataObject.getString("day");
                        String openStatus = dataObject.getString("open");
                        if (openStatus.equals("N")) {
                            // The numbers match Calendar.SUNDAY through Calendar.SATURDAY, which
                            // disableNonBookableDates compares against DAY_OF_WEEK.
                            switch (dayString) {
                                case "SUN":
                                    nonWorkingDays.add(1);
                                    break;
                                case "MON":
                                    nonWorkingDays.add(2);
                                    break;
                                case "TUE":
                                    nonWorkingDays.add(3);
                                    break;
                                case "WED":
                                    nonWorkingDays.add(4);
                                    break;
                                case "THU":
                                    nonWorkingDays.add(5);
                                    break;
                                case "FRI":
                                    nonWorkingDays.add(6);
                                    break;
                                case "SAT":
                                    nonWorkingDays.add(7);
                                    break;
                                default:
                                    Log.d(getClass().getSimpleName(), "dayString Error!");
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Log.e(getClass().getSimpleName(), "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same dialog serves both tasks, so it is shown only when not already visible.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                // The custom layout is set after show() so it replaces the layout the dialog
                // installs when first shown.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A NO_WORKING_DAY error counts as a valid empty answer. The isAdded check skips all
            // work once the fragment is detached.
            if (isAdded() && (success || response.get("error").equals("NO_WORKING_DAY"))) {
                if (isFirstLoad) {
                    // Converts the month back to zero-based and leaves the dialog up for the
                    // holiday task to dismiss.
                    fetchPublicHolidays(Integer.parseInt(month) - 1, Integer.parseInt(year), null);
                } else {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            } else if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    // Loads the company's public holidays of one month
    private class GetPublicHolidayTask extends AsyncTask<Void, Void, Void> {
        final String action = "getCompanyPublicHoliday";
        final String token;
        final String year;
        final String month;
        private RequestParams request;
        private boolean success;
        private HashMap<String, Object> response;
        WebService webService = new WebService();
        /**
         * The month to redraw after loading; null on the first load, which means the current
         * month.
         */
        private Calendar calendar;

        GetPublicHolidayTask(String token, String year, String month, Calendar calendar) {
            this.token = token;
            this.year = year;
            this.month = month;
            this.calendar = calendar;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sYear", year);
            request.put("sMonth", month);
            response = webService.invokeProjectService(request);

            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    JSONArray dataArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        String holidayName = dataObject.getString("name");
                        String dateString = dataObject.getString("date");
                        disabledDates.add(dateFormat.parse(dateString));
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            } else
                Log.e(getClass().getSimpleName(), "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the first load the weekday task has already shown the dialog.
            if (!isFirstLoad) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    progressDialog.setContentView(R.layout.loading_indicator_view);
                }
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {

                // The dialog is dismissed before the result is checked, so a failed response does
                // not leave it up.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // NO_PUBLIC_HOLIDAY counts as success with no dates. Clearing isFirstLoad makes
                // later holiday fetches show their own dialog. A failed response leaves the
                // calendar unredrawn and isFirstLoad unchanged.
                if (success || response.get("error").equals("NO_PUBLIC_HOLIDAY")) {
                    if (isFirstLoad) {
                        isFirstLoad = false;
                    }
                    refreshCalendar(calendar);
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session's stored token authenticates both background requests.
        SessionManager sessionManager = new SessionManager(getContext());
        sessionManager.requireLogin();

        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");

        // The dialog is created here so it exists before onCreateView starts the first fetch.
        initProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_resident_key_collection_online_booking_calendar, container, false);

        Bundle bundle = getArguments();
        if (bundle != null)
            advanceBookingDays = Integer.parseInt(bundle.getString("advanceBookingDay"));

        bindViews(view);
        // Views must be bound first, since the listeners are attached to them.
        setListeners();

        Calendar calendar = Calendar.getInstance();
        // Passes the zero-based month; fetchNonWorkingDays adds one before sending.
        fetchNonWorkingDays(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        return view;
    }

    /**
     * The dialog cannot be cancelled by the user, and its transparent window lets only
     * loading_indicator_view show.
     */
    public void initProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
