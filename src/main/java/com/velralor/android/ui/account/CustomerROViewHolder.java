/*
 * Shows a customer's name, email and phone as read-only text with an edit button. The button
 * passes the adapter position at click time and the Customer from currentCell to editCB. bind
 * fills the three text views through the base class's bindText helper. The phone is formatted for
 * display first.
 */
package com.velralor.android.ui.account;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velralor.android.models.Customer;
import com.velralor.android.pipboy.rx.VoidFunc2;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class CustomerROViewHolder extends OUViewHolder {

    private final TextView name;
    private final TextView email;
    private final TextView phone;

    public CustomerROViewHolder(View itemView,
                                final VoidFunc2<Integer, Customer> editCB) {
        super(itemView);

        name = (TextView) itemView.findViewById(R.id.item_acct_customer_ro_name);
        email = (TextView) itemView.findViewById(R.id.item_acct_customer_ro_email);
        phone = (TextView) itemView.findViewById(R.id.item_acct_customer_ro_phone);

        // Reading currentCell at click time means the edit request carries the customer currently
        // bound, not the one present when the holder was created.
        itemView.findViewById(R.id.item_acct_customer_ro_edit).setOnClickListener(v -> editCB.call(super.getAdapterPosition(), (Customer) currentCell.getData()));
    }

    @Override
    public void bind(Cell cell) {
        // The cast assumes the cell's data is a Customer; other data throws ClassCastException.
        final Customer customer = (Customer) cell.getData();

        super.bindText(customer.getFullName(), name);
        super.bindText(customer.email, email);
        // isEmpty is true for both null and "". In that case the phone view is cleared and hidden.
        super.bindText(TextUtils.isEmpty(customer.phone) ? null : PhoneNumberUtils.formatNumber(customer.phone), phone);

    }
}
