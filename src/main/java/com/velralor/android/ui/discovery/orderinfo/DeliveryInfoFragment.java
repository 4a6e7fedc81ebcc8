/*
 * Lets the user pick a delivery day, a quarter-hour time slot and an address, and passes each
 * choice to the hosting OrderInfoActivity. The date row and time spinner feed selectedDate and
 * selectedTime. updateNewReadyDate joins them into one DateTime, or null for ASAP, and sends it to
 * setNewReadyDate. Address picks go to setNewAddress, and addresses the activity emits are
 * inserted at the top of the list.
 */
package com.velralor.android.ui.discovery.orderinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.velralor.android.data.StateDM;
import com.velralor.android.pipboy.rx.VoidFunc1;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DeliveryInfoFragment extends Fragment
{
    /**
     * Parses the slot labels, which use this same "h:mm a" pattern and US locale.
     */
    private DateTimeFormatter FROM_HOURS = DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US);
    private Spinner timeSpinner;
    private CircleDateRadioCtrl circleRadio;
    private AddressRadioCtrl addressRadioCtrl;
    private String selectedTime = null;
    private DateTime readyTime;
    private DateTime selectedDate = null;
    private VoidFunc1<DateTime> dateChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delivery_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A stored ready time prefills both choices; e.g. 14:30 becomes the slot label "2:30 PM",
        // which the spinner finds only when the time sits on a quarter hour.
        readyTime = StateDM.getInstance().getReadyTime();
        if (readyTime != null) {
            selectedDate = readyTime.withTimeAtStartOfDay();
            selectedTime = readyTime.toString("h:mm a", Locale.US);
        }

        // Must exist before buildTimeAdapter, which reads its captured clock; its constructor
        // highlights a day without calling onDateChange.
        circleRadio =
            new CircleDateRadioCtrl(getActivity(),
                                    getView().findViewById(R.id.order_details_datepicker),
                                    readyTime,
                                    this::onDateChange);

        timeSpinner = (Spinner) getView().findViewById(R.id.order_details_time_spinner);
        buildTimeAdapter(readyTime);

        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int pos, long id) {
                onTimeChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        final OrderInfoActivity orderActivity = ((OrderInfoActivity) getActivity());

        getView().findViewById(R.id.order_details_add_address)
                 .setOnClickListener((View v) -> orderActivity.startAddNewAddress());

        addressRadioCtrl =
            new AddressRadioCtrl(getActivity(),
                                 (RadioGroup) getView().findViewById(R.id.order_details_addresses),
                                 orderActivity::setNewAddress);

        // Assigned before updateNewReadyDate, which calls it; this first call pushes the prefilled
        // time, or null, to the activity.
        dateChangeListener = orderActivity::setNewReadyDate;
        updateNewReadyDate();

        // Each emitted address is inserted at the top of the list and checked.
        orderActivity.getSetAddressObservable()
                     .subscribe(addressRadioCtrl::updateSetAddress);
    }

    private void updateNewReadyDate() {
        DateTime newReadyTime = null;
        if (selectedTime != null && !selectedTime.equals("ASAP")) {
            // If no day has been picked yet, today is used, taken from the date row's captured
            // clock.
            if (selectedDate == null) {
                selectedDate = circleRadio.getGroundTruthNow().withTimeAtStartOfDay();
            }

            // Puts the slot's time on the chosen day: "2:30 PM" with Wednesday 00:00 gives
            // Wednesday 14:30.
            newReadyTime = FROM_HOURS.parseLocalTime(selectedTime).toDateTime(selectedDate);
        }

        dateChangeListener.call(newReadyTime);
    }

    final void onDateChange(DateTime readyTime) {
        // The date row sends midnight values, so an equal value means the same day and nothing is
        // rebuilt.
        if (selectedDate == null || !selectedDate.equals(readyTime)) {
            selectedDate = readyTime;
            buildTimeAdapter(readyTime);
            updateNewReadyDate();
        }
    }

    private void onTimeChange() {
        String time = (String) timeSpinner.getSelectedItem();
        // ASAP is stored as no time, which updateNewReadyDate turns into a null ready time.
        if (time.equals("ASAP")) {
            selectedTime = null;
        } else {
            selectedTime = time;
        }

        updateNewReadyDate();
    }

    private void buildTimeAdapter(DateTime readyDate) {
        ArrayList<String> times = new ArrayList<>(96);
        boolean asap;

        // Today, or no date, offers ASAP and the rest of today's slots; any other day offers all
        // 96 slots from 12:00 AM.
        if (readyDate == null || readyDate.toLocalDate().equals(new LocalDate())) {
            times.add("ASAP");
            asap = true;

            // quarter-hour slots from the next quarter hour until midnight
            DateTime now = circleRadio.getGroundTruthNow();
            int minute = now.getMinuteOfHour() % 15;
            // Rounds up to the next quarter hour and skips the current one: 10:07 becomes 10:15,
            // and 10:00 also becomes 10:15.
            now = now.plusMinutes(15 - minute);

            DateTime tomorrow = circleRadio.getGroundTruthNow().plusDays(1).withTimeAtStartOfDay();
            while (now.isBefore(tomorrow)) {
                times.add(now.toString("h:mm a", Locale.US));
                now = now.plusMinutes(15);
            }
        } else {
            asap = false;

            DateTime now = circleRadio.getGroundTruthNow();
            DateTime start = now.withTimeAtStartOfDay();
            DateTime tomorrow = now.plusDays(1).withTimeAtStartOfDay();
            while (start.isBefore(tomorrow)) {
                times.add(start.toString("h:mm a", Locale.US));
                start = start.plusMinutes(15);
            }
        }

        // A kept time stays selected if the new list has it, otherwise the first entry is used;
        // with no time chosen on a later day the spinner starts at noon.
        int index = 0;
        if (selectedTime != null) {
            index = times.indexOf(selectedTime);
            if (index < 0) {
                index = 0;
            }
        } else if (!asap) {
            index = times.indexOf("12:00 PM");
        }

        timeSpinner.setAdapter(
                new ArrayAdapter<>(getActivity(), R.layout.adapter_quantity, times));
        timeSpinner.setSelection(index);
    }
}
