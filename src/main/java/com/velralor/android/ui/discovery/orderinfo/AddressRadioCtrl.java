/*
 * Fills a RadioGroup with one radio button per delivery address, each followed by a thin separator
 * view, and reports the Address behind whichever button the user checks. The address held in
 * StateDM goes first and is checked, then the customer's stored addresses, minus blank ones and
 * the one already shown. Each button keeps its Address as its view tag, which is how both the
 * checked-change callback and updateSetAddress read entries back.
 */
package com.velralor.android.ui.discovery.orderinfo;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.Address;
import com.velralor.android.models.Customer;
import com.velralor.android.pipboy.rx.VoidFunc1;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class AddressRadioCtrl {

    private final int sepHeight;
    private final int sepColor;
    private RadioGroup addressGroup;
    private final LayoutInflater inflater;
    private final Context context;
    private final int spacing;

    public AddressRadioCtrl(final Context context, RadioGroup addressGroup,
                            final VoidFunc1<Address> listener) {
        this.context = context;
        this.addressGroup = addressGroup;
        this.inflater = LayoutInflater.from(context);
        spacing = context.getResources().getDimensionPixelSize(R.dimen.address_radio_spacing);
        sepHeight = context.getResources().getDimensionPixelSize(R.dimen.separator_height);
        sepColor = ContextCompat.getColor(context, R.color.solid_line_separator);
        // The group is built before the listener is attached, so checking the saved address during
        // the build does not call the listener.
        buildAddressGroup();
        this.addressGroup.setOnCheckedChangeListener((radioGroup, checkedId) ->
                listener.call((Address) radioGroup.findViewById(checkedId).getTag()));
    }

    private void buildAddressGroup() {
        SuperAddress address = StateDM.getInstance().getSavedAddress();
        Customer customer = AccountPersist.getInstance().getCustomer();
        addressGroup.removeAllViews();

        // -1 means there is no saved-address id; it only filters a customer address whose id is
        // also -1.
        long savedId = -1;
        if (address != null) {
            if (address.getAddressType() == SuperAddress.ADDRESS_SAVED) {
                savedId = address.getOuAddress().getId();
            }
            // The state's address is shown and checked whatever its type; only a saved-type
            // address also hides its duplicate in the customer list.
            addAddress(new Address(address)).setChecked(true);
        }

        if (customer.getAddresses() != null) {
            for (Address custAddr : customer.getAddresses()) {
                // Entries without a first address line are left out, as is the customer copy of
                // the address already shown at the top.
                if (custAddr.getAddress1() != null && custAddr.getId() != savedId) {
                    addAddress(custAddr);
                }
            }
        }
    }

    public RadioButton addAddress(Address address) {
        return addAddress(address, -1);
    }

    /**
     * Pass -1 to append; any other idx puts the button at idx and its separator at idx + 1, so
     * each button stays directly above its own separator. Inserting at 0 into [btnA, sepA] gives
     * [btnNew, sepNew, btnA, sepA], while an odd idx would split an existing pair.
     */
    public RadioButton addAddress(Address address, int idx) {
        RadioButton radioButton = (RadioButton)
                inflater.inflate(R.layout.view_address_radio, addressGroup, false);
        radioButton.setText(address.toString());
        radioButton.setTag(address);
        if (idx == -1) {
            addressGroup.addView(radioButton);
        } else {
            addressGroup.addView(radioButton, idx);
        }
        View sep = new View(context);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(context, null);
        lp.height = sepHeight;
        lp.width = RadioGroup.LayoutParams.MATCH_PARENT;
        sep.setBackgroundColor(sepColor);
        sep.setLayoutParams(lp);
        if (idx == -1) {
            addressGroup.addView(sep);
        } else {
            addressGroup.addView(sep, idx + 1);
        }
        return radioButton;
    }

    public void updateSetAddress(SuperAddress superAddress) {
        // An empty group has nothing to replace. A first entry whose id is Long.MIN_VALUE is
        // replaced rather than kept below the new one.
        View first = addressGroup.getChildAt(0);
        if (first != null && ((Address) first.getTag()).getId() == Long.MIN_VALUE) {
            // drop the first radio button and its separator
            addressGroup.removeViewAt(0);
            addressGroup.removeViewAt(0);
        }
        addAddress(new Address(superAddress), 0).setChecked(true);
    }
}
