package com.ralmetec.materialcalendarview.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A month grid built in code: a header with the month's name between previous and next buttons,
 * a row of weekday names and six rows of day cells. Days before the minimum date and the disabled
 * dates are greyed and report no click. The setters take effect for clicks at once and are shown
 * on the next update(Calendar).
 */
public class CalendarView extends LinearLayout {

    public interface OnDateClickListener {
        void onDateClick(Date date);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(Date date);
    }

    private static final int DISABLED_TEXT_COLOR = Color.LTGRAY;

    private final Calendar month = Calendar.getInstance();
    private final TextView titleView;
    private final TextView[] dayCells = new TextView[42];
    private final ColorStateList dayTextColors;
    private final Set<Integer> disabledDays = new HashSet<>();
    private int currentDayTextColor = Color.rgb(0x19, 0x76, 0xD2);
    private Date minDate;
    private OnDateClickListener onDateClickListener;
    private OnMonthChangeListener onMonthChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = addRow();
        header.addView(navigationButton("\u2039", "Previous month", -1));
        titleView = cell(header);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(navigationButton("\u203A", "Next month", 1));

        LinearLayout weekdays = addRow();
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            cell(weekdays).setText(names[(month.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
        }

        for (int row = 0; row < 6; row++) {
            LinearLayout week = addRow();
            for (int col = 0; col < 7; col++) {
                TextView day = cell(week);
                day.setOnClickListener(v -> onDayClick((Date) v.getTag()));
                dayCells[row * 7 + col] = day;
            }
        }
        dayTextColors = dayCells[0].getTextColors();
        update(month);
    }

    /** colorRes is a colour resource, as the booking calendar hands in R.color values. */
    public void setCurrentDayTextColor(@ColorRes int colorRes) {
        currentDayTextColor = ContextCompat.getColor(getContext(), colorRes);
    }

    /** Days that start before this moment can't be picked. */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /** Whole days, whatever the time of day in each date; replaces the previous list. */
    public void setDisabledDates(List<Date> dates) {
        disabledDays.clear();
        Calendar calendar = Calendar.getInstance();
        for (Date date : dates) {
            calendar.setTime(date);
            disabledDays.add(dayKey(calendar));
        }
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        onDateClickListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        onMonthChangeListener = listener;
    }

    /** Shows the month of the given calendar with the current minimum, disabled dates and colours. */
    public void update(Calendar calendar) {
        month.setTime(calendar.getTime());
        month.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(month);
        titleView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));

        Calendar day = (Calendar) month.clone();
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
        int today = dayKey(Calendar.getInstance());
        for (TextView cell : dayCells) {
            boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            boolean selectable = inMonth && isSelectable(day);
            cell.setText(inMonth ? String.valueOf(day.get(Calendar.DAY_OF_MONTH)) : "");
            cell.setTag(inMonth ? day.getTime() : null);
            cell.setEnabled(selectable);
            if (inMonth && dayKey(day) == today) {
                cell.setTextColor(currentDayTextColor);
                cell.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                cell.setTextColor(selectable ? dayTextColors : ColorStateList.valueOf(DISABLED_TEXT_COLOR));
                cell.setTypeface(Typeface.DEFAULT);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void onDayClick(Date date) {
        if (date == null || onDateClickListener == null) {
            return;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        if (isSelectable(day)) {
            onDateClickListener.onDateClick(date);
        }
    }

    private void changeMonth(int months) {
        Calendar next = (Calendar) month.clone();
        next.add(Calendar.MONTH, months);
        update(next);
        if (onMonthChangeListener != null) {
            onMonthChangeListener.onMonthChange(month.getTime());
        }
    }

    private boolean isSelectable(Calendar day) {
        return (minDate == null || !day.getTime().before(minDate)) && !disabledDays.contains(dayKey(day));
    }

    private static int dayKey(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView cell(LinearLayout row) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return cell;
    }

    private TextView navigationButton(String arrow, String description, int months) {
        TextView button = new TextView(getContext());
        button.setText(arrow);
        button.setTextSize(24);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        button.setOnClickListener(v -> changeMonth(months));
        button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, 0, padding, 0);
        return button;
    }
}
