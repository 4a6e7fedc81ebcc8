/*
 * Tests CartActivity, reached through MenuActivity for restaurant 101, with the cart's contents
 * put on the server beforehand through CartDM. The @Before method prepares a returning user with
 * an address. knots reuses the cart CartDM already holds for the restaurant, or creates one, then
 * adds garlic knots once per label. openCart lands on the menu and presses View cart, and
 * StartApp.land returns the activity that opened next. The tests check the totals and the delivery
 * minimum, editing and removing an item through ItemCustomizationActivity, and that checkout
 * receives the cart.
 */
package com.velralor.android.ui.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Spinner;

import com.velralor.android.StartApp;
import com.velralor.android.activities.ItemCustomizationActivity;
import com.velralor.android.data.AddressDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.ui.checkout.CheckoutActivity;
import com.velralor.android.ui.menu.MenuActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A guest's delivery cart at Luigi's, seen from the menu's View cart.
 */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Before
    public void returningUser() {
        StartApp.returningUser();
        AddressDM.getInstance().setAddress().toBlocking().first();
    }

    /** Puts garlic knots in a new cart for the given person, then more for the next ones. */
    private static void knots(int quantity, String... labels) {
        // getCart returns null when the restaurant has no cart yet. Otherwise the existing cart is
        // reused, so every label's item lands in the same cart.
        Cart cart = CartDM.getInstance().getCart(101);
        if (cart == null) {
            cart = CartDM.getInstance().createCart(101).toBlocking().first();
        }
        for (String label : labels) {
            final CartItem item = new CartItem();
            item.menuItemId = 1003;
            item.sizeId = "1003-r";
            item.quantity = quantity;
            // Each label gives its own cart item, which the cart screen groups by person.
            item.labelFor = label;
            CartDM.getInstance().addCartItem(cart.id, item).toBlocking().first();
        }
    }

    /** Opens the menu, then its View cart. */
    private static CartActivity openCart() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Activity menu = StartApp.land(MenuActivity.getStartIntent(app, "Luigi's Pizzeria", 101));
        menu.findViewById(R.id.menu_view_cart).performClick();
        return (CartActivity) StartApp.land();
    }

    @Test
    public void theCartGroupsItemsByPersonAndAnUnmetMinimumBlocksCheckout() throws Exception {
        // One knot unlabelled and one for Sam make two Garlic Knots rows. At $4.49 each the
        // subtotal is $8.98, plus $2.99 delivery gives $11.97, and the total of $12.51 adds a
        // further $0.54. The minimum message works from the subtotal: $15.00 − $8.98 = $6.02.
        knots(1, "", "Sam");
        final CartActivity cart = openCart();
        final List<String> shown = StartApp.visibleTexts(cart);

        assertTrue(shown.toString(), shown.contains("Sam"));
        assertEquals(shown.toString(), 2, shown.stream().filter("Garlic Knots"::equals).count());
        assertTrue(shown.toString(), shown.contains("Subtotal") && shown.contains("$8.98"));
        assertTrue(shown.toString(), shown.contains("Delivery") && shown.contains("$2.99"));
        assertTrue(shown.toString(), shown.contains("Order Total: $12.51"));
        assertTrue(cart.findViewById(R.id.cart_error_msg_layout).isShown());

        cart.findViewById(R.id.cart_checkout).performClick();
        final Dialog whoops = ShadowDialog.getLatestDialog();
        assertTrue(whoops.isShowing());
        assertNotNull(StartApp.find(whoops.getWindow().getDecorView(),
                "Looks like there's an issue with this order: Add $6.02 more to meet the delivery minimum of $15.00"));
        // No activity started, because checkout was blocked.
        assertNull(StartApp.land());
    }

    @Test
    public void anItemIsEditedOnTheCustomisationScreenAndRemoved() throws Exception {
        knots(1, "");
        final CartActivity cart = openCart();
        // Touching the item row brings up its edit and remove buttons, which are then looked up on
        // the activity.
        StartApp.touch(StartApp.find(cart.findViewById(R.id.cart_recycler), "Garlic Knots"));
        StartApp.land();
        cart.findViewById(R.id.cart_item_edit_btn).performClick();

        // The edit screen is started for a result; the test builds that activity itself from the
        // recorded intent.
        final ShadowActivity.IntentForResult edit = shadowOf(cart).getNextStartedActivityForResult();
        final ItemCustomizationActivity customise = Robolectric.buildActivity(ItemCustomizationActivity.class, edit.intent).setup().get();
        StartApp.land();
        assertTrue(StartApp.visibleTexts(customise).contains(customise.getString(R.string.update_cart)));
        ((Spinner) customise.findViewById(R.id.item_cust_quantity_spinner)).setSelection(2);
        customise.findViewById(R.id.item_cust_add_to_cart).performClick();
        StartApp.land();
        shadowOf(cart).receiveResult(edit.intent, shadowOf(customise).getResultCode(), shadowOf(customise).getResultIntent());
        StartApp.land();
        assertTrue(StartApp.visibleTexts(cart).toString(), StartApp.visibleTexts(cart).contains("3x"));

        StartApp.touch(StartApp.find(cart.findViewById(R.id.cart_recycler), "Garlic Knots"));
        StartApp.land();
        cart.findViewById(R.id.cart_item_remove_btn).performClick();
        StartApp.land();

        assertFalse(StartApp.visibleTexts(cart).contains("Garlic Knots"));
        // refreshCart fetches the cart from the server again, confirming the removal reached it
        // and not only the screen.
        assertTrue(CartDM.getInstance().refreshCart(CartDM.getInstance().getCart(101)).toBlocking().first().items.isEmpty());
    }

    @Test
    public void checkoutOpensWithTheCart() throws Exception {
        // Four knots at $4.49 come to $17.96, above the $15.00 delivery minimum, so checkout is
        // allowed.
        knots(4, "");
        final CartActivity cart = openCart();
        cart.findViewById(R.id.cart_checkout).performClick();
        final Activity checkout = StartApp.land();

        assertEquals(CheckoutActivity.class, checkout.getClass());
        // The cart reaches CheckoutActivity as a Parcelable extra named cart_parcel, with the same
        // id CartDM holds.
        assertEquals(CartDM.getInstance().getCart(101).id, ((Cart) checkout.getIntent().getParcelableExtra("cart_parcel")).id);
    }
}
