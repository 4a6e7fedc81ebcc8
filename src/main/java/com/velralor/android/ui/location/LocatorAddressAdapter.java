/*
 * Feeds locator search results into a RecyclerView. Each row is inflated from item_locator_addres
 * and filled by LocatorAddressViewHolder.bind with the address at its position.
 */
package com.velralor.android.ui.location;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velralor.android.models.LocatorAddress;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * RecyclerView Adapter to show results from the search locator endpoint.
 *
 */
public class LocatorAddressAdapter extends RecyclerView.Adapter<LocatorAddressViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so later changes to it show after a notify call.
     * It is null when the list constructor gets null, and getItemCount then reports zero rows.
     */
    private final List<LocatorAddress> addresses;

    /**
     * Creates an adapter with no addresses.
     */
    public LocatorAddressAdapter() {
        this.addresses = new ArrayList<>(0);
    }

    /**
     * @param addresses the address suggestion search results
     */
    public LocatorAddressAdapter(final List<LocatorAddress> addresses) {
        this.addresses = addresses;
        // Stable ids are switched on only here, so the no-argument adapter keeps RecyclerView's
        // default of no stable ids.
        super.setHasStableIds(true);
    }

    @Override
    public LocatorAddressViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_locator_addres, parent, false);

        return new LocatorAddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LocatorAddressViewHolder holder, final int position) {
        holder.bind(addresses.get(position));
    }

    @Override
    public int getItemCount() {
        return addresses != null ? addresses.size() : 0;
    }

    @Override
    public long getItemId(final int position) {
        if (addresses != null) {
            LocatorAddress locatorAddress = addresses.get(position);

            // The id is the sum of the address, location and type hashes times 31. It is computed
            // in int, so it wraps on overflow before widening to long. A null type adds 0, and
            // rows with equal address, location and type share one id.
            return (
                    locatorAddress.getAddress().hashCode() +
                            locatorAddress.getLocation().hashCode() +
                            Objects.hashCode(locatorAddress.getDetails().getType())
            ) * 31;
        }

        return 0;
    }

}
