/*
 * Walks CreateAccountActivity's pager through its three pages (email, password, promo code)
 * against the backend, then through CreditReceivedActivity. field finds the current page's input
 * by matching each fragment's idx argument to the pager's current item. enter types into that
 * input and presses continue, and page reports where the pager stands. Each step therefore checks
 * both the error shown and whether the pager moved. The activity's final result and the stored
 * customer confirm that the sign-up completed.
 */
package com.velralor.android.ui.auth;

import static com.velralor.android.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The three-page sign-up, with the promo code HELLO10 (the first code used on this backend).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();
    private CreateAccountActivity signUp;

    /** The field on the page the pager shows. */
    private View field() {
        // ViewPager keeps neighbouring pages alive, so the fragment manager holds several pages at
        // once. The shown one is picked by its idx argument, not by its position in the list.
        final int idx = ((ViewPager) signUp.findViewById(R.id.account_pager)).getCurrentItem();
        for (Fragment page : signUp.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("idx") == idx) {
                return page.getView().findViewById(R.id.account_edit_text);
            }
        }
        // Returns null if no page carries that idx; enter would then fail when it uses the field.
        return null;
    }

    /** Types into the shown page and presses the continue button; the page's error, or null. */
    private CharSequence enter(String text) {
        final View field = field();
        (field instanceof TextInputLayout ? ((TextInputLayout) field).getEditText() : (EditText) field).setText(text);
        signUp.findViewById(R.id.account_continue_button).performClick();
        return field instanceof TextInputLayout ? ((TextInputLayout) field).getError() : null;
    }

    private int page() {
        return ((ViewPager) signUp.findViewById(R.id.account_pager)).getCurrentItem();
    }

    @Test
    public void eachPageRefusesWhatItsCheckRefusesAndACodeShowsTheCreditReceived() throws Exception {
        StartApp.asOnThisHost();
        signUp = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();

        // The refused email leaves the pager on page 0 and sets the page's error text.
        assertEquals(signUp.getString(R.string.not_valid_email), enter("pat@example").toString());
        assertEquals(0, page());
        // The mixed-case address is accepted; it is stored in lower case, as the last assertion
        // shows.
        enter("Pat@Example.com");
        assertEquals(1, page());
        assertEquals(signUp.getString(R.string.password_error), enter("short").toString());
        assertEquals(1, page());
        enter("password123");
        assertEquals(2, page());
        ((EditText) field()).setText("HELLO10");
        assertEquals(signUp.getString(R.string.apply_code), ((Button) signUp.findViewById(R.id.account_continue_button)).getText().toString());
        signUp.findViewById(R.id.account_continue_button).performClick();
        // The start of CreditReceivedActivity does not happen at once, so the test polls until
        // Robolectric has recorded it.
        until(() -> shadowOf(signUp).peekNextStartedActivityForResult() != null);

        final ShadowActivity.IntentForResult started = shadowOf(signUp).getNextStartedActivityForResult();
        final CreditReceivedActivity credit = Robolectric.buildActivity(CreditReceivedActivity.class, started.intent).setup().get();
        assertTrue(StartApp.visibleTexts(credit).toString(), StartApp.visibleTexts(credit).contains("You received $10.00 in credit!"));
        credit.findViewById(R.id.credit_received_primary_action).performClick();
        // Hands the credit screen's result code back with no data; sign-up then finishes with
        // RESULT_OK and keeps the signed-in customer.
        shadowOf(signUp).receiveResult(started.intent, shadowOf(credit).getResultCode(), null);

        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertTrue(signUp.isFinishing());
        assertEquals("pat@example.com", AccountPersist.getInstance().getCustomer().email);
    }
}
