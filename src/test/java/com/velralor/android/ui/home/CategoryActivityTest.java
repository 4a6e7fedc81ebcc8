/*
 * Opens a web category URL through LauncherActivity while takeout is stored, and expects a
 * CategoryActivity to be shown. The test checks that the path's "Delivery" segment switched the
 * order type, that the utm_source and utm_campaign query values were written to the referral
 * SharedPreferences, and that the title and list follow the "pizza" segment.
 */
package com.velralor.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velralor.android.StartApp;
import com.velralor.android.activities.LauncherActivity;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.OrderType;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A category link from the web: the order type it names (in any case), its utm_* values kept for
 * checkout, and the category's restaurants.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    /**
     * A class rule, so this backend resource wraps all tests of the class once.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void webCategoryLinkSetsDeliveryKeepsUtmAndListsThatCategory() throws Exception {
        StartApp.returningUser();
        // Takeout is stored first, so reaching DELIVERY proves the link changed it.
        StateDM.getInstance().setOrderType(OrderType.TAKEOUT);
        final Context app = RuntimeEnvironment.getApplication();

        // The path spells "Delivery" with a capital letter, so the match on the order type must
        // ignore case.
        final Activity category = StartApp.land(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://velralor.com/some/Delivery/pizza?utm_source=mail&utm_campaign=spring"), app, LauncherActivity.class));

        assertEquals(CategoryActivity.class, category.getClass());
        assertEquals(OrderType.DELIVERY, StateDM.getInstance().getOrderType());
        // The preference file name comes from a string resource, so the test reads the same file
        // the app writes to.
        final SharedPreferences referral = app.getSharedPreferences(app.getString(R.string.referral_preferences), Context.MODE_PRIVATE);
        assertEquals("mail", referral.getString("utm_source", null));
        assertEquals("spring", referral.getString("utm_campaign", null));
        // The lower-case "pizza" segment must become the title "Pizza Restaurants".
        assertEquals("Pizza Restaurants", category.getTitle().toString());
        final List<String> texts = StartApp.visibleTexts(category);
        assertTrue(texts.toString(), texts.contains("Luigi's Pizzeria"));
        assertFalse(texts.toString(), texts.contains("Smokehouse BBQ"));
    }
}
