/*
 * Binds a label-and-amount row of the order summary, showing the label and the amount as dollars
 * with two decimals.
 */
package com.velralor.android.ui.orders.details;

import android.support.v4.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class LineItemViewHolder extends OUViewHolder {
    private final TextView labelTxt, valueTxt;

    public LineItemViewHolder(View itemView) {
        super(itemView);

        labelTxt = (TextView) itemView.findViewById(R.id.line_item_label);
        valueTxt = (TextView) itemView.findViewById(R.id.line_item_value);
    }

    @Override
    public void bind(Cell cell) {
        //noinspection unchecked
        Pair<String, Double> pair = (Pair<String, Double>) cell.getData();
        labelTxt.setText(pair.first);
        double value = pair.second;
        if (value < 0) {
            valueTxt.setText(String.format("-$%.2f", -value)); // negative sign should be before dollar sign
        } else {
            valueTxt.setText(String.format("$%.2f", value));
        }
    }
}
