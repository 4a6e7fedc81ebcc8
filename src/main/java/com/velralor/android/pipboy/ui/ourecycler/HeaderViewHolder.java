package com.velralor.android.pipboy.ui.ourecycler;

import android.view.View;
import android.widget.TextView;

/**
 * A section header: shows the cell's String in the layout's android:id/text1.
 */
public class HeaderViewHolder extends OUViewHolder {
    private final TextView textView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        this.textView = (TextView) itemView.findViewById(android.R.id.text1);
    }

    @Override
    public void bind(Cell cell) {
        textView.setText((String) cell.getData());
    }
}
