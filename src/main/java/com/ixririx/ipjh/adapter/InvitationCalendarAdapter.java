/*
 * Builds a month grid of yyyy-MM-dd strings and styles each day cell, marking today, dates in
 * InvitationFragment.visitDates, Sundays and one selected cell. The constructor pins the caller's
 * Calendar to day 1 and calls buildDays, which fills the static dates and sundays lists. getView
 * and isEnabled then read those lists by position, hiding and disabling cells outside the shown
 * month. styleCell colours the dateText field left by the latest getView, so its text colouring is
 * tied to the cell bound most recently.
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
import com.ixririx.ipjh.fragment.Residence.InvitationFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class InvitationCalendarAdapter extends BaseAdapter {

	private Context context;

	/**
	 * The caller's Calendar, kept by reference and moved to day 1; its month decides which cells
	 * count as in-month.
	 */
	private Calendar calendar;
	DateFormat dateFormat;
	private View todayView;
	private View selectedView;
	private String selectedDate;

	/**
	 * Static, so all instances share these lists; each constructor replaces them, and buildDays
	 * clears and refills them.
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
	TextView dateText;


	public InvitationCalendarAdapter(Context context,
			Calendar calendar) {
		dates = new ArrayList<String>();
		sundays = new ArrayList<String>();
		this.calendar = calendar;
		// Cloned before the day is reset to 1, so todayStr keeps the real current day.
		today = (GregorianCalendar) calendar.clone();
		this.context = context;
		// buildDays and daysInPrevMonth rely on this: DAY_OF_WEEK then gives the weekday of the
		// 1st, and stepping the month back cannot overflow the day.
		this.calendar.set(Calendar.DAY_OF_MONTH, 1);

		cellBuffer = new ArrayList<String>();

		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		todayStr = dateFormat.format(today.getTime());

		buildDays();
	}

	/**
	 * Today gets white text on the today background, and todayView is moved to this cell. A visit
	 * date then takes the event background, overriding today's when both hold. Sunday red is
	 * applied last, so it wins over white or black text, and all other dates get the normal
	 * background.
	 */
	private void styleCell(View item, String checkDate) {

		if (checkDate.equals(todayStr)
				|| InvitationFragment.visitDates.contains(checkDate)) {

			if (checkDate.equals(todayStr)) {
				if (todayView != null) {
					todayView.setBackgroundResource(R.drawable.calendar_normal_background);
				}
				todayView = item;
				dateText.setTextColor(Color.WHITE);
				item.setBackgroundResource(R.drawable.calendar_today_background);
			}
			if (InvitationFragment.visitDates.contains(checkDate)) {
				if (todayView != null) {
					item.setBackgroundColor(Color.WHITE);
				}
				todayView = item;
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
	 * Moves prevMonth (a clone of calendar) to the month before and returns its length. January
	 * wraps to December of the year before, so January 2024 gives December 2023 and returns 31.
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

	/**
	 * False makes the AdapterView ask isEnabled for each position, which switches off cells
	 * outside the month.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public String getItem(int position) {
		return dates.get(position);
	}

	/**
	 * Rereads calendar's month, so after the caller moves that Calendar (still on day 1), calling
	 * this rebuilds the grid.
	 */
	public void buildDays() {

		cellBuffer.clear();
		dates.clear();
		sundays.clear();
		prevMonth = (GregorianCalendar) calendar.clone();

		firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
		// The week count follows the calendar's week settings; with weeks starting on Sunday, a
		// 31-day month beginning on a Saturday spans 6 weeks, giving 42 cells.
		maxWeeks = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

		cellCount = maxWeeks * 7;

		prevMonthDays = daysInPrevMonth();

		// the grid starts with the trailing days of the previous month
		startOffset = prevMonthDays - (firstWeekday - 1);

		// If the 1st is a Wednesday (DAY_OF_WEEK 4) after a 31-day month, startOffset is 28 and
		// the grid opens with the 29th, 30th and 31st, putting the 1st at index 3. If the 1st is a
		// Sunday, day startOffset+1 is one past the month's end, and the lenient calendar rolls it
		// to this month's 1st.
		cursor = (GregorianCalendar) prevMonth.clone();
		cursor.set(Calendar.DAY_OF_MONTH, startOffset + 1);

		for (int i = 0; i < cellCount; i++) {

			dateStr = dateFormat.format(cursor.getTime());
			// 1 is Calendar.SUNDAY; these dates are painted red by styleCell.
			if (cursor.get(Calendar.DAY_OF_WEEK) == 1) {

				sundays.add(dateStr);
			}

			cursor.add(Calendar.DAY_OF_MONTH, 1);
			dates.add(dateStr);

		}
	}

	/**
	 * Restyles the previously selected cell for its own date before giving the new cell the
	 * selected background, then returns the new cell.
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
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			day = inflater.inflate(R.layout.calendar_item, null);

		} else {
			day = convertView;

		}

		String inputDate = getItem(position);
		dateText = (TextView) day.findViewById(R.id.date);

		// For 2024-03-05 the month becomes 3 and the label 5; stripping the zeros lets the month
		// be compared as a number.
		String[] parts = inputDate.split("-");
		String getMonth = parts[1].replaceFirst("^0*", "");
		String getDate = parts[2].replaceFirst("^0*", "");

		// MONTH is zero-based, hence the +1. Cells from neighbouring months stay in the grid so
		// the weeks remain aligned, but they are made invisible and disabled.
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
	 * Uses the same month test as getView, so hidden cells cannot be selected either.
	 */
	@Override
	public boolean isEnabled(int position) {
		String inputDate = getItem(position);
		String[] parts = inputDate.split("-");
		String getMonth = parts[1].replaceFirst("^0*", "");
		return ((calendar.get(Calendar.MONTH) + 1) == Integer
				.parseInt(getMonth));
	}
}
