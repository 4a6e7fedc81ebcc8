/*
 * Exercises the app's data manager singletons (auth, locator, address, discovery, menu, cart,
 * checkout, order) and RxPusher against the backend that StartApp provides. await turns each
 * observable into its first value. deliverTo and placeDeliveryOrder chain calls in the same order
 * the screens do, so tests can build an address, a cart and a placed order before checking
 * results. State such as the auth token and the local cart is read back from AccountPersist and
 * CartDM after each call.
 */
package com.velralor.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.velralor.android.StartApp;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.Address;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.Checkout;
import com.velralor.android.models.Coupon;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Delivery;
import com.velralor.android.models.DeliveryUpdate;
import com.velralor.android.models.DeliveryUpdate.DeliveryUpdateStatus;
import com.velralor.android.models.Item;
import com.velralor.android.models.LocatorAddress;
import com.velralor.android.models.Order;
import com.velralor.android.models.OrderType;
import com.velralor.android.models.Restaurant;
import com.velralor.android.network.pusher.PusherEvent;
import com.velralor.android.network.pusher.RxPusher;
import com.velralor.android.responses.CustomerResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;
import rx.observers.TestSubscriber;

/**
 * The data managers OrderUpApplication joins, each job against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagersTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    /**
     * The first value of a call, running the main looper for calls observed on it.
     */
    static <T> T await(Observable<T> call) {
        // Stops at the first value or error; otherwise it tries at most 1000 rounds of about 10 ms
        // each.
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        call.subscribe(subscriber);
        for (int i = 0; i < 1000 && subscriber.getOnNextEvents().isEmpty() && subscriber.getOnErrorEvents().isEmpty(); i++) {
            // Idling the main looper lets results delivered on the main thread arrive; waiting
            // alone would not run them.
            shadowOf(Looper.getMainLooper()).idle();
            subscriber.awaitTerminalEvent(10, TimeUnit.MILLISECONDS);
        }
        // An error fails the test here; if no value came within the bound, get(0) throws instead.
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }

    /**
     * Picks the street's first suggestion and sets it as the current location, as the address
     * search does.
     */
    static Address deliverTo(String street) {
        // Takes the first suggestion only, then fills in its details from the details call before
        // saving.
        LocatorAddress found = await(LocatorDM.getInstance().getAddresses(street, null, null)).getSuggestions().get(0);
        found.setDetails(await(LocatorDM.getInstance().getAddressDetails(found.getDetails())));
        StateDM.getInstance().saveAddress(new SuperAddress(found));
        // setAddress is given no address, so it runs after saveAddress has stored one.
        return await(AddressDM.getInstance().setAddress());
    }

    /**
     * Only the menu item, size and quantity are set; every other field keeps its default.
     */
    static CartItem item(int menuItemId, String sizeId, int quantity) {
        CartItem item = new CartItem();
        item.menuItemId = menuItemId;
        item.sizeId = sizeId;
        item.quantity = quantity;
        return item;
    }

    /**
     * Signs up, fills a delivery cart at Luigi's to 4 garlic knots and pays cash.
     */
    static Order placeDeliveryOrder(String email) {
        // Signs up first so the cart and order belong to the new customer.
        await(AuthDM.getInstance().signUp(email, "password123", null));
        deliverTo("42 Main Street");
        Cart cart = await(CartDM.getInstance().createCart(101));
        // Four knots at $4.49 give the 17.96 subtotal the order tests expect.
        cart = await(CartDM.getInstance().addCartItem(cart.id, item(1003, "1003-r", 4))).cart;
        Checkout checkout = new Checkout();
        checkout.cartId = cart.id;
        // The subtotal is copied from the cart as a string, and the $2 tip is what the total check
        // adds back.
        checkout.subtotal = Double.toString(cart.getSubtotal());
        checkout.firstName = "Pat";
        checkout.lastName = "Lee";
        checkout.phone = "570-555-0199";
        checkout.paymentType = "cash";
        checkout.tip = 2.0;
        return await(CheckoutDM.getInstance().placeOrder(checkout)).order;
    }

    @Test
    public void signUpSignInAndLoadTheCustomer() {
        CustomerResponse signedUp = await(AuthDM.getInstance().signUp("kim@example.com", "password123", null));
        // Signing up stores the new token, so the logout and login below check that login stores
        // it again.
        assertEquals(signedUp.getCustomer().token, AccountPersist.getInstance().getAuthToken());

        AccountPersist.getInstance().logout();
        Customer signedIn = await(AuthDM.getInstance().login("kim@example.com", "password123"));
        assertEquals(signedIn.token, AccountPersist.getInstance().getAuthToken());
        assertEquals(signedUp.getCustomer().id, await(AuthDM.getInstance().getCustomer()).id);
    }

    @Test
    public void discoveryForAnAddressListsWhatDeliversThere() {
        Address address = deliverTo("42 Main Street");

        List<String> open = new ArrayList<>();
        // Restaurants come from the address's coordinates for delivery; only the open list is
        // checked.
        for (com.velralor.android.models.v2.Restaurant rr : await(DiscoveryDM.getInstance()
                .getRestaurants(null, OrderType.DELIVERY, address.getLatitude(), address.getLongitude())).getOpenRestaurants()) {
            open.add(rr.getName());
        }
        assertTrue(open.toString(), open.contains("Luigi's Pizzeria"));
        assertTrue(open.toString(), !open.contains("Bean There Cafe"));
    }

    @Test
    public void menuAndItemLoad() {
        Restaurant restaurant = await(MenuDM.getInstance().getMenu("luigis-pizzeria"));
        assertEquals(101, restaurant.id);
        // The manager keeps the last loaded menu, which must equal the one just returned.
        assertEquals(restaurant, MenuDM.getInstance().getLastRestaurant());

        Item pizza = await(MenuDM.getInstance().loadMenuItem(1001, restaurant.id));
        assertEquals("Cheese Pizza", pizza.name);
        assertEquals(2, pizza.sizes.size());
        assertEquals(2, pizza.optionGroups.size());
    }

    @Test
    public void cartItemsAndCouponChangeTheTotals() {
        CartDM carts = CartDM.getInstance();
        Cart cart = await(carts.createCart(101));
        cart = await(carts.addCartItem(cart.id, item(1003, "1003-r", 1))).cart;
        assertEquals(4.49, cart.subtotal, 0.001);

        // Updating the line to quantity 4 gives 4 × 4.49 = 17.96.
        cart = await(carts.updateCartItem(cart.items.get(0).id, item(1003, "1003-r", 4))).cart;
        assertEquals(17.96, cart.subtotal, 0.001);
        double total = cart.total;

        // WELCOME5 takes off $5.00; removing it restores the earlier total exactly.
        cart = await(carts.addCoupon(cart, new Coupon("WELCOME5")));
        assertEquals(5.0, cart.coupons.get(0).discountApplied, 0.001);
        assertTrue(cart.total < total);

        cart = await(carts.removeCoupon(cart.coupons.get(0).id));
        assertEquals(total, cart.total, 0.001);

        cart = await(carts.deleteCartItem(cart.items.get(0)));
        assertTrue(cart.items.isEmpty());
        // After the delete, the locally held cart for restaurant 101 equals the returned one.
        assertEquals(cart, carts.getCart(101));
    }

    @Test
    public void placingAnOrderChargesTheCartAndTheTip() {
        Order order = placeDeliveryOrder("pat@example.com");

        assertEquals(17.96, order.subtotal, 0.001);
        // The total is subtotal plus tax plus delivery fee plus the $2 tip.
        assertEquals(order.subtotal + order.salesTax + order.deliveryFee + 2.0, order.total, 0.001);
        assertTrue(order.hasActiveDelivery());
    }

    @Test
    public void ordersListAndOneLoadsWithItsDelivery() {
        Order placed = placeDeliveryOrder("lee@example.com");

        List<Order> orders = await(OrderDM.getInstance().getOrders());
        assertEquals(1, orders.size());
        assertEquals(placed.id, orders.get(0).id);
        assertEquals(placed.total, await(OrderDM.getInstance().getOrder(placed.id)).total, 0.001);
        Delivery delivery = await(OrderDM.getInstance().getOrderDelivery(placed.id));
        // A new order's delivery starts with the "orderPlaced" status.
        assertEquals("orderPlaced", delivery.getDeliveryStatusUpdates().get(0).getStatusName());
        assertNotNull(delivery.getDestinationCoordinates());
    }

    @Test
    public void deliveryUpdatesArriveThroughPusher() {
        Order order = placeDeliveryOrder("sam@example.com");
        TestSubscriber<PusherEvent> events = new TestSubscriber<>();
        // Listens for "update" events on the order's own "delivery-<id>" channel.
        RxPusher.subscribe(RuntimeEnvironment.getApplication(), "delivery-" + order.id, "update").subscribe(events);

        // Nothing tells when the channel is subscribed, so the delivery moves on until an update
        // arrives.
        for (int i = 0; i < 8 && events.getOnNextEvents().isEmpty(); i++) {
            // Up to eight advances, each followed by a wait of up to one second.
            StartApp.server.advanceDelivery(order.id);
            events.awaitTerminalEvent(1, TimeUnit.SECONDS);
        }
        // Stops the listener before asserting, so no further events arrive.
        events.unsubscribe();

        PusherEvent event = events.getOnNextEvents().get(0);
        assertEquals("delivery-" + order.id, event.getChannel());
        DeliveryUpdate update = new Gson().fromJson(event.getData(), DeliveryUpdate.class);
        // The first update received has a known status, and it is past orderPlaced.
        assertNotEquals(DeliveryUpdateStatus.unknown, update.getUpdateStatus());
        assertNotEquals(DeliveryUpdateStatus.orderPlaced, update.getUpdateStatus());
    }
}
