package com.velralor.android.pipboy.ui.ourecycler;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velralor.android.pipboy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler view adapter which implements the special
 * UI to let the user known something is wrong.
 */
public class OUErrorRecyclerViewAdapter extends OURecyclerViewAdapter {

    private final int layoutId;

    /**
     * Package private; instances are made through the static 'createErrorAdapter' methods
     * @param cells the cells
     * @param layoutId the error layout
     */
    OUErrorRecyclerViewAdapter(List<Cell> cells, int layoutId) {
        // Stable ids stay off for the error list.
        super.setHasStableIds(false);
        // The factory ignores viewType, so every row uses layoutId. The lambda reads layoutId only
        // when a holder is created, after the constructor has assigned it.
        super.init(cells, (parent, viewType) -> createViewHolder(parent, viewType));
        this.layoutId = layoutId;
    }

    private OUViewHolder createViewHolder(ViewGroup parent, Integer viewType) {
        return new OUErrorViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    /**
     * Creates the adapter with a default view to show as the error layout.
     */
    public static OURecyclerViewAdapter createErrorAdapter(String errorMsg) {
        return createErrorAdapter(errorMsg, R.layout.item_ourv_error);
    }

    /**
     * Creates the adapter with the given layout for the error view.
     */
    public static OURecyclerViewAdapter createErrorAdapter(String errorMsg, int layoutId) {
        List<Cell> errorCells = new ArrayList<>(1);
        // The message's hash becomes the id and -999 the view type. The factory ignores that type.
        // A null message throws here.
        errorCells.add(new Cell(errorMsg.hashCode(), errorMsg, -999));
        return new OUErrorRecyclerViewAdapter(errorCells, layoutId);
    }
}
