/*
 * Holds one open period of a day as two "hh:mm a" strings read in the US locale and parses them
 * into Joda LocalTime values when needed. A missing start reads as 12:00 AM and a missing end as
 * 11:59 PM, and an entry with both missing marks the day closed. The static helpers work on a
 * whole day's list: isAvailable walks the entries in list order, and toString prints a sorted
 * copy. Sorting puts periods that start before 5 AM after the rest of the day.
 */
package com.velralor.android.models.availability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DayHours implements Comparable<DayHours> {
    public String start;
    public String end;

    public boolean isClosed() {
        return start == null && end == null;
    }

    public boolean isInEffect(LocalTime time) {
        // Both bounds are exclusive. With start "11:00 AM", the time 11:00 AM itself is not
        // covered. With no end, 11:59 PM is not covered either.
        return getStartTime().isBefore(time) && time.isBefore(getEndTime());
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. Each entry becomes one line, e.g.
     * "11:00 AM to 02:00 PM", or "11:00 AM" alone without an end.
     */
    public static String toString(List<DayHours> dayHoursList) {
        List<DayHours> sortedDayHoursList = new ArrayList<>(dayHoursList);
        Collections.sort(sortedDayHoursList);

        StringBuilder sb = new StringBuilder();

        for (DayHours dayHours : sortedDayHoursList) {
            if (dayHours.start != null) {
                sb.append(dayHours.start).append(dayHours.end == null ? "\n" : "");
            }

            if (dayHours.end != null) {
                sb.append(" to ").append(dayHours.end).append("\n");
            }
        }

        // Trimming drops the newline left after the last entry.
        return sb.toString().trim();
    }

    public static boolean isAvailable(List<DayHours> dayHours, LocalTime time) {
        return inEffect(dayHours, time) != null;
    }

    private static DayHours inEffect(List<DayHours> dayHours, LocalTime time) {
        for (DayHours dayHour : dayHours) {
            // A closed entry ends the search with no match, so any entries after it are never
            // checked, even ones that would cover the time.
            if (dayHour.isClosed()) {
                return null;
            }

            if (dayHour.isInEffect(time)) {
                return dayHour;
            }
        }

        return null;
    }

    public LocalTime getStartTime() {
        String timeString = (start == null) ? "12:00 AM" : start;
        // A new formatter is built and the string parsed again on every call. Text without an
        // AM/PM marker, or text that does not fit the pattern, makes Joda throw
        // IllegalArgumentException.
        return getFormatter().parseLocalTime(timeString);
    }

    public LocalTime getEndTime() {
        String timeString = (end == null) ? "11:59 PM" : end;
        return getFormatter().parseLocalTime(timeString);
    }

    private DateTimeFormatter getFormatter() {
        return DateTimeFormat.forPattern("hh:mm a").withLocale(Locale.US);
    }

    @Override
    public int compareTo(DayHours another) {
        // Hours starting before 5 AM belong to the late part of the day and sort after the rest
        boolean mySecondHalfOfDay = getStartTime().getHourOfDay() < 5;
        boolean theirSecondHalfOfDay = another.getStartTime().getHourOfDay() < 5;

        // Example: "01:00 AM" (hour 1) against "11:00 PM" (hour 23). Only the first is before 5,
        // so it returns 1 and 11 PM sorts ahead of 1 AM.
        if (mySecondHalfOfDay != theirSecondHalfOfDay) {
            return (mySecondHalfOfDay) ? 1 : -1;
        } else {
            return getStartTime().compareTo(another.getStartTime());
        }
    }
}
