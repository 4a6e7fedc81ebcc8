/*
 * Ties a weekly schedule to the order types it serves and to an optional date range. isInEffect
 * decides whether the timeset applies at a moment by order type and date range. isAvailable checks
 * the order type and whether the moment falls inside that weekday's hours, but not the date range.
 * The nullable available flag is not read here; Timesets uses it to override or fall back to a
 * default. compareTo orders timesets so the latest start comes first, which Timesets relies on to
 * pick one.
 */
package com.velralor.android.models.availability;

import com.velralor.android.models.OrderType;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class Timeset implements Comparable<Timeset> {
    public Boolean available;
    public boolean delivery;
    public boolean takeout;
    public WeekHours hours;
    public String startDate;
    public String endDate;

    public boolean isAvailable(OrderType orderType, DateTime dateTime) {
        // The date range is not checked here. Timesets first finds a timeset with isInEffect and
        // only then calls this.
        return matchesOrderType(orderType) && hours.isAvailable(dateTime);
    }

    public boolean matchesOrderType(OrderType orderType) {
        // An order type other than DELIVERY or TAKEOUT matches neither flag, so it is never in
        // effect or available.
        return (orderType == OrderType.DELIVERY && delivery)
                || (orderType == OrderType.TAKEOUT && takeout);
    }

    public boolean isInEffect(OrderType orderType, DateTime dateTime) {
        return matchesOrderType(orderType) && isInEffect(dateTime);
    }

    public boolean isInEffect(DateTime dateTime) {
        // The dates are parsed as ISO strings. One open end makes the range unbounded on that
        // side, and both bounds are strict, so a moment exactly at startDate is not in effect.
        // With both dates set, Interval.contains includes the start and excludes the end: for
        // 2020-01-01/2020-02-01, midnight of Feb 1 is outside.
        if ((startDate == null && endDate == null)
                || (endDate == null && new DateTime(startDate).isBefore(dateTime))
                || (startDate == null && new DateTime(endDate).isAfter(dateTime))
                || (startDate != null && endDate != null && Interval.parse(startDate + '/' + endDate).contains(dateTime))) {
            return true;
        }

        return false;
    }

    @Override
    public int compareTo(Timeset another) {
        // Order: a timeset with no start date sorts after any with one. A later start sorts first.
        // With equal starts, an open end sorts last, otherwise the earlier end comes first. Two
        // without a start, or with equal starts and no ends, are equal.
        int result = another.startDate == null ? 0 : 1;

        if (startDate != null) {
            if (another.startDate == null) {
                result = -1;
            } else {
                DateTime myStartDate = new DateTime(startDate);
                DateTime theirStartDate = new DateTime(another.startDate);

                // A later start sorts first, so among timesets in effect together the one that
                // began most recently is found first.
                if (theirStartDate.isBefore(myStartDate)) {
                    result = -1;
                } else if (!myStartDate.isBefore(theirStartDate)) {
                    if (endDate == null) {
                        result = another.endDate == null ? 0 : 1;
                    } else if (another.endDate == null) {
                        result = -1;
                    } else {
                        DateTime myEndDate = new DateTime(endDate);
                        DateTime theirEndDate = new DateTime(another.endDate);

                        if (theirEndDate.isBefore(myEndDate)) {
                            result = 1;
                        } else if (myEndDate.isBefore(theirEndDate)) {
                            result = -1;
                        } else {
                            result = 0;
                        }
                    }
                }
            }
        }

        return result;
    }
}
