/*
 * Tests the delivery tracker for orders made by OrdersFragmentTest.placeOrder, with
 * StartApp.server.advanceDelivery stepping each order's status on the test backend. The first test
 * opens the tracker from a deep link through LauncherActivity and checks its status rows, map pins
 * and camera bounds. It then advances the status, waits for the new row and a driver pin, feeds
 * two driver reports by hand and checks that the pin passes every reported point in order. The
 * second test builds the tracker from an order and checks the support mail and summary intents its
 * menu starts.
 */
package com.velralor.android.ui.tracker;

import static com.velralor.android.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.velralor.android.StartApp;
import com.velralor.android.activities.LauncherActivity;
import com.velralor.android.models.DeliveryUpdate;
import com.velralor.android.models.Order;
import com.velralor.android.models.OrderType;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.ui.orders.details.OrderSummaryActivity;
import com.velralor.android.ui.orders.list.OrdersFragmentTest;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Live tracking of a cash delivery order of garlic knots from Luigi's to 42 Main Street.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTrackerActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    /** The status names of the tracker's rows, top first (the prep-time row shows none). */
    private static List<String> statuses(DeliveryTrackerActivity tracker) {
        // The adapter is cast to OURecyclerViewAdapter to read each row's data cell rather than
        // its drawn views.
        final OURecyclerViewAdapter rows = (OURecyclerViewAdapter) ((RecyclerView) tracker.findViewById(R.id.delivery_tracker_updates_recycler)).getAdapter();
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Any cell whose data is not a DeliveryUpdate is reported as prep.
            names.add(rows.getCell(i).getData() instanceof DeliveryUpdate ? ((DeliveryUpdate) rows.getCell(i).getData()).getStatusName() : "prep");
        }
        return names;
    }

    private static GoogleMap map(DeliveryTrackerActivity tracker) {
        // A one-element array lets the lambda store the map, since captured locals must be
        // effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) tracker.getFragmentManager().findFragmentById(R.id.delivery_tracker_map_content)).getMapAsync(m -> map[0] = m);
        // Idling the main looper delivers the callback; otherwise null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static boolean within(LatLngBounds bounds, LatLng point) {
        // Inclusive on every edge: with latitude bounds from 41.18 to 41.20, a point at 41.1906 is
        // inside and one at 41.21 is not.
        return bounds.southwest.latitude <= point.latitude && point.latitude <= bounds.northeast.latitude
                && bounds.southwest.longitude <= point.longitude && point.longitude <= bounds.northeast.longitude;
    }

    @Test
    public void theTrackerLinkShowsStatusesAndPinsAndTheNextStatusAndDriverArriveLiveAndThePinWalksEachPointInTurn() throws Exception {
        final Order order = OrdersFragmentTest.placeOrder(OrderType.DELIVERY);
        StartApp.server.advanceDelivery(order.id);
        // Two advances happen before opening; the first assertion below expects the status then to
        // be claimed.
        StartApp.server.advanceDelivery(order.id);

        // A VIEW intent with the tracker URI, aimed at LauncherActivity; the cast expects the
        // tracker to end up in front.
        final DeliveryTrackerActivity tracker = (DeliveryTrackerActivity) StartApp.land(new Intent(Intent.ACTION_VIEW,
                Uri.parse("velralor://tracker/" + order.id), RuntimeEnvironment.getApplication(), LauncherActivity.class));

        assertEquals(List.of("claimed", "prep"), statuses(tracker));
        final RecyclerView list = tracker.findViewById(R.id.delivery_tracker_updates_recycler);
        assertNotNull(StartApp.find(list, "An OrderUp driver has accepted your delivery request."));
        // The prep row is adapter position 1; findViewHolderForAdapterPosition returns null if it
        // is not laid out.
        final String prep = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.dt_prep_msg)).getText().toString();
        // The pattern accepts either 18 or 19 minutes.
        assertTrue(prep, prep.matches("Your driver heads out in about 1[89] minutes"));
        final GoogleMap map = map(tracker);
        final List<Marker> pins = map.getMarkers();
        assertEquals(2, pins.size());
        // Pins are told apart by icon resource: restaurant first, home second.
        assertEquals(R.drawable.pin_restaurant, pins.get(0).getIcon().resourceId);
        assertEquals(R.drawable.pin_home, pins.get(1).getIcon().resourceId);
        assertEquals(41.1906, pins.get(1).getPosition().latitude, 1e-6);
        assertTrue(within(map.getCamera().bounds, pins.get(0).getPosition()) && within(map.getCamera().bounds, pins.get(1).getPosition()));

        StartApp.server.advanceDelivery(order.id);
        // Waits until a third pin and a third row appear after the advance above.
        until(() -> map.getMarkers().size() == 3 && statuses(tracker).size() == 3);

        assertEquals(List.of("en_route_to_restaurant", "claimed", "prep"), statuses(tracker));
        final String message = ((DeliveryUpdate) ((OURecyclerViewAdapter) list.getAdapter()).getCell(0).getData()).getStatusMsg();
        assertTrue(message, message.endsWith(" is on the way to get your food."));
        assertNotNull(StartApp.find(list, message));
        final Marker driver = map.getMarkers().get(2);
        assertEquals(R.drawable.pin_driver, driver.getIcon().resourceId);
        assertTrue(within(map.getCamera().bounds, driver.getPosition()));

        // A second report while the pin still walks the first one's points (frames as the clock goes).
        ShadowChoreographer.setPaused(true);
        // With at equal to 0 and then 3, the loop builds two reports, each listing three points
        // and giving its last as the current position. At 0 this gives current 41.1952 with points
        // 41.1950, 41.1951 and 41.1952. Locale.US keeps %f printing a dot, as in 41.195000.
        final double[] path = {41.1950, 41.1951, 41.1952, 41.1953, 41.1954, 41.1955};
        for (int at = 0; at < path.length; at += 3) {
            tracker.handleDriverUpdate(String.format(Locale.US, "{\"latitude\": %f, \"longitude\": -77.0, \"recentCoordinates\": ["
                    + "{\"latitude\": %f, \"longitude\": -77.0}, {\"latitude\": %f, \"longitude\": -77.0}, {\"latitude\": %f, \"longitude\": -77.0}]}",
                    path[at + 2], path[at], path[at + 1], path[at + 2]));
        }
        // Records each path latitude the first time the driver pin sits within 1e-9 of it, so the
        // list keeps visit order.
        final List<Double> passed = new ArrayList<>();
        // Up to 1500 steps of 10 ms of looper time, 15 s in all, ending once all six points are
        // seen.
        for (int i = 0; i < 1500 && passed.size() < path.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (double lat : path) {
                if (Math.abs(driver.getPosition().latitude - lat) < 1e-9 && !passed.contains(lat)) {
                    passed.add(lat);
                }
            }
        }
        // Exact order means the second report's points were walked after the first report's, with
        // none skipped or reordered.
        assertEquals(List.of(41.1950, 41.1951, 41.1952, 41.1953, 41.1954, 41.1955), passed);
    }

    @Test
    public void byOrderItsMenuMailsSupportTheStatusAndOpensTheSummaryWithoutTheTrackButton() throws Exception {
        final Order order = OrdersFragmentTest.placeOrder(OrderType.DELIVERY);
        StartApp.server.advanceDelivery(order.id);
        final DeliveryTrackerActivity tracker = Robolectric.buildActivity(DeliveryTrackerActivity.class,
                DeliveryTrackerActivity.startIntent(RuntimeEnvironment.getApplication(), order)).setup().get();
        // Waits until exactly one status row is listed.
        until(() -> statuses(tracker).size() == 1);

        shadowOf(tracker).clickMenuItem(R.id.dt_action_contact_support);
        final Intent mail = shadowOf(tracker).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto URI carries no address; the recipient comes from EXTRA_EMAIL instead.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("help@foodapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Order #" + order.id, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        final String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Unlike the summary's mail, this body includes the delivery status and the current
        // address.
        assertTrue(body, body.contains("Order #: " + order.id + "\n") && body.contains("Restaurant name: Luigi's Pizzeria\n")
                && body.contains("Delivery Status: sent_to_restaurant\n") && body.contains("Current Address: 42 Main Street"));

        shadowOf(tracker).clickMenuItem(R.id.dt_action_order_summary);
        final Intent summary = shadowOf(tracker).getNextStartedActivity();
        assertEquals(OrderSummaryActivity.class.getName(), summary.getComponent().getClassName());
        // The default of true means this passes only if the intent sets WITH_FAB to false
        // explicitly.
        assertEquals(false, summary.getBooleanExtra(OrderSummaryActivity.WITH_FAB, true));
    }
}
