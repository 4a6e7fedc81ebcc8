package com.velralor.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.velralor.android.StartApp;
import com.velralor.android.data.StateDM;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Home offers beside its tabs: the search screen, the promoted banner (the seeded coupon) and
 * a featured list.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverySearchActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void searchListsCategoriesThenOpenAndClosedMatches() throws Exception {
        StartApp.returningUser();
        final Activity home = StartApp.land(StartApp.launchIntent());

        ((Toolbar) home.findViewById(R.id.home_toolbar)).getMenu().performIdentifierAction(R.id.home_discovery_search, 0);
        final Activity search = StartApp.land();
        assertEquals(DiscoverySearchActivity.class, search.getClass());
        List<String> texts = StartApp.visibleTexts(search);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Barbecue", "Italian", "Pizza")));

        StartApp.touch(StartApp.find(search.getWindow().getDecorView(), "Barbecue"));
        StartApp.land();
        assertEquals("Barbecue", ((EditText) search.findViewById(R.id.search_query_txt)).getText().toString());
        texts = StartApp.visibleTexts(search);
        assertTrue(texts.toString(), texts.indexOf("Closed Restaurants") >= 0
                && texts.indexOf("Closed Restaurants") < texts.indexOf("Smokehouse BBQ"));
        assertFalse(texts.contains("Luigi's Pizzeria"));

        ((EditText) search.findViewById(R.id.search_query_txt)).setText("pizz");
        StartApp.land();
        texts = StartApp.visibleTexts(search);
        assertTrue(texts.toString(), texts.contains("Luigi's Pizzeria") && !texts.contains("Smokehouse BBQ"));
    }

    @Test
    public void bannerAppliesItsCouponAndAFeaturedListShowsOnlyOpenOnes() throws Exception {
        StartApp.returningUser();
        final Activity home = StartApp.land(StartApp.launchIntent());

        home.findViewById(R.id.layout_hero_promo).performClick();
        final AlertDialog applied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("WELCOME5", StateDM.getInstance().getCoupon().getCode());
        assertTrue(applied.isShowing());
        applied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ActivityDirector.showPromoRRs(home, Arrays.asList(101L, 104L));
        final Activity featured = StartApp.land();
        assertEquals(PromotedRRActivity.class, featured.getClass());
        final List<String> texts = StartApp.visibleTexts(featured);
        assertTrue(texts.toString(), texts.contains("Luigi's Pizzeria") && !texts.contains("Smokehouse BBQ"));
    }
}
