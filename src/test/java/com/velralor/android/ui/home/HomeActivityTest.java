/*
 * Walks Home's drawer for a signed-up customer on the third app open. The first test dismisses the
 * marketing-push notice and expects the account section; it then opens the drawer, switches to
 * orders, shares the referral code, opens the FAQ and the rating option, logs out, and finally
 * follows the login dialog. The second test recreates Home twice: once to check the chosen section
 * survives, and once to check that Discovery's restored pages still report scrolling to the hero
 * adapter. started() reads each outside launch as soon as it happens.
 */
package com.velralor.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.velralor.android.StartApp;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.models.Customer;
import com.velralor.android.ui.account.AccountFragment;
import com.velralor.android.ui.auth.LoginActivity;
import com.velralor.android.ui.discovery.DiscoveryFragment;
import com.velralor.android.ui.orders.list.OrdersFragment;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Home's drawer for a signed-in customer on the third open: the marketing-push notice, the
 * sections, sharing the referral code, FAQ, rating the app, and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * A class rule, so this backend resource wraps all tests of the class once.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void drawerSwitchesSectionsSharesTheCodeRatesAndLogsOut() throws Exception {
        // The customer is kept for its referralCode, which the share screen and the invite text
        // must both contain.
        final Customer customer = AuthDM.getInstance().signUp("sam@example.com", "password123", null).toBlocking().first().getCustomer();
        StartApp.returningUser();
        // Two increments, together with this launch, make the third open, on which the notice is
        // expected.
        AccountPersist.getInstance().incrementOpenCount();
        AccountPersist.getInstance().incrementOpenCount();
        final FragmentActivity home = (FragmentActivity) StartApp.land(StartApp.launchIntent());

        final AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the notice is dismissed with its negative button, Home must be showing the account
        // section.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.land();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof AccountFragment);

        // android.R.id.home opens the drawer; the signed-in header buttons must be visible and the
        // signed-out ones gone.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_header_auth_buttons).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.nav_header_unauth_buttons).getVisibility());
        StartApp.land();
        assertTrue(StartApp.visibleTexts(home).toString(), StartApp.visibleTexts(home).contains("sam@example.com"));
        home.findViewById(R.id.home_nav_my_orders).performClick();
        StartApp.land();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof OrdersFragment);

        // The free-food entry starts the referral share screen, whose invite button then sends the
        // code as text.
        home.findViewById(R.id.home_nav_free_food).performClick();
        final Activity share = StartApp.land();
        assertEquals(ShareReferralCodeActivity.class, share.getClass());
        assertTrue(StartApp.visibleTexts(share).contains("https://shop.example/r/" + customer.referralCode));
        share.findViewById(R.id.referral_invite_friends_btn).performClick();
        final Intent invite = started();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(customer.referralCode));

        home.findViewById(R.id.home_nav_faq).performClick();
        assertEquals("https://shop.example/faq", started().getDataString());
        home.findViewById(R.id.home_nav_help).performClick();
        // The help entry's dialog appears only once the main looper has run, so the looper is
        // idled before the latest dialog is read.
        shadowOf(home.getMainLooper()).idle();
        final AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the feedback list is expected to open the store page for this package.
        feedback.getListView().performItemClick(feedback.getListView().getChildAt(0), 0, 0);
        assertEquals("market://details?id=" + home.getPackageName(), started().getDataString());

        home.findViewById(R.id.home_nav_logout_btn).performClick();
        // Logging out must clear authentication at once, before the drawer is checked again.
        assertFalse(AccountPersist.getInstance().isAuthenticated());
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Robolectric draws no frames, so the drawer's slide open is finished without its animation
        ((DrawerLayout) home.findViewById(R.id.home_layout_drawer)).openDrawer(GravityCompat.START, false);
        StartApp.land();
        assertTrue(StartApp.visibleTexts(home).toString(), StartApp.visibleTexts(home).contains("Log in"));
        assertFalse(StartApp.visibleTexts(home).toString(), StartApp.visibleTexts(home).contains("sam@example.com"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(LoginActivity.class, StartApp.land().getClass());
    }

    @Test
    public void recreatedHomeKeepsItsSectionAndItsRestoredPagesScroll() throws Exception {
        StartApp.returningUser();
        StartApp.asOnThisHost();
        // Built with a controller so the same Home can be recreated.
        final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().findViewById(R.id.home_nav_my_orders).performClick();
        StartApp.land();
        // The first recreation must keep the orders section, and back then must not finish Home.
        controller.recreate();
        StartApp.land();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof OrdersFragment);
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());

        // Discovery's tab pages come back from the saved state, and the hero still sees them scroll
        StartApp.land();
        // Reached after going back from orders, so this recreation restores Discovery.
        controller.recreate();
        StartApp.land();
        final DiscoveryFragment discovery = (DiscoveryFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.home_content_frame);
        final ViewPager pager = controller.get().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Every pager child is scrolled by 200 pixels, because the restored pages are the ones
            // the hero has to keep tracking.
            pager.getChildAt(i).findViewById(R.id.swipe_recycler_recycler).scrollBy(0, 200);
        }
        // The hero adapter must see the current page as scrolled after the restore.
        assertTrue(discovery.getHeroTabsAdapter().canScollUp(pager.getCurrentItem()));
    }

    /** The intent the app just started for another app (taken off the list before land() follows). */
    private static Intent started() {
        // Takes the most recent start recorded for the application; it returns null when none is
        // left.
        final Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }
}
