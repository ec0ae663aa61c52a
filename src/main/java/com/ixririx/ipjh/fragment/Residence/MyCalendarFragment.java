/*
 * Shows a month grid of the user's calendar events, fetching the event dates of the displayed
 * month from the project web service and redrawing the grid once they arrive. displayCalendar
 * holds the displayed month. The previous and next controls, and taps on days outside that month,
 * move it with previousMonth or nextMonth, and each move calls loadEventDates. loadEventDates
 * starts a GetEventDates task whose onPostExecute calls refreshCalendar. The event-type filter
 * chosen in one of two filter dialogs is kept in eventTypeFilter and sent with every later fetch.
 * Tapping a day, or pressing the visit, invite or facility buttons, adds another screen over this
 * fragment while it is hidden and puts it on the back stack; after a fetch a full-screen popup ad
 * may be started, depending on account settings and shared flags in CommonUtilities.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.MyCalendarAdapter;
import com.ixririx.ipjh.fragment.FacilityBookingFragment;
import com.ixririx.ipjh.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.ixririx.ipjh.utils.iAdWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import com.loopj.android.http.RequestParams;

public class MyCalendarFragment extends Fragment {

    /**
     * displayCalendar is the month on screen and is moved in place by nextMonth and previousMonth;
     * its year and month drive both the fetch in loadEventDates and the title text. todayCalendar
     * is a clone taken at view creation, so it keeps the starting date when displayCalendar moves.
     */
    public Calendar displayCalendar, todayCalendar;
    public MyCalendarAdapter calendarAdapter;
    public Handler handler;
    public ArrayList<String> dates;
    private View rootView;
    private Button visitButton, inviteButton, bookFacilityButton;
    private LinearLayout filterLayout;
    /**
     * Filled in onCreate from the session's user details and account settings. token goes into
     * every GetEventDates request, and token with cloudCompanyId goes into the popup ad service;
     * the three iadv values together decide whether CommonUtilities.isDebugMode is switched on.
     */
    private String token = "", userId = "", companyId = "", userType = "", cloudCompanyId = "", iadvEnable = "";
    private String iadvSuspended = "", iadvPopupFullscreen = "";
    /**
     * One RequestParams is kept for the fragment's life and refilled by each GetEventDates run;
     * each put replaces the previous value under the same key, so the five keys set there hold the
     * latest run's values.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Saved checkbox state for the full filter dialog, "Y" or "N" per box: index 0 is my visit, 1
     * is visitors, 2 is facility booking. All start as "Y", so the first dialog opens with every
     * type ticked.
     */
    private String[] filterStates = {"Y", "Y", "Y"};
    /**
     * The same kind of state for the dialog without booking, holding only my visit and visitors;
     * it is kept apart from filterStates so each dialog reopens with its own last choice.
     */
    private String[] filterStatesNoBooking = {"Y", "Y"};
    /**
     * Comma-joined event types built when OK is pressed in a filter dialog, e.g.
     * "MYVISIT,BOOKING"; loadEventDates reads it for every later fetch, including month changes.
     */
    private String eventTypeFilter = "";
    private String caller = "";
    private Boolean hasFacilities = false;

    /**
     * Static list; GetEventDates clears it and refills it with the event dates of the fetched
     * month.
     */
    public static ArrayList<String> eventDates = new ArrayList<String>();
    public static ArrayList<String> dateList = new ArrayList<String>();

    /**
     * Written from the background thread in GetEventDates.doInBackground with the outcome of the
     * latest call.
     */
    Boolean success;
    JSONArray eventsJson;
    HashMap<String, Object> response;
    private TextView titleView;
    /**
     * One dialog instance reused by every GetEventDates run: shown in onPreExecute and dismissed
     * in onPostExecute.
     */
    ProgressDialog progressDialog;

    //Account Setting
    private AccountSettingManager accountSettingManager;
    private SessionManager sessionManager;

    //filter
    private LinearLayout myVisitLayout, visitorsLayout, invitationLayout, facilityBookingLayout;
    private AlertDialog filterDialog;
    private Space bookFacilitySpace;

    // go to next month
    protected void nextMonth() {
        // Calendar.MONTH counts from 0, so this test catches the last month of the year (11,
        // December). There the date becomes day 1 of month 0 of the next year, e.g. 15 December
        // 2025 becomes 1 January 2026. Any other month goes through add, which keeps the day where
        // it exists and clamps it otherwise, e.g. 31 March becomes 30 April.
        if (displayCalendar.get(Calendar.MONTH) ==
                displayCalendar.getActualMaximum(Calendar.MONTH)) {
            displayCalendar.set((displayCalendar.get(Calendar.YEAR) + 1),
                    displayCalendar.getActualMinimum(Calendar.MONTH), 1);
        } else {
            displayCalendar.add(Calendar.MONTH, 1);

        }
    }

    // go to prev month
    protected void previousMonth() {

        // Mirror of nextMonth. In month 0 the date becomes day 1 of the last month of the previous
        // year, e.g. 20 January 2025 becomes 1 December 2024. Otherwise add(MONTH, -1) steps back
        // with the day clamped, e.g. 31 May becomes 30 April.
        if (displayCalendar.get(Calendar.MONTH) ==
                displayCalendar.getActualMinimum(Calendar.MONTH)) {
            displayCalendar.set(
                    (displayCalendar.get(Calendar.YEAR) - 1),
                    displayCalendar.getActualMaximum(Calendar.MONTH), 1);
        } else {
            displayCalendar.add(Calendar.MONTH, -1);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, because GetEventDates uses this dialog and the
        // first fetch already starts from onCreateView.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // The user details map supplies the token, ids and user type; userType is passed to
        // CommonUtilities.navigateHomeByRole at the start of each click handler below.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        cloudCompanyId = user.get("cloudcompanyid");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> resultMap = accountSettingManager.getAccountSettingsMap();
        Log.d("MyCalendarFragment","accsetting: " + resultMap);

        //Check whether the facilities module is enabled
        if (!CommonUtilities.moduleSettingManagers.isEmpty() && CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()) {
            // Decided once per fragment creation. hasFacilities then controls whether the booking
            // layout, button and spacer are shown, and which filter dialog the filter control
            // opens.
            hasFacilities = true;
        }

        iadvEnable = resultMap.get("iadv_enable");
        iadvSuspended = resultMap.get("iadv_suspended");
        iadvPopupFullscreen = resultMap.get("iadv_popup_fullscreen");
        //Display Ad
        if (iadvEnable.equalsIgnoreCase("Y") && iadvSuspended.equalsIgnoreCase("N")
                && iadvPopupFullscreen.equalsIgnoreCase("Y")) {
            // Set only when ads are enabled, not suspended and fullscreen popups are on; otherwise
            // the static field keeps whatever value it already had. onPostExecute in GetEventDates
            // reads it to decide whether to run the popup ad logic.
            CommonUtilities.isDebugMode = true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_calendar, container, false);

        TextView toolbar_title = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_my_calendar));
        // hide toolbar icon
        ImageButton toolbar_icon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        // hide back button
        ImageButton backbtn = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        backbtn.setVisibility(View.GONE);

        // Calendar current date
        displayCalendar = Calendar.getInstance();
        todayCalendar = (Calendar) displayCalendar.clone();

        dates = new ArrayList<String>();
        // The adapter is given displayCalendar; refreshCalendar later asks it to rebuild its days
        // after each fetch.
        calendarAdapter = new MyCalendarAdapter(getActivity(), displayCalendar);

        // This runs before handler and titleView are assigned. That works because onPostExecute,
        // which uses both through refreshCalendar, is delivered to the main thread and so can only
        // run after onCreateView returns.
        loadEventDates();

        // Initialize calendar view
        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        gridview.setAdapter(calendarAdapter);

        // Initialize handler and runnable
        handler = new Handler();
        // Posts the empty refreshTask; refreshCalendar posts it again after every fetch.
        handler.post(refreshTask);

        // The title shows the current month at once, e.g. "March 2025", and refreshCalendar resets
        // it after every fetch.
        titleView = (TextView) rootView.findViewById(R.id.title);
        /***************************************
         * Display current date
         ******************************************/
        titleView.setText(android.text.format.DateFormat.format(
                "MMMM yyyy", displayCalendar));

        /***************************************
         * Next and Previous button
         ******************************************/

        // Intialize the calender previous button
        RelativeLayout previous = (RelativeLayout) rootView.findViewById(
                R.id.previous);

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves back one month and refetches. The grid and title change only when that
                // fetch's onPostExecute calls refreshCalendar, so nothing redraws if
                // loadEventDates shows a connection message instead.
                previousMonth();
                loadEventDates();
            }
        });

        // Intialize the calendar next button
        RelativeLayout next = (RelativeLayout) rootView.findViewById(R.id.next);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the previous control, one month forward.
                nextMonth();
                loadEventDates();
            }
        });

        // On click on a calendar date
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v,
                                    int position, long id) {

                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                // The adapter's static dates list is read by grid position, and each entry is a
                // yyyy-MM-dd string. replaceFirst strips leading zeros, e.g. "2025-03-07" gives
                // year "2025" and month "3".
                String selectedGridDate = MyCalendarAdapter.dates.get(position);
                String year = selectedGridDate.split("-")[0].replaceFirst("^0*", "");
                String month = selectedGridDate.split("-")[1].replaceFirst("^0*", "");
                Integer.parseInt(selectedGridDate.split("-")[2].replaceFirst("^0*", ""));

                // Compare as yyyy * 100 + MM so that months across a year boundary order correctly
                Integer todayinYearMonth = displayCalendar.get(Calendar.YEAR) * 100
                        + displayCalendar.get(Calendar.MONTH) + 1;
                // Worked case: with January 2025 displayed, the displayed value is 202501. Tapping
                // a leading cell "2024-12-30" gives 202412, which is smaller, so the view moves
                // back to December 2024 and refetches. A cell in the displayed month gives an
                // equal value and leaves the month alone.
                Integer selectedDateinYearMonth = Integer.parseInt(year) * 100 + Integer.parseInt(month);

                if (selectedDateinYearMonth < todayinYearMonth) {
                    previousMonth();
                    loadEventDates();
                } else if (selectedDateinYearMonth > todayinYearMonth) {
                    nextMonth();
                    loadEventDates();
                }

                ((MyCalendarAdapter) parent.getAdapter()).selectCell(v, selectedGridDate);

                // The day name is the full weekday in the default locale, e.g. "Friday" for
                // 2025-03-07. If the string fails to parse, the stack trace is printed and an
                // empty day name is passed on.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date dt = null;

                String selectedDay = "";

                try {
                    dt = simpleDateFormat.parse(selectedGridDate);
                    selectedDay = new SimpleDateFormat("EEEE").format(dt); // get day of selected date
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Fragment fragment = new MyCalendarDetailsFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                // caller, selectedDate and selectedDay reach the details screen through its
                // arguments.
                bundle.putString("caller", caller);
                bundle.putString("selectedDate", selectedGridDate);
                bundle.putString("selectedDay", selectedDay);
                fragment.setArguments(bundle);

                // The details screen is added over this fragment, which is hidden rather than
                // replaced, so its view and state stay alive. Popping the "MyCalendarDetails" back
                // stack entry reverses the add and the hide and shows the calendar again.
                fragmentManager.beginTransaction().add(R.id.frame_container, fragment)
                        .hide(MyCalendarFragment.this)
                        .addToBackStack("MyCalendarDetails")
                        .commit();

            }
        });

        // Long press runs the same steps as a tap. The only difference is the arguments sent to
        // the details screen: they carry separateSlot false and no caller entry. Returning true
        // keeps the press from also counting as a tap.
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v,
                                           int position, long id) {

                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                String selectedGridDate = MyCalendarAdapter.dates.get(position);
                String year = selectedGridDate.split("-")[0].replaceFirst("^0*", "");
                String month = selectedGridDate.split("-")[1].replaceFirst("^0*", "");
                Integer.parseInt(selectedGridDate.split("-")[2].replaceFirst("^0*", ""));

                // Compare as yyyy * 100 + MM so that months across a year boundary order correctly
                Integer todayinYearMonth = displayCalendar.get(Calendar.YEAR) * 100
                        + displayCalendar.get(Calendar.MONTH) + 1;
                Integer selectedDateinYearMonth = Integer.parseInt(year) * 100 + Integer.parseInt(month);

                if (selectedDateinYearMonth < todayinYearMonth) {
                    previousMonth();
                    loadEventDates();
                } else if (selectedDateinYearMonth > todayinYearMonth) {
                    nextMonth();
                    loadEventDates();
                }

                ((MyCalendarAdapter) parent.getAdapter()).selectCell(v, selectedGridDate);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date dt = null;

                String selectedDay = "";

                try {
                    dt = simpleDateFormat.parse(selectedGridDate);
                    selectedDay = new SimpleDateFormat("EEEE").format(dt); // get day of selected date
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Fragment fragment = new MyCalendarDetailsFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("selectedDate", selectedGridDate);
                bundle.putString("selectedDay", selectedDay);
                bundle.putBoolean("separateSlot", false);
                fragment.setArguments(bundle);

                fragmentManager.beginTransaction().add(R.id.frame_container, fragment)
                        .hide(MyCalendarFragment.this)
                        .addToBackStack("MyCalendarDetails")
                        .commit();

                // Returning true consumes the long press.
                return true;
            }
        });

        myVisitLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_visit);
        visitorsLayout = (LinearLayout) rootView.findViewById(R.id.ll_visitors);
        invitationLayout = (LinearLayout) rootView.findViewById(R.id.ll_invitation);
        facilityBookingLayout = (LinearLayout) rootView.findViewById(R.id.ll_facility_booking);

        filterLayout = (LinearLayout) rootView.findViewById(R.id.ll_filter);
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With facilities on at creation, the full dialog opens when the module map is
                // empty or FACILITIES is enabled at click time. Otherwise, and whenever
                // hasFacilities is false, the dialog without the booking box opens.
                if (hasFacilities){
                    if (CommonUtilities.moduleSettingManagers.isEmpty() || CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()) {
                        showFilterDialog();
                    } else {
                        showFilterDialogNoBooking();
                    }
                }else{
                    showFilterDialogNoBooking();
                }

            }
        });


        visitButton = (Button) rootView.findViewById(R.id.btn_visit);
        visitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the neighbourhood search screen over the hidden calendar, passing this
                // fragment's name under FRAGMENT_FROM; back returns through the "MyCalendar"
                // entry.
                final String FRAGMENT_FROM = "MyCalendarFragment";

                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                Fragment fragment = new SearchNeighbourhoodFragmentNew();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", FRAGMENT_FROM);
                fragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().beginTransaction().hide(MyCalendarFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("MyCalendar")
                        .commit();
            }
        });

        inviteButton = (Button) rootView.findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final String FRAGMENT_FROM = "MyCalendarFragment";
                final String INVITATION_TYPE = "Multiple";

                CommonUtilities.navigateHomeByRole(getActivity(), userType);

                // Opens MultipleInvitationFragment with invitation_type "Multiple", using the same
                // hide, add and back stack pattern as the visit button.
                Fragment fragment = new MultipleInvitationFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", FRAGMENT_FROM);
                bundle.putString("invitation_type", INVITATION_TYPE);
                fragment.setArguments(bundle);

                fragmentManager.beginTransaction().hide(MyCalendarFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("MyCalendar")
                        .commit();
            }
        });

        // Book Facility
        bookFacilitySpace = (Space) rootView.findViewById(R.id.sp_btn_book_facility);
        bookFacilityButton = (Button) rootView.findViewById(R.id.btn_book_facility);
        // The booking layout, the button and its spacer are shown or hidden together; the click
        // listener is attached only when facilities are on.
        if (!hasFacilities) {
            facilityBookingLayout.setVisibility(View.GONE);
            bookFacilityButton.setVisibility(View.GONE);
            bookFacilitySpace.setVisibility(View.GONE);
        } else {
            facilityBookingLayout.setVisibility(View.VISIBLE);
            bookFacilityButton.setVisibility(View.VISIBLE);
            bookFacilitySpace.setVisibility(View.VISIBLE);
            bookFacilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtilities.navigateHomeByRole(getActivity(), userType);

                    Fragment fragment = new FacilityBookingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    // This uses the lower-case key fragment_from, unlike the FRAGMENT_FROM key of
                    // the visit and invite buttons.
                    bundle.putString("fragment_from", "MyCalendarFragment");
                    fragment.setArguments(bundle);

                    fragmentManager.beginTransaction().hide(MyCalendarFragment.this)
                            .add(R.id.frame_container, fragment)
                            .addToBackStack("MyCalendar")
                            .commit();
                }
            });
        }

        return rootView;
    }

    /**
     * Builds the full filter dialog anew on each open, with the booking box visible, and restores
     * the boxes from filterStates. It wires the boxes so the all box follows the others. On OK it
     * saves the choice back to filterStates, shows or hides the matching layouts and refetches
     * with the new eventTypeFilter.
     */
    private void showFilterDialog() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View filterView = inflater.inflate(R.layout.dialog_filter_event, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(filterView);
        builder.setCancelable(true);

        Button ok_btn = (Button) filterView.findViewById(R.id.btn_ok);
        final CheckBox all_chk = (CheckBox) filterView.findViewById(R.id.chk_all);
        final CheckBox my_visit_chk = (CheckBox) filterView.findViewById(R.id.chk_my_visit);
        final CheckBox visitors_chk = (CheckBox) filterView.findViewById(R.id.chk_visitors);
        final CheckBox invitation_chk = (CheckBox) filterView.findViewById(R.id.chk_invitation);
        final CheckBox booking_chk = (CheckBox) filterView.findViewById(R.id.chk_booking);
        final View view_booking = filterView.findViewById(R.id.view_booking);
        LinearLayout layout_root = filterView.findViewById(R.id.layout_root);
        booking_chk.setVisibility(View.VISIBLE);
        view_booking.setVisibility(View.VISIBLE);

        // The rounded dialog backgrounds are applied only from API 21 up; older devices keep the
        // layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            ok_btn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Restores the last saved choice before any listener is attached, so these setChecked
        // calls start no cascade. The invitation box is not stored and keeps the layout's initial
        // state.
        if (filterStates[0].toString().equalsIgnoreCase("Y"))
            my_visit_chk.setChecked(true);
        else
            my_visit_chk.setChecked(false);
        if (filterStates[1].toString().equalsIgnoreCase("Y"))
            visitors_chk.setChecked(true);
        else
            visitors_chk.setChecked(false);
        if (filterStates[2].toString().equalsIgnoreCase("Y"))
            booking_chk.setChecked(true);
        else
            booking_chk.setChecked(false);

        // The all box starts ticked only when all three saved types are on.
        if (my_visit_chk.isChecked() && visitors_chk.isChecked() && booking_chk.isChecked()) {
            all_chk.setChecked(true);
        }

        // Ticking the all box ticks every type box. Unticking it clears them only when my visit,
        // visitors and booking are all ticked. So when a type box is unticked, its listener
        // unticks the all box, and this branch finds the set incomplete and leaves the other boxes
        // as they are; e.g. unticking visitors keeps my visit and booking ticked.
        all_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    my_visit_chk.setChecked(true);
                    visitors_chk.setChecked(true);
                    invitation_chk.setChecked(true);
                    booking_chk.setChecked(true);
                } else {
                    if (my_visit_chk.isChecked() && visitors_chk.isChecked() && booking_chk.isChecked()) {
                        my_visit_chk.setChecked(false);
                        visitors_chk.setChecked(false);
                        invitation_chk.setChecked(false);
                        booking_chk.setChecked(false);
                    } else {
                        //do nothing
                    }
                }
            }
        });

        // Unticking this box unticks the all box. Ticking it ticks the all box when the other
        // three type boxes are ticked. The second test ignores the invitation box, so my visit,
        // visitors and booking all ticked is enough to tick the all box.
        my_visit_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (visitors_chk.isChecked() && invitation_chk.isChecked() && booking_chk.isChecked())
                        all_chk.setChecked(true);
                } else {
                    all_chk.setChecked(false);
                }

                if (my_visit_chk.isChecked() && visitors_chk.isChecked() && booking_chk.isChecked())
                    all_chk.setChecked(true);
            }
        });

        // Same rules as the my visit box, applied to visitors.
        visitors_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    if (my_visit_chk.isChecked() && invitation_chk.isChecked() && booking_chk.isChecked())
                        all_chk.setChecked(true);
                } else {
                    all_chk.setChecked(false);
                }

                if (my_visit_chk.isChecked() && visitors_chk.isChecked() && booking_chk.isChecked())
                    all_chk.setChecked(true);

            }
        });

        // Same rules again, for the booking box.
        booking_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (my_visit_chk.isChecked() && visitors_chk.isChecked() && invitation_chk.isChecked())
                        all_chk.setChecked(true);
                } else {
                    all_chk.setChecked(false);
                }

                if (my_visit_chk.isChecked() && visitors_chk.isChecked() && booking_chk.isChecked())
                    all_chk.setChecked(true);
            }
        });

        filterDialog = builder.create();
        // The transparent window background lets the rounded layout_root drawable show without the
        // default dialog frame behind it.
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterDialog.show();

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With none of these boxes ticked, the click is only logged and the dialog stays
                // open.
                if (!all_chk.isChecked() && !my_visit_chk.isChecked() && !visitors_chk.isChecked() && !booking_chk.isChecked()) {
                    Log.e("MyCalendarFragment", "Please select an event");
                } else {
                    // These network and device checks repeat those of loadEventDates. If either
                    // fails, the dialog stays open and a message dialog says why.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {

                            eventTypeFilter = "";

                            if (my_visit_chk.isChecked()) {
                                // Each type block stores "Y" or "N", shows or hides the matching
                                // layout, and appends the type name when its box is ticked.
                                filterStates[0] = filterStates[0].replaceAll(filterStates[0], "Y");
                                myVisitLayout.setVisibility(View.VISIBLE);
                                eventTypeFilter += "MYVISIT,";
                            } else {
                                filterStates[0] = filterStates[0].replaceAll(filterStates[0], "N");
                                myVisitLayout.setVisibility(View.GONE);
                            }

                            if (visitors_chk.isChecked()) {
                                filterStates[1] = filterStates[1].replaceAll(filterStates[1], "Y");
                                visitorsLayout.setVisibility(View.VISIBLE);
                                eventTypeFilter += "VISITORS,";
                            } else {
                                filterStates[1] = filterStates[1].replaceAll(filterStates[1], "N");
                                visitorsLayout.setVisibility(View.GONE);
                            }

                            if (booking_chk.isChecked()) {
                                filterStates[2] = filterStates[2].replaceAll(filterStates[2], "Y");
                                facilityBookingLayout.setVisibility(View.VISIBLE);
                                eventTypeFilter += "BOOKING,";
                            } else {
                                filterStates[2] = filterStates[2].replaceAll(filterStates[2], "N");
                                facilityBookingLayout.setVisibility(View.GONE);
                            }

                            // Drops the trailing comma, e.g. "MYVISIT,VISITORS," becomes
                            // "MYVISIT,VISITORS".
                            eventTypeFilter = eventTypeFilter.substring(0, eventTypeFilter.length() - 1);
                            // The new filter applies to a fetch of the month on screen; the dialog
                            // closes right after that fetch starts.
                            loadEventDates();
                            filterDialog.dismiss();
                            CommonUtilities.pendingLogout = false;

                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                }
            }
        });
    }

    // no booking filter
    private void showFilterDialogNoBooking() {
        // Same flow as showFilterDialog, on the same layout. Here the booking box and its divider
        // are hidden, only my visit and visitors are restored and saved, in filterStatesNoBooking,
        // and the type list never includes BOOKING.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View filterView = inflater.inflate(R.layout.dialog_filter_event, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(filterView);
        builder.setCancelable(true);

        Button ok_btn = (Button) filterView.findViewById(R.id.btn_ok);
        final CheckBox all_chk = (CheckBox) filterView.findViewById(R.id.chk_all);
        final CheckBox my_visit_chk = (CheckBox) filterView.findViewById(R.id.chk_my_visit);
        final CheckBox visitors_chk = (CheckBox) filterView.findViewById(R.id.chk_visitors);
        final CheckBox invitation_chk = (CheckBox) filterView.findViewById(R.id.chk_invitation);
        final CheckBox booking_chk = (CheckBox) filterView.findViewById(R.id.chk_booking);
        final View view_booking = filterView.findViewById(R.id.view_booking);
        LinearLayout layout_root = filterView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            ok_btn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Hidden before the dialog shows, so only my visit and visitors can be chosen.
        booking_chk.setVisibility(View.GONE);
        view_booking.setVisibility(View.GONE);

        // Restored before the listeners are attached, so no cascade runs here; the all box starts
        // ticked when both saved types are on.
        if (filterStatesNoBooking[0].toString().equalsIgnoreCase("Y"))
            my_visit_chk.setChecked(true);
        else
            my_visit_chk.setChecked(false);
        if (filterStatesNoBooking[1].toString().equalsIgnoreCase("Y"))
            visitors_chk.setChecked(true);
        else
            visitors_chk.setChecked(false);


        if (my_visit_chk.isChecked() && visitors_chk.isChecked()) {
            all_chk.setChecked(true);
        }

        // Ticking the all box ticks my visit, visitors and invitation. Unticking it clears them
        // only when my visit, visitors and the hidden booking box are all ticked, so an untick
        // caused by a type box leaves the others as they are.
        all_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    my_visit_chk.setChecked(true);
                    visitors_chk.setChecked(true);
                    invitation_chk.setChecked(true);
                } else {
                    if (my_visit_chk.isChecked() && visitors_chk.isChecked() && booking_chk.isChecked()) {
                        my_visit_chk.setChecked(false);
                        visitors_chk.setChecked(false);
                        invitation_chk.setChecked(false);
                    } else {
                        //do nothing
                    }
                }
            }
        });

        // Unticking either visible box unticks the all box. Ticking one ticks the all box only
        // when every other box it tests is ticked, including invitation and the hidden booking
        // box.
        my_visit_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (visitors_chk.isChecked() && invitation_chk.isChecked() && booking_chk.isChecked())
                        all_chk.setChecked(true);
                } else {
                    all_chk.setChecked(false);
                }
            }
        });

        visitors_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    if (my_visit_chk.isChecked() && invitation_chk.isChecked() && booking_chk.isChecked())
                        all_chk.setChecked(true);
                } else {
                    all_chk.setChecked(false);
                }

            }
        });

        filterDialog = builder.create();
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterDialog.show();

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only my visit, visitors and the all box count here; with none ticked, the click
                // is logged and the dialog stays open.
                if (!all_chk.isChecked() && !my_visit_chk.isChecked() && !visitors_chk.isChecked()) {
                    Log.e("MyCalendarFragment", "Please select an event");
                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {

                            eventTypeFilter = "";

                            if (my_visit_chk.isChecked()) {
                                filterStatesNoBooking[0] = filterStatesNoBooking[0].replaceAll(filterStatesNoBooking[0], "Y");
                                myVisitLayout.setVisibility(View.VISIBLE);
                                eventTypeFilter += "MYVISIT,";
                            } else {
                                filterStatesNoBooking[0] = filterStatesNoBooking[0].replaceAll(filterStatesNoBooking[0], "N");
                                myVisitLayout.setVisibility(View.GONE);
                            }

                            if (visitors_chk.isChecked()) {
                                filterStatesNoBooking[1] = filterStatesNoBooking[1].replaceAll(filterStatesNoBooking[1], "Y");
                                visitorsLayout.setVisibility(View.VISIBLE);
                                eventTypeFilter += "VISITORS,";
                            } else {
                                filterStatesNoBooking[1] = filterStatesNoBooking[1].replaceAll(filterStatesNoBooking[1], "N");
                                visitorsLayout.setVisibility(View.GONE);
                            }

                            // Trims the trailing comma, e.g. "VISITORS," becomes "VISITORS".
                            eventTypeFilter = eventTypeFilter.substring(0, eventTypeFilter.length() - 1);
                            loadEventDates();
                            filterDialog.dismiss();
                            CommonUtilities.pendingLogout = false;

                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), msg, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                }
            }
        });
    }

    /**
     * Starts one GetEventDates fetch for the month in displayCalendar, using the current
     * eventTypeFilter. With no network or an incompatible device, it calls
     * CommonUtilities.dismissProgressDialog and shows a message instead, and no refresh follows.
     */
    private void loadEventDates() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                int year = displayCalendar.get(Calendar.YEAR);
                int month = displayCalendar.get(Calendar.MONTH);
                // Calendar.MONTH counts from 0, so one is added and the month is sent unpadded,
                // e.g. March gives "3"; the year is sent as is, e.g. "2025".
                month = month + 1;
                String mYear = String.valueOf(year);
                String mMonth = String.valueOf(month);

                // A new task is made on every call, since one AsyncTask instance can be executed
                // only once.
                new GetEventDates(eventTypeFilter, mYear, mMonth).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Holds the result of CommonUtilities.isFragmentClosed for this fragment from the latest
     * onPostExecute that reached the ad logic.
     */
    private boolean adShown = false;

    // Posted after each calendar refresh; does nothing
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Builds an ad service for fullscreen popups with this user's token and cloud company id, and
     * hands its task to CommonUtilities.startAdPolling under this fragment's name.
     */
    public void showPopupAd() {
        iAdWebService iAdWebService = new iAdWebService(getActivity(), token, cloudCompanyId, "POPUPFULLSCREEN");
        CommonUtilities.startAdPolling(iAdWebService.task, iAdWebService, getActivity(), "POPUPFULLSCREEN", "MyCalendarFragment");
    }

    /**
     * Rebuilds the adapter's days, tells the grid its data changed so it redraws, posts
     * refreshTask and resets the title from displayCalendar. In this fragment it is called from
     * onPostExecute once the fetch is done.
     */
    public void refreshCalendar() {
        calendarAdapter.buildDays();
        calendarAdapter.notifyDataSetChanged();
        handler.post(refreshTask);
        titleView.setText(android.text.format.DateFormat.format(
                "MMMM yyyy", displayCalendar));
    }

    /**
     * Fetches the event dates of one month off the main thread. onPreExecute shows the blocking
     * progress dialog, and doInBackground calls the project service and fills eventDates.
     * onPostExecute hides the dialog and, if the fragment is still attached, redraws the calendar
     * and runs the ad logic.
     */
    private class GetEventDates extends AsyncTask<Void, Void, Void> {
        private final String action, type, year, month;
        WebService webService = new WebService();

        /**
         * Type, year and month are captured as strings when the task is created, so changes to
         * eventTypeFilter or displayCalendar while it runs do not alter this request.
         */
        GetEventDates(String type, String year, String month){
            // Calendar.MONTH is zero-based, so December is 11. At that month the year is advanced
            // and the month reset to January with day 1, e.g. December 2024 becomes 1 January
            // 2025. Otherwise only the month moves and the day-of-month is kept, clamped to the
            // length of the target month.
            action = "getEventDates";
            this.type = type;
            this.year = year;
            this.month = month;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits for the fetch to finish.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            // Called after show() because the dialog builds its own content when first shown;
            // setting the loading view afterwards replaces that content instead of being
            // overwritten by it.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Fills the shared requestParams with the getEventDates action, the session token and
            // this task's type, month and year before the blocking call.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("sMonth", month);
            requestParams.put("sYear", year);


            // A blocking call, allowed here because doInBackground runs off the main thread. The
            // reply map must hold a success key; its text is parsed as a boolean, so anything
            // other than "true", ignoring case, counts as failure.
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            // Cleared before the outcome is checked, so a failed call or a parse error leaves no
            // dates from an earlier fetch.
            eventDates.clear();
            if (success) {
                try {
                    // data is read as a JSON array of objects, each with a date string; eventDates
                    // is kept sorted in string order.
                    eventsJson = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < eventsJson.length(); i++) {
                        String date = eventsJson.getJSONObject(i).getString("date");
                        eventDates.add(date);
                        Collections.sort(eventDates);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyCalendarFragment", "Fail to catch json data. ");
                }
            } else {
                // WebServiceError
                Log.e("MyCalendarFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog closes even when the fragment has gone, because everything after
            // it uses views and getActivity.
            progressDialog.dismiss();
            // The calendar is refreshed and ads handled only when isAdded() returns true.
            if (isAdded()) {
                refreshCalendar();

                Log.d("MyCalendarFragment","isadvertised: " + CommonUtilities.isDebugMode);
                if (CommonUtilities.isDebugMode) {

                    // The returned state is stored in CommonUtilities.isDrawerEnabled and used by
                    // the branch below.
                    CommonUtilities.isDrawerEnabled = CommonUtilities.updateAdvertisementState("MyCalendarFragment", "single", CommonUtilities.isSessionExpired);

                    adShown = CommonUtilities.isFragmentClosed("MyCalendarFragment");
                    // Two paths get past this branch, and both show the ad: the ad was not yet
                    // shown and isSessionExpired is false, or it was shown, isSessionExpired is
                    // false and the drawer state is enabled. When isSessionExpired is true, the
                    // first path still shows the ad and then returns, and the second returns
                    // without one.
                    if (!adShown) {
                        showPopupAd();
                        if(CommonUtilities.isSessionExpired)
                            return;
                    } else {
                        if (!CommonUtilities.isSessionExpired && CommonUtilities.isDrawerEnabled)
                            showPopupAd();
                        else
                            return;
                    }
                    // Sets the flag to true, records the state under this fragment's name and
                    // starts the timer; a later fetch that finds the flag still true stops before
                    // these lines.
                    CommonUtilities.isSessionExpired = true;
                    CommonUtilities.isDrawerEnabled = CommonUtilities.updateAdvertisementState("MyCalendarFragment", "single", true);
                    CommonUtilities.startAdvertisementTimer("MyCalendarFragment");
                }
            }
        }
    }

}
