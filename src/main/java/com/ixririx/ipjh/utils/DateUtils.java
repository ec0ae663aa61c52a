/*
 * Parses, formats and compares dates with SimpleDateFormat fixed to Locale.ENGLISH, so month names
 * read and print in English whatever the device language. Each helper catches parse and format
 * errors and falls back to a default instead of throwing.
 */
package com.ixririx.ipjh.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static final String tag = DateUtils.class.getSimpleName();

    /**
     * The comparison is to the millisecond against the current instant. A date-only pattern parses
     * to midnight, so today's date returns -1. If parsing fails, date keeps the instant made just
     * before today, giving 0 or -1, never 1.
     */
    public static int compareWithNow( String datePattern, String inputDate ) {
        Date date = new Date();
        Date today = new Date();
        int results = 0;

        Log.d(tag, "input: " + inputDate);
        Log.d(tag, "today: " + formatDate("dd MMM yyyy, hh:mm a", today));

        try {
            date = new SimpleDateFormat(datePattern, Locale.ENGLISH).parse(inputDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (date.after(today)) {
            results = 1;
        } else if (date.equals(today)) {
            results = 0;
        } else {
            results = -1;
        }

        /// return value
        /// 1 = input date after today
        /// 0 = input date equals today
        /// -1 = input date before today

        Log.d(tag, "input compare with today results: " + String.valueOf(results));

        return results;
    }

    /**
     * On any parse or format error the input string is returned unchanged, so callers always get
     * something to display.
     */
    public static String convertDateFormat(String inFormat, String outFormat, String inputDate) {
        Date date = null;
        try {
            date = new SimpleDateFormat(inFormat, Locale.ENGLISH).parse(inputDate);
            return new SimpleDateFormat(outFormat, Locale.ENGLISH).format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return inputDate;
        }
    }

    public static Date now() {
        return Calendar.getInstance().getTime();
    }

    public static String formatNow(String formatPattern) {
        try {
            return new SimpleDateFormat(formatPattern, Locale.ENGLISH).format(now());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An unreadable input returns the current time rather than null.
     */
    public static Date parseDate(String formatPattern, String inputDate ) {
        Date date = new Date();

        try {
            date = new SimpleDateFormat(formatPattern, Locale.ENGLISH).parse(inputDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * A null date or an invalid pattern yields an empty string.
     */
    public static String formatDate(String formatPattern, Date inputDate ) {
        try {
            return new SimpleDateFormat(formatPattern, Locale.ENGLISH).format(inputDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Whole days from today to the date, e.g. 2 for the day after tomorrow and -1 for yesterday;
     * an unreadable date counts as today.
     */
    public static long getDaysDifference(String datePattern, String inputDate) {
        long day = 24L * 60 * 60 * 1000;
        // Both sides go through "yyyy-MM-dd" to drop the time of day. Rounding absorbs 23- or
        // 25-hour days around clock shifts, so 47 hours becomes 1.96, which rounds to 2.
        Date today = parseDate("yyyy-MM-dd", formatNow("yyyy-MM-dd"));
        Date date = parseDate(datePattern, inputDate);
        return Math.round((double) (parseDate("yyyy-MM-dd", formatDate("yyyy-MM-dd", date)).getTime() - today.getTime()) / day);
    }
}
