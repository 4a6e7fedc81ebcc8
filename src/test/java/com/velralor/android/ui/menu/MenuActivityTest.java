/*
 * Robolectric tests that open the menu screen by id against a test backend and read it through
 * StartApp helpers. They cover the header, the price range and the empty cart, tab paging, the
 * load-error prompt, items that open nothing, and navigation from the header and from search. They
 * also cover favouriting with and without an account, and how Timesets.inEffect picks among
 * timesets.
 */
package com.velralor.android.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.velralor.android.StartApp;
import com.velralor.android.activities.ItemCustomizationActivity;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.models.availability.Timeset;
import com.velralor.android.models.availability.Timesets;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A delivery customer at 42 Main Street opens Luigi's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Before
    public void returningUser() {
        StartApp.returningUser();
    }

    /**
     * Lands the menu's start intent, built with a null second argument; the cast throws
     * ClassCastException if another screen ends up in front.
     */
    private static MenuActivity open(String idOrSlug) throws Exception {
        return (MenuActivity) StartApp.land(MenuActivity.getStartIntent(RuntimeEnvironment.getApplication(), null, idOrSlug));
    }

    /**
     * Joins the texts into one string for failure messages and substring search, whereas
     * List.contains on the raw list needs an exact element.
     */
    private static String texts(Activity activity) {
        return StartApp.visibleTexts(activity).toString();
    }

    @Test
    public void theMenuShowsTabsItemsSubCategoriesAndAnEmptyCart() throws Exception {
        final MenuActivity menu = open("101");
        final List<String> shown = StartApp.visibleTexts(menu);

        assertTrue(shown.toString(), shown.contains("Luigi's Pizzeria"));
        assertTrue(shown.toString(), shown.contains("Cheese Pizza") && shown.contains("$9.99 - $14.99"));
        assertTrue(shown.toString(), shown.contains("0 Items"));
        assertFalse(menu.findViewById(R.id.menu_view_cart).isEnabled());

        // The Drinks page is made once its tab is chosen (the pager keeps one page beside the shown one).
        StartApp.touch(StartApp.find(menu.findViewById(R.id.sliding_tabs), "Drinks"));
        StartApp.land();
        final View pages = menu.findViewById(R.id.pager);
        assertNotNull(StartApp.find(pages, "Soda"));
        assertNotNull(StartApp.find(pages, "Water"));
        assertNotNull(StartApp.find(pages, "Cola"));
    }

    @Test
    public void aLoadErrorAsksToSwipeDown() throws Exception {
        final MenuActivity menu = open("999");

        // The expected text holds a typographic apostrophe, U+2019; a plain apostrophe would not
        // match.
        assertTrue(texts(menu), texts(menu).contains("Let\u2019s try again by swiping down."));
    }

    @Test
    public void itemsOfATakeoutOnlyMenuAreGreyedAndDoNotOpenForDelivery() throws Exception {
        final MenuActivity menu = open("103");
        StartApp.touch(StartApp.find(menu.getWindow().getDecorView(), "Latte"));

        // A null from land() means the touch started no new screen.
        assertNull(StartApp.land());
        // isShown also needs every ancestor visible, so a hidden parent fails this too.
        assertTrue(menu.findViewById(R.id.menu_item_overlay).isShown());
    }

    @Test
    public void theHeaderOpensHoursAndInfo() throws Exception {
        final MenuActivity menu = open("101");
        menu.findViewById(R.id.layout_hero_promo).performClick();
        final Activity info = StartApp.land();

        assertEquals(HoursInfoActivity.class, info.getClass());
        assertTrue(texts(info), texts(info).contains("210 Main Street"));
    }

    @Test
    public void searchFindsItemsByName() throws Exception {
        final MenuActivity menu = open("101");
        // Robolectric invokes the options-item handler for this id without a drawn action bar.
        shadowOf(menu).clickMenuItem(R.id.menu_search);
        final Activity search = StartApp.land();
        ((EditText) search.findViewById(R.id.search_query_txt)).setText("knots");
        // Lets the filter run; the lowercase query must match the capitalised item name.
        StartApp.land();

        assertTrue(texts(search), texts(search).contains("Garlic Knots"));
        assertFalse(texts(search), texts(search).contains("Cheese Pizza"));
        StartApp.touch(StartApp.find(search.getWindow().getDecorView(), "Garlic Knots"));
        assertEquals(ItemCustomizationActivity.class, StartApp.land().getClass());
    }

    @Test
    public void favouritingNeedsAnAccountAndThenReachesTheBackend() throws Exception {
        MenuActivity menu = open("101");
        shadowOf(menu).clickMenuItem(R.id.menu_favorite);
        StartApp.land();
        // Without an account the favourite action shows a fragment tagged SUDF instead.
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("SUDF"));

        AuthDM.getInstance().signUp("fav@example.com", "password123", null).toBlocking().first();
        menu = open("101");
        shadowOf(menu).clickMenuItem(R.id.menu_favorite);
        StartApp.land();

        // Reads the restaurant's cart back through CartDM, blocking for its first value, to see
        // the favourite flag set.
        assertTrue(CartDM.getInstance().getCartByRestaurant("101").toBlocking().first().isFavorite());
    }

    @Test
    public void timesetsWithAStartComeFirstHoweverManyLackOne() {
        // Each availability check sorts the menu's timesets; half of these have a start, half none.
        final List<Timeset> timesets = new ArrayList<>();
        // Even indices get the start date and odd ones null, so the entries without one are spread
        // through the list rather than grouped.
        for (int i = 0; i < 32; i++) {
            final Timeset timeset = new Timeset();
            timeset.startDate = i % 2 == 0 ? "2026-01-01" : null;
            timesets.add(timeset);
        }

        // The query time falls after that start date, so only a timeset with a start qualifies;
        // one without would give a null startDate and fail.
        assertEquals("2026-01-01", Timesets.inEffect(timesets, new DateTime(2026, 6, 1, 12, 0)).startDate);
    }
}
