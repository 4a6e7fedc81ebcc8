/*
 * Moves a returning user to a Lakeport address whose discovery names another market, so Home shows
 * the redirect page. The test checks the WebView's loaded URL, the page's texts, the store and
 * browser buttons, and how a mailto link handed to the page's WebViewClient becomes a mail intent.
 * started() reads each launch as soon as it happens.
 */
package com.velralor.android.ui.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.velralor.android.StartApp;
import com.velralor.android.ui.home.HomeActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A market's redirect page, which Home shows when discovery for the address names one (the
 * replacement backend's Lakeport area): the page, its buttons and its mail links.
 */
@RunWith(RobolectricTestRunner.class)
public class RedirectFragmentTest {
    /**
     * A class rule, so this backend resource wraps all tests of the class once.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void discoveryOfAnotherMarketShowsItsRedirectPageWhoseLinksGoOn() throws Exception {
        StartApp.returningUser();
        StartApp.moveTo("{\"address1\": \"500 Harbor Street\", \"city\": \"Lakeport\", \"state\": \"NY\", \"zip\": \"14701\","
                + " \"latitude\": 42.1, \"longitude\": -79.24}");
        final HomeActivity home = (HomeActivity) StartApp.land(StartApp.launchIntent());

        final WebView page = home.findViewById(R.id.redirect_webview);
        // getLastLoadedUrl is the shadow's record of the last URL loaded into the view.
        assertEquals("https://partner.example/lakeport", shadowOf(page).getLastLoadedUrl());
        assertTrue(StartApp.visibleTexts(home).toString(), StartApp.visibleTexts(home).contains("Get the app")
                && StartApp.visibleTexts(home).contains("500 Harbor Street"));

        // Each click is followed at once by started(), which takes the most recent start, so each
        // check reads the intent from the click just before it.
        home.findViewById(R.id.redirect_cta).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.velronor", started().getDataString());
        home.findViewById(R.id.redirect_browser).performClick();
        assertEquals("https://partner.example/lakeport/order", started().getDataString());
        // The WebViewClient is called directly with a mailto URL. The address before "?" must land
        // in EXTRA_EMAIL and the cc parameter in EXTRA_CC; the subject parameter is not checked.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@partner.example?cc=boss@partner.example&subject=Hi");
        final Intent mail = started();
        assertArrayEquals(new String[] {"help@partner.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"boss@partner.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    }

    /**
     * Consumes the application's most recent started-activity intent, or null when none is left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
