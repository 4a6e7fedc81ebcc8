/*
 * Shows one saved address as a list row and passes the row's clicks to its owner. The constructor
 * looks up the views and wires three clicks: a row tap goes to expandCB, the radio to
 * addressCellChecked and the delete button to addressDelete. Each click passes the adapter
 * position at click time and currentCell. bind fills the text from the cell's Address and uses the
 * cell's checked and expanded flags to set the radio. It also switches between the collapsed
 * separator and the expanded action buttons and shadows.
 */
package com.velralor.android.ui.account;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velralor.android.models.Address;
import com.velralor.android.pipboy.rx.VoidFunc2;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class AddressViewHolder extends OUViewHolder {

    private final AddressViewListener listener;
    private final TextView addr1;
    private final TextView addr2;
    private final TextView cityStateZip;
    private final RadioButton radio;
    private final View defaultSep;
    private final View topShadow;
    private final View bottomShadow;
    private final View actionBtns;

    public AddressViewHolder(final View itemView,
                             final AddressViewListener listener,
                             final VoidFunc2<Integer, Cell> expandCB) {
        super(itemView);

        this.listener = listener;
        addr1 = (TextView) itemView.findViewById(R.id.item_acct_address_1);
        addr2 = (TextView) itemView.findViewById(R.id.item_acct_address_2);
        cityStateZip = (TextView) itemView.findViewById(R.id.item_acct_address_citystatezip);
        radio = (RadioButton) itemView.findViewById(R.id.item_acct_address_radio);
        defaultSep = itemView.findViewById(R.id.item_acct_separator);
        topShadow = itemView.findViewById(R.id.item_acct_top_shadow);
        bottomShadow = itemView.findViewById(R.id.item_acct_bottom_shadow);
        actionBtns = itemView.findViewById(R.id.item_acct_address_actions);
        // The lambdas read currentCell when the click happens, not when they are created, so a
        // recycled holder reports whichever cell is bound now.
        itemView.findViewById(R.id.item_acct_address_delete).setOnClickListener(v -> listener.addressDelete(super.getAdapterPosition(), currentCell));

        rootView.setOnClickListener(v -> expandCB.call(super.getAdapterPosition(), currentCell));

        radio.setOnClickListener(v -> listener.addressCellChecked(super.getAdapterPosition(), currentCell));
    }

    @Override
    public void bind(Cell cell) {
        // The cast assumes the cell's data is an Address; any other type throws ClassCastException
        // here.
        final Address address = (Address) cell.getData();
        addr1.setText(address.getAddress1());
        if (address.getAddress2() != null) {
            addr2.setVisibility(View.VISIBLE);
            addr2.setText(address.getAddress2());
        }
        else {
            addr2.setVisibility(View.GONE);
            // Clearing the text matters because holders are reused, and a row that last showed a
            // second line must not keep it.
            addr2.setText("");
        }

        // Builds one comma-separated line, for example city Springfield, state IL and zip 62701
        // give "Springfield, IL, 62701".
        cityStateZip.setText(address.getCity() + ", " + address.getState() + ", " + address.getZip());
        radio.setChecked(cell.isChecked());

        // The two states exclude each other: the separator shows only when the row is collapsed,
        // while the action buttons and both shadows show only when it is expanded.
        defaultSep.setVisibility(cell.isExpanded() ? View.GONE : View.VISIBLE);
        actionBtns.setVisibility(cell.isExpanded() ? View.VISIBLE : View.GONE);
        topShadow.setVisibility(cell.isExpanded() ? View.VISIBLE : View.GONE);
        bottomShadow.setVisibility(cell.isExpanded() ? View.VISIBLE : View.GONE);
    }

    /**
     * Implemented by the owner of the list to handle selecting an address as checked and deleting
     * it, given the row position and its cell.
     */
    public static interface AddressViewListener {
        public void addressCellChecked(int position, Cell cell);
        public void addressDelete(int position, Cell cell);

    }
}
