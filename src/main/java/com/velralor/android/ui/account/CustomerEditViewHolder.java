/*
 * Provides an editable form for a customer's first name, last name, email and phone inside a list
 * row. bind copies the cell's Customer into the fields. Cancel hands the unchanged Customer from
 * currentCell to cancelCB. Save builds a new Customer from the edited text and hands it to saveCB.
 * Both callbacks also receive the adapter position at click time.
 */
package com.velralor.android.ui.account;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velralor.android.models.Customer;
import com.velralor.android.pipboy.rx.VoidFunc2;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class CustomerEditViewHolder extends OUViewHolder {

    private final EditText firstName;
    private final EditText lastName;
    private final EditText email;
    private final EditText phone;
    private final Button cancelBtn;
    private final Button saveBtn;

    public CustomerEditViewHolder(View itemView, final VoidFunc2<Integer, Customer> cancelCB, final VoidFunc2<Integer, Customer> saveCB) {
        super(itemView);

        firstName = (EditText) itemView.findViewById(R.id.item_acct_customer_first_name);
        lastName = (EditText) itemView.findViewById(R.id.item_acct_customer_last_name);
        email = (EditText) itemView.findViewById(R.id.item_acct_customer_email);
        phone = (EditText) itemView.findViewById(R.id.item_acct_customer_phone);
        // Reformats the phone digits as the user types, so the text read on save may contain the
        // separators it inserted.
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        cancelBtn = (Button) itemView.findViewById(R.id.item_acct_customer_cancel);
        cancelBtn.setOnClickListener(v -> cancelCB.call(super.getAdapterPosition(), (Customer) currentCell.getData()));

        saveBtn = (Button) itemView.findViewById(R.id.item_acct_customer_save);
        saveBtn.setOnClickListener(v -> {
            // Copying first leaves the cell's own Customer object untouched and keeps any fields
            // the form does not edit. Only the four edited fields are then overwritten with the
            // current text.
            final Customer newCustomer = new Customer((Customer) currentCell.getData());
            newCustomer.firstName = firstName.getText().toString();
            newCustomer.lastName = lastName.getText().toString();
            newCustomer.email = email.getText().toString();
            newCustomer.phone = phone.getText().toString();
            saveCB.call(super.getAdapterPosition(), newCustomer);

        });
    }

    @Override
    public void bind(Cell cell) {
        final Customer customer = (Customer) cell.getData();
        // A null field becomes an empty string, so a recycled row never keeps the previous
        // customer's text.
        firstName.setText(customer.firstName != null ? customer.firstName : "");
        lastName.setText(customer.lastName != null ? customer.lastName : "");
        email.setText(customer.email != null ? customer.email : "");
        // formatNumber runs only on a non-null phone; a null phone shows an empty field.
        phone.setText(customer.phone != null ? PhoneNumberUtils.formatNumber(customer.phone) : "");
    }
}
