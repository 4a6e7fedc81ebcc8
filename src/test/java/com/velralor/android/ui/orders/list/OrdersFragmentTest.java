/*
 * Tests the orders tab on Home and provides placeOrder, which the summary and tracker tests reuse
 * to create orders through the app's data managers against the test backend. Tests open Home with
 * argument 1 and wait with until, which pumps the main looper in short steps while network replies
 * arrive. The first test goes from the signed-out prompt to listed active and past orders and
 * where their rows lead. The second points OrderDM at a socket that never replies, leaves the tab
 * mid-refresh, and checks that nothing crashes.
 */
package com.velralor.android.ui.orders.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AddressDM;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.CheckoutDM;
import com.velralor.android.data.OrderDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.Checkout;
import com.velralor.android.models.Order;
import com.velralor.android.models.OrderType;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.network.OrderUpApi;
import com.velralor.android.ui.home.HomeActivity;
import com.velralor.android.ui.orders.details.OrderSummaryActivity;
import com.velralor.android.ui.tracker.DeliveryTrackerActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The My Orders tab of a returning user at 42 Main Street.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersFragmentTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    /**
     * A returning user, signed up if not yet, places a cash order of 4 garlic knots at Luigi's:
     * delivered to 42 Main Street or taken out.
     */
    public static Order placeOrder(OrderType type, CartItem... first) {
        StartApp.returningUser();
        // Sign-up happens only when no account is authenticated; nanoTime makes each new email
        // distinct.
        if (!AccountPersist.getInstance().isAuthenticated()) {
            AuthDM.getInstance().signUp("pat" + System.nanoTime() + "@example.com", "password123", null).toBlocking().first();
        }
        StateDM.getInstance().setOrderType(type);
        AddressDM.getInstance().setAddress().toBlocking().first();
        final CartItem knots = new CartItem();
        knots.menuItemId = 1003;
        knots.sizeId = "1003-r";
        knots.quantity = 4;
        // The cart is for restaurant 101, the menu the other tests open.
        final Cart cart = CartDM.getInstance().createCart(101).toBlocking().first();
        // Callers' items go in before the knots, so the knots are always the last cart item; with
        // no items given, only the knots remain.
        for (CartItem item : first) {
            CartDM.getInstance().addCartItem(cart.id, item).toBlocking().first();
        }
        CartDM.getInstance().addCartItem(cart.id, knots).toBlocking().first();
        final Checkout checkout = new Checkout();
        checkout.cartId = cart.id;
        checkout.firstName = "Pat";
        checkout.lastName = "Lee";
        checkout.phone = "570-555-0199";
        checkout.paymentType = "cash";
        checkout.tip = 3.0;
        // Blocks for the checkout result and returns the order it carries.
        return CheckoutDM.getInstance().placeOrder(checkout).toBlocking().first().order;
    }

    /** What a finished pull on the list calls (Robolectric draws no frames, so its spinner never ends). */
    private static void pull(View refresh) throws ReflectiveOperationException {
        // Reads the support library's private mListener field; getDeclaredField throws
        // NoSuchFieldException if it is named differently, and a null listener would throw
        // NullPointerException below.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** Runs the main looper until the screen shows the text or 10 s have passed. */
    private static void until(Activity screen, String text) throws InterruptedException {
        // At most 300 rounds, each advancing the looper clock 20 ms and sleeping 10 ms of real
        // time so background replies can land: 6 s of looper time and 3 s of sleep. It returns
        // quietly on timeout, leaving the failure to the assertions that follow.
        for (int i = 0; i < 300 && !StartApp.visibleTexts(screen).contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void signedOutItAsksForAnAccountThenAPullListsActiveAndPastOrdersThatOpenTheirScreens() throws Exception {
        StartApp.returningUser();
        final Activity home = StartApp.land(HomeActivity.startIntent(RuntimeEnvironment.getApplication(), 1));
        assertTrue(StartApp.visibleTexts(home).toString(), StartApp.visibleTexts(home).contains("Looks like you don't have any order "
                + "history. Want some? Make an order. Login or sign up to view orders from your account and device."));

        // Signing up (in placeOrder) reloads the tab; the second order shows after a pull.
        final Order past = placeOrder(OrderType.TAKEOUT);
        until(home, "Past Orders");
        final Order active = placeOrder(OrderType.DELIVERY);
        pull(home.findViewById(R.id.order_recycler_refresh));
        until(home, "Active Orders");

        final List<String> texts = StartApp.visibleTexts(home);
        // Locale.US fixes the AM/PM text whatever the default locale is; the row shows the
        // fulfilled time after the word Today.
        final String time = "Today, " + active.getFulfilledAtDateTime().toString(DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US));
        final int activeAt = texts.indexOf("Active Orders");
        // The active section holds one row ending in Track, then the past section begins; the past
        // row's time is checked next, at offset 6.
        assertEquals(texts.toString(), List.of("Active Orders", "Luigi's Pizzeria", time, "Track", "Past Orders", "Luigi's Pizzeria"),
                texts.subList(activeAt, activeAt + 6));
        assertEquals(texts.toString(), "Today, " + past.getFulfilledAtDateTime().toString(DateTimeFormat.forPattern("h:mm a")
                .withLocale(Locale.US)), texts.get(activeAt + 6));
        // One Track button in total, so the past takeout row has none.
        assertEquals(1, texts.stream().filter("Track"::equals).count());

        // The row's click listener sits two parents above the time text, hence the climb before
        // performClick.
        final View activeRow = StartApp.find(home.findViewById(R.id.orders_recycler), time);
        ((View) activeRow.getParent().getParent()).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(OrderSummaryActivity.class.getName(), started.getComponent().getClassName());
        // The summary screen gets its order under the lowercase extra key order.
        assertEquals(active.id, ((Order) started.getParcelableExtra("order")).id);
        StartApp.find(home.findViewById(R.id.orders_recycler), "Track").performClick();
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(DeliveryTrackerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(active.id, ((Order) started.getParcelableExtra("ORDER")).id);
    }

    @Test
    public void aRefreshThatFailsAfterTheTabIsLeftIsDropped() throws Exception {
        placeOrder(OrderType.TAKEOUT);
        final Activity home = StartApp.land(HomeActivity.startIntent(RuntimeEnvironment.getApplication(), 1));
        until(home, "Past Orders");
        // A server that takes the call and never answers, then goes away once the tab is left.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Port 0 binds any free port, and the OS queues connections there without any reply;
            // OrderDM.init swaps the data manager's API for one aimed at this socket.
            OrderDM.init(NetworkModule.retrofit(home, "http://127.0.0.1:" + silent.getLocalPort() + "/api/", OrderUpApi.class));
            pull(home.findViewById(R.id.order_recycler_refresh));
            home.findViewById(R.id.home_nav_restaurants).performClick();
            // Closing the socket at the end of the block makes the pending call fail after the tab
            // has been left.
            until(home, "A\u2013Z");
        }
        final List<Throwable> crashes = new ArrayList<>();
        // Collects any uncaught exception thrown on this thread while land() runs the pending
        // work, then restores default handling.
        Thread.currentThread().setUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        StartApp.land();
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // Comparing with an empty list prints any crash in the failure message.
        assertEquals(List.of(), crashes);
    }
}
