/*
 * Binds an order cell in the tracker list to a prep-time row. The constructor caches the message
 * view and two colors, and tints the timer icon with the faded color. bind picks the text color
 * from the row's position and shows the minutes left until the order's dispatch time, or a
 * searching message when less than one whole minute remains.
 */
package com.velralor.android.ui.tracker;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralor.android.models.Order;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PrepTimeViewHolder extends OUViewHolder {

    private final static DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US);

    private final TextView message;
    private final int blackColor;
    private final int olderColor;

    public PrepTimeViewHolder(View itemView) {
        super(itemView);
        this.message = ((TextView) itemView.findViewById(R.id.dt_prep_msg));
        this.blackColor = ContextCompat.getColor(itemView.getContext(), android.R.color.black);
        this.olderColor = ContextCompat.getColor(itemView.getContext(), R.color.dt_older_message);

        ImageView timerImg = ((ImageView) itemView.findViewById(R.id.dt_prep_timer_img));
        timerImg.setColorFilter(olderColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void bind(Cell cell) {
        // Only the row at adapter position 0 gets black text; every other row uses the faded
        // color.
        final boolean isFirst = super.getAdapterPosition() == 0;
        final Order order = (Order) cell.getData();

        final DateTime now = DateTime.now();
        // Counts whole minutes from now to dispatch, dropping seconds, so 90 seconds left gives 1
        // and a past time gives zero or less.
        final Minutes minutes = Minutes.minutesBetween(now, order.getShouldDispatchAtDateTime());

        message.setTextColor(isFirst ? blackColor : olderColor);

        int rawMinutes = minutes.getMinutes();
        if (rawMinutes > 0) {
            // The plural resource is chosen by the count and its placeholder is filled with the
            // same number, so 1 and 5 get different wording.
            String minsRemaining = String.format(
                    rootView.getContext().getResources().getQuantityString(R.plurals.tracking_time, rawMinutes),
                    rawMinutes
            );
            message.setText(minsRemaining);
        } else {
            message.setText("Searching for your driver...");
        }
    }
}
