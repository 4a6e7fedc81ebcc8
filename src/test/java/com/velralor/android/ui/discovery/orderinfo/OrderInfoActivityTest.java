/*
 * Exercises the order-info screen, whose ViewPager holds a page per order type. The first test
 * opens it from Home with takeout stored, switches to delivery, adds an address through
 * SearchAddressActivity, and passes each screen's result back by hand with receiveResult. Home is
 * then expected to reload as delivery with the new address saved. The second test opens the screen
 * straight away under a Korean default locale, picks a date and time slot and an address, and
 * checks the time returned on back press. shown() picks a view by id from whichever pager page is
 * on screen.
 */
package com.velralor.android.ui.discovery.orderinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.velralor.android.StartApp;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.OrderType;
import com.velralor.android.ui.location.SearchAddressActivity;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Locale;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Order info from Home's toolbar: the stored order type's page, switching it, adding an address
 * through the address search, and Home reloading with the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderInfoActivityTest {
    /**
     * A class rule, so this backend resource wraps all tests of the class once.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    @Test
    public void switchToDeliveryAndANewAddressComeBackAndReloadHome() throws Exception {
        StartApp.returningUser();
        StateDM.getInstance().setOrderType(OrderType.TAKEOUT);
        final Activity home = StartApp.land(StartApp.launchIntent());
        // The delivery text in Home's bar is the way into order info.
        StartApp.touch(home.findViewById(R.id.discovery_ab_delivery_txt));
        final AppCompatActivity orderInfo = (AppCompatActivity) StartApp.land();

        assertEquals(OrderInfoActivity.class, orderInfo.getClass());
        assertEquals("Takeout Info", orderInfo.getSupportActionBar().getTitle());
        // With takeout stored, the pager must open on page 1.
        assertEquals(1, ((ViewPager) orderInfo.findViewById(R.id.order_details_view_pager)).getCurrentItem());
        assertTrue(StartApp.visibleTexts(orderInfo).contains("Switch to Delivery"));
        // Toggles the order type from the options menu, which must switch the title and the page.
        shadowOf(orderInfo).clickMenuItem(R.id.order_details_type);
        StartApp.land();
        assertEquals("Delivery Info", orderInfo.getSupportActionBar().getTitle());
        assertTrue(StartApp.visibleTexts(orderInfo).toString(), StartApp.visibleTexts(orderInfo).contains("Switch to Takeout"));

        // The add-address button is taken from the visible delivery page, since the takeout page
        // may hold a view with the same id.
        shown(orderInfo, R.id.order_details_add_address).performClick();
        final Activity search = StartApp.land();
        assertEquals(SearchAddressActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_address_txt)).setText("150 Maple");
        // land() gives the typed query time to fill the results list before its first row is
        // tapped.
        StartApp.land();
        StartApp.touch(((RecyclerView) search.findViewById(R.id.search_address_recycler)).getChildAt(0));
        StartApp.land();
        search.findViewById(R.id.search_address_fab).performClick();
        // Right after the search screen confirms, the saved address is still the old one; it must
        // change only later, through order info and Home.
        assertTrue(StateDM.getInstance().getSavedAddress().toString().startsWith("42 Main Street"));
        // The search result is delivered to order info by hand, with search's own request intent,
        // result code and data.
        shadowOf(orderInfo).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        StartApp.land();
        final RadioGroup addresses = (RadioGroup) shown(orderInfo, R.id.order_details_addresses);
        // The checked radio button must be the address just chosen.
        final RadioButton checked = addresses.findViewById(addresses.getCheckedRadioButtonId());
        assertTrue(checked.getText().toString(), checked.getText().toString().startsWith("150 Maple Avenue"));

        // android.R.id.home is the Up button; selecting it makes order info set its result and
        // finish, and that result is then handed to Home the same way.
        orderInfo.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(home).receiveResult(orderInfo.getIntent(), shadowOf(orderInfo).getResultCode(), shadowOf(orderInfo).getResultIntent());
        StartApp.land();
        assertEquals(OrderType.DELIVERY, StateDM.getInstance().getOrderType());
        assertTrue(StartApp.visibleTexts(home).toString(), StartApp.visibleTexts(home).contains("Delivery: ASAP")
                && StartApp.visibleTexts(home).contains("Luigi's Pizzeria"));
        // Once Home has its result, the new address is the saved one.
        assertTrue(StateDM.getInstance().getSavedAddress().toString().startsWith("150 Maple Avenue"));
    }

    @Test
    public void withNoAddressYetTheNewOneIsListedAndATimeSlotPickedInAnyLocaleComesBack() throws Exception {
        // The default locale is JVM-wide, so it is saved here and restored in finally to keep
        // other tests in English formatting.
        final Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            // Opened straight from an Intent with no returning-user setup, so the screen starts
            // without a saved address.
            final Activity orderInfo = StartApp.land(new Intent(RuntimeEnvironment.getApplication(), OrderInfoActivity.class));
            // The second date choice and a spinner slot are picked on the visible page before any
            // address is added.
            shown(orderInfo, R.id.datepick_2).performClick();
            ((Spinner) shown(orderInfo, R.id.order_details_time_spinner)).setSelection(72);
            StartApp.land();

            shown(orderInfo, R.id.order_details_add_address).performClick();
            final Activity search = StartApp.land();
            ((EditText) search.findViewById(R.id.search_address_txt)).setText("150 Maple");
            StartApp.land();
            StartApp.touch(((RecyclerView) search.findViewById(R.id.search_address_recycler)).getChildAt(0));
            StartApp.land();
            search.findViewById(R.id.search_address_fab).performClick();
            shadowOf(orderInfo).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            StartApp.land();
            final RadioGroup addresses = (RadioGroup) shown(orderInfo, R.id.order_details_addresses);
            // With no earlier address, the new one must be listed and checked.
            assertTrue(((RadioButton) addresses.findViewById(addresses.getCheckedRadioButtonId())).getText().toString().startsWith("150 Maple Avenue"));

            // Back press is expected to set the result intent that carries the chosen time in
            // NEW_TIME.
            orderInfo.onBackPressed();
            final String time = shadowOf(orderInfo).getResultIntent().getStringExtra(OrderInfoActivity.NEW_TIME);
            // The time must keep the "T18:00:00" form even under a Korean default locale.
            assertTrue(time, time.contains("T18:00:00"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The view with this id on the page shown (each page has its own). */
    private static View shown(Activity activity, int id) {
        // The pager keeps neighbouring pages as children, so the same id can exist off screen.
        // getGlobalVisibleRect selects the page in view, and null is returned when none is
        // visible, so a caller's click then throws.
        final ViewPager pager = activity.findViewById(R.id.order_details_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View found = pager.getChildAt(i).findViewById(id);
            if (found != null && found.getGlobalVisibleRect(new android.graphics.Rect())) {
                return found;
            }
        }
        return null;
    }
}
