package com.velralor.android.ui.tracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velralor.android.models.DeliveryUpdate;
import com.velralor.android.models.Order;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TrackerUpdateList {

    public static final int DELIVERY_STATUS_VIEW_TYPE = 0;
    public static final int PREP_TIME_VIEW_TYPE = 1;

    /**
     * Holds the same updates as the list below, newest first, plus the order cell always kept
     * last.
     */
    private List<Cell> updateCells = new ArrayList<>(12);
    /**
     * Ids of displayed updates; addDeliveryUpdate uses them to reject repeats.
     */
    private Set<Long> updateIds = new HashSet<>();
    private List<DeliveryUpdate> updates = new LinkedList<>();

    // Because this class filters statuses, we keep track of the REALLY last status as well.
    private DeliveryUpdate trueLastUpdate = null;

    /** Init / re-init the recycler view's items. */
    public void reconcileDeliveryStatusUpdates(List<DeliveryUpdate> deliveryStatusUpdates, Order order) {
        // Everything is rebuilt. The last input element is taken as the true latest, so an empty
        // list throws IndexOutOfBoundsException.
        updateIds.clear();
        updateCells.clear();
        updates.clear();

        // Always grab the true last status
        trueLastUpdate = deliveryStatusUpdates.get(deliveryStatusUpdates.size() - 1);

        for (int i= 0; i < deliveryStatusUpdates.size(); i++) {
            DeliveryUpdate update = deliveryStatusUpdates.get(i);

            if (keep(update)) {
                updateIds.add(update.getId());
                // Inserting at 0 reverses the input, so the newest kept update comes first in both
                // lists.
                updates.add(0, update);
                updateCells.add(0, new Cell(update.getId(), update, DELIVERY_STATUS_VIEW_TYPE));
            }
        }

        // Always add the order as the last item in the list
        updateCells.add(new Cell(0L, order, PREP_TIME_VIEW_TYPE));
    }

    /**
     * Adds an update to the list of items to be displayed.
     *
     * @return true if the update was added.
     */
    public boolean addDeliveryUpdate(DeliveryUpdate update) {
        boolean addedUpdate = false;

        // Always grab the true last status
        trueLastUpdate = update;

        // trueLastUpdate is already set even if this update is hidden or a repeat. Either case
        // returns false and changes nothing else.
        if (!updateIds.contains(update.getId()) && keep(update)) {
            updates.add(0, update);
            // Index 0 keeps the order cell last.
            updateCells.add(0, new Cell(update.getId(), update, DELIVERY_STATUS_VIEW_TYPE));
            updateIds.add(update.getId());
            addedUpdate = true;
        }

        return addedUpdate;
    }

    /** @return the most recent added delivery update (may be null) */
    public DeliveryUpdate getMostRecent() {
        return updates.size() > 0 ? updates.get(0) : null;
    }

    /** @return the REALLY most recent delivery update. */
    public DeliveryUpdate getTrueMostRecent() {
        return trueLastUpdate;
    }

    public List<Cell> getUpdateCells() {
        // The live list is returned, so later reconcile and add calls change what the caller
        // holds.
        return updateCells;
    }

    public OUViewHolder createViewHolder(Context context, ViewGroup parent, Integer viewType) {
        // Any view type other than the two constants throws.
        switch (viewType) {
            case DELIVERY_STATUS_VIEW_TYPE:
                View statusView = LayoutInflater.from(context).inflate(R.layout.item_tracker_status, parent, false);
                return new DeliveryStatusViewHolder(statusView);
            case PREP_TIME_VIEW_TYPE:
                View prepView = LayoutInflater.from(context).inflate(R.layout.item_tracker_prep, parent, false);
                return new PrepTimeViewHolder(prepView);
            default:
                throw new IllegalArgumentException("Unsupported view type: " + viewType);
        }
    }

    /**
     * Determines if a status update should be displayed by the list.
     *
     * @return true if this update should be displayed, false otherwise.
     */
    private boolean keep(DeliveryUpdate update) {
        // Updates with these three statuses are never displayed, but they can still become
        // trueLastUpdate.
        switch (update.getUpdateStatus()) {
            case unassigned:
            case orderPlaced:
            case sent_to_restaurant:
                return false;
            default:
                return true;
        }
    }

}
