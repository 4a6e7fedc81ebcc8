/*
 * Takeout page of the order info pager: it inflates its layout, and its add-address button asks
 * the host activity to start an address search. An AddressRadioCtrl built over the address radio
 * group passes the chosen address to the activity's setNewAddress. It also subscribes to the
 * activity's address stream so addresses returned by the search reach the controller.
 */
package com.velralor.android.ui.discovery.orderinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class TakeoutInfoFragment extends Fragment {
    private AddressRadioCtrl addressRadioCtrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_takeout_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be OrderInfoActivity. It runs in onActivityCreated, when
        // both the activity and this fragment's view exist.
        OrderInfoActivity activity = (OrderInfoActivity)super.getActivity();
        super.getView().findViewById(R.id.order_details_add_address).setOnClickListener(view -> activity.startAddNewAddress());

        addressRadioCtrl = new AddressRadioCtrl(super.getActivity(), (RadioGroup)super.getView().findViewById(R.id.order_details_addresses), activity::setNewAddress);
        // Because the stream is a BehaviorSubject, this subscription gets the latest searched
        // address at once if one was already pushed.
        activity.getSetAddressObservable().subscribe(addressRadioCtrl::updateSetAddress);
    }
}
