/*
 * Checks Home's restaurant list on a screen 1600dp tall, so every row can be found among the
 * visible texts. One test taps a restaurant and expects its MenuActivity with a known dish. The
 * other test seeds a signed-up customer with favourite 101 and checks three things on the
 * ViewPager tabs: open restaurants come before the "Closed Restaurants" heading, the tab at index
 * 3 lists only the favourite, and a refresh after switching to takeout reloads the list.
 * shownRefreshLayout finds the on-screen SwipeRefreshLayout so its listener can be fired directly.
 */
package com.velralor.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.velralor.android.StartApp;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.DiscoveryDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.OrderType;
import com.velralor.android.ui.menu.MenuActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Home's restaurant list, on the screen a returning user lands on (tall enough to show it all).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DiscoveryFragmentTest {
    /**
     * A class rule, so this backend resource wraps all tests of the class once.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void aTapOnARestaurantOpensItsMenu() throws Exception {
        StartApp.returningUser();
        final Activity home = StartApp.land(StartApp.launchIntent());

        // The tap goes to the view whose text is the restaurant's name, found in Home's decor
        // view.
        StartApp.touch(StartApp.find(home.getWindow().getDecorView(), "Luigi's Pizzeria"));
        final Activity menu = StartApp.land();

        assertEquals(MenuActivity.class, menu.getClass());
        // The visible texts are the assertion message, so a failure shows what the menu screen
        // actually listed.
        assertTrue(StartApp.visibleTexts(menu).toString(), StartApp.visibleTexts(menu).contains("Cheese Pizza"));
    }

    @Test
    public void tabsListOpenBeforeClosedFavouritesApartAndPullToRefreshReloads() throws Exception {
        // The sign-up must come before favouriteRestaurant, which is expected to need a signed-in
        // customer; 101 is the id that opens "Luigi's Pizzeria" elsewhere in these tests.
        AuthDM.getInstance().signUp("fay@example.com", "password123", null).toBlocking().first();
        DiscoveryDM.getInstance().favoriteRestaurant(101).toBlocking().first();
        StartApp.returningUser();
        // The order type is set before Home launches, so the first list is built for delivery.
        StateDM.getInstance().setOrderType(OrderType.DELIVERY);
        final Activity home = StartApp.land(StartApp.launchIntent());

        List<String> texts = StartApp.visibleTexts(home);
        // indexOf returns -1 for a missing text, so a missing "Smokehouse BBQ" fails the last
        // comparison. For example, texts [Luigi's Pizzeria, Closed Restaurants, Smokehouse BBQ]
        // give indices 0 < 1 < 2 and pass.
        assertTrue(texts.toString(), texts.indexOf("Luigi's Pizzeria") >= 0
                && texts.indexOf("Luigi's Pizzeria") < texts.indexOf("Closed Restaurants")
                && texts.indexOf("Closed Restaurants") < texts.indexOf("Smokehouse BBQ"));
        // "Bean There Cafe" is absent under delivery and is expected to appear only after the
        // switch to takeout at the end.
        assertFalse(texts.contains("Bean There Cafe"));

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3, false);
        StartApp.land();
        texts = StartApp.visibleTexts(home);
        // Tab 3 must hold the favourited restaurant and none of the others. With setCurrentItem(…,
        // false) the page changes without a scroll animation.
        assertTrue(texts.toString(), texts.contains("Luigi's Pizzeria") && !texts.contains("Smokehouse BBQ"));

        // The type changes before the refresh fires, so the reload has to pick it up.
        StateDM.getInstance().setOrderType(OrderType.TAKEOUT);
        // "mListener" is the support SwipeRefreshLayout's private listener field. Calling it
        // directly stands in for a pull gesture, which the test cannot perform. The shown layout
        // is the one chosen, because each tab page may have its own.
        final SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(shownRefreshLayout(home.getWindow().getDecorView()), "mListener");
        pull.onRefresh();
        StartApp.land();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0, false);
        StartApp.land();
        texts = StartApp.visibleTexts(home);
        // After the refresh, tab 0 must show the takeout header and the takeout-only restaurant.
        assertTrue(texts.toString(), texts.contains("Takeout: ASAP") && texts.contains("Bean There Cafe"));
    }

    /**
     * Depth-first, pre-order search. It returns the first SwipeRefreshLayout with any part on
     * screen, so an outer layout wins over a nested one, and it returns null when none is found.
     */
    private static SwipeRefreshLayout shownRefreshLayout(View view) {
        if (view instanceof SwipeRefreshLayout && view.getGlobalVisibleRect(new Rect())) {
            return (SwipeRefreshLayout) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view skips the loop and
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final SwipeRefreshLayout found = shownRefreshLayout(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
