/*
 * Picks the timeset that applies to an order type at a moment and turns it into a visibility or
 * availability answer. inEffect sorts the caller's list in place by Timeset ordering and returns
 * the first match, so the applicable timeset that started latest wins. determineVisibility checks
 * isVisible first. For a matching timeset it needs both the schedule hours and the available flag.
 * It falls back to defaultIsAvailable when that flag is null or when no timeset matches.
 */
package com.velralor.android.models.availability;

import com.velralor.android.models.MenuVisibility;
import com.velralor.android.models.OrderType;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.functions.Func0;

public class Timesets {
    public static MenuVisibility determineVisibility(List<Timeset> timesets, OrderType
            orderType, DateTime dateTime,
                                                     Func0<Boolean> isVisible,
                                                     Func0<Boolean> defaultIsAvailable) {
        // The suppliers are called lazily. defaultIsAvailable is not called when the matching
        // timeset sets available itself.
        if (!isVisible.call()) {
            return MenuVisibility.INVISIBLE;
        } else {
            Timeset timeset = inEffect(timesets, orderType, dateTime);

            if (timeset != null) {
                // A timeset whose hours cover the moment but whose available flag is false still
                // gives UNAVAILABLE, and one flagged true but outside its hours gives UNAVAILABLE
                // as well.
                if (timeset.isAvailable(orderType, dateTime)
                        && ((timeset.available != null && timeset.available)
                        || (timeset.available == null && defaultIsAvailable.call()))) {
                    return MenuVisibility.AVAILABLE;
                } else {
                    return MenuVisibility.UNAVAILABLE;
                }
            } else {
                if (defaultIsAvailable.call()) {
                    return MenuVisibility.AVAILABLE;
                } else {
                    return MenuVisibility.UNAVAILABLE;
                }
            }
        }
    }

    public static boolean isAvailable(List<Timeset> timesets, OrderType orderType, DateTime
            dateTime) {
        // No timesets means no restriction. But a non-empty list with none in effect gives false,
        // unlike determineVisibility, which falls back to the default.
        if (timesets == null || timesets.size() == 0) {
            return true;
        } else {
            Timeset timeset = inEffect(timesets, orderType, dateTime);
            return timeset != null && timeset.isAvailable(orderType, dateTime);
        }
    }

    public static Timeset inEffect(List<Timeset> timesets, OrderType orderType, DateTime
            dateTime) {
        if (timesets == null || timesets.size() <= 0) {
            return null;
        }

        // The sort reorders the list the caller passed in, so later iterations over that list see
        // the new order.
        Collections.sort(timesets);

        for (Timeset timeset : timesets) {
            if (timeset.isInEffect(orderType, dateTime)) {
                return timeset;
            }
        }

        return null;
    }

    public static Timeset inEffect(List<Timeset> timesets, DateTime dateTime) {
        // Matches on the date range alone and ignores order type.
        Collections.sort(timesets);

        for (Timeset timeset : timesets) {
            if (timeset.isInEffect(dateTime)) {
                return timeset;
            }
        }

        return null;
    }
}
