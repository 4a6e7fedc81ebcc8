/*
 * Single-choice option group whose rows are radio buttons. Picking one row unchecks and collapses
 * every other row, and a checked row offers only the side picker, and only when the group has half
 * sizes.
 */
package com.velralor.android.fragments.option_groups;

import com.velralor.android.fragments.OptionGroupFragment;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class OptionGroupSingleChoiceFragment extends OptionGroupFragment {
    @Override
    protected int layoutId() {
        return R.layout.view_item_customization_radio_button;
    }

    @Override
    protected void buttonPressed(OptionRow selectedOptionRow, boolean isButton) {
        for (OptionRow optionRow : mOptionRows) {
            // Rows are matched by option id, so a row with the same id as the selected row is left
            // alone.
            if (!optionRow.option.id.equals(selectedOptionRow.option.id)) {
                optionRow.button.setChecked(false);
                hideSecondLine(optionRow);
            }
        }
        // A radio button clicked directly is already checked.
        if (!isButton) {
            selectedOptionRow.button.setChecked(true);
        }
    }

    @Override
    protected void showSecondLine(OptionRow optionRow) {
        // There is no quantity stepper here, so the quantity stays 1.
        if (mOptionGroup.halfSizes) {
            optionRow.showSecondLine(true);
            optionRow.showSideSelection(true);
        }
    }

    @Override
    protected void hideSecondLine(OptionRow optionRow) {
        optionRow.showSecondLine(false);
        optionRow.showSideSelection(false);
    }

    @Override
    public void deselectAll() {
        for (OptionRow optionRow : mOptionRows) {
            optionRow.button.setChecked(false);
            hideSecondLine(optionRow);
        }
    }
}
