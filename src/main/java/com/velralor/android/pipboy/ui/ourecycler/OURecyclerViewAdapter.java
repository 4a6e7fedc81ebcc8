/*
 * Backs a RecyclerView with a list of Cells. Each cell's data type becomes its view type, and that
 * value goes to a factory that builds the matching holder. Lookups scan the list in order with a
 * predicate. Edits change the list in place and then notify the affected position. expand
 * collapses the first expanded cell before expanding another, so by these methods at most one cell
 * is expanded at a time.
 */
package com.velralor.android.pipboy.ui.ourecycler;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Multi type (multi view) recycle view adapter.
 *
 */
public class OURecyclerViewAdapter extends RecyclerView.Adapter<OUViewHolder> {

    /**
     * Returned by the lookups when no cell matches or no list is set.
     */
    public  static final int CELL_NOT_FOUND = -1;

    /**
     * Kept by reference, not copied, so changes made to the list elsewhere need their own notify
     * calls.
     */
    private List<Cell>                                                        cells;

    private Func2<ViewGroup,Integer,OUViewHolder>                             viewFactory;

    /**
     * With no list, getItemCount reports 0 and lookups return CELL_NOT_FOUND until a subclass
     * calls init.
     */
    public OURecyclerViewAdapter() {
        this.cells = null;
        this.viewFactory = null;
    }

    public OURecyclerViewAdapter(List<Cell> cells, Func2<ViewGroup, Integer, OUViewHolder> viewFactory) {
        init(cells, viewFactory);
        // Stable ids come from Cell.getId, so cell ids must be unique; RecyclerView accepts this
        // setting only before observers are registered.
        super.setHasStableIds(true);
    }

    protected void init(List<Cell> cells, Func2<ViewGroup, Integer, OUViewHolder> viewFactory) {
        this.cells = cells;
        this.viewFactory = viewFactory;
    }

    @Override
    public OUViewHolder onCreateViewHolder(ViewGroup viewGroup, int innerViewType) {
        // innerViewType is the value getItemViewType returned, which is the cell's data type.
        return viewFactory.call(viewGroup, innerViewType);
    }

    @Override
    public void onBindViewHolder(OUViewHolder viewHolder, int position) {
        viewHolder.bindView(getCell(position));
    }

    @Override
    public long getItemId(int position) {
        return getCell(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return getCell(position).getDataType();
    }

    public Cell getCell(int position) {
        return cells.get(position);
    }

    public void updateCell(int position, Cell cell) {
        cells.get(position).update(cell);
        super.notifyItemChanged(position);
    }

    public void deleteCell(int position) {
        // Uses List.remove(int), so it removes by index rather than by object.
        cells.remove(position);
        super.notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return cells != null? cells.size() : 0;
    }

    /**
     * Returns the index of the first match only.
     */
    public int findCellPosition(Func1<Cell, Boolean> matcher) {
        if(cells != null) {
            for (int i = 0; i < cells.size(); i++) {
                if (matcher.call(cells.get(i))) {
                    return i;
                }
            }
            return CELL_NOT_FOUND;
        }
        return CELL_NOT_FOUND;
    }

    public int getCheckedCellPosition(int dataType) {
        return findCellPosition( (cell) -> cell.getDataType() == dataType && cell.isChecked());
    }

    public int getExpandedCellPosition() {
        return findCellPosition( (cell) -> cell.isExpanded());
    }

    public void expand(int position, Cell cell) {
        // Read before unexpand, which may clear this same cell. Tapping an already expanded cell
        // gives shouldExpand false, so unexpand collapses it and it stays collapsed, which makes
        // expand a toggle.
        boolean shouldExpand = !cell.isExpanded();

        unexpand();

        if(shouldExpand) {
            cell.setExpanded(true);
            super.notifyItemChanged(position);
        }
    }

    public void unexpand() {
        // Only the first expanded cell found is collapsed.
        int oldExpandedPosition = getExpandedCellPosition();

        if(oldExpandedPosition != CELL_NOT_FOUND) {
            getCell(oldExpandedPosition).setExpanded(false);
            super.notifyItemChanged(oldExpandedPosition);
        }
    }
}
