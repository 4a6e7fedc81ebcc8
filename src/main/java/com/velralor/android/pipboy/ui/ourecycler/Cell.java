/*
 * Holds one adapter row: a long id, a payload of any type, an integer data type that the adapter
 * also uses as the view type, and expanded and checked flags. Equality and hashing look only at
 * the id, so two cells with the same id match whatever their data. update copies everything except
 * the id into an existing cell.
 */
package com.velralor.android.pipboy.ui.ourecycler;

/**
 * Class which represents each element of a OURecyclerAdapter
 *
 */
public class Cell<T> {
    private long    id;
    private int     dataType;
    private T data;
    private boolean expanded;
    private boolean checked;

    public Cell(long id, T data, int dataType) {
        this(id, data, dataType, false, false);
    }

    public Cell(long id, T data, int dataType, boolean expanded, boolean checked) {
        this.id       = id;
        this.data     = data;
        this.dataType = dataType;
        this.expanded = expanded;
        this.checked  = checked;
    }

    /**
     * Used when we we want to update the item only
     * @param newCell   the new cell data
     */
    public void update(Cell<T> newCell) {
        // Copies every field except id, so the cell keeps its identity, and therefore its stable
        // item id, while its contents change.
        this.dataType = newCell.dataType;
        this.data     = newCell.data;
        this.expanded = newCell.expanded;
        this.checked  = newCell.checked;
    }

    public long getId() {
        return id;
    }

    /**
     * The cast is unchecked, so the caller chooses the type, and a mismatch only shows up as a
     * ClassCastException where the result is used.
     */
    public <SaveType> SaveType getData() {
        return (SaveType) data;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a plain Cell, even with
        // the same id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Cell cell = (Cell) o;

        return id == cell.id;

    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, as Long.hashCode does: id 0x100000001 gives 1 ^
        // 0x100000001 = 0x100000000, which casts to 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Leaves out expanded and checked.
        return "Cell{" +
                "id="       + id +
                ", dataType=" + dataType +
                ", data="   + data +
                '}';
    }
}
