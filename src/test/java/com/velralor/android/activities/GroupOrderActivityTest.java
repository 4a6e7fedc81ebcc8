/*
 * Before each test, this phone is made a returning user, a new lead customer signs up over HTTP,
 * and that customer creates a group takeout cart at restaurant 101. The tests then drive real
 * activities under Robolectric while friend() plays the other phone over plain HTTP. friendsView
 * reads the cart by its share token, so each test can check what the other side sees after this
 * phone acts, or what this phone shows after the friend acts.
 */
package com.velralor.android.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velralor.android.StartApp;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.MenuDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.ui.cart.CartActivity;
import com.velralor.android.ui.menu.MenuActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A group order at Luigi's (takeout) between this phone and a friend's, whose requests go
 * straight to the backend under another device id.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupOrderActivityTest {
    /**
     * One backend serves the whole class: it is started before the first test and stopped after
     * the last.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();
    /**
     * Static so the count carries across tests (JUnit makes a new instance for each test), which
     * gives each test's lead a distinct email: lead1, lead2 and so on.
     */
    private static int leads;
    /**
     * The lead's auth token from sign-up, sent on the lead's own requests: adding items, checkout
     * and cancel.
     */
    private String leadToken;
    /**
     * The group cart as the server returned it on creation; its token is used in by-token paths,
     * and its id in carts/<id> paths.
     */
    private JsonObject groupCart;

    /** The friend's request: the response's JSON. */
    private static JsonObject friend(String method, String path, String token, String body) throws IOException {
        // path is relative (for example carts/by_token/…) and is appended as is to the backend's
        // API base URL.
        final HttpURLConnection http = (HttpURLConnection) new URL(StartApp.server.apiUrl() + path).openConnection();
        http.setRequestMethod(method);
        // A distinct device id, so the backend sees these calls as coming from a different phone
        // than the app under test.
        http.setRequestProperty("X-Device-Id", "friends-phone");
        // With a null token the request goes out unauthenticated, as the sign-up and the by-token
        // read do.
        if (token != null) {
            http.setRequestProperty("X-Authentication-Token", token);
        }
        if (body != null) {
            // Output is enabled before the body is written; without it, getOutputStream throws.
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.getBytes(UTF_8));
        }
        // Reading the response sends the request; a status of 400 or above makes getInputStream
        // throw an IOException, so a failed friend request fails the test.
        try (Reader in = new InputStreamReader(http.getInputStream(), UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private JsonObject friendsView() throws IOException {
        // Read without a token, as anyone holding the share link could; returns the inner cart
        // object.
        return friend("GET", "carts/by_token/" + groupCart.get("token").getAsString(), null, null).getAsJsonObject("cart");
    }

    @Before
    public void aFriendStartsAGroupOrder() throws IOException {
        // Host setup comes first, so it is in place before any activity starts.
        StartApp.asOnThisHost();
        // This phone starts as a user who is past onboarding and has an address saved, like
        // StartApp's second run.
        StartApp.returningUser();
        leadToken = friend("POST", "customer", null, "{\"email\": \"lead" + ++leads + "@example.com\", \"password\": \"password123\"}")
                .getAsJsonObject("customer").get("token").getAsString();
        // restaurantId 101 matches the menu that cartIntent loads and the cart lookups in the
        // tests.
        groupCart = friend("POST", "carts", leadToken, "{\"restaurantId\": 101, \"orderType\": \"takeout\", \"groupOrder\": true}")
                .getAsJsonObject("cart");
    }

    /** Opens the cart screen and waits, as its user does, for it to show the refreshed cart. */
    private static ActivityController<CartActivity> openCart() throws InterruptedException {
        // setup() takes the screen through creation to visible, so it starts its cart refresh as
        // it would on a real launch.
        final ActivityController<CartActivity> screen = Robolectric.buildActivity(CartActivity.class, cartIntent()).setup();
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.get().findViewById(R.id.cart_recycler_refresh);
        // until() gives up silently after its limit, so the returned screen could in principle
        // still be refreshing.
        StartApp.until(() -> !refresh.isRefreshing());
        return screen;
    }

    /** Picks the cart's group-order action (shown with the given title), confirms it, and waits for the cart to close. */
    private static void abandon(CartActivity cart, String title) throws InterruptedException {
        // The PopupMenu serves only as a source of a real Menu for the cart to fill; it is never
        // shown.
        final Menu options = new PopupMenu(cart, cart.findViewById(android.R.id.content)).getMenu();
        // These are the framework's two calls, in its order, so the item's title reflects this
        // phone's current role in the cart.
        cart.onCreateOptionsMenu(options);
        cart.onPrepareOptionsMenu(options);
        final MenuItem action = options.findItem(R.id.action_abandon_group_order);
        // The callers expect Cancel Order for the organizer and Leave Order for a joined member.
        assertEquals(title, action.getTitle().toString());
        cart.onOptionsItemSelected(action);
        // Accepts the confirmation dialog that the action opens.
        confirm();
        StartApp.until(cart::isFinishing);
        assertTrue(cart.isFinishing());
        assertNull(cart.getSupportFragmentManager().findFragmentByTag("pdf"));
    }

    private static Intent cartIntent() {
        // Blocks for the first emission of restaurant 101's menu, which the cart screen's intent
        // carries.
        return CartActivity.getStartIntent(RuntimeEnvironment.getApplication(), MenuDM.getInstance().getMenu("101").toBlocking().first());
    }

    /**
     * Clicks the positive button of the latest dialog shown; the cast fails if that dialog is not
     * a support AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void joinFromTheLinkAddUnderMyNameFinishThenLeave() throws Exception {
        // The share link is sent to the launcher, as the system would deliver a tapped link, and
        // land() follows the screens it opens.
        StartApp.land(new Intent(Intent.ACTION_VIEW, Uri.parse("velralor://grouporder/token/" + groupCart.get("token").getAsString()))
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // Accepts the dialog the link leads to; land() then follows on to the menu.
        confirm();
        final Activity menu = StartApp.land();
        assertEquals(MenuActivity.class, menu.getClass());
        // the screens below cover the menu, and each finished one goes, as on a phone
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);

        // Opens item 1003 at restaurant 101 as a new item.
        final ActivityController<ItemCustomizationActivity> itemScreen = Robolectric.buildActivity(ItemCustomizationActivity.class,
                ItemCustomizationActivity.intentForNewItemActivity(menu, 101, 1003)).setup();
        final ItemCustomizationActivity item = itemScreen.get();
        // Waits for the add button to be enabled before typing and clicking.
        StartApp.until(() -> item.findViewById(R.id.item_cust_add_to_cart).isEnabled());
        ((EditText) item.findViewById(R.id.item_cust_label_for)).setText("Sam");
        item.findViewById(R.id.item_cust_add_to_cart).performClick();
        StartApp.until(item::isFinishing);
        // Paused once finished, so it no longer covers the next screen.
        itemScreen.pause();
        // The friend sees the item under the label typed here, which shows it reached the shared
        // cart.
        final JsonObject mine = friendsView().getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("Sam", mine.get("labelFor").getAsString());

        final ActivityController<CartActivity> finishingScreen = openCart();
        final CartActivity finishing = finishingScreen.get();
        final Button finish = (Button) finishing.findViewById(R.id.cart_checkout);
        // For a joined member the checkout button reads Finish ordering.
        assertEquals("Finish ordering", finish.getText().toString());
        finish.performClick();
        confirm();
        StartApp.until(finishing::isFinishing);
        assertTrue(finishing.isFinishing());
        finishingScreen.pause();
        // Being done is recorded on the item's participant as a doneOrderingAt value.
        assertNotNull(friendsView().getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("cartParticipant").get("doneOrderingAt"));

        // Leaving empties this phone's items from the group cart and drops the local cart for
        // restaurant 101.
        abandon(openCart().get(), "Leave Order");
        assertEquals(0, friendsView().getAsJsonArray("items").size());
        assertNull(CartDM.getInstance().getCart(101));
    }

    /** This phone has joined with an item and looks at the cart, listening for the group's events. */
    private CartActivity inTheCart() throws Exception {
        // Joins by token, as the link does, but without the UI.
        final Cart cart = CartDM.getInstance().getCartByToken(groupCart.get("token").getAsString()).toBlocking().first();
        final CartItem knots = new CartItem();
        knots.menuItemId = 1003;
        knots.sizeId = "1003-r";
        knots.quantity = 1;
        knots.labelFor = "Sam";
        CartDM.getInstance().addCartItem(cart.id, knots).toBlocking().first();
        final CartActivity screen = openCart().get();
        // The group's events arrive on a channel named cart-<id>; waiting for the subscription
        // keeps the friend's changes from being sent before the screen listens.
        StartApp.until(() -> StartApp.server.subscribed("cart-" + cart.id));
        return screen;
    }

    @Test
    public void aChangeRefreshesTheCartAndThePlacedOrderIsTold() throws Exception {
        final CartActivity screen = inTheCart();
        final long id = groupCart.get("id").getAsLong();

        // The lead adds two of item 1005 for Lee; the screen is expected to refresh and show Lee.
        friend("POST", "carts/" + id + "/cart_items", leadToken,
                "{\"menuItemId\": 1005, \"sizeId\": \"1005-20\", \"quantity\": 2, \"labelFor\": \"Lee\"}");
        StartApp.until(() -> StartApp.visibleTexts(screen).contains("Lee"));
        // If Lee never appeared, the failure message lists every visible text.
        assertTrue(StartApp.visibleTexts(screen).toString(), StartApp.visibleTexts(screen).contains("Lee"));

        // The lead places the group order, paying cash.
        friend("POST", "checkout", leadToken, "{\"cartId\": " + id
                + ", \"firstName\": \"Lee\", \"lastName\": \"Lead\", \"phone\": \"5705550100\", \"paymentType\": \"cash\"}");
        StartApp.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The group leader placed the order!", message(ShadowDialog.getLatestDialog()));
        // The placed order also clears the local cart for restaurant 101.
        assertNull(CartDM.getInstance().getCart(101));
    }

    @Test
    public void theLeadersCancelIsTold() throws Exception {
        inTheCart();

        // The lead deletes the cart; the joined screen learns of it through the group's events.
        friend("DELETE", "carts/" + groupCart.get("id").getAsLong(), leadToken, null);
        StartApp.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The leader has cancelled the Group Order. Why not grab noms on your own?", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theOrganizerCancelsFromTheCart() throws Exception {
        // This phone signs up and creates its own group cart, which makes it the organizer.
        AuthDM.getInstance().signUp("org@example.com", "password123", null).toBlocking().first();
        final Cart cart = CartDM.getInstance().createCart(101, true).toBlocking().first();

        abandon(openCart().get(), "Cancel Order");
        assertNull(CartDM.getInstance().getCart(101));
        // The server no longer finds the cart by its token: the lookup's error is mapped to null.
        assertNull(CartDM.getInstance().getCartByToken(cart.token).onErrorReturn(e -> null).toBlocking().first());
    }
}
