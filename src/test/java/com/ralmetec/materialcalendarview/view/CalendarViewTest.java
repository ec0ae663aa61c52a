package com.ralmetec.materialcalendarview.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    private static View find(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        for (View view : found) {
            if (flags == View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION || text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no view " + text);
    }

    private static void clickDay(CalendarView view, int day) {
        find(view, Integer.toString(day), View.FIND_VIEWS_WITH_TEXT).performClick();
    }

    @Test
    public void onlyDaysFromTheMinimumThatAreNotDisabledReportAClickAndMovingAMonthReportsIt() {
        CalendarView view = new CalendarView(RuntimeEnvironment.getApplication());
        List<Date> clicked = new ArrayList<>();
        List<Date> months = new ArrayList<>();
        view.setOnDateClickListener(clicked::add);
        view.setOnMonthChangeListener(months::add);

        // As the booking calendar does: the minimum at 23:59 of the last blocked day.
        view.setMinDate(new GregorianCalendar(2030, Calendar.MARCH, 10, 23, 59).getTime());
        view.setDisabledDates(Arrays.asList(new GregorianCalendar(2030, Calendar.MARCH, 20).getTime()));
        view.update(new GregorianCalendar(2030, Calendar.MARCH, 5));

        clickDay(view, 10);
        clickDay(view, 20);
        clickDay(view, 15);
        assertEquals(Arrays.asList(new GregorianCalendar(2030, Calendar.MARCH, 15).getTime()), clicked);

        find(view, "Next month", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        assertEquals(Arrays.asList(new GregorianCalendar(2030, Calendar.APRIL, 1).getTime()), months);
        clickDay(view, 20);
        assertEquals(new GregorianCalendar(2030, Calendar.APRIL, 20).getTime(), clicked.get(1));
    }
}
