/*
 * Signs up an organizer and opens Luigi's MenuActivity, waits for its group-order action and
 * builds StartGroupOrderActivity from the intent that action started. The test creates the group
 * order and checks, through CartDM, that the cart's token resolves to a group order. It then
 * checks the share link and share text, and cancels through the options menu and a confirm alert.
 * After cancelling, the local cart must be gone and the token lookup must fail with a 404
 * RetrofitError.
 */
package com.velralor.android.ui.grouporder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.velralor.android.StartApp;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.models.Cart;
import com.velralor.android.pipboy.RetrofitError;

import com.velralor.android.ui.menu.MenuActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A signed-in organizer starts a group order at Luigi's from the menu, shares its link and
 * cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGroupOrderActivityTest {
    /**
     * A class rule, so this backend resource wraps all tests of the class once.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void startShareAndCancelAGroupOrder() throws Exception {
        StartApp.returningUser();
        // The sign-up comes before the menu is built, so the group-order action is offered to a
        // signed-in customer.
        AuthDM.getInstance().signUp("lead@example.com", "password123", null).toBlocking().first();
        StartApp.asOnThisHost();
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                MenuActivity.getStartIntent(RuntimeEnvironment.getApplication(), "Luigi's Pizzeria", 101)).setup().get();
        final Menu actions = ((Toolbar) menu.findViewById(R.id.menu_toolbar)).getMenu();
        // The toolbar item may be added or shown only after the menu loads, so the wait checks
        // both that it exists and that it is visible before selecting it.
        StartApp.until(() -> actions.findItem(R.id.menu_group_order) != null && actions.findItem(R.id.menu_group_order).isVisible());
        menu.onOptionsItemSelected(actions.findItem(R.id.menu_group_order));
        // Robolectric records the start without launching it, so the next activity is built by
        // hand from the recorded intent.
        final StartGroupOrderActivity start = Robolectric.buildActivity(StartGroupOrderActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();

        start.findViewById(R.id.create_group_order_button).performClick();
        // The second step becomes shown once creation finishes, and only then are the cart and
        // link read.
        StartApp.until(() -> start.findViewById(R.id.group_order_2nd_step).isShown());
        assertNull(start.getSupportFragmentManager().findFragmentByTag("pdf"));
        final Cart cart = CartDM.getInstance().getCart(101);
        // The cart for restaurant 101 is looked up again by its token, and the result must have
        // groupOrder set.
        assertTrue(CartDM.getInstance().getCartByToken(cart.token).toBlocking().first().groupOrder);
        final String url = ((EditText) start.findViewById(R.id.group_order_url_txt)).getText().toString();
        // The link is the fixed prefix followed by the cart token.
        assertEquals("https://groupfood.example/g/" + cart.token, url);
        start.findViewById(R.id.share_group_order_button).performClick();
        final Intent share = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join my group order from Luigi's Pizzeria: " + url, share.getStringExtra(Intent.EXTRA_TEXT));

        // The PopupMenu only supplies an empty Menu; the activity's own create and prepare
        // callbacks fill it, so the cancel item's visibility comes from the activity.
        final Menu options = new PopupMenu(start, start.findViewById(android.R.id.content)).getMenu();
        start.onCreateOptionsMenu(options);
        start.onPrepareOptionsMenu(options);
        final MenuItem cancel = options.findItem(R.id.action_cancel_group_order);
        assertTrue(cancel.isVisible());
        start.onOptionsItemSelected(cancel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.until(start::isFinishing);
        assertTrue(start.isFinishing());
        // No fragment tagged "pdf" may be left behind after the cancel.
        assertNull(start.getSupportFragmentManager().findFragmentByTag("pdf"));
        assertNull(CartDM.getInstance().getCart(101));
        // The token lookup must now throw. fail() marks a lookup that still succeeds, and the
        // catch requires the HTTP 404 code.
        try {
            CartDM.getInstance().getCartByToken(cart.token).toBlocking().first();
            fail("the group order is still there");
        } catch (RetrofitError e) {
            assertEquals(404, e.getResponse().code());
        }
    }
}
