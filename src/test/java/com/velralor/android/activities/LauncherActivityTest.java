/*
 * Robolectric tests of how LauncherActivity routes a start. Each test builds a launch intent, a
 * push intent or an ACTION_VIEW link, lands it through StartApp.land, and checks which activity
 * class it ends on. Stored state is arranged beforehand through StartApp, AuthDM, AccountPersist,
 * StateDM and CartDM. Where the launcher shows a dialog, the test takes it from
 * ShadowDialog.getLatestDialog, presses a button, and calls StartApp.land() to follow where that
 * leads.
 */
package com.velralor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.appboy.Appboy;
import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.Customer;
import com.velralor.android.models.OrderType;
import com.velralor.android.ui.auth.CreateAccountActivity;
import com.velralor.android.ui.home.HomeActivity;
import com.velralor.android.ui.location.SearchAddressActivity;
import com.velralor.android.ui.menu.MenuActivity;
import com.velralor.android.ui.onboarding.OnboardActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: LauncherActivity, launched as the home screen, a push or a link does, routes
 * by what is stored and what the link names.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * One backend serves every test in this class.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void firstRunFromAMarketingPushLogsItsOpenAndGoesToOnboarding() throws Exception {
        // A push open carries "source" and "cid" extras; the logged event joins "pushOpened" with
        // the cid.
        final Intent push = StartApp.launchIntent().putExtra("source", "Appboy").putExtra("cid", "spring-campaign");

        // With nothing stored, the start goes to onboarding.
        assertEquals(OnboardActivity.class, StartApp.land(push).getClass());
        assertTrue(Appboy.getInstance(null).getLoggedEvents().contains("pushOpened spring-campaign"));
    }

    @Test
    public void returningUserWithASavedAddressLandsOnHomeWithTheRestaurantsNearby() throws Exception {
        // Per this test's name, the returning-user setup includes a saved address, so launching
        // goes straight to Home.
        StartApp.returningUser();

        final Activity screen = StartApp.land(StartApp.launchIntent());

        assertEquals(HomeActivity.class, screen.getClass());
        assertTrue(StartApp.visibleTexts(screen).toString(), StartApp.visibleTexts(screen).contains("Luigi's Pizzeria"));
    }

    @Test
    public void signedInStartLoadsTheCustomerAndWithoutAnAddressAsksForOne() throws Exception {
        // Signs up, then saves the customer without its referral code and marks onboarding done;
        // the start must reload the customer to restore the code, and with no address it opens the
        // address search.
        final Customer signedUp = AuthDM.getInstance().signUp("lee@example.com", "password123", null).toBlocking().first().getCustomer();
        final String referralCode = signedUp.referralCode;
        signedUp.referralCode = null;
        AccountPersist.getInstance().save(signedUp);
        StateDM.getInstance().setCompletedOnboarding(true);

        assertEquals(SearchAddressActivity.class, StartApp.land(StartApp.launchIntent()).getClass());
        assertEquals(referralCode, AccountPersist.getInstance().getCustomer().referralCode);
    }

    @Test
    public void offlineTheNoConnectionDialogsContinueGoesOn() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline, the launcher stays put and shows its no-connection dialog.
        assertEquals(LauncherActivity.class, StartApp.land(StartApp.launchIntent()).getClass());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The negative button continues, and with nothing stored the start goes on to onboarding.
        assertEquals(OnboardActivity.class, StartApp.land().getClass());
    }

    /** The tracker's link is in DeliveryTrackerActivityTest, a category's in CategoryActivityTest. */
    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        StartApp.returningUser();
        // Setting DELIVERY first makes the takeout link's switch to TAKEOUT observable.
        StateDM.getInstance().setOrderType(OrderType.DELIVERY);
        assertEquals(HomeActivity.class, StartApp.land(link("https://velralor.com/")).getClass());

        // The link names the restaurant by slug and the order type by its last segment; it opens
        // that restaurant's menu.
        final Activity menu = StartApp.land(link("velralor://restaurants/luigis-pizzeria/Takeout"));
        assertEquals(MenuActivity.class, menu.getClass());
        assertEquals(OrderType.TAKEOUT, StateDM.getInstance().getOrderType());
        assertTrue(StartApp.visibleTexts(menu).toString(), StartApp.visibleTexts(menu).contains("Cheese Pizza"));

        // A signup code link opens onboarding, and "Get started" passes the code on to account
        // creation as the "promoCode" extra.
        final Activity onboarding = StartApp.land(link("velralor://signup/code/HELLO10"));
        assertEquals(OnboardActivity.class, onboarding.getClass());
        onboarding.findViewById(io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R.id.get_started).performClick();
        final Activity signUp = StartApp.land();
        assertEquals(CreateAccountActivity.class, signUp.getClass());
        assertEquals("HELLO10", signUp.getIntent().getStringExtra("promoCode"));
    }

    @Test
    public void groupOrderLinkWelcomesIntoTheOrganizersRestaurant() throws Exception {
        StartApp.returningUser();
        // The organizer creates group cart 101 and then logs out, so the link is opened by someone
        // signed out.
        AuthDM.getInstance().signUp("org@example.com", "password123", null).toBlocking().first();
        final Cart group = CartDM.getInstance().createCart(101, true).toBlocking().first();
        AccountPersist.getInstance().logout();

        // The launcher stays and shows a welcome dialog; its positive button opens the organizer's
        // restaurant menu.
        final Activity launcher = StartApp.land(link("velralor://grouporder/token/" + group.token));
        final AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(LauncherActivity.class, launcher.getClass());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final Activity menu = StartApp.land();
        assertEquals(MenuActivity.class, menu.getClass());
        assertTrue(StartApp.visibleTexts(menu).toString(), StartApp.visibleTexts(menu).contains("Cheese Pizza"));

        // The https /g/ form of the link with an unknown token shows the not-found message
        // instead.
        StartApp.land(link("https://velralor.com/g/no-such-token"));
        final TextView notFound = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Hmm, that Group Order doesn't exist. Perhaps it was already placed!", notFound.getText().toString());
    }

    /**
     * Targets LauncherActivity directly with the link as its data, as a system link open would.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri), RuntimeEnvironment.getApplication(), LauncherActivity.class);
    }
}
