/*
 * Multiple-choice option group in which each row is an independent check box. A checked row can
 * show a quantity stepper, a side picker or both, depending on the group's repeatSelections and
 * halfSizes flags.
 */
package com.velralor.android.fragments.option_groups;

import com.velralor.android.fragments.OptionGroupFragment;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class OptionGroupMultipleChoiceFragment extends OptionGroupFragment {
    @Override
    protected int layoutId() {
        return R.layout.view_item_customization_check_box;
    }

    @Override
    protected void buttonPressed(OptionRow optionRow, boolean isButton) {
        // A click on the check box itself has already toggled it; clicks on the name or price
        // toggle it here.
        if (!isButton) {
            optionRow.button.setChecked(!optionRow.isChecked());
        }
    }

    @Override
    protected void showSecondLine(OptionRow optionRow) {
        if (mOptionGroup.repeatSelections || mOptionGroup.halfSizes) {
            optionRow.showSecondLine(true);
        }

        if (mOptionGroup.repeatSelections) {
            optionRow.showQuantitySelection(true);
        }

        if (mOptionGroup.halfSizes) {
            optionRow.showSideSelection(true);
        }
    }

    @Override
    protected void hideSecondLine(OptionRow optionRow) {
        // Hiding the quantity and side controls also resets the row to quantity 1 and the whole
        // side.
        optionRow.showSecondLine(false);
        optionRow.showQuantitySelection(false);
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
