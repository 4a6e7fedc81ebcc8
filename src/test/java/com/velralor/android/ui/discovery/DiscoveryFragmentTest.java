package com.velralor.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velralor.android.StartApp;
import com.velralor.android.ui.menu.MenuActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Home's restaurant list, on the screen a returning user lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void aTapOnARestaurantOpensItsMenu() throws Exception {
        StartApp.returningUser();
        final Activity home = StartApp.land(StartApp.launchIntent());

        StartApp.touch(StartApp.find(home.getWindow().getDecorView(), "Luigi's Pizzeria"));
        final Activity menu = StartApp.land();

        assertEquals(MenuActivity.class, menu.getClass());
        assertTrue(StartApp.visibleTexts(menu).toString(), StartApp.visibleTexts(menu).contains("Cheese Pizza"));
    }
}
