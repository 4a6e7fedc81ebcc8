package com.velralor.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

        final View row = find(home.getWindow().getDecorView(), "Luigi's Pizzeria");
        final int[] at = new int[2];
        row.getLocationInWindow(at);
        final float x = at[0] + row.getWidth() / 2f;
        final float y = at[1] + row.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        final Activity menu = StartApp.land();

        assertEquals(MenuActivity.class, menu.getClass());
        assertTrue(StartApp.visibleTexts(menu).toString(), StartApp.visibleTexts(menu).contains("Cheese Pizza"));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
