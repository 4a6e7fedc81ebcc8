/*
 * Shows an item's sizes as a header plus one radio row per size, each with its name and US-dollar
 * price, and reports the chosen size to an OnSizeChangedListener. Callers set the sizes, an
 * optional selected size id and the listener. Rows are built in onCreateView when sizes are
 * already set, or later through the public setUpSizes once the view exists. Tapping a row's
 * button, name or price checks that row only, records its id and notifies the listener.
 * onDestroyView resets state so a recreated view builds fresh rows.
 */
package com.velralor.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velralor.android.interfaces.OnSizeChangedListener;
import com.velralor.android.models.ItemSize;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItemSizeFragment extends Fragment {

    private OnSizeChangedListener sizeChangedListener;

    private List<ItemSize> sizes;
    private String selectedSizeId;
    /**
     * Guards against adding the rows twice to one view when both onCreateView and the public
     * setUpSizes run.
     */
    private boolean setup = false;
    /**
     * One entry per built row, in the order of sizes; shared by selection, click handling and
     * getSelectedSize.
     */
    private List<SizeRow> sizeRows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_option_group, container, false);
        TextView name = (TextView) view.findViewById(R.id.option_group_header);
        name.setText(getString(R.string.sizes));

        if (sizes != null) {
            setUpSizes(view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view of this fragment gets new rows, checked at the size chosen last.
        setup = false;
        sizeRows.clear();
    }

    public void setUpSizes() {
        // getView is null before onCreateView has returned, so call this only while the view
        // exists.
        setUpSizes((LinearLayout) getView());
    }

    private void setUpSizes(LinearLayout view) {
        if (!setup) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // sizesGroup only supplies layout parameters when inflating rows; the rows themselves
            // are added to the fragment's view.
            LinearLayout sizesGroup = new LinearLayout(getActivity());
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);

            for (int i = 0; i < sizes.size(); i++) {
                ItemSize size = sizes.get(i);
                View sizeView = createSizeView(numberFormat, inflater, sizesGroup, size);

                // The last row hides its separator; with three sizes, only index 2 loses it.
                if (i == (sizes.size() - 1)) {
                    sizeView.findViewById(R.id.separator).setVisibility(View.GONE);
                }

                view.addView(sizeView);
            }

            selectSize();

            // With a single size there is nothing to choose, so the whole group is hidden; that
            // size is still checked and reported.
            if (sizes.size() == 1) {
                view.setVisibility(View.GONE);
            }

            setup = true;
        }
    }

    public void setSelectedSize(String selectedSizeId) {
        this.selectedSizeId = selectedSizeId;
    }

    private void selectSize() {
        // With no id the first row is checked, so sizes must hold at least one entry here. With an
        // id, every row whose size id equals it is checked and reported; if none match, nothing is
        // checked.
        if (selectedSizeId == null) {
            sizeRows.get(0).setChecked(true);
            sizeChanged(sizeRows.get(0).size);
        } else {
            for (SizeRow row : sizeRows) {
                if (row.size.id.equals(selectedSizeId)) {
                    row.setChecked(true);
                    sizeChanged(row.size);
                }
            }
        }
    }

    public void setItemSizes(List<ItemSize> sizes) {
        this.sizes = sizes;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    public ItemSize getSelectedSize() {
        for (SizeRow sizeRow : sizeRows) {
            if (sizeRow.isChecked()) {
                return sizeRow.size;
            }
        }

        // Falls back to the first size when no row is checked, as before rows are built or when
        // the stored id matched none.
        return sizes.get(0);
    }

    private View createSizeView(NumberFormat numberFormat, LayoutInflater inflater, ViewGroup sizesGroup, ItemSize size) {
        ViewGroup sizeLayout = (ViewGroup) inflater.inflate(R.layout.view_item_customization_radio_button, sizesGroup, false);
        RadioButton sizeButton = (RadioButton) sizeLayout.findViewById(R.id.compound_button);
        TextView description = (TextView) sizeLayout.findViewById(R.id.description);
        TextView price = (TextView) sizeLayout.findViewById(R.id.price);

        SizeRow sizeRow = new SizeRow(size, sizeButton);
        sizeRows.add(sizeRow);

        sizeButton.setOnClickListener(checkClickListenerFor(sizeRow));
        description.setOnClickListener(checkClickListenerFor(sizeRow));
        price.setOnClickListener(checkClickListenerFor(sizeRow));

        description.setText(size.name);
        price.setText(numberFormat.format(size.price));

        sizeButton.setTag(size);

        return sizeLayout;
    }

    private View.OnClickListener checkClickListenerFor(final SizeRow sizeRow) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSizeTo(sizeRow);
            }
        };
    }

    private void changeSizeTo(SizeRow selectedRow) {
        // The buttons sit in a plain LinearLayout, not a RadioGroup, so exclusivity comes from
        // unchecking every row first.
        for (SizeRow row : sizeRows) {
            row.setChecked(false);
        }

        selectedRow.setChecked(true);
        selectedSizeId = selectedRow.size.id;
        sizeChanged(selectedRow.size);
    }

    private void sizeChanged(ItemSize size) {
        if (sizeChangedListener != null) {
            sizeChangedListener.sizeChanged(size);
        }
    }

    static class SizeRow {
        private ItemSize size;
        private RadioButton button;

        public SizeRow(ItemSize size, RadioButton button) {
            this.size = size;
            this.button = button;
        }

        public void setChecked(boolean checked) {
            button.setChecked(checked);
        }

        public boolean isChecked() {
            return button.isChecked();
        }
    }
}
