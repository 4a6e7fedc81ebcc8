/*
 * Runs the checkout screen under Robolectric against a backend that JUnit starts once for the
 * class, from the opened cart to the confirmation screen and past it. Each test opens the screen
 * through CheckoutActivityTest.open and fills views with the small helpers here. place taps Place
 * order, waits for the screen to finish and returns the Order passed to the next activity.
 * Sign-ins, saved cards, coupons and loyalty cash persist in singletons between opens within a
 * test, so later opens see what earlier orders left behind. Tests that move the server clock or
 * the stored order type put them back in a finally block.
 */
package com.velralor.android.ui.checkout;

import static com.velralor.android.ui.checkout.CheckoutActivityTest.open;
import static com.velralor.android.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Order;
import com.velralor.android.models.OrderType;
import com.velralor.android.models.PromotedContentCoupon;
import com.velralor.android.ui.menu.MenuActivity;
import com.velralor.android.ui.orders.details.OrderSummaryActivity;
import com.velralor.android.ui.tracker.DeliveryTrackerActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.time.LocalTime;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The checkout jobs from the checkout screen to the confirmation and on, against the replacement
 * backend: Luigi's (tips, cash, cards, saved cards), Golden Wok (a campus card) and Taco Loco
 * (pay at the door) at 7:30 PM, when all three are open.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {
    /**
     * A class rule runs its setup and teardown once around all tests of this class, so the backend
     * and its data are shared by every test here.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    /**
     * Any view with this id that is not a TextView throws ClassCastException here, which fails the
     * test.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the field's text watchers right away, so screens that react to typing, such as
     * the tip total, update before the next assertion runs.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Looks up through the window's decor view, the same route the dialog fields take in
     * enterNewCard.
     */
    private static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /**
     * Builds the expected total label from the cart total plus an amount that is not yet in it,
     * such as a tip. A cart total of 24.00 with extra 4.80 gives "Order Total: $28.80", and a
     * negative extra takes credit off.
     */
    private static String total(CheckoutActivity checkout, double extra) {
        return String.format("Order Total: $%.2f", checkout.cart.getTotal() + extra);
    }

    /**
     * Only the email varies, so a single test can first fail the address check and then pass it.
     */
    private static void guestDetails(CheckoutActivity checkout, String email) {
        type(checkout, R.id.checkout_contact_info_first_name, "Pat");
        type(checkout, R.id.checkout_contact_info_last_name, "Lee");
        type(checkout, R.id.checkout_contact_info_phone, "5705550123");
        type(checkout, R.id.checkout_contact_info_email, email);
    }

    /**
     * Finds the payment option by its label inside the radio group and clicks it, so callers never
     * depend on the option's position.
     */
    private static void pay(CheckoutActivity checkout, String radio) {
        StartApp.find(checkout.findViewById(R.id.item_checkout_payment_radio), radio).performClick();
    }

    /** Taps the button and returns the message of the alert dialog that the app shows next. */
    static String dialogAfter(View button) throws InterruptedException {
        // Saving the current dialog first keeps the wait from accepting an older dialog that is
        // still the latest one.
        final Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        // All three conditions must hold: a different dialog, one that is showing, and one of the
        // support AlertDialog type.
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps Place order and returns the order the confirmation screen is started with. */
    static Order place(CheckoutActivity checkout) throws InterruptedException {
        // The checkout screen finishes only once the order goes through, so waiting on isFinishing
        // is what tells success apart from a refusal dialog.
        checkout.findViewById(R.id.checkout_payment_button).performClick();
        until(checkout::isFinishing);
        final Intent next = shadowOf(checkout).getNextStartedActivity();
        // Fails the test if any screen other than the confirmation is started next.
        assertEquals(CheckoutConfirmationActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra(CheckoutConfirmationActivity.ORDER);
    }

    /** Enters a card through the new card dialog, expiring next January. */
    static void enterNewCard(CheckoutActivity checkout, String number) {
        checkout.findViewById(R.id.checkout_add_new_payment_button).performClick();
        // Idling the main looper commits the dialog fragment transaction, so the fragment and its
        // dialog exist before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ((DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag("new-credit-card")).getDialog();
        type(dialog.getWindow().getDecorView(), R.id.first_name, "Pat");
        type(dialog.getWindow().getDecorView(), R.id.last_name, "Lee");
        type(dialog.getWindow().getDecorView(), R.id.credit_card_number, number);
        type(dialog.getWindow().getDecorView(), R.id.credit_card_cvv, "123");
        ((Spinner) dialog.findViewById(R.id.year)).setSelection(1);
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idles again so the entered card reaches the checkout's payment list before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGuestsDetailsAreCheckedThenTheGuestIsSignedUpAndTheOrderPlaced() throws Exception {
        // A null first argument leaves whatever session is already in place; here there is none,
        // so the guest contact fields are used.
        final CheckoutActivity checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        pay(checkout, "Cash");
        guestDetails(checkout, "guest@example");
        // The malformed address is caught on the screen itself and reported as a toast, before any
        // order is sent.
        checkout.findViewById(R.id.checkout_payment_button).performClick();
        assertEquals("Please provide a valid e-mail address", ShadowToast.getTextOfLatestToast());
        guestDetails(checkout, "Guest@Example.com");
        // Emptying the phone number while the email is now valid shows the generic fill-out
        // message instead.
        type(checkout, R.id.checkout_contact_info_phone, "");
        checkout.findViewById(R.id.checkout_payment_button).performClick();
        assertEquals(checkout.getString(R.string.fill_out_customer_info), ShadowToast.getTextOfLatestToast());

        type(checkout, R.id.checkout_contact_info_phone, "5705550123");
        final Order order = place(checkout);

        assertEquals("guest@example.com", AccountPersist.getInstance().getCustomer().email);
        assertTrue(AccountPersist.getInstance().isAuthenticated());
        assertEquals(101, order.restaurantId);
    }

    @Test
    public void aSignedInCustomerPaysByNewCardThenSavedCardThenCash() throws Exception {
        CheckoutActivity checkout = open("cards@example.com", null, 101, 1003, "1003-r", 4).get();
        // A signed-in customer gets no guest contact fields.
        assertFalse(checkout.findViewById(R.id.checkout_guest_layout).isShown());
        enterNewCard(checkout, "4111111111111111");
        final RadioGroup radios = checkout.findViewById(R.id.item_checkout_payment_radio);
        // The entered card is added as the first option and selected.
        assertTrue(((RadioButton) radios.getChildAt(0)).isChecked());
        assertTrue(((RadioButton) radios.getChildAt(0)).getText().toString().startsWith("Visa \u22EF1111, Expires: 1/"));
        place(checkout);
        // Blocks until a customer fetch completes, before the next open reads the account.
        AuthDM.getInstance().getCustomer().toBlocking().first();

        // Opening with null keeps the earlier sign-in, so the card saved by the first order is
        // offered.
        checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        final RadioButton saved = (RadioButton) ((RadioGroup) checkout.findViewById(R.id.item_checkout_payment_radio)).getChildAt(0);
        // The saved card is preselected without any tap.
        assertTrue(saved.getText().toString(), saved.isChecked() && saved.getText().toString().contains("1111"));
        place(checkout);

        // a new card entered, then the saved card picked, then the new card edited: the new card pays
        checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        enterNewCard(checkout, "5555555555554444");
        ((RadioGroup) checkout.findViewById(R.id.item_checkout_payment_radio)).getChildAt(1).performClick();
        enterNewCard(checkout, "5105105105105100");
        place(checkout);
        // The account's first card ends in the digits of the last edited number, so that edit
        // replaced the earlier new card.
        assertTrue(AuthDM.getInstance().getCustomer().toBlocking().first().getCreditCards().get(0).prettyDescription().contains("5100"));

        checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        pay(checkout, "Cash");
        // Choosing cash hides the tip row, and the placed order carries a tip of zero.
        assertEquals(View.GONE, checkout.findViewById(R.id.checkout_tip_root).getVisibility());
        assertEquals(0, place(checkout).tip, 0);
    }

    @Test
    public void aCampusCardOrPayingAtTheDoorWhereTheRestaurantTakesThem() throws Exception {
        // Moves the server clock into opening hours; the finally block resets it so other tests
        // see the default clock.
        StartApp.server.setClock(LocalTime.of(19, 30));
        try {
            CheckoutActivity checkout = open(null, null, 102, 2003, "2003-r", 8).get();
            guestDetails(checkout, "campus@example.com");
            pay(checkout, "Riverton U Card");
            // The PIN field appears only once the campus card is chosen.
            assertTrue(checkout.findViewById(R.id.item_checkout_payment_campus_pin).isShown());
            type(checkout, R.id.item_checkout_payment_campus_number, "1234");
            checkout.findViewById(R.id.checkout_payment_button).performClick();
            // The number's length is checked before the PIN: 4 digits fail the 9-digit rule, and
            // only after that is fixed does the 4-digit PIN rule report.
            assertEquals("Riverton U Card number needs to be 9 characters long", ShadowToast.getTextOfLatestToast());
            type(checkout, R.id.item_checkout_payment_campus_number, "123456789");
            checkout.findViewById(R.id.checkout_payment_button).performClick();
            assertEquals("Riverton U Card PIN needs to be 4 characters long", ShadowToast.getTextOfLatestToast());
            type(checkout, R.id.item_checkout_payment_campus_pin, "4321");
            place(checkout);
            AuthDM.getInstance().getCustomer().toBlocking().first();

            checkout = open(null, null, 105, 5002, "5002-r", 4).get();
            // This restaurant shows no tip row as soon as the screen opens.
            assertEquals(View.GONE, checkout.findViewById(R.id.checkout_tip_root).getVisibility());
            pay(checkout, "Pay at door with credit card");
            assertEquals(105, place(checkout).restaurantId);
        } finally {
            StartApp.server.setClock(null);
        }
    }

    @Test
    public void accountCreditComesOffTheTotalAndTheOrder() throws Exception {
        final CheckoutActivity checkout = open("promo@example.com", "HELLO10", 101, 1003, "1003-r", 4).get();
        // The credit checkbox is hidden at first; its text is read only after a card is entered.
        assertFalse(checkout.findViewById(R.id.item_checkout_credit_checkbox).isShown());
        enterNewCard(checkout, "4111111111111111");
        final android.widget.CheckBox credit = checkout.findViewById(R.id.item_checkout_credit_checkbox);
        assertEquals("Wanna use your $10.00 of credit?", credit.getText().toString());
        final String before = text(checkout, R.id.checkout_order_total);
        credit.performClick();

        // The default 20% tip is added and the 10 of credit taken off. For a subtotal of 30 and a
        // cart total of 33: 33 + 6 − 10 = 29, which gives "Order Total: $29.00".
        assertEquals(total(checkout, checkout.cart.getSubtotal() * 0.20 - 10), text(checkout, R.id.checkout_order_total));
        assertTrue(before, !before.equals(text(checkout, R.id.checkout_order_total)));
        assertEquals(10, place(checkout).creditUsed, 0.001);
    }

    @Test
    public void loyaltyCashEarnedAtARestaurantIsOfferedThereAndComesOffTheOrder() throws Exception {
        // Takeout is set before opening; the finally block restores delivery for the tests that
        // follow.
        StateDM.getInstance().setOrderType(OrderType.TAKEOUT);
        try {
            CheckoutActivity checkout = open("loyal@example.com", null, 103, 3002, "3002-r", 4).get();
            // No loyalty cash is offered on this customer's first order at this restaurant.
            assertFalse(checkout.findViewById(R.id.item_checkout_loyalty_checkbox).isShown());
            pay(checkout, "Cash");
            place(checkout);

            checkout = open(null, null, 103, 3002, "3002-r", 4).get();
            // the cart screen's rows read the loyalty cash back in, as its Order Total bar does
            StartApp.land(MenuActivity.getStartIntent(checkout, "Bean There Cafe", 103)).findViewById(R.id.menu_view_cart).performClick();
            // Each amount follows its label in the list of visible texts, hence indexOf(label) +
            // 1.
            final List<String> cart = StartApp.visibleTexts(StartApp.land());
            assertEquals(cart.toString(), String.format("$%.2f", checkout.cart.getSubtotal()), cart.get(cart.indexOf("Subtotal") + 1));
            assertEquals(cart.toString(), String.format("$%.2f", checkout.cart.getTotal()), cart.get(cart.indexOf("Total") + 1));
            assertTrue(cart.toString(), cart.contains(total(checkout, 0)));
            pay(checkout, "Cash");
            final android.widget.CheckBox loyalty = checkout.findViewById(R.id.item_checkout_loyalty_checkbox);
            assertEquals("Use $1.18 of loyalty cash?", loyalty.getText().toString());
            loyalty.performClick();
            // Paying cash on takeout adds no tip, so only the loyalty cash comes off the total.
            assertEquals(total(checkout, -1.18), text(checkout, R.id.checkout_order_total));
            // The placed order's total carries the same deduction as the label.
            assertEquals(checkout.cart.getTotal() - 1.18, place(checkout).total, 0.001);
        } finally {
            StateDM.getInstance().setOrderType(OrderType.DELIVERY);
        }
    }

    @Test
    public void aCouponComesOffAndARefusedOneShowsTheServersMessage() throws Exception {
        final CheckoutActivity checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        final String full = text(checkout, R.id.checkout_order_total);
        type(checkout, R.id.checkout_coupon_code, "WELCOME5");
        checkout.findViewById(R.id.checkout_coupon_apply).performClick();
        // An applied coupon swaps the editable field for a read-only one, and the apply button
        // becomes Delete.
        until(() -> checkout.findViewById(R.id.checkout_coupon_code_ro).isShown());
        assertEquals("Delete", text(checkout, R.id.checkout_coupon_apply));

        checkout.findViewById(R.id.checkout_coupon_apply).performClick();
        until(() -> checkout.findViewById(R.id.checkout_coupon_code).isShown());
        // Deleting the coupon restores the label from before it was applied and empties the cart's
        // coupon list.
        assertEquals(full, text(checkout, R.id.checkout_order_total));
        assertTrue(checkout.cart.coupons.isEmpty());

        type(checkout, R.id.checkout_coupon_code, "NOPE");
        // A refused code is reported in an alert dialog carrying the server's message, not as a
        // toast.
        assertEquals("Sorry, NOPE isn't a valid coupon code", dialogAfter(checkout.findViewById(R.id.checkout_coupon_apply)));
    }

    @Test
    public void thePromotedCouponKeptFromDiscoveryIsAppliedOnce() throws Exception {
        // The coupon is stored in shared state before the screen opens, the way the discovery
        // screens keep one.
        StateDM.getInstance().setCoupon(new Gson().fromJson("{\"code\": \"WELCOME5\", \"restaurantId\": 0}", PromotedContentCoupon.class));
        final CheckoutActivity checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        // The screen applies the stored coupon by itself on opening, with no tap.
        until(() -> checkout.findViewById(R.id.checkout_coupon_code_ro).isShown());

        assertEquals("Coupon: WELCOME5", text(checkout, R.id.checkout_coupon_code_ro));
        assertEquals(5.0, checkout.cart.coupons.get(0).discountApplied, 0.001);
        // The cart id is recorded as having tried the coupon, which keeps it from being applied
        // again to the same cart.
        assertTrue(StateDM.getInstance().hasTriedCoupon(checkout.cart.id));
    }

    @Test
    public void theTipIsAPresetPercentOrACustomAmount() throws Exception {
        final CheckoutActivity checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        final double subtotal = checkout.cart.getSubtotal();
        // A 20% tip is selected when the screen opens.
        assertEquals(total(checkout, subtotal * 0.20), text(checkout, R.id.checkout_order_total));
        final int[] picks = {R.id.tippick_notip, R.id.tippick_15, R.id.tippick_25};
        final double[] rates = {0, 0.15, 0.25};
        // picks and rates are matched by index; for a subtotal of 20, the 15% pick adds 3.00.
        for (int i = 0; i < picks.length; i++) {
            ((View) checkout.findViewById(picks[i]).getParent()).performClick();
            assertEquals(total(checkout, subtotal * rates[i]), text(checkout, R.id.checkout_order_total));
        }

        ((View) checkout.findViewById(R.id.tippick_other).getParent()).performClick();
        // The custom field starts filled with the 20% amount, formatted to two decimals.
        assertEquals(String.format("%.2f", subtotal * 0.20), text(checkout, R.id.checkout_custom_tip_amount_txt));
        type(checkout, R.id.checkout_custom_tip_amount_txt, "3.50");
        assertEquals(total(checkout, 3.50), text(checkout, R.id.checkout_order_total));
        // A negative tip sets an error on the field and counts as no tip, so the total drops back
        // to the bare cart total.
        type(checkout, R.id.checkout_custom_tip_amount_txt, "-1");
        assertEquals("Tip must be a positive number.", ((EditText) checkout.findViewById(R.id.checkout_custom_tip_amount_txt)).getError());
        assertEquals(total(checkout, 0), text(checkout, R.id.checkout_order_total));
    }

    @Test
    public void aNewTimeAndOrderTypeFromOrderInfoAndBackToDeliveryUpdateCheckout() throws Exception {
        final CheckoutActivity checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        checkout.findViewById(R.id.item_checkout_delivery_info_change_address).performClick();
        final DateTime tomorrow = DateTime.now().plusDays(1).withTime(18, 0, 0, 0);
        // Stands in for the order-info screen returning its result: the new time as an ISO string
        // and the new order type.
        shadowOf(checkout).receiveResult(shadowOf(checkout).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("orderup.orderinfo.NEW_TIME", ISODateTimeFormat.dateTime().print(tomorrow))
                        .putExtra("orderup.orderinfo.NEW_ORDER_TYPE", OrderType.TAKEOUT));
        until(() -> "takeout".equals(checkout.cart.orderType));

        assertEquals("Takeout Information", text(checkout, R.id.item_checkout_delivery_info_title));
        // The time label uses a month-name, 12-hour format, read in the US locale.
        assertEquals(tomorrow.toString("MMMM d, h:mm a", java.util.Locale.US), text(checkout, R.id.item_checkout_delivery_info_time));
        assertEquals("Luigi's Pizzeria", text(checkout, R.id.item_checkout_delivery_info_street_address));
        assertEquals(View.GONE, checkout.findViewById(R.id.checkout_tip_root).getVisibility());

        // A second tap on the same button switches the cart back to delivery and shows the
        // delivery address again.
        checkout.findViewById(R.id.item_checkout_delivery_info_change_address).performClick();
        until(() -> "delivery".equals(checkout.cart.orderType));
        assertEquals("Delivery Information", text(checkout, R.id.item_checkout_delivery_info_title));
        assertEquals("42 Main Street, Riverton, PA", text(checkout, R.id.item_checkout_delivery_info_street_address));
    }

    @Test
    public void aGuestSetsAPasswordAndSeesTheOrderThenTracksTheNextOne() throws Exception {
        // Unlike the other tests, order type is set without a finally; it returns to delivery only
        // if the first part passes.
        StateDM.getInstance().setOrderType(OrderType.TAKEOUT);
        CheckoutActivity checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        guestDetails(checkout, "later@example.com");
        pay(checkout, "Cash");
        // The confirmation is built straight from the placed order rather than followed from the
        // finished checkout.
        CheckoutConfirmationActivity confirm = confirmation(place(checkout));
        assertEquals(confirm.getString(R.string.set_password_btn), text(confirm, R.id.post_checkout_primary_action));
        confirm.findViewById(R.id.post_checkout_primary_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        final TextInputLayout password = dialog.findViewById(R.id.account_edit_text);
        password.getEditText().setText("short");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // A short password keeps the dialog open and puts the error on its input layout.
        assertEquals(confirm.getString(R.string.password_error), password.getError().toString());
        password.getEditText().setText("longenough1");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(confirm::isFinishing);
        assertEquals(OrderSummaryActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        // Signing in with the new password checks that the server stored it.
        AuthDM.getInstance().login("later@example.com", "longenough1").toBlocking().first();

        StateDM.getInstance().setOrderType(OrderType.DELIVERY);
        checkout = open(null, null, 101, 1003, "1003-r", 4).get();
        pay(checkout, "Cash");
        confirm = confirmation(place(checkout));
        // A signed-in customer's delivery order offers tracking as the main action and hides the
        // second one.
        assertEquals(confirm.getString(R.string.track_my_order), text(confirm, R.id.post_checkout_primary_action));
        assertFalse(confirm.findViewById(R.id.post_checkout_secondary_action).isShown());
        confirm.findViewById(R.id.post_checkout_primary_action).performClick();
        assertEquals(DeliveryTrackerActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * setup runs the confirmation through create, start and resume, so its views are ready when it
     * returns.
     */
    private static CheckoutConfirmationActivity confirmation(Order order) {
        return Robolectric.buildActivity(CheckoutConfirmationActivity.class,
                CheckoutConfirmationActivity.startIntent(RuntimeEnvironment.getApplication(), order)).setup().get();
    }
}
