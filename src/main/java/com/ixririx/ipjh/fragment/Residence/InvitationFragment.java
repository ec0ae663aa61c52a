/*
 * Shows a month calendar of the logged-in user's invitation visit dates, which are fetched from a
 * web service one month at a time. onCreate reads the session credentials. onCreateView builds the
 * grid from an adapter given the same Calendar that month navigation changes, then
 * loadInvitationDates starts GetInvitationDates. That task refills the static visitDates list and
 * ends in refreshCalendar, which rebuilds the adapter's days and the month title. Tapping a day
 * opens a daily visitor listing for that date, and the invitation button opens a
 * multiple-invitation screen; both are stacked over this fragment, which is hidden.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.InvitationCalendarAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class InvitationFragment extends Fragment {

	private SessionManager sessionManager;
	private TextView toolbarTitle;
	private ImageButton backButton;
	private TextView monthTitle;
	private Button invitationButton;

	private String token = "";
	private String userId = "";
	private String companyId = "";
	private String userType = "";
	private String filterText = "";

	public Handler handler;
	public Calendar calendar;
	public Calendar todayCalendar;
	public InvitationCalendarAdapter calendarAdapter;
	public ArrayList<String> dateList;

	/**
	 * Static, so it outlives the fragment and is shared by every instance; each fetch clears it
	 * and then refills it in sorted order.
	 */
	public static ArrayList<String> visitDates = new ArrayList<String>();
	public static ArrayList<String> savedDates = new ArrayList<String>();

	ProgressDialog progressDialog;
	HashMap<String, Object> response;
	Boolean success;
	JSONArray dataArray;
	/**
	 * One instance is reused by every fetch, and each fetch puts the same five keys into it again.
	 */
	RequestParams requestParams = new RequestParams();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(getActivity());

		sessionManager = new SessionManager(getActivity().getApplicationContext());
		sessionManager.requireLogin();

		// get user data from session
		HashMap<String, String> user = sessionManager.getUserDetails();

		// get token
		token = user.get("token");

		// get user id
		userId = user.get("userid");

		companyId = user.get("companyid");
		userType = user.get("usertype");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);

		toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
		backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
		toolbarTitle.setText(getResources().getString(R.string.txt_invitation));

		calendar = Calendar.getInstance();
		// A snapshot of the current date, so month navigation, which changes calendar in place,
		// leaves it unchanged.
		todayCalendar = (Calendar) calendar.clone();
		dateList = new ArrayList<String>();
		calendarAdapter = new InvitationCalendarAdapter(getActivity(), calendar);

		// The fetch runs asynchronously and its onPostExecute runs on the main thread, which this
		// method already occupies. So refreshCalendar cannot run until monthTitle and handler have
		// been assigned below.
		loadInvitationDates();

		// get GridView from view
		GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
		// set the adapter
		gridView.setAdapter(calendarAdapter);

		// create handler
		handler = new Handler();
		handler.post(refreshTask);
		monthTitle = (TextView) rootView.findViewById(R.id.title);
		// Formats as the full month name followed by the four-digit year; refreshCalendar sets it
		// again after each fetch.
		monthTitle.setText(DateFormat.format("MMMM yyyy", calendar));

		RelativeLayout previousButton = (RelativeLayout) rootView.findViewById(R.id.previous);
		RelativeLayout nextButton = (RelativeLayout) rootView.findViewById(R.id.next);

		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				getActivity().getSupportFragmentManager().popBackStack();
			}

		});

		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The calendar moves first so that the fetch requests the new month; the title
				// changes only when that fetch completes.
				previousMonth();
				loadInvitationDates();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				nextMonth();
				loadInvitationDates();
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				String selectedDate;

				// get the selected date (yyyy-MM-dd)
				selectedDate = InvitationCalendarAdapter.dates.get(position);
				String[] separatedTime = selectedDate.split("-");
				// Strips leading zeros from the day part, so "05" becomes "5" before parsing.
				String gridvalueString = separatedTime[2].replaceFirst("^0*", ""); // trimming zeros before date
				int gridvalue = Integer.parseInt(gridvalueString);
				String selectedDay = "";

				// The first grid row can only show a day above 10 if that cell is a trailing day
				// of the previous month, and a late cell showing a day below 7 must be a leading
				// day of the next month. For example, 29 at position 3 moves back one month, and 2
				// at position 35 moves forward one month.
				if (gridvalue > 10 && (position < 8)) { // the date is in the previous month
					previousMonth();
					loadInvitationDates();
				} else if (gridvalue < 7 && (position > 28)) { // the date is in the next month
					nextMonth();
					loadInvitationDates();
				}

				((InvitationCalendarAdapter) adapterView.getAdapter()).selectCell(view, selectedDate);

				// Locale.ENGLISH gives an English weekday name such as "Monday" whatever the
				// device locale is. If parsing fails, selectedDay stays empty and is still passed
				// on.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				try {
					Date date = formatter.parse(selectedDate);
					formatter = new SimpleDateFormat("EEEE", Locale.ENGLISH);
					selectedDay = formatter.format(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				Log.d("Milo", selectedDate);
				Log.d("Milo", selectedDay);
				Fragment visitorListingDailyFragment = new VisitorListingDailyFragment();
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Bundle bundle = new Bundle();
				bundle.putString("selectedDate", selectedDate);
				bundle.putString("selectedDay", selectedDay);
				visitorListingDailyFragment.setArguments(bundle);
				// The listing is added over frame_container and this fragment is hidden. Because
				// of the back stack entry, pressing back removes the listing and shows this
				// calendar again.
				fm.beginTransaction().add(R.id.frame_container, visitorListingDailyFragment).hide(InvitationFragment.this).addToBackStack("VisitorListingDaily").commit();
			}
		});

		invitationButton = rootView.findViewById(R.id.btn_invitation);
		invitationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment multipleInviationFragment = new MultipleInvitationFragment();
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Bundle bundle = new Bundle();
				bundle.putString("FRAGMENT_FROM", "InvitationFragment");
				bundle.putString("invitation_type", "Multiple");
				multipleInviationFragment.setArguments(bundle);

				fm.beginTransaction().hide(InvitationFragment.this).add(R.id.frame_container, multipleInviationFragment).addToBackStack("InvitationFragment").commit();
			}
		});

		return rootView;
	}

	/**
	 * Runs after each fetch: it rebuilds the adapter's cells from calendar, tells the grid to
	 * redraw, and updates the month title.
	 */
	public void refreshCalendar() {
		calendarAdapter.buildDays();
		calendarAdapter.notifyDataSetChanged();
		handler.post(refreshTask);
		monthTitle.setText(DateFormat.format("MMMM yyyy", calendar));
	}

	public Runnable refreshTask = new Runnable() {
		public void run() {

		}
	};

	protected void nextMonth() {
		// In the last month of the year, the calendar jumps to day 1 of the first month of the
		// next year. Otherwise add moves one month forward and clamps the day of month, so 31
		// January becomes the last day of February.
		if (calendar.get(calendar.MONTH) == calendar.getActualMaximum(calendar.MONTH)) {
			calendar.set((calendar.get(calendar.YEAR) + 1), calendar.getActualMinimum(calendar.MONTH), 1);
		} else {
			calendar.add(calendar.MONTH, 1);
		}
	}

	protected void previousMonth() {
		// Mirror of nextMonth: the first month of the year becomes day 1 of the last month of the
		// previous year, and other months step back one.
		if (calendar.get(calendar.MONTH) == calendar.getActualMinimum(calendar.MONTH)) {
			calendar.set((calendar.get(calendar.YEAR) - 1), calendar.getActualMaximum(calendar.MONTH), 1);
		} else {
			calendar.add(calendar.MONTH, -1);
		}
	}

	private void loadInvitationDates() {

		// check to see if there is internet connection
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCompatible()) {
				int month = calendar.get(Calendar.MONTH);
				month = month + 1; // Calendar months start at zero
				int year = calendar.get(Calendar.YEAR);
				String sMonth = String.valueOf(month);
				String sYear = String.valueOf(year);
				// Month and year are sent unpadded, so March is sent as "3".
				new GetInvitationDates("getInvitationDates", token, userId, sMonth, sYear).execute();
				CommonUtilities.pendingLogout = Boolean.FALSE;
			} else {
				// Both failure branches dismiss any shared progress dialog and show a message, so
				// no fetch runs and the calendar keeps its previous dates.
				CommonUtilities.dismissProgressDialog();
				String text = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), text, false);
			}

		} else {
			CommonUtilities.dismissProgressDialog();
			String text = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), text, false);
		}
	}



	/**
	 * Shows the fragment's blocking progress dialog, posts the month query, and collects each
	 * returned VisitDate into visitDates. It then dismisses the dialog and refreshes the calendar
	 * on the main thread.
	 */
	private class GetInvitationDates extends AsyncTask<Void, Void, Void> {

		WebService webService = new WebService();

		private final String action;
		private final String token;
		private final String userId;
		private final String month;
		private final String year;


		GetInvitationDates(String action, String token, String userId, String month, String year) {
			this.action = action;
			this.token = token;
			this.userId = userId;
			this.month = month;
			this.year = year;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.show();
			// The content is replaced after show, so the custom loading layout takes the place of
			// the dialog's default content.
			progressDialog.setContentView(R.layout.loading_indicator_view);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread but writes the outer fields requestParams, response,
			// success and dataArray, which the fragment also holds.
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("iCompanyUserId", userId);
			requestParams.put("sMonth", month);
			requestParams.put("sYear", year);
			response = webService.invokeProjectService(requestParams);
			// Boolean.parseBoolean gives true only for the text "true" in any letter case; any
			// other value is handled as a failure.
			success = Boolean.parseBoolean(response.get("success").toString());
			Log.d("RESPONSE", String.valueOf(response));
			// Cleared before parsing, so a failed or empty response leaves no dates for the month
			// instead of the previous month's dates.
			visitDates.clear();

			if (success) {
				try {
					dataArray = new JSONArray(response.get("data").toString());
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject json_data = dataArray.getJSONObject(i);
						String visitDate = json_data.getString("VisitDate");
						visitDates.add(visitDate);
						// Sorting after every add keeps the list in ascending string order. If a
						// JSONException stops the loop, the dates parsed before it stay in the
						// list.
						Collections.sort(visitDates);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("InvitationFragment", "Fail to catch json data. ");
				}
			} else {
				Log.e("InvitationFragment", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The dialog is dismissed before refreshCalendar, which rebuilds the grid from the
			// updated calendar month.
			progressDialog.dismiss();
			refreshCalendar();
		}
	}
}
