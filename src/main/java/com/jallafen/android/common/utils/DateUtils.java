package com.jallafen.android.common.utils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.time.LocalDate;

/**
 * Date and duration formatting, and joda to java.time conversions.
 */
public class DateUtils {

    /**
     * A set or total time in seconds, e.g. 45 gives "0:45", 3725 gives "1:02:05".
     */
    public static String getTimeString(Double seconds) {
        // null counts as 0, and fractions are dropped, so 59.9 gives "0:59".
        long total = seconds == null ? 0 : seconds.longValue();
        if (total >= 3600) {
            // Minutes are zero-padded only when hours are shown.
            return String.format("%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
        }
        return String.format("%d:%02d", total / 60, total % 60);
    }

    /**
     * A timer value in milliseconds, e.g. 60000 gives "00:01:00".
     */
    public static String getTimerTime(long millis) {
        // Hours do not wrap at 24: 90000000 ms gives "25:00:00".
        long total = millis / 1000;
        return String.format("%02d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
    }

    public static LocalDate toLocalDate(org.joda.time.LocalDate date) {
        return LocalDate.of(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
    }

    /**
     * The calendar day of the instant in the DateTime's own zone.
     */
    public static LocalDate toLocalDate(DateTime dateTime) {
        return toLocalDate(dateTime.toLocalDate());
    }

    /**
     * A date label for epoch seconds in the device zone, e.g. "March 6, 2017".
     */
    public static String getBirthday(long epochSeconds) {
        // Joda takes milliseconds. It prints in the default zone, so the day can differ from the
        // UTC day.
        return DateTimeFormat.forPattern("MMMM d, yyyy").print(epochSeconds * 1000);
    }
}
