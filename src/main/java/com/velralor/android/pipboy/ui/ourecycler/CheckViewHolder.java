/*
 * Shows a cell's data as text beside a checkbox and reports each user toggle to the callback,
 * along with the cell bound at that moment and the new checked state.
 */
package com.velralor.android.pipboy.ui.ourecycler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velralor.android.pipboy.rx.VoidFunc2;

public class CheckViewHolder extends OUViewHolder {
    private final CheckBox checkbox;
    private final TextView textView;
    private CompoundButton.OnCheckedChangeListener listener;

    public CheckViewHolder(View itemView, VoidFunc2<Cell, Boolean> cb) {
        super(itemView);
        this.checkbox    = (CheckBox) itemView.findViewById(android.R.id.checkbox);
        this.textView    = (TextView) itemView.findViewById(android.R.id.text1);
        // Built once per holder, it reads currentCell when it fires rather than when it is
        // created, so it follows the holder as it is rebound to other cells.
        this.listener    = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cb.call(currentCell, isChecked);
            }
        };
    }

    @Override
    public void bind(Cell cell) {
        // Removing the listener first keeps setChecked from firing the callback when a recycled
        // row is given the new cell's state.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(cell.isChecked());
        checkbox.setOnCheckedChangeListener(listener);

        // Data that is null throws a NullPointerException here.
        textView.setText(cell.getData().toString());
    }
}
