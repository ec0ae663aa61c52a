/*
 * Builds a month grid of yyyy-MM-dd strings and styles each day cell, marking today, dates in
 * MyCalendarFragment.eventDates, Sundays and one selected cell. The constructor sets the caller's
 * Calendar to day 1 and calls buildDays, which fills the static dates and sundays lists. getView
 * and isEnabled then read those lists by position, hiding and disabling days outside the month.
 * styleCell colours the dateText field set by the latest getView.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.MyCalendarFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MyCalendarAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's Calendar, held by reference; its day is set to 1 and its month is the one
	 * shown.
	 */
	private Calendar calendar;

	DateFormat dateFormat;
	private View selectedView;
	private String selectedDate;

	/**
	 * Static and shared by every instance; a new adapter replaces them, and buildDays refills
	 * them.
	 */
	public static List<String> dates;
	public static List<String> sundays;

	private GregorianCalendar today;
	public GregorianCalendar prevMonth;
	private ArrayList<String> cellBuffer;

	int prevMonthDays;
	int startOffset;
	int cellCount;
	public GregorianCalendar cursor;
	int firstWeekday;
	int maxWeeks;

	String todayStr;
	String dateStr;
	private TextView dateText;


	public MyCalendarAdapter(Context context, Calendar calendar) {
		dates = new ArrayList<String>();
		sundays = new ArrayList<String>();
		this.calendar = calendar;
		// Cloned before the day is reset, so todayStr is the real date.
		today = (GregorianCalendar) calendar.clone();
		this.context = context;
		this.calendar.set(Calendar.DAY_OF_MONTH, 1);
		cellBuffer = new ArrayList<String>();

		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		todayStr = dateFormat.format(today.getTime());		
		
		buildDays();
	}

	/**
	 * An event date's background is applied after today's and replaces it. Red for Sundays is set
	 * last, overriding white or black text, and dates that are neither today nor events get the
	 * normal background.
	 */
	private void styleCell(View item, String checkDate) {
		if (checkDate.equals(todayStr)
				|| MyCalendarFragment.eventDates.contains(checkDate)) {

			if (checkDate.equals(todayStr)) {		
				dateText.setTextColor(Color.WHITE);
				item.setBackgroundResource(R.drawable.calendar_today_background);
			}
			if (MyCalendarFragment.eventDates.contains(checkDate)) {
				item.setBackgroundResource(R.drawable.calendar_event_background);
			}	
		} else {
			item.setBackgroundResource(R.drawable.calendar_normal_background);
		}
		if (sundays.contains(checkDate)) {			
			dateText.setTextColor(Color.rgb(0xff, 0x00, 0x00));
		}
	}

	/**
	 * Relies on prevMonth being a clone on day 1, so subtracting a month cannot roll over. January
	 * (minimum month) wraps to December of the previous year.
	 */
	private int daysInPrevMonth() {
		if (calendar.get(Calendar.MONTH) == calendar
				.getActualMinimum(Calendar.MONTH)) {
			prevMonth.set((calendar.get(Calendar.YEAR) - 1),
					calendar.getActualMaximum(Calendar.MONTH), 1);
		} else {
			prevMonth.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
		}
		return prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public String getItem(int position) {		
		return dates.get(position);
	}

	/**
	 * Must run after calendar is on the month to show and on day 1, because DAY_OF_WEEK is read as
	 * the weekday of the 1st.
	 */
	public void buildDays() {
		cellBuffer.clear();
		dates.clear();
		sundays.clear();
		prevMonth = (GregorianCalendar) calendar.clone();
		firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
		// Leading days plus month length, rounded up to whole weeks. A 31-day month starting on
		// Saturday gives (6+31+6)/7 = 6 weeks and 42 cells. A 28-day February starting on Sunday
		// gives (0+28+6)/7 = 4 weeks and 28 cells.
		maxWeeks = (firstWeekday - 1 + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
		cellCount = maxWeeks * 7;
		prevMonthDays = daysInPrevMonth();
		// the grid starts with the trailing days of the previous month
		startOffset = prevMonthDays - (firstWeekday - 1);
		cursor = (GregorianCalendar) prevMonth.clone();
		// When the 1st is a Sunday, startOffset+1 is one past the previous month's last day, and
		// the lenient calendar rolls it to this month's 1st.
		cursor.set(Calendar.DAY_OF_MONTH, startOffset + 1);
		for (int i = 0; i < cellCount; i++) {
			dateStr = dateFormat.format(cursor.getTime());
			if (cursor.get(Calendar.DAY_OF_WEEK) == 1) {
				
				sundays.add(dateStr);
			}
			cursor.add(Calendar.DAY_OF_MONTH, 1);
			dates.add(dateStr);			
		}
	}

	/**
	 * Puts the old selection back to its normal styling for its stored date, then marks the new
	 * cell.
	 */
	public View selectCell(View v, String date) {
		if (selectedView != null) {
			styleCell(selectedView, selectedDate);
		}
		selectedView = v;
		selectedDate = date;
		selectedView.setBackgroundResource(R.drawable.calendar_selected_background);
		return selectedView;
	}

	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View day;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			day = inflater.inflate(R.layout.calendar_item, null);
		} else {
			day = convertView;
		}
		String inputDate = getItem(position);
		dateText = (TextView) day.findViewById(R.id.date);
		// For 2024-11-07 the month is 11 and the label is 7, since leading zeros are stripped
		// before parsing.
		String[] parts = inputDate.split("-");
		String getMonth = parts[1].replaceFirst("^0*", "");
		String getDate = parts[2].replaceFirst("^0*", "");
		// Calendar months start at 0, so the +1 matches the formatted month. Days from
		// neighbouring months keep their grid slots but are made transparent and non-interactive.
		if ((calendar.get(Calendar.MONTH) + 1) != Integer.parseInt(getMonth)) {
			dateText.setTextColor(Color.TRANSPARENT);
			day.setBackgroundColor(Color.TRANSPARENT);
			dateText.setClickable(false);
			dateText.setFocusable(false);
			dateText.setEnabled(false);
		} else {
			dateText.setTextColor(Color.BLACK);
			styleCell(day, inputDate);
		}
		dateText.setText(getDate);
		int y = Integer.parseInt("" + (calendar.get(Calendar.MONTH) + 1));
		String getFrom = y + "" + "";
		if (getFrom.length() == 1) {
			getFrom = 0 + getFrom;
		}
		return day;
	}

	/**
	 * Mirrors the month test in getView; together with areAllItemsEnabled returning false, this
	 * stops other months' days from being selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		String inputDate = getItem(position);
		
		String[] parts = inputDate.split("-");
		String getMonth = parts[1].replaceFirst("^0*", "");
		return ((calendar.get(Calendar.MONTH) + 1) == Integer.parseInt(getMonth));
	}
}
