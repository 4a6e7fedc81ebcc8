/*
 * Lets the user review and change an order's delivery or takeout choice, ready time and address,
 * and hands the changes back to whoever started the activity. A two-page pager shows a delivery
 * fragment and a takeout fragment. The fragments report picks through setNewReadyDate and
 * setNewAddress, and they get addresses found by the address search through
 * getSetAddressObservable. Closing, by the home check icon or by back, goes through closeDialog.
 * That sets RESULT_OK with the NEW_* extras only when something differs from the stored state;
 * otherwise it sets RESULT_CANCELED.
 */
package com.velralor.android.ui.discovery.orderinfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.Address;
import com.velralor.android.models.OrderType;
import com.velralor.android.ui.location.SearchAddressActivity;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class OrderInfoActivity extends BaseActivity {
    /**
     * Extra keys the calling activity reads from the result Intent built in closeDialog.
     */
    public static final String NEW_ADDR = "orderup.orderinfo.NEW_ADDR";
    public static final String NEW_TIME = "orderup.orderinfo.NEW_TIME";
    public static final String NEW_ORDER_TYPE = "orderup.orderinfo.NEW_ORDER_TYPE";

    /**
     * Working copy of the order type, first read from StateDM. closeDialog compares it with the
     * StateDM value to tell whether the type was switched.
     */
    private OrderType orderType;
    private OrderInfoPagerAdapter adapter;
    private ViewPager pager;

    private DateTime newReadyDate;
    private Address newAddress;

    /**
     * A BehaviorSubject replays its latest address to each new subscriber, so a fragment that
     * subscribes later still gets the last search result.
     */
    private BehaviorSubject<SuperAddress> setAddressStream = BehaviorSubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        orderType = StateDM.getInstance().getOrderType();

        //Set up action bar.
        ActionBar ab = super.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The home button shows a check icon because pressing it confirms and closes through
            // closeDialog.
            ab.setHomeAsUpIndicator(R.drawable.ic_check_white_24dp);
        }

        updateTitle();

        //Set up pager with delivery and takeout pages.
        adapter = new OrderInfoPagerAdapter(super.getSupportFragmentManager());
        pager = (ViewPager) super.findViewById(R.id.order_details_view_pager);
        pager.setAdapter(adapter);
        // Page 0 is delivery and page 1 is takeout, matching the adapter's getItem.
        pager.setCurrentItem(orderType == OrderType.DELIVERY ? 0 : 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order_info, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem typeMenuItem = menu.findItem(R.id.order_details_type);

        // The item offers the other type. switchOrderInfo calls invalidateOptionsMenu so this runs
        // again after each switch.
        switch (orderType) {
            case DELIVERY:
                typeMenuItem.setTitle("Switch to Takeout");
                break;
            case TAKEOUT:
                typeMenuItem.setTitle("Switch to Delivery");
                break;
            default:
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                closeDialog();
                break;
            case R.id.order_details_type:
                switchOrderInfo();
                break;
            default:
                result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == ActivityDirector.SEARCH_ADDRESS) {
            // Only a successful address search pushes its parcelable "ADDRESS" extra to
            // subscribers. Every other result goes to the base class.
            setAddressStream.onNext(data.getParcelableExtra("ADDRESS"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through closeDialog instead of the default finish, so a result is always
        // set before leaving.
        closeDialog();
    }

    public void startAddNewAddress() {
        ActivityDirector.startSearchAddress(this, (intent, requestCode) -> {
            startActivityForResult(intent, requestCode);
        }, SearchAddressActivity.GET_ADDRESS);
    }

    private void switchOrderInfo() {
        switch (orderType) {
            case DELIVERY:
                pager.setCurrentItem(1);
                orderType = OrderType.TAKEOUT;
                // Switching type drops any picked ready time. Unless a new one is set, the result
                // then carries a null NEW_TIME.
                newReadyDate = null;
                break;
            case TAKEOUT:
                pager.setCurrentItem(0);
                orderType = OrderType.DELIVERY;
                newReadyDate = null;
                break;
            default:
                break;
        }

        updateTitle();
        invalidateOptionsMenu();
    }

    private void updateTitle() {
        super.getSupportActionBar().setTitle(orderType == OrderType.DELIVERY ? "Delivery Info" : "Takeout Info");
    }

    public void setNewReadyDate(DateTime newReadyDate) {
        this.newReadyDate = newReadyDate;
    }

    public void setNewAddress(Address address) {
        this.newAddress = address;
    }

    public Observable<SuperAddress> getSetAddressObservable() {
        return setAddressStream;
    }

    private void closeDialog() {
        // Example: the user switches from delivery to takeout and back and sets nothing. orderType
        // then equals the stored type and both fields are null, so the result is RESULT_CANCELED.
        if (newReadyDate != null || newAddress != null || StateDM.getInstance().getOrderType() != orderType) {
            Intent data = new Intent();

            if (newReadyDate != null) {
                // Formatted as ISO 8601 with a fixed US locale so the string does not depend on
                // the device locale.
                data.putExtra(NEW_TIME, ISODateTimeFormat.dateTime().withLocale(Locale.US).print(newReadyDate));
            } else {
                // Puts the key with a null value, so the extra is present even when no time was
                // picked.
                data.putExtra(NEW_TIME, (String) null);
            }

            // May be null when only the type or the time changed.
            data.putExtra(NEW_ADDR, newAddress);
            data.putExtra(NEW_ORDER_TYPE, orderType);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * FragmentPagerAdapter calls getItem only the first time a page is needed and keeps the
     * fragment after that.
     */
    private class OrderInfoPagerAdapter extends FragmentPagerAdapter {
        public OrderInfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment result = null;

            switch (i) {
                case 0:
                    result = new DeliveryInfoFragment();
                    break;
                case 1:
                    result = new TakeoutInfoFragment();
                    break;
                default:
                    break;
            }

            // Any index outside 0..1 gives null, but getCount of 2 keeps the pager within range.
            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
