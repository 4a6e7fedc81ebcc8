/*
 * Wires the drawer's views to a single Callback and tracks which primary tab is highlighted.
 * Primary items (indices 0 to 2 in PRIMARY_NAV_IDS order) recolor themselves on click and report
 * their view ID, or -1 when the highlighted one is tapped again. Header buttons and secondary
 * items report their IDs without touching the highlight. prevSelection is the shared state: clicks
 * and select write it, getSelected reads it, and so the host can save and restore it.
 * prepareForShow swaps the header between logged-in and logged-out buttons; the header changes
 * only when it is called.
 */
package com.velralor.android.ui.home;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.velralor.android.models.Customer;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class HomeNavController {
    /**
     * This order defines the tab indices used by select, getSelected and the host's saved state.
     */
    private static final int[] PRIMARY_NAV_IDS = {
            R.id.home_nav_restaurants,
            R.id.home_nav_my_orders,
            R.id.home_nav_my_account
    };
    private static final int[] SECONDARY_NAV_IDS = {
            R.id.home_nav_free_food,
            R.id.home_nav_become_driver,
            R.id.home_nav_faq,
            R.id.home_nav_help,
            R.id.home_legal_agreement
    };

    public interface Callback {
        void click(int id);
    }

    // status
    private int prevSelection = -1;
    /**
     * Filled in the constructor in PRIMARY_NAV_IDS order; a prevSelection of -1 means no tab has
     * been highlighted yet.
     */
    private TextView[] primaries = new TextView[PRIMARY_NAV_IDS.length];
    private final int selectedColor;
    private final int normalColor;

    // auth header stuff
    private final View unAuthNavHdrBtns;
    private final View authNavHdrBtns;
    private final TextView accountName;
    private final TextView shareReferralCode;

    public HomeNavController(View rootView, final Callback primary) {
        selectedColor = ContextCompat.getColor(rootView.getContext(), R.color.main_color_primary);
        normalColor = ContextCompat.getColor(rootView.getContext(), android.R.color.black);

        unAuthNavHdrBtns = rootView.findViewById(R.id.nav_header_unauth_buttons);
        authNavHdrBtns = rootView.findViewById(R.id.nav_header_auth_buttons);
        accountName = (TextView) rootView.findViewById(R.id.home_nav_profile_name);
        // The same view as the free-food secondary item: its click goes through the shared
        // listener and its visibility through prepareForShow.
        shareReferralCode = (TextView) rootView.findViewById(R.id.home_nav_free_food);

        // Setup header listeners
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                primary.click(v.getId());
            }
        };
        unAuthNavHdrBtns.findViewById(R.id.home_nav_login_btn)
                .setOnClickListener(listener);
        unAuthNavHdrBtns.findViewById(R.id.home_nav_signup_btn)
                .setOnClickListener(listener);
        authNavHdrBtns.findViewById(R.id.home_nav_logout_btn)
                .setOnClickListener(listener);

        // Setup primary nav listeners
        for (int i = 0; i < primaries.length; i++) {
            primaries[i] = (TextView) rootView.findViewById(PRIMARY_NAV_IDS[i]);
            primaries[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An identity comparison finds the clicked item's index. For example, tapping
                    // orders while discovery is highlighted gives selected 1 against prevSelection
                    // 0, so its ID is reported.
                    int selected = -1;
                    for (int j = 0; j < primaries.length; j++) {
                        if (primaries[j] == view) {
                            primaries[j].setTextColor(selectedColor);
                            selected = j;
                        } else {
                            primaries[j].setTextColor(normalColor);
                        }
                    }
                    if (selected != prevSelection) {
                        primary.click(view.getId());
                        prevSelection = selected;
                    } else {
                        // Occurs on same primary item selected multiple times. Close drawer.
                        primary.click(-1);
                    }
                }
            });
        }

        // Setup secondary nav listeners.
        for (int id : SECONDARY_NAV_IDS) {
            rootView.findViewById(id).setOnClickListener(listener);
        }
    }

    public void prepareForShow(final Customer customer) {
        // Logged in means a customer with a token. The name and referral item are updated only in
        // that branch, so in the logged-out state they keep whatever they showed last.
        if (customer != null && customer.token != null) {
            authNavHdrBtns.setVisibility(View.VISIBLE);
            unAuthNavHdrBtns.setVisibility(View.GONE);
            accountName.setText(customer.getPrettyName());
            shareReferralCode.setVisibility(customer.referralCode == null ? View.GONE : View.VISIBLE);
        } else {
            authNavHdrBtns.setVisibility(View.GONE);
            unAuthNavHdrBtns.setVisibility(View.VISIBLE);
        }
    }

    public void select(int idx) {
        for (int i = 0; i < primaries.length; i++) {
            // An index outside 0 to 2 highlights nothing, but it is still stored.
            primaries[i].setTextColor(i == idx ? selectedColor : normalColor);
        }
        prevSelection = idx;
    }

    public int getSelected() {
        return prevSelection;
    }

}
