/*
 * Shows an info screen for the restaurant last held by MenuDM, with promo, disclaimer, hours,
 * feature text, fees, payment options and address. If there is no restaurant, the activity
 * finishes at once. Hours come from that restaurant for the current time and the order type held
 * in StateDM. Fee and minimum rows need a matching restaurant from DiscoveryDM, while payment
 * options come from the MenuDM restaurant. Each payment row is built by createPayment and added to
 * paymentLayout, which must be looked up before the first row is made.
 */
package com.velralor.android.ui.menu;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.DiscoveryDM;
import com.velralor.android.data.MenuDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.CampusCreditCard;
import com.velralor.android.models.OrderType;
import com.velralor.android.models.Restaurant;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Displays a Restaurants delivery and pickup hours info
 */
public class HoursInfoActivity extends BaseActivity {

    /**
     * Set in onCreate and read by createPayment as the parent for inflating rows.
     */
    private LinearLayout paymentLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_hours_info);
        final ActionBar actionBar = super.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        final Restaurant restaurant = MenuDM.getInstance().getLastRestaurant();
        //if there isn't a restaurant, there is nothing to do here
        if (restaurant == null) {
            // finish() does not return from onCreate, so only the else branch keeps the rest of
            // the setup from running on a null restaurant.
            super.finish();
        } else {
            //Promo msg
            final TextView promoMsg = (TextView) super.findViewById(R.id.hourinfo_promo_txt);
            if (restaurant.promotionalMessage != null && restaurant.promotionalMessage.trim().length() > 0) {
                // The message is parsed as HTML markup; a message that is null or only whitespace
                // hides the view instead.
                promoMsg.setText(Html.fromHtml(restaurant.promotionalMessage));
            } else {
                promoMsg.setVisibility(View.GONE);
            }

            //disclaimer message
            final TextView disclaimerMsg = (TextView) super.findViewById(R.id.hourinfo_disclaimer_txt);
            if (!TextUtils.isEmpty(restaurant.disclaimerMessage)) {
                disclaimerMsg.setText(restaurant.disclaimerMessage);
                // Visibility is set explicitly in both branches here, while the promo view is only
                // ever hidden.
                disclaimerMsg.setVisibility(View.VISIBLE);
            } else {
                disclaimerMsg.setVisibility(View.GONE);
            }

            //Hours
            final TextView hoursTxt = (TextView) super.findViewById(R.id.hourinfo_hours);
            OrderType orderType = StateDM.getInstance().getOrderType();
            // The range is computed once, at creation, from the current time, so it does not
            // refresh while the screen stays open.
            String hours = restaurant.getAvailableTimeRange(DateTime.now(), orderType);
            hoursTxt.setText(hours);

            //Payment Info
            this.paymentLayout = (LinearLayout) super.findViewById(R.id.hourinfo_payment);

            //If we have access to a restaurant from the new endpoint, we can get some delivery
            //related information that may not be in the original restaurant model
            final TextView featureTxt = (TextView) super.findViewById(R.id.hourinfo_feature_txt);
            // Looks up the same restaurant by id in the discovery data. A null result hides the
            // feature text and adds no fee or minimum rows.
            com.velralor.android.models.v2.Restaurant v2res = DiscoveryDM.getInstance().getRestaurant(restaurant.id);
            if (v2res != null) {
                //Featured text
                if(!TextUtils.isEmpty(v2res.getFeaturedText())) {
                    featureTxt.setText(v2res.getFeaturedText());
                } else {
                    featureTxt.setVisibility(View.GONE);
                }

                //Delivery Fee
                if (v2res.getDeliveryFee() > 0) {
                    // A fee row appears only for a value above zero, formatted with two decimals;
                    // for example, a fee of 2.5 shows as $2.50 in a dot-decimal locale.
                    this.paymentLayout.addView(createPayment("Delivery Fee", String.format("$%.2f", v2res.getDeliveryFee())));
                }
                //Delivery Min
                if (v2res.getDeliveryMinimum() > 0) {
                    // The minimum row follows the fee row and uses the same rule: above zero only,
                    // with two decimals.
                    this.paymentLayout.addView(createPayment("Delivery Minimum", String.format("$%.2f", v2res.getDeliveryMinimum())));
                }
            } else {
                featureTxt.setVisibility(View.GONE);
            }

            //Payment options
            List<String> opts = new ArrayList<>(16);
            // Options are collected in a fixed order: Visa, AMEX, Mastercard, Discover, Cash, then
            // each campus card in list order.
            if (restaurant.acceptsVisa) {
                opts.add("Visa");
            }
            if (restaurant.acceptsAmex) {
                opts.add("AMEX");
            }
            if (restaurant.acceptsMastercard) {
                opts.add("Mastercard");
            }
            if (restaurant.acceptsDiscover) {
                opts.add("Discover");
            }
            if (restaurant.acceptsCash) {
                opts.add("Cash");
            }
            if (restaurant.campusPaymentCards != null && restaurant.campusPaymentCards.size() > 0) {
                for (CampusCreditCard card : restaurant.campusPaymentCards) {
                    opts.add(card.getName());
                }
            }
            // skipNulls drops null campus card names. The row is added even when no option
            // applies, and it then shows an empty value.
            this.paymentLayout.addView(createPayment("Payment Options", Joiner.on(", ").skipNulls().join(opts)));

            //Location
            final TextView address = (TextView) super.findViewById(R.id.hourinfo_address);
            address.setText(restaurant.address());
        }
    }

    /**
     * Builds out a payment info view for the payment layout in this screen.
     *
     * @param title    the title of the data
     * @param optsTxt  the value text to display
     */
    private View createPayment(String title, String optsTxt){
        // paymentLayout is passed only to supply layout params; with attachToRoot false, the
        // caller adds the returned view itself.
        final View vpayment = super.getLayoutInflater().inflate(R.layout.view_payment, paymentLayout, false);
        //Title
        final TextView paymentTypeTxt = (TextView) vpayment.findViewById(R.id.hourinfo_payment_title);
        paymentTypeTxt.setText(title);
        //Value txt
        final TextView optionsTxt = (TextView) vpayment.findViewById(R.id.hourinfo_payment_value);
        optionsTxt.setText(optsTxt);
        return vpayment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow shown as a close icon, acts as back.
        super.onBackPressed();
        return true;
    }
}
