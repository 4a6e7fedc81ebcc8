/*
 * Caches the icon and the two text views of one locator row, then fills them from a
 * LocatorAddress, choosing the icon by the address type.
 */
package com.velralor.android.ui.location;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralor.android.models.LocatorAddress;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

/**
 * ViewHolder for item_locator_addres.xml.
 *
 */
public class LocatorAddressViewHolder extends RecyclerView.ViewHolder {

    private final ImageView icon;
    private final TextView street;
    private final TextView cityState;

    public LocatorAddressViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.search_address_icon);
        street = (TextView) itemView.findViewById(R.id.search_locator_street_txt);
        cityState = (TextView) itemView.findViewById(R.id.search_locator_city_state_txt);
    }

    /**
     * Bind UI to data.
     *
     * @param locatorAddress the {@link LocatorAddress} model
     */
    public void bind(LocatorAddress locatorAddress) {
        // The type picks the icon: saved_address gets the place icon and campus_address the
        // business icon. Any other value, null included, gets the home icon.
        final String type = locatorAddress.getDetails().getType();

        if ("saved_address".equals(type)) {
            icon.setImageResource(R.drawable.ic_place_black_24dp);
        } else if ("campus_address".equals(type)) {
            icon.setImageResource(R.drawable.ic_business_black_24dp);
        } else {
            icon.setImageResource(R.drawable.ic_home_black_24dp);
        }

        // The first line shows the address text and the second line shows the location text.
        street.setText(locatorAddress.getAddress());
        cityState.setText(locatorAddress.getLocation());
    }
}
