package com.velralor.android.ui.checkout;

import static com.velralor.android.ui.checkout.CheckoutActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import backend.ReplacementServer;

import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.CartDM;
import com.velralor.android.models.CartItem;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.lang.reflect.Field;
import java.time.LocalTime;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the customer is told when the server or the card tokeniser refuses the order at Place
 * order: the checkout screen was open while the cart, the clock or the card went wrong. And the
 * order's reply that comes while the screen is away reaches it on its return.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceOrderErrorsTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    /** Taps Place order and returns the message of the error dialog that follows. */
    private static String placeAndRead(CheckoutActivity checkout) throws InterruptedException {
        final String message = CheckoutJobsTest.dialogAfter(checkout.findViewById(R.id.checkout_payment_button));
        assertTrue(message, checkout.findViewById(R.id.checkout_payment_button).isEnabled());
        return message;
    }

    private static void pay(CheckoutActivity checkout, String radio) {
        StartApp.find(checkout.findViewById(R.id.item_checkout_payment_radio), radio).performClick();
    }

    @Test
    public void theServersRefusalsAreShownAsTheCodeMapsThem() throws Exception {
        CheckoutActivity checkout = open("minimum@example.com", null, 101, 1003, "1003-r", 4).get();
        pay(checkout, "Cash");
        final CartItem knots = checkout.cart.items.get(0);
        knots.quantity = 1;
        CartDM.getInstance().updateCartItem(knots.id, knots).toBlocking().first();
        assertEquals("Sorry, please add additional items to meet the delivery minimum.", placeAndRead(checkout));

        StartApp.server.setClock(LocalTime.of(19, 30));
        try {
            checkout = open("closed@example.com", null, 102, 2003, "2003-r", 8).get();
            pay(checkout, "Cash");
            StartApp.server.setClock(LocalTime.of(3, 0));
            assertEquals("Sorry for the inconvenience, but this restaurant is now closed for delivery. Please try again later"
                    + " or try a different restaurant.", placeAndRead(checkout));
        } finally {
            StartApp.server.setClock(null);
        }

        AccountPersist.getInstance().logout();
        checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        pay(checkout, "Cash");
        ((EditText) checkout.findViewById(R.id.checkout_contact_info_first_name)).setText("Pat");
        ((EditText) checkout.findViewById(R.id.checkout_contact_info_last_name)).setText("Lee");
        ((EditText) checkout.findViewById(R.id.checkout_contact_info_phone)).setText("5705550123");
        ((EditText) checkout.findViewById(R.id.checkout_contact_info_email)).setText("minimum@example.com");
        assertEquals("Sorry, this e-mail address has already been taken.", placeAndRead(checkout));
    }

    @Test
    public void aRefusedCardIsShownAsTheCodeMapsIt() throws Exception {
        final CheckoutActivity checkout = open("card@example.com", null, 101, 1003, "1003-r", 4).get();
        // The tokeniser takes both numbers; the processor knows no network for the first and
        // declines the second, a test card the market's data lists.
        CheckoutJobsTest.enterNewCard(checkout, "1234567812345670");
        assertEquals("Sorry, invalid credit card! Please check it and try again. ", placeAndRead(checkout));
        CheckoutJobsTest.enterNewCard(checkout, "4000000000000002");
        assertEquals("Your credit card was declined. Please try again with another card.", placeAndRead(checkout));

        // A number the tokeniser refuses never reaches the server: the code asks to try again.
        CheckoutJobsTest.enterNewCard(checkout, "4111111111111112");
        assertEquals(checkout.getString(R.string.please_try_again), placeAndRead(checkout));
    }

    @Test
    public void theOrdersReplyArrivingWhileTheScreenIsAwayIsShownOnItsReturn() throws Exception {
        final ActivityController<CheckoutActivity> controller = open("away@example.com", null, 101, 1003, "1003-r", 4);
        final CheckoutActivity checkout = controller.get();
        pay(checkout, "Cash");
        ((EditText) checkout.findViewById(R.id.checkout_coupon_code)).setText("WELCOME5");
        // The backend is busy (its state held here) until the screen is paused; then the replies
        // come, the coupon's, asked for first, before the order's.
        final Field store = ReplacementServer.class.getDeclaredField("store");
        store.setAccessible(true);
        synchronized (store.get(StartApp.server)) {
            checkout.findViewById(R.id.checkout_coupon_apply).performClick();
            checkout.findViewById(R.id.checkout_payment_button).performClick();
            controller.pause();
        }
        Thread.sleep(2000);
        controller.resume();

        StartApp.until(checkout::isFinishing);
        assertTrue(checkout.isFinishing());
    }
}
