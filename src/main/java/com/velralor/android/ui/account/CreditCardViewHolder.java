/*
 * Shows one saved credit card as a list row that a tap expands to reveal a delete action. The
 * constructor wires a row tap to expandCB and the delete button to deleteCB. Both pass the adapter
 * position at click time and currentCell. bind writes the card's description and expiry text and
 * shows either the collapsed separator or the expanded actions and shadows.
 */
package com.velralor.android.ui.account;

import android.view.View;
import android.widget.TextView;

import com.velralor.android.models.CreditCard;
import com.velralor.android.pipboy.rx.VoidFunc2;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class CreditCardViewHolder extends OUViewHolder {

    private final TextView creditCard;
    private final TextView expires;
    private final View defaultSep;
    private final View topShadow;
    private final View bottomShadow;
    private final View actionBtns;

    public CreditCardViewHolder(View itemView,
                                final VoidFunc2<Integer, Cell> expandCB,
                                final VoidFunc2<Integer, Cell> deleteCB) {
        super(itemView);
        this.creditCard = (TextView) itemView.findViewById(R.id.item_acct_cc);
        this.expires = (TextView) itemView.findViewById(R.id.item_acct_cc_expires);
        this.defaultSep = itemView.findViewById(R.id.item_acct_separator);
        this.topShadow = itemView.findViewById(R.id.item_acct_top_shadow);
        this.bottomShadow = itemView.findViewById(R.id.item_acct_bottom_shadow);
        this.actionBtns = itemView.findViewById(R.id.item_acct_cc_actions);
        rootView.setOnClickListener(v -> expandCB.call(super.getAdapterPosition(), currentCell));
        // The delete button is found inside actionBtns, so it can only be tapped while bind has
        // made that container visible for an expanded cell.
        actionBtns.findViewById(R.id.item_acct_cc_delete).setOnClickListener(v -> deleteCB.call(super.getAdapterPosition(), currentCell));
    }

    @Override
    public void bind(Cell cell) {
        // The cast assumes the cell holds a CreditCard; other data throws ClassCastException.
        final CreditCard cc = (CreditCard) cell.getData();
        creditCard.setText(cc.prettyDescription());
        expires.setText(cc.prettyExpires());

        // Expanded hides the separator and shows the actions plus both shadows; collapsed does the
        // reverse.
        defaultSep.setVisibility(cell.isExpanded() ? View.GONE : View.VISIBLE);
        actionBtns.setVisibility(cell.isExpanded() ? View.VISIBLE : View.GONE);
        topShadow.setVisibility(cell.isExpanded() ? View.VISIBLE : View.GONE);
        bottomShadow.setVisibility(cell.isExpanded() ? View.VISIBLE : View.GONE);
    }


}
