/*
 * Drives a row of six day cells, today and the five following days, as a single-choice date
 * picker. The constructor labels each cell from one captured clock reading and highlights the day
 * of the given ready time. select() only moves the highlight, while a tap also hands the listener
 * the start of that day.
 */
package com.velralor.android.ui.discovery.orderinfo;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.velralor.android.pipboy.rx.VoidFunc1;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CircleDateRadioCtrl implements View.OnClickListener {

    private final int daySelectedColor;
    private final int dayNotSelectedColor;
    private final int dateSelectedColor;
    private final VoidFunc1<DateTime> listener;
    private List<DateViewHolder> dateViews;
    private DateTime groundTruthNow;
    /**
     * Stays -1 until the constructor's first select(); while it is -1 there is no earlier
     * highlight to clear.
     */
    private int selected = -1;

    private class DateViewHolder {
        View root;
        TextView day;
        TextView date;

        public DateViewHolder(View view, int idx) {
            root = view;
            day = (TextView) view.findViewById(R.id.datepick_day);
            date = (TextView) view.findViewById(R.id.datepick_date);
            // The tag is the cell's day offset from today, read back in onClick.
            root.setTag(idx);
            root.setOnClickListener(CircleDateRadioCtrl.this);
        }
    }

    public CircleDateRadioCtrl(Context context, View rootView,
                               DateTime readyTime, VoidFunc1<DateTime> listener) {
        this.listener = listener;
        dateViews = new ArrayList<>(6);
        dateViews.add(new DateViewHolder(rootView.findViewById(R.id.datepick_1), 0));
        dateViews.add(new DateViewHolder(rootView.findViewById(R.id.datepick_2), 1));
        dateViews.add(new DateViewHolder(rootView.findViewById(R.id.datepick_3), 2));
        dateViews.add(new DateViewHolder(rootView.findViewById(R.id.datepick_4), 3));
        dateViews.add(new DateViewHolder(rootView.findViewById(R.id.datepick_5), 4));
        dateViews.add(new DateViewHolder(rootView.findViewById(R.id.datepick_6), 5));

        // Captured once, so labels, the initial offset and every date sent to the listener are
        // measured from the same instant, even if the screen stays open past midnight.
        groundTruthNow = DateTime.now();
        if (readyTime == null) readyTime = groundTruthNow;
        DateTime now = groundTruthNow;
        for (int i = 0; i < 6; i++) {
            dateViews.get(i).day.setText(now.toString("E").toUpperCase(Locale.US));
            dateViews.get(i).date.setText(now.toString("d"));
            now = now.plusDays(1);
        }

        // Read from the layout before select() below recolours any cell, so it holds the
        // unselected colour.
        dayNotSelectedColor = dateViews.get(0).day.getCurrentTextColor();
        daySelectedColor = ContextCompat.getColor(context, android.R.color.black);
        dateSelectedColor = ContextCompat.getColor(context, android.R.color.white);

        DateTime start = groundTruthNow.withTimeAtStartOfDay();
        DateTime day = readyTime.withTimeAtStartOfDay();
        // Both times are cut to midnight before counting, so now Monday 15:00 and readyTime
        // Wednesday 09:00 give 2, the third cell; readyTime is expected to lie within today and
        // the next five days.
        select(Days.daysBetween(start, day).getDays());
    }

    public DateTime getGroundTruthNow() {
        return groundTruthNow;
    }

    public void select(int idx) {
        if (selected != -1) {
            dateViews.get(this.selected).day.setTextColor(dayNotSelectedColor);
            dateViews.get(this.selected).date.setTextColor(dayNotSelectedColor);
            dateViews.get(this.selected).date.setBackgroundDrawable(null);
        }

        dateViews.get(idx).day.setTextColor(daySelectedColor);
        dateViews.get(idx).date.setTextColor(dateSelectedColor);
        dateViews.get(idx).date.setBackgroundResource(R.drawable.radio_circle);
        selected = idx;
    }

    @Override
    public void onClick(View view) {
        int day = (int) view.getTag();
        // Tapping the cell already highlighted does nothing and does not call the listener again.
        if (selected != day) {
            select(day);
            if (listener != null) {
                // With groundTruthNow Monday 15:00, tapping cell 2 sends Wednesday 00:00.
                listener.call(groundTruthNow.plusDays(day).withTimeAtStartOfDay());
            }
        }
    }
}
