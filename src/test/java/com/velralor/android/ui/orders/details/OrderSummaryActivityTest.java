/*
 * Tests the order summary screen for an order made by OrdersFragmentTest.placeOrder, with a
 * thin-crust pizza line added ahead of that helper's garlic knots. The setup places the order,
 * reads it back from OrderDM so expectations use the stored prices, and builds the screen straight
 * from it. The tests check the listed lines and charges, the track button's intent and the support
 * mail.
 */
package com.velralor.android.ui.orders.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velralor.android.StartApp;
import com.velralor.android.data.OrderDM;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.Order;
import com.velralor.android.models.OrderType;
import com.velralor.android.ui.orders.list.OrdersFragmentTest;
import com.velralor.android.ui.tracker.DeliveryTrackerActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The summary of a cash delivery order of a large thin-crust cheese pizza and 4 garlic knots from
 * Luigi's with a $3 tip, as the My Orders list hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderSummaryActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();
    private Order order;
    private OrderSummaryActivity summary;

    @Before
    public void openSummary() {
        StartApp.asOnThisHost();
        // Menu item 1001 in size 1001-l with the thin crust option renders as the size-and-crust
        // line the first test looks for.
        final CartItem pizza = new CartItem();
        pizza.menuItemId = 1001;
        pizza.sizeId = "1001-l";
        pizza.quantity = 1;
        final CartItem.SelectedOption thin = new CartItem.SelectedOption();
        thin.optionGroupId = "g-crust";
        thin.optionId = "o-thin";
        pizza.selectedOptions = List.of(thin);
        // placeOrder adds the pizza before the knots, so the knots are at items index 1.
        final long id = OrdersFragmentTest.placeOrder(OrderType.DELIVERY, pizza).id;
        // get() throws NoSuchElementException if the stored orders lack the id just placed.
        order = OrderDM.getInstance().getOrders().toBlocking().first().stream().filter(o -> o.id == id).findFirst().get();
        summary = Robolectric.buildActivity(OrderSummaryActivity.class,
                OrderSummaryActivity.startIntent(RuntimeEnvironment.getApplication(), order)).setup().get();
        // Runs the main-looper work posted during setup so the views are filled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two decimals after a dollar sign, e.g. 5.5 gives $5.50.
     */
    private static String money(double value) {
        return String.format("$%.2f", value);
    }

    @Test
    public void itListsItemsChargesAndTotalAndItsButtonTracksTheDelivery() {
        final List<String> texts = StartApp.visibleTexts(summary);
        // The 4x quantity anchors a window of 13 texts running through to the total.
        final int items = texts.indexOf("4x");
        assertTrue(texts.toString(), texts.contains("Size: Large 14\", Crust: Thin"));
        // The $3.00 tip matches placeOrder's 3.0 tip; the delivery fee is a fixed expected
        // literal.
        assertEquals(texts.toString(), List.of("4x", "Garlic Knots", money(order.items.get(1).price), "Subtotal", money(order.subtotal),
                "Delivery", "$2.99", "Tax", money(order.salesTax), "Tip", "$3.00", "Total", money(order.total)), texts.subList(items, items + 13));
        assertTrue(texts.toString(), texts.contains("Order #" + order.id));

        final View track = summary.findViewById(R.id.order_summary_fab);
        assertTrue(track.isShown());
        track.performClick();
        // Robolectric records the intent instead of starting the screen, so it is inspected
        // directly.
        final Intent started = shadowOf(summary).getNextStartedActivity();
        assertEquals(DeliveryTrackerActivity.class.getName(), started.getComponent().getClassName());
        // The tracker takes its order under the uppercase extra key ORDER, unlike the lowercase
        // order key the orders list gives the summary.
        assertEquals(order.id, ((Order) started.getParcelableExtra("ORDER")).id);
    }

    @Test
    public void contactSupportMailsTheOrder() {
        shadowOf(summary).clickMenuItem(R.id.action_contact_support);

        final Intent mail = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help@foodapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Order #" + order.id, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        final String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Created-at uses the Joda pattern M/d/y h:mm a with a trailing space, so the body must
        // match it exactly.
        assertTrue(body, body.contains("Order #: " + order.id + "\nOrder created at: "
                + order.getCreatedAtDateTime().toString("M/d/y h:mm a ") + "\nRestaurant name: Luigi's Pizzeria\n"));
        // Unlike the tracker's support mail, this one carries no delivery status line.
        assertFalse(body, body.contains("Delivery Status"));
    }
}
