/*
 * Drives the account tab of HomeActivity in Robolectric against the class's backend, checking both
 * what the list shows and what the server then stores. The @Before method registers a fresh
 * customer with a numbered email and associates it with analytics. Each test opens the tab with
 * openAccount, locates list rows with row, and presses controls through tap, which idles the main
 * looper and then waits until the swipe-refresh indicator stops. onServer fetches the customer
 * anew, so that assertions compare the screen with server state. The h1600dp qualifier gives a
 * tall screen, so the RecyclerView can lay out rows further down the list.
 */
package com.velralor.android.ui.account;

import static com.velralor.android.StartApp.find;
import static com.velralor.android.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.appboy.Appboy;
import com.google.gson.Gson;
import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Address;
import com.velralor.android.models.Customer;
import com.velralor.android.ui.home.HomeActivity;
import com.velralor.android.ui.location.SearchAddressActivity;
import com.velralor.android.utilities.AnalyticsUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The My Account tab of a customer who signed up with a password, each test a new customer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AccountFragmentTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();
    /**
     * The counter is static, so it survives the new instance JUnit creates for each test; every
     * test gets its own email on the shared backend.
     */
    private static int customers;
    private String email;
    private HomeActivity home;

    @Before
    public void signUp() {
        StartApp.asOnThisHost();
        StartApp.returningUser();
        email = "sam" + ++customers + "@example.com";
        // The customer from the sign-up reply is the one associateUser links to analytics.
        AnalyticsUtil.associateUser(RuntimeEnvironment.getApplication(),
                AuthDM.getInstance().signUp(email, "password123", null).toBlocking().first().getCustomer());
    }

    private static Address address(String street) {
        // Builds the Address from JSON through Gson. The street is spliced into the JSON text as
        // is, so it must contain no double quote or backslash.
        return new Gson().fromJson("{\"address1\": \"" + street + "\", \"city\": \"Riverton\", \"state\": \"PA\","
                + " \"zip\": \"17701\", \"latitude\": 41.1906, \"longitude\": -77.005}", Address.class);
    }

    private void openAccount() throws Exception {
        // setup() drives the activity through create, start and resume.
        home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.startIntent(RuntimeEnvironment.getApplication(), 2))
                .setup().get();
        // Polls until both section headers are shown, which means the customer's data has been
        // bound to the list.
        until(() -> visible("Customer Info") && visible("Push Notifications"));
    }

    private boolean visible(String text) {
        // Matches a whole shown string exactly, not a substring.
        return StartApp.visibleTexts(home).contains(text);
    }

    /** The list row that shows the given text. */
    private View row(String text) {
        // Finds the view holding the text, then climbs parents until it reaches the RecyclerView's
        // direct child. The returned view is the row's item view, inside which findViewById finds
        // that row's own widgets.
        View view = find(home.findViewById(R.id.acct_recycler), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void tap(View view) throws Exception {
        view.performClick();
        // Idling for 100 ms lets the click's posted work run. The wait that follows ends once the
        // list's refresh indicator stops, so each tap completes before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        until(() -> !((SwipeRefreshLayout) home.findViewById(R.id.acct_swipe_refresh)).isRefreshing());
    }

    private static Customer onServer() {
        // Asks the server again instead of reading the locally stored customer.
        return AuthDM.getInstance().getCustomer().toBlocking().first();
    }

    @Test
    public void showsDetailsAddressesCardsAndPushSettings() throws Exception {
        // The address is saved on the server before the tab opens, so it is part of the first
        // load.
        AuthDM.getInstance().addSavedAddress(address("7 Oak Avenue")).toBlocking().first();
        openAccount();

        final List<String> texts = StartApp.visibleTexts(home);
        // The email stands for the customer row, and the two push texts come from resources, since
        // the rows use those strings.
        for (String shown : new String[] {email, "Address", "7 Oak Avenue", "Add New Address", "Credit Cards", "Add New Card",
                home.getString(R.string.tracker_updates_msg), home.getString(R.string.deal_noti_msg)}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
    }

    @Test
    public void anEditIsSavedAClearedPhoneLeavesTheRowAndARefusedEditIsUndoneOnScreen() throws Exception {
        openAccount();
        tap(find(row(email), "Edit"));
        ((EditText) home.findViewById(R.id.item_acct_customer_first_name)).setText("Sam");
        ((EditText) home.findViewById(R.id.item_acct_customer_last_name)).setText("Reed");
        ((EditText) home.findViewById(R.id.item_acct_customer_email)).setText("sam.reed@example.com");
        ((EditText) home.findViewById(R.id.item_acct_customer_phone)).setText("5705550123");
        tap(home.findViewById(R.id.item_acct_customer_save));

        assertTrue(StartApp.visibleTexts(home).toString(), visible("Sam Reed") && visible("sam.reed@example.com"));
        final Customer saved = onServer();
        assertEquals("Sam", saved.firstName);
        assertEquals("Reed", saved.lastName);
        assertEquals("sam.reed@example.com", saved.email);
        // The phone typed as ten digits, 5705550123, is stored and returned formatted as (570)
        // 555-0123.
        assertEquals("(570) 555-0123", saved.phone);

        // The read-only row comes back on its recycled view, which showed the phone, before the reply.
        tap(find(row("sam.reed@example.com"), "Edit"));
        // Waits a full second of looper time after tapping Edit, before the phone is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) home.findViewById(R.id.item_acct_customer_phone)).setText("");
        // A plain click instead of tap, so the assertion below runs before the save's reply is
        // awaited.
        home.findViewById(R.id.item_acct_customer_save).performClick();
        final View list = home.findViewById(R.id.acct_recycler);
        // Measuring and laying out the list at its current size makes the RecyclerView rebind now.
        // The check then sees the row as redrawn, without the cleared phone.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertFalse(StartApp.visibleTexts(home).toString(), visible("(570) 555-0123"));
        // Only now waits for the save to finish, so the next Edit starts from the settled list.
        until(() -> !((SwipeRefreshLayout) home.findViewById(R.id.acct_swipe_refresh)).isRefreshing());

        // The server refuses this email change. The screen then shows its generic message and goes
        // back to the saved email instead of the typed one.
        tap(find(row("sam.reed@example.com"), "Edit"));
        ((EditText) home.findViewById(R.id.item_acct_customer_email)).setText("sam1@example.com");
        tap(home.findViewById(R.id.item_acct_customer_save));

        assertTrue(visible("Something went a tad wrong. Please try again."));
        assertTrue(visible("sam.reed@example.com"));
        assertFalse(visible("sam1@example.com"));
    }

    @Test
    public void aSavedAddressPickedBecomesTheCurrentOne() throws Exception {
        AuthDM.getInstance().addSavedAddress(address("7 Oak Avenue")).toBlocking().first();
        // The returned Elm Court address is kept to compare its id with the app's current address.
        final Address elm = AuthDM.getInstance().addSavedAddress(address("9 Elm Court")).toBlocking().first();
        openAccount();

        row("9 Elm Court").findViewById(R.id.item_acct_address_radio).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The pick is read from StateDM, and both radio buttons are checked afterwards, so exactly
        // one of the two rows is selected.
        assertEquals(elm.getId(), StateDM.getInstance().getSavedAddress().getOuAddress().getId());
        assertTrue(((RadioButton) row("9 Elm Court").findViewById(R.id.item_acct_address_radio)).isChecked());
        assertFalse(((RadioButton) row("7 Oak Avenue").findViewById(R.id.item_acct_address_radio)).isChecked());
    }

    @Test
    public void anAddressFromTheSearchIsSavedAndOneDeleted() throws Exception {
        openAccount();
        tap(find(row("Add New Address"), "Add New Address"));
        // Robolectric records the start for result instead of launching it, so the test checks the
        // target and mode and builds the search activity itself from that intent.
        final ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SearchAddressActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(SearchAddressActivity.GET_ADDRESS, search.intent.getIntExtra(SearchAddressActivity.MODE, 0));

        final SearchAddressActivity searching = Robolectric.buildActivity(SearchAddressActivity.class, search.intent).setup().get();
        ((EditText) searching.findViewById(R.id.search_address_txt)).setText("42 Main");
        // Suggestions arrive asynchronously; the test waits for the matching one, touches it, then
        // waits for the confirm button to show.
        until(() -> StartApp.visibleTexts(searching).contains("42 Main Street"));
        StartApp.touch(find(searching.findViewById(android.R.id.content), "42 Main Street"));
        until(() -> searching.findViewById(R.id.search_address_fab).isShown());
        searching.findViewById(R.id.search_address_fab).performClick();
        // Robolectric does not pass results between activities by itself, so the search's result
        // code and data are delivered to home explicitly.
        shadowOf(home).receiveResult(search.intent, shadowOf(searching).getResultCode(), shadowOf(searching).getResultIntent());
        until(() -> visible("42 Main Street"));
        // The first saved address on the server must be the one picked, since the new customer had
        // none.
        assertEquals("42 Main Street", onServer().getAddresses().get(0).getAddress1());

        // The row is tapped first and its delete control second, each through tap so each waits
        // for the refresh to end.
        tap(row("42 Main Street"));
        tap(row("42 Main Street").findViewById(R.id.item_acct_address_delete));

        assertFalse(visible("42 Main Street"));
        assertTrue(onServer().getAddresses().isEmpty());
    }

    @Test
    public void aCardFromTheDialogIsSavedAndOneDeleted() throws Exception {
        openAccount();
        tap(find(row("Add New Card"), "Add New Card"));
        // The card dialog is found through its fragment tag, new-credit-card.
        final Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("new-credit-card")).getDialog();
        ((EditText) dialog.findViewById(R.id.first_name)).setText("Sam");
        ((EditText) dialog.findViewById(R.id.last_name)).setText("Reed");
        ((EditText) dialog.findViewById(R.id.credit_card_number)).setText("4111111111111111");
        ((EditText) dialog.findViewById(R.id.credit_card_cvv)).setText("123");
        ((Spinner) dialog.findViewById(R.id.year)).setSelection(2);
        // button1 is the dialog's positive button, which submits the card.
        dialog.findViewById(android.R.id.button1).performClick();
        // The card is described by its brand and the last four digits of the number typed, 1111.
        // The same string is expected on screen and from prettyDescription on the server's copy.
        final String card = "Visa \u22ef1111";
        until(() -> visible(card));
        assertEquals(card, onServer().getCreditCards().get(0).prettyDescription());
        tap(row(card));
        tap(row(card).findViewById(R.id.item_acct_cc_delete));

        assertFalse(visible(card));
        assertTrue(onServer().getCreditCards().isEmpty());
    }

    @Test
    public void trackerPushesGoToTheCustomerAndMarketingPushesStayOnTheDevice() throws Exception {
        openAccount();
        // The current value is read first, so the test holds whichever way a new customer starts;
        // the checkbox must flip it on the server.
        final boolean tracker = onServer().shouldPushNotifications;
        tap(row(home.getString(R.string.tracker_updates_msg)).findViewById(android.R.id.checkbox));
        assertEquals(!tracker, onServer().shouldPushNotifications);

        // The marketing setting is checked in three places: AccountPersist, the Appboy user
        // attribute marketing_push_opt_in, and the checkbox itself.
        final boolean deals = AccountPersist.getInstance().isOptedInToMarketingPush();
        tap(row(home.getString(R.string.deal_noti_msg)).findViewById(android.R.id.checkbox));
        assertEquals(!deals, AccountPersist.getInstance().isOptedInToMarketingPush());
        assertEquals(!deals, Appboy.getInstance(home).getCurrentUser().getAttributes().get("marketing_push_opt_in"));
        assertEquals(!deals, ((CheckBox) row(home.getString(R.string.deal_noti_msg)).findViewById(android.R.id.checkbox)).isChecked());
    }

    @Test
    public void logOutClearsTheAccountAndShowsAGuest() throws Exception {
        openAccount();
        home.findViewById(R.id.home_nav_logout_btn).performClick();
        // Waits for the guest prompt that replaces the account contents after logging out.
        until(() -> visible("Want to see your account information including saved addresses and payment options?"
                + " Try logging in or creating an account."));

        assertFalse(AccountPersist.getInstance().isAuthenticated());
        // After logout a stored customer object still exists, but it carries no email.
        assertNull(AccountPersist.getInstance().getCustomer().email);
        assertEquals("You've been logged out",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_header_unauth_buttons).getVisibility());
    }
}
