/*
 * Holds a list of DayHours for each weekday and picks the list for a date by Joda's day of week.
 * isAvailable combines forTime with DayHours.isAvailable on the date's time of day. forNextDay
 * gives the following day's list, wrapping from Sunday to Monday. A weekday whose list is null
 * counts as unavailable.
 */
package com.velralor.android.models.availability;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class WeekHours {
    private List<DayHours> monday;
    private List<DayHours> tuesday;
    private List<DayHours> wednesday;
    private List<DayHours> thursday;
    private List<DayHours> friday;
    private List<DayHours> saturday;
    private List<DayHours> sunday;

    public boolean isAvailable(DateTime dateTime) {
        List<DayHours> dayHours = forTime(dateTime);
        // An empty list also gives false, because no entry can match. The time of day is taken in
        // the DateTime's own zone, so the same instant in another zone can fall on a different day
        // or hour.
        return dayHours != null && DayHours.isAvailable(dayHours, dateTime.toLocalTime());
    }

    public List<DayHours> forTime(DateTime dateTime) {
        List<DayHours> dayHours = null;

        // getDayOfWeek returns 1 to 7 for Monday to Sunday and each value has a case, so a null
        // result comes only from a day whose field is null.
        switch (dateTime.getDayOfWeek()) {
            case DateTimeConstants.MONDAY:
                dayHours = monday;
                break;

            case DateTimeConstants.TUESDAY:
                dayHours = tuesday;
                break;

            case DateTimeConstants.WEDNESDAY:
                dayHours = wednesday;
                break;

            case DateTimeConstants.THURSDAY:
                dayHours = thursday;
                break;

            case DateTimeConstants.FRIDAY:
                dayHours = friday;
                break;

            case DateTimeConstants.SATURDAY:
                dayHours = saturday;
                break;

            case DateTimeConstants.SUNDAY:
                dayHours = sunday;
                break;
        }

        return dayHours;
    }

    /**
     * Example: Saturday gives the sunday list, and Sunday wraps around to the monday list.
     */
    public List<DayHours> forNextDay(DateTime dateTime) {
        List<DayHours> dayHours = null;

        switch (dateTime.getDayOfWeek()) {
            case DateTimeConstants.MONDAY:
                dayHours = tuesday;
                break;

            case DateTimeConstants.TUESDAY:
                dayHours = wednesday;
                break;

            case DateTimeConstants.WEDNESDAY:
                dayHours = thursday;
                break;

            case DateTimeConstants.THURSDAY:
                dayHours = friday;
                break;

            case DateTimeConstants.FRIDAY:
                dayHours = saturday;
                break;

            case DateTimeConstants.SATURDAY:
                dayHours = sunday;
                break;

            case DateTimeConstants.SUNDAY:
                dayHours = monday;
                break;
        }

        return dayHours;
    }
}
