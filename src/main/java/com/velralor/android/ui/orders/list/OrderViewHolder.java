/*
 * Fills one order row in a list with the restaurant name, a formatted time, a tracking button and
 * a circular logo loaded over the network. The click handlers are set once in the constructor and
 * read the orderId field when a click happens. Because of this, the id reported is whichever one
 * the latest bind stored. Row taps report DETAILS and button taps report TRACKER to the same
 * listener.
 */
package com.velralor.android.ui.orders.list;

import android.app.Application;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralor.android.models.Order;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.pipboy.ui.transformations.CircleOutlineTransformation;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class OrderViewHolder extends OUViewHolder {
    public static final int TRACKER = 0;
    public static final int DETAILS = 1;

    private final View rootView;
    private final TextView rrName;
    private final TextView deliveryTime;
    private final ImageView rrLogo;
    private final Button trackButton;
    private DateTimeFormatter formatter;
    private long orderId;
    private DateTime fulfilledAtDateTime;
    private OrdersClickListener listener;

    public OrderViewHolder(View v, OrdersClickListener listener) {
        super(v);

        rootView = v;
        rrName = (TextView) v.findViewById(R.id.order_restaurant_name);
        deliveryTime = (TextView) v.findViewById(R.id.order_delivery_time);
        rrLogo = (ImageView) v.findViewById(R.id.order_restaurant_logo);
        trackButton = (Button) v.findViewById(R.id.order_track_button);

        // With a null listener, neither the row nor the button gets a click handler.
        if (listener != null) {
            // The lambda reads the field when it runs, so a click before any bind reports the
            // default id 0.
            rootView.setOnClickListener(v1 -> listener.onClick(DETAILS, orderId,
                                                                currentCell));

            trackButton.setOnClickListener(v1 -> listener.onClick(TRACKER, orderId,
                                                                   currentCell));
        }

        this.listener = listener;
    }

    private void showTrackingButton(Order order) {
        if (order.hasActiveDelivery()) {
            trackButton.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden button takes no layout space.
            trackButton.setVisibility(View.GONE);
        }
    }

    private void setDate(Order order) {
        // A fulfilledAt string the ISO parser rejects makes parseDateTime throw, which aborts the
        // rest of bind.
        fulfilledAtDateTime = ISODateTimeFormat.dateTimeParser().withLocale(Locale.US).parseDateTime(order.fulfilledAt);
        // US-locale month and 12-hour clock, for example "March 5, 7:30 PM".
        formatter = DateTimeFormat.forPattern("MMMM d, h:mm a").withLocale(Locale.US);
        // Scheduled orders show the requested delivery time and fall back to the fulfilled time
        // when none is set.
        if (order.isForLater()) {
            if(order.getDeliverAtDateTime() != null) {
                deliveryTime.setText("Order for " + order.getDeliverAtDateTime().toString(formatter));
            } else {
                deliveryTime.setText("Order for " + fulfilledAtDateTime.toString(formatter));
            }
        } else {
            if (order.placedToday()) {
                // Same-day orders drop the date, for example "Today, 7:30 PM".
                DateTimeFormatter formatterTime = DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US);
                deliveryTime.setText("Today, " + fulfilledAtDateTime.toString(formatterTime));
            } else {
                deliveryTime.setText(fulfilledAtDateTime.toString(formatter));
            }
        }
    }

    @Override
    public void bind(Cell cell) {
        Order order = (Order) cell.getData();

        orderId = order.id;
        rrName.setText(order.restaurantName);

        setDate(order);
        showTrackingButton(order);

        // White, used below as the outline colour of the circular logo.
        String color = "#ffffff";

        // fill in the restaurant logo
        if (!TextUtils.isEmpty(order.restaurantLogo)) {
            // The outline transformation is sized from the logo view's layout height.
            NetworkModule.picasso((Application) rrLogo.getContext().getApplicationContext())
                    .load(order.restaurantLogo)
                    .transform(new CircleOutlineTransformation(rrLogo.getLayoutParams().height, Color.parseColor(color)))
                    .into(rrLogo);
        }
    }

    public interface OrdersClickListener {
        /**
         * which is TRACKER or DETAILS, naming the control that was tapped.
         */
        void onClick(int which, long orderId, Cell currentCell);
    }
}
