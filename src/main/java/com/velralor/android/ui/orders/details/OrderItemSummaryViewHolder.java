/*
 * Binds one ordered cart item into a summary row: quantity, name, price, optional special
 * instructions and a comma-joined list of option texts. Rows with no instructions or no option
 * text hide those views. Every bind sets the visibility of both optional views, so a recycled row
 * shows nothing left over from its previous item.
 */
package com.velralor.android.ui.orders.details;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velralor.android.models.CartItem;
import com.velralor.android.models.CartItemOptions;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;

public class OrderItemSummaryViewHolder extends OUViewHolder {
    private final TextView name, quantity, options, instructions, price;

    public OrderItemSummaryViewHolder(View itemView) {
        super(itemView);
        quantity = (TextView) itemView.findViewById(R.id.order_summary_item_quantity);
        name = (TextView) itemView.findViewById(R.id.order_summary_item_name);
        price = (TextView) itemView.findViewById(R.id.order_summary_item_price);
        options = (TextView) itemView.findViewById(R.id.order_summary_item_options);
        instructions = (TextView) itemView.findViewById(R.id.order_summary_item_instructions);
    }

    @Override public void bind(Cell cell) {
        CartItem item = (CartItem) cell.getData();

        // Example: quantity 2 and price 8.5 show as 2x and $8.50.
        quantity.setText(String.format("%dx", item.quantity));
        name.setText(item.name);
        price.setText(String.format("$%.2f", item.price));

        if (TextUtils.isEmpty(item.specialInstructions)) {
            instructions.setVisibility(View.GONE);
        } else {
            instructions.setVisibility(View.VISIBLE);
            instructions.setText(item.specialInstructions);
        }

        final StringBuilder sb = new StringBuilder();
        // This local list shadows the options TextView field, which is why the view is reached
        // below as this.options.
        final List<CartItemOptions> options = item.options;
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                CartItemOptions option = options.get(i);
                // Options without text are skipped, and the separator goes only between texts, so
                // Large, null, Extra cheese gives Large, Extra cheese.
                if (option.getOptionsText() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(option.getOptionsText());
            }
        }

        final String optionsText = sb.toString();
        if (!optionsText.isEmpty()) {
            this.options.setText(optionsText);
            this.options.setVisibility(View.VISIBLE);
        } else {
            this.options.setText("");
            this.options.setVisibility(View.GONE);
        }
    }
}
