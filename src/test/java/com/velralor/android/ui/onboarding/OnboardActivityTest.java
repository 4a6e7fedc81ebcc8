/*
 * One Robolectric test walks the first run against the test backend: page the slides, press get
 * started, search an address, check that a typeless suggestion still lists, then pick the
 * backend's first suggestion and confirm it. Robolectric does not pass results between activities,
 * so the test hands the search screen's result back to onboarding itself. It then checks that Home
 * opens and that StateDM records the address and completed onboarding.
 */
package com.velralor.android.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.velralor.android.StartApp;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.LocatorAddress;
import com.velralor.android.ui.home.HomeActivity;
import com.velralor.android.ui.location.LocatorAddressAdapter;
import com.velralor.android.ui.location.SearchAddressActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A first run: the slides, "get started", the address search (saving the address) and Home.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void slidesThenGetStartedSearchesSavesTheAddressAndOpensHome() throws Exception {
        final Activity onboarding = StartApp.land(StartApp.launchIntent());
        assertTrue(StartApp.visibleTexts(onboarding).contains("Track Your Order"));
        ((ViewPager) onboarding.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Lets the pager settle after the jump to page 2, made without smooth scrolling.
        StartApp.land();
        assertTrue(StartApp.visibleTexts(onboarding).toString(), StartApp.visibleTexts(onboarding).contains("The Restaurants You Love"));

        onboarding.findViewById(R.id.get_started).performClick();
        final Activity search = StartApp.land();
        assertEquals(SearchAddressActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_address_txt)).setText("42 Main");
        // Lets the typed query fetch its suggestions before they are read.
        StartApp.land();
        final RecyclerView suggestions = search.findViewById(R.id.search_address_recycler);
        assertTrue(StartApp.visibleTexts(search).toString(), StartApp.visibleTexts(search).contains("42 Main Street"));
        // A suggestion of no type is listed as a plain one
        suggestions.swapAdapter(new LocatorAddressAdapter(Arrays.asList(new Gson().fromJson(
                "{\"address\": \"1 Main Street\", \"location\": \"Riverton, PA\", \"details\": {}}", LocatorAddress.class))), false);
        // The adapter swapped in above holds one Gson-parsed suggestion with an empty details
        // object; land() lays it out so its row can be checked.
        StartApp.land();
        assertTrue(StartApp.visibleTexts(search).toString(), StartApp.visibleTexts(search).contains("1 Main Street"));
        ((EditText) search.findViewById(R.id.search_address_txt)).setText("42 Main");
        // Retyping reloads the backend's suggestions over the hand-made adapter; the saved-address
        // check below relies on child 0 being the backend's first suggestion again.
        StartApp.land();
        StartApp.touch(suggestions.getChildAt(0));
        StartApp.land();
        search.findViewById(R.id.search_address_fab).performClick();

        // Confirming makes the search screen finish itself so it can return its result.
        assertTrue(search.isFinishing());
        assertTrue(StateDM.getInstance().getSavedAddress().toString().startsWith("42 Main Street"));
        // receiveResult delivers the search's result code and intent to onboarding's result
        // handler, after which land() finds Home in front.
        shadowOf(onboarding).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        final Activity home = StartApp.land();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(StateDM.getInstance().hasCompletedOnboarding());
        assertTrue(StartApp.visibleTexts(home).toString(), StartApp.visibleTexts(home).contains("Luigi's Pizzeria"));
    }
}
