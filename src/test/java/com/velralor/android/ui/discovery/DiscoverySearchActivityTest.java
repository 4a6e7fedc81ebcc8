/*
 * Covers what Home offers beside its tabs. The search test opens the search screen from the
 * toolbar, picks a category, and then types two queries with frames paused, so a fading "No
 * results" message can be checked after a query that has results. The banner test applies the
 * seeded coupon and opens a featured list built from two restaurant ids. tapBanner moves the saved
 * address to each of three Riverton spots, taps the hero banner there, and hands back the started
 * intents, so each banner kind can be checked against its target.
 */
package com.velralor.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.velralor.android.StartApp;
import com.velralor.android.activities.ItemCustomizationActivity;
import com.velralor.android.data.StateDM;
import com.velralor.android.ui.menu.MenuActivity;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Home offers beside its tabs: the search screen, the promoted banner (the seeded coupon, and
 * the item, restaurant and announcement of the backend's other areas) and a featured list.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverySearchActivityTest {
    /**
     * A class rule, so this backend resource wraps all tests of the class once.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void searchListsCategoriesThenOpenAndClosedMatches() throws Exception {
        StartApp.returningUser();
        final Activity home = StartApp.land(StartApp.launchIntent());

        ((Toolbar) home.findViewById(R.id.home_toolbar)).getMenu().performIdentifierAction(R.id.home_discovery_search, 0);
        // performIdentifierAction runs the toolbar item's handler without a real tap, and the
        // screen it starts is expected to be the search activity.
        final Activity search = StartApp.land();
        assertEquals(DiscoverySearchActivity.class, search.getClass());
        List<String> texts = StartApp.visibleTexts(search);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Barbecue", "Italian", "Pizza")));

        // Tapping a category chip must copy its name into the query field, which the next
        // assertion reads.
        StartApp.touch(StartApp.find(search.getWindow().getDecorView(), "Barbecue"));
        StartApp.land();
        assertEquals("Barbecue", ((EditText) search.findViewById(R.id.search_query_txt)).getText().toString());
        texts = StartApp.visibleTexts(search);
        // Under "Barbecue" the only match is closed, so it sits after the "Closed Restaurants"
        // heading, and the pizza place is filtered out.
        assertTrue(texts.toString(), texts.indexOf("Closed Restaurants") >= 0
                && texts.indexOf("Closed Restaurants") < texts.indexOf("Smokehouse BBQ"));
        assertFalse(texts.contains("Luigi's Pizzeria"));

        // A query with results, typed while "No results" of the one before is still fading in (frames
        // come as time passes, not all at once)
        ShadowChoreographer.setPaused(true);
        // This holds the message view so the wait below and the final alpha check read the same
        // view.
        final TextView message = search.findViewById(R.id.search_error_msg);
        ((EditText) search.findViewById(R.id.search_query_txt)).setText("zzzz");
        // Waits until "zzzz" has put its message text in place, so the next query arrives while
        // the fade-in is still under way.
        StartApp.until(() -> message.getText().length() > 0);
        ((EditText) search.findViewById(R.id.search_query_txt)).setText("pizz");
        StartApp.land();
        texts = StartApp.visibleTexts(search);
        assertTrue(texts.toString(), texts.contains("Luigi's Pizzeria") && !texts.contains("Smokehouse BBQ"));
        // The alpha must be exactly 0: a query with results has to leave the message fully hidden,
        // not part way through its fade.
        assertEquals(0f, message.getAlpha(), 0f);
    }

    @Test
    public void bannerAppliesItsCouponAndAFeaturedListShowsOnlyOpenOnes() throws Exception {
        StartApp.returningUser();
        final Activity home = StartApp.land(StartApp.launchIntent());

        // The banner for the default address carries a coupon, so the tap applies it and shows a
        // confirmation alert rather than starting an activity.
        home.findViewById(R.id.layout_hero_promo).performClick();
        final AlertDialog applied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("WELCOME5", StateDM.getInstance().getCoupon().getCode());
        assertTrue(applied.isShowing());
        // Dismisses the alert so it does not cover the featured list opened next.
        applied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The featured list is opened with two ids through ActivityDirector, not through a banner.
        // Smokehouse BBQ, which other tests show among the closed restaurants, must be left out
        // while Luigi's stays.
        ActivityDirector.showPromoRRs(home, Arrays.asList(101L, 104L));
        final Activity featured = StartApp.land();
        assertEquals(PromotedRRActivity.class, featured.getClass());
        final List<String> texts = StartApp.visibleTexts(featured);
        assertTrue(texts.toString(), texts.contains("Luigi's Pizzeria") && !texts.contains("Smokehouse BBQ"));
    }

    @Test
    public void bannersOfOtherAreasOpenTheirItemRestaurantAndAnnouncement() throws Exception {
        StartApp.returningUser();
        // Each call opens a fresh Home for a new address, so each banner kind is checked on its
        // own: an item, then a restaurant whose menu intent carries id "101", then an announcement
        // link.
        assertEquals(ItemCustomizationActivity.class.getName(), tapBanner("2000 River Road", "17703", 41.206, -77.048)[0].getComponent().getClassName());
        final Intent menu = tapBanner("800 Maple Avenue", "17701", 41.2, -76.99372)[0];
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("101", menu.getStringExtra(MenuActivity.RR_ID_OR_SLUG));
        // An announcement banner starts a view intent whose data is its link.
        assertEquals("https://shop.example/campus", tapBanner("Founders Hall", "17702", 41.2095, -77.0105)[0].getDataString());
    }

    /** Opens Home for this Riverton address, taps its banner and returns what that started, latest first. */
    private static Intent[] tapBanner(String address1, String zip, double latitude, double longitude) throws Exception {
        // Values go into the JSON as they are, so none may contain a quote or a backslash. For
        // example, ("800 Maple Avenue", "17701", 41.2, -76.99372) gives {"address1": "800 Maple
        // Avenue", "city": "Riverton", "state": "PA", "zip": "17701", "latitude": 41.2,
        // "longitude": -76.99372}.
        StartApp.moveTo("{\"address1\": \"" + address1 + "\", \"city\": \"Riverton\", \"state\": \"PA\", \"zip\": \"" + zip
                + "\", \"latitude\": " + latitude + ", \"longitude\": " + longitude + "}");
        StartApp.land(StartApp.launchIntent()).findViewById(R.id.layout_hero_promo).performClick();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity takes the most recent start each time, so element 0 is what this
        // tap started; element 1 may be null when nothing else was started.
        return new Intent[] {app.getNextStartedActivity(), app.getNextStartedActivity()};
    }
}
