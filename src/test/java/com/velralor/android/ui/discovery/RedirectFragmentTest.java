package com.velralor.android.ui.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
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
 * A market's redirect page, put in Home as DiscoveryFragment does when discovery names one (the
 * replacement backend's market names none): the page, its buttons and its mail links.
 */
@RunWith(RobolectricTestRunner.class)
public class RedirectFragmentTest {
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void redirectPageLoadsItsUrlAndHandsLinksOn() throws Exception {
        StartApp.returningUser();
        final HomeActivity home = (HomeActivity) StartApp.land(StartApp.launchIntent());
        final RedirectFragment redirect = new RedirectFragment();
        final Bundle args = new Bundle();
        args.putString(RedirectFragment.WEBVIEW_URL, "https://partner.example/riverton");
        args.putString(RedirectFragment.APP_DEEPLINK_URL, "partner://riverton");
        args.putString(RedirectFragment.APP_TEXT, "Get the app");
        args.putString(RedirectFragment.ORDER_ON_WEB_URL, "https://partner.example/order");
        args.putString(RedirectFragment.ORDER_ON_WEB_TEXT, "Order on the web");
        redirect.setArguments(args);
        home.replaceFragment(redirect);
        shadowOf(Looper.getMainLooper()).idle();

        final WebView page = home.findViewById(R.id.redirect_webview);
        assertEquals("https://partner.example/riverton", shadowOf(page).getLastLoadedUrl());
        assertTrue(StartApp.visibleTexts(home).toString(), StartApp.visibleTexts(home).contains("Get the app")
                && StartApp.visibleTexts(home).contains("42 Main Street"));

        home.findViewById(R.id.redirect_cta).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.velronor", started().getDataString());
        home.findViewById(R.id.redirect_browser).performClick();
        assertEquals("https://partner.example/order", started().getDataString());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@partner.example?cc=boss@partner.example&subject=Hi");
        final Intent mail = started();
        assertArrayEquals(new String[] {"help@partner.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"boss@partner.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
