package com.velralor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velralor.android.StartApp;
import com.velralor.android.ui.home.HomeActivity;
import com.velralor.android.ui.onboarding.OnboardActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: LauncherActivity, launched as the home screen does, routes by what is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void firstRunGoesToOnboarding() throws Exception {
        assertEquals(OnboardActivity.class, StartApp.land(StartApp.launchIntent()).getClass());
    }

    @Test
    public void returningUserWithASavedAddressLandsOnHomeWithTheRestaurantsNearby() throws Exception {
        StartApp.returningUser();

        final Activity screen = StartApp.land(StartApp.launchIntent());

        assertEquals(HomeActivity.class, screen.getClass());
        assertTrue(StartApp.visibleTexts(screen).toString(), StartApp.visibleTexts(screen).contains("Luigi's Pizzeria"));
    }
}
