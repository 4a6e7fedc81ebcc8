/*
 * Binds a DeliveryUpdate cell into a status row with its time and message, styling the row at
 * adapter position 0 apart from older rows. That row gets black text and a visible driver photo,
 * loaded through the app's Picasso instance and cropped by CircleCenterTransformation; every other
 * row gets the older-message color and a hidden, cleared image.
 */
package com.velralor.android.ui.tracker;

import android.app.Application;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralor.android.models.DeliveryUpdate;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.pipboy.ui.transformations.CircleCenterTransformation;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

/**
 * View holder for {@link DeliveryUpdate} data
 */

public class DeliveryStatusViewHolder extends OUViewHolder {

    /**
     * Both colors are resolved once in the constructor, so bind does no resource lookups.
     */
    private int colorFirst;
    private int colorOlder;

    private final TextView time;
    private final TextView message;
    private final ImageView driverImg;

    public DeliveryStatusViewHolder(View itemView) {
        super(itemView);
        this.time = (TextView) itemView.findViewById(R.id.dt_status_time);
        this.message = (TextView) itemView.findViewById(R.id.dt_status_driver_msg);
        this.driverImg = (ImageView) itemView.findViewById(R.id.dt_status_driver_img);
        colorFirst = ContextCompat.getColor(itemView.getContext(), android.R.color.black);
        colorOlder = ContextCompat.getColor(itemView.getContext(), R.color.dt_older_message);
    }

    @Override
    public void bind(Cell cell) {
        // Position comes from the holder, not the cell, so "first" means topmost in the adapter
        // when bound; a holder without a position (-1) is styled as older.
        boolean isFirst = super.getAdapterPosition() == 0;
        DeliveryUpdate update = (DeliveryUpdate) cell.getData();
        time.setText(update.getCreatedAt().trim());
        message.setText(update.getStatusMsg());
        message.setTextColor(isFirst ? colorFirst : colorOlder);
        driverImg.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        // A first row with no photo URL takes the else branch: the image stays visible but empty.
        if (isFirst && update.getDriverPhotoUrl() != null) {
            NetworkModule.picasso((Application) rootView.getContext().getApplicationContext())
                         .load(update.getDriverPhotoUrl())
                         .transform(new CircleCenterTransformation())
                         .into(driverImg);
        } else {
            // A recycled holder may still show, or be loading, an earlier driver's photo.
            NetworkModule.picasso((Application) rootView.getContext().getApplicationContext()).cancelRequest(driverImg);
            driverImg.setImageDrawable(null);
        }
    }
}
