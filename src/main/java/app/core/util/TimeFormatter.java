/*
 * Formats dates, times and durations for display in a given time zone, using the device's locale
 * date and time styles, and compares two dates by calendar day. A null date always gives an empty
 * string rather than an exception.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {
    /** Date and time, e.g. for a profile's last activity. */
    public static String format(Context context, Date date, TimeZone timeZone) {
        // For example a medium date, then a space, then the time in the device's 12- or 24-hour
        // style.
        return date == null ? "" : formatDate(context, date, timeZone) + " " + formatTime(context, date, timeZone);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getMediumDateFormat(context), date, timeZone);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, timeZone);
    }

    private static String format(DateFormat format, Date date, TimeZone timeZone) {
        if (date == null) return "";
        // The zone is set on the formatter itself before formatting, so the caller's zone, not the
        // device default, decides the day and hour shown.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static boolean isSameDay(Date first, Date second) {
        // Both calendars use the device's default zone, so two moments can count as the same day
        // here but not in another zone.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(Integer millis) {
        if (millis == null) return "";
        // Integer division drops leftover milliseconds: 3,725,000 ms is 3,725 s, one hour, so
        // "1:02:05"; 65,000 ms gives "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
