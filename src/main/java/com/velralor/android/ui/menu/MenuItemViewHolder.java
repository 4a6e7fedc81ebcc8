/*
 * Binds one menu item cell: it shows the name and price range, and shows the description only when
 * one is present. An overlay covers the row when the item's visibility is anything other than
 * AVAILABLE.
 */
package com.velralor.android.ui.menu;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velralor.android.models.Item;
import com.velralor.android.models.MenuVisibility;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

/**
 * Holds elements for a menu item used in {@link R.layout.item_menu_item}
 */
public class MenuItemViewHolder extends OUViewHolder {

    private final TextView nameTxt;
    private final TextView priceTxt;
    private final TextView descTxt;
    /**
     * A plain View rather than a TextView; bind only toggles its visibility.
     */
    private final View overlay;

    public MenuItemViewHolder(View itemView) {
        super(itemView);

        this.nameTxt = (TextView) itemView.findViewById(R.id.menu_item_name_txt);
        this.priceTxt = (TextView) itemView.findViewById(R.id.menu_item_price_txt);
        this.descTxt = (TextView) itemView.findViewById(R.id.menu_item_desc_txt);
        this.overlay = itemView.findViewById(R.id.menu_item_overlay);
    }

    /**
     * @see OUViewHolder#bind
     */
    @Override
    public void bind(final Cell cell) {
        // The cast assumes the cell carries an Item; a cell holding any other data throws
        // ClassCastException here.
        final Item item = (Item) cell.getData();
        //Name
        this.nameTxt.setText(item.name);
        //price
        this.priceTxt.setText(item.getPriceRangeAsString());
        //desc
        if (TextUtils.isEmpty(item.description)) {
            // Empty means null or "", so the text view is hidden rather than left showing a blank
            // line.
            this.descTxt.setVisibility(View.GONE);
        } else {
            // Setting VISIBLE again matters because a recycled holder may still be GONE from an
            // earlier item that had no description.
            this.descTxt.setVisibility(View.VISIBLE);
            this.descTxt.setText(item.description);
        }
        //Overlay shows for items that are not currently in a selectable state
        this.overlay.setVisibility(item.getMenuVisibility() == MenuVisibility.AVAILABLE ? View.GONE : View.VISIBLE);
    }
}
