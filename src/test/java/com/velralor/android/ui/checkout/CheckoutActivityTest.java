/*
 * Tests CheckoutActivity as built by the package-private static open, which is also usable from
 * other tests in this package. open prepares app state and optionally signs up a customer, whose
 * name and phone it saves on the server. It then sets the address, creates a server cart holding
 * one item, and starts the activity with the restaurant's menu and that cart as extras. The
 * @Before method uses it for a guest with four knots at restaurant 101. The tests cover opening
 * order info, applying a coupon, signing in mid-checkout, a failed order-info update, text kept
 * across recreation, and ViewProtectedSubscriber reaching only the live screen.
 */
package com.velralor.android.ui.checkout;

import static com.velralor.android.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AddressDM;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.MenuDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.Customer;
import com.velralor.android.models.OrderType;
import com.velralor.android.ui.auth.CreateAccountActivity;
import com.velralor.android.ui.discovery.orderinfo.OrderInfoActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import rx.subjects.PublishSubject;

/**
 * Checkout of a guest's delivery cart at Luigi's (4 garlic knots) to 42 Main Street.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();
    /**
     * Kept so tests can recreate the activity. The checkout field still points to the first
     * instance after a recreate, so code that needs the new one goes through controller.get().
     */
    private ActivityController<CheckoutActivity> controller;
    private CheckoutActivity checkout;

    @Before
    public void openCheckout() {
        // A null email and promo code mean a guest checkout.
        controller = open(null, null, 101, 1003, "1003-r", 4);
        checkout = controller.get();
    }

    /**
     * The checkout screen, resumed, of a new delivery cart to 42 Main Street holding the given
     * item, for a guest or (with an e-mail) a customer who signed up with a password (and promo code).
     */
    static ActivityController<CheckoutActivity> open(String email, String promoCode, long restaurantId, int itemId, String sizeId,
            int quantity) {
        StartApp.asOnThisHost();
        StartApp.returningUser();
        if (email != null) {
            AuthDM.getInstance().signUp(email, "password123", promoCode).toBlocking().first();
            // First and last name and phone are set on the stored customer and sent with
            // updateCustomer, so a signed-up customer reaches checkout with full contact details.
            final Customer customer = AccountPersist.getInstance().getCustomer();
            customer.firstName = "Pat";
            customer.lastName = "Lee";
            customer.phone = "5705550123";
            AuthDM.getInstance().updateCustomer(customer).toBlocking().first();
        }
        AddressDM.getInstance().setAddress().toBlocking().first();
        final CartItem item = new CartItem();
        item.menuItemId = itemId;
        item.sizeId = sizeId;
        item.quantity = quantity;
        Cart cart = CartDM.getInstance().createCart(restaurantId).toBlocking().first();
        // addCartItem's reply wraps the updated cart; that copy, holding the item, is the one put
        // in the intent.
        cart = CartDM.getInstance().addCartItem(cart.id, item).toBlocking().first().cart;
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("restaurant", MenuDM.getInstance().getMenu(String.valueOf(restaurantId)).toBlocking().first())
                .putExtra("cart_parcel", cart);
        // setup() returns the controller with the activity resumed.
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup();
    }

    private String text(int id) {
        return ((TextView) checkout.findViewById(id)).getText().toString();
    }

    @Test
    public void changeOpensTheOrderInfoScreenForItsResult() {
        checkout.findViewById(R.id.item_checkout_delivery_info_change_address).performClick();

        final ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(OrderInfoActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 3 here and 4 for sign-up below keep the two screens' results apart.
        assertEquals(3, started.requestCode);
    }

    @Test
    public void aCouponLowersTheTotal() throws Exception {
        final String before = text(R.id.checkout_order_total);
        ((EditText) checkout.findViewById(R.id.checkout_coupon_code)).setText("WELCOME5");
        checkout.findViewById(R.id.checkout_coupon_apply).performClick();
        // The coupon is applied asynchronously; the read-only coupon line showing marks that the
        // reply was applied.
        until(() -> checkout.findViewById(R.id.checkout_coupon_code_ro).isShown());

        assertEquals("Coupon: WELCOME5", text(R.id.checkout_coupon_code_ro));
        assertNotEquals(before, text(R.id.checkout_order_total));
        assertNull(checkout.getSupportFragmentManager().findFragmentByTag("pdf"));
    }

    @Test
    public void signingInHidesLogInAndSignUpAndAsksForWhatTheAccountLacks() throws Exception {
        assertTrue(StartApp.visibleTexts(checkout).toString(), StartApp.visibleTexts(checkout).contains("Log in"));
        shadowOf(checkout).clickMenuItem(R.id.checkout_action_signup);
        final ShadowActivity.IntentForResult signUp = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(CreateAccountActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(4, signUp.requestCode);
        shadowOf(checkout).clickMenuItem(R.id.checkout_action_login);
        // The login screen is started without a request code. The account is created through
        // AuthDM directly, and RESULT_OK is then delivered for the login intent, so checkout picks
        // up the signed-in customer.
        final Intent login = shadowOf(checkout).getNextStartedActivity();
        AuthDM.getInstance().signUp("pat@example.com", "password123", null).toBlocking().first();

        shadowOf(checkout).receiveResult(login, Activity.RESULT_OK, null);
        until(() -> !StartApp.visibleTexts(checkout).contains("Log in"));

        assertFalse(StartApp.visibleTexts(checkout).contains("Log in"));
        // The new account has no name or phone: the contact fields stay to be filled, the e-mail goes.
        assertTrue(checkout.findViewById(R.id.checkout_contact_info_phone).isShown());
        assertFalse(checkout.findViewById(R.id.checkout_contact_info_email).isShown());
        ((EditText) checkout.findViewById(R.id.checkout_contact_info_first_name)).setText("Pat");
        ((EditText) checkout.findViewById(R.id.checkout_contact_info_last_name)).setText("Lee");
        ((EditText) checkout.findViewById(R.id.checkout_contact_info_phone)).setText("5705550123");
        // Cash is chosen as payment before the order is placed through CheckoutJobsTest.place.
        StartApp.find(checkout.findViewById(R.id.item_checkout_payment_radio), "Cash").performClick();
        assertEquals(101, CheckoutJobsTest.place(checkout).restaurantId);
    }

    @Test
    public void aFailedOrderInfoUpdateOffersToTryItAgain() throws Exception {
        assertTrue(checkout.findViewById(R.id.checkout_tip_root).isShown());
        // With the cart deleted on the server, the update that the order-info result triggers
        // fails.
        CartDM.getInstance().deleteCart(checkout.cart.id).toBlocking().first();
        checkout.findViewById(R.id.item_checkout_delivery_info_change_address).performClick();

        try {
            shadowOf(checkout).receiveResult(shadowOf(checkout).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("orderup.orderinfo.NEW_ORDER_TYPE", OrderType.TAKEOUT));
            // The error dialog is a fragment tagged EADF, added once the failed call has returned.
            until(() -> checkout.getSupportFragmentManager().findFragmentByTag("EADF") != null);

            final DialogFragment dialog = (DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag("EADF");
            assertEquals(checkout.getString(R.string.problem_updating_checkout_info),
                    ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
            assertNull(checkout.getSupportFragmentManager().findFragmentByTag("pdf"));
            // The tip section is hidden for the takeout type even though the server update failed.
            assertFalse("no tip on takeout", checkout.findViewById(R.id.checkout_tip_root).isShown());
        } finally {
            // StateDM is a shared singleton, so DELIVERY is restored even if an assertion fails,
            // keeping later tests on delivery.
            StateDM.getInstance().setOrderType(OrderType.DELIVERY);
        }
    }

    @Test
    public void typedDetailsSurviveRecreation() {
        ((EditText) checkout.findViewById(R.id.checkout_contact_info_first_name)).setText("Pat");
        ((EditText) checkout.findViewById(R.id.checkout_special_instructions)).setText("Ring twice");
        // recreate destroys the activity and builds a new one from its saved state, and the typed
        // text has to come back through that state.
        controller.recreate();

        assertEquals("Pat", ((EditText) controller.get().findViewById(R.id.checkout_contact_info_first_name)).getText().toString());
        assertEquals("Ring twice", ((EditText) controller.get().findViewById(R.id.checkout_special_instructions)).getText().toString());
    }

    @Test
    public void resultsReachTheScreenHandedOnResumeAndNoneAFinishedOne() {
        final PublishSubject<Cart> call = PublishSubject.create();
        final List<CheckoutActivity> reached = new ArrayList<>();
        // onNext records the subscriber's activity field at the moment of delivery, showing which
        // screen a result reaches.
        final ViewProtectedSubscriber<Cart> subscriber = new ViewProtectedSubscriber<Cart>(checkout) {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Cart cart) {
                reached.add(activity);
            }
        };
        // The first subscription, made with the original activity, is dropped at once. After
        // recreation the same subscriber is subscribed again with the new activity, to the same
        // subject.
        subscriber.resumeSubscribe(checkout, call).unsubscribe();
        controller.recreate();
        subscriber.resumeSubscribe(controller.get(), call);

        call.onNext(checkout.cart);
        // The main looper is idled after each emission, so any delivery queued there has run
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        // After finish, the second emission must not reach onNext, so the list holds the recreated
        // activity exactly once.
        controller.get().finish();
        call.onNext(checkout.cart);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(controller.get()), reached);
    }
}
