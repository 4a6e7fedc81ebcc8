/*
 * Shows a cell as one button labelled with its data's toString and passes the bound cell to a
 * listener on click. Action is a payload that pairs an id with label text.
 */
package com.velralor.android.pipboy.ui.ourecycler;

import android.view.View;
import android.widget.Button;

import com.velralor.android.pipboy.R;
import com.velralor.android.pipboy.rx.VoidFunc1;

public class SingleActionViewHolder extends OUViewHolder {
    private final Button actionBtn;

    public SingleActionViewHolder(View itemView, VoidFunc1<Cell> listener) {
        super(itemView);

        actionBtn = (Button) itemView.findViewById(R.id.item_ourv_action_1);
        // Reads currentCell at click time, so a recycled holder reports the cell it shows now.
        actionBtn.setOnClickListener( (view) -> listener.call(currentCell));
    }

    @Override
    public void bind(Cell cell) {
        actionBtn.setText(cell.getData().toString());
    }

    public static class Action {
        private long id;
        private String text;

        public Action(long id, String text) {
            this.id = id;
            this.text = text;
        }

        public long getId() {
            return id;
        }

        @Override
        public String toString() {
            // bind uses this as the button label when an Action is the cell's data.
            return text;
        }
    }
}
