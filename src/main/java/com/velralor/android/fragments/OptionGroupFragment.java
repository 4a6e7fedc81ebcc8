/*
 * Shows one option group of a cart item as a list of selectable rows, and reports the group's
 * price, selections and validity. The static factory picks the single- or multiple-choice subclass
 * and puts the header text in the arguments. The group itself, the size id, the cart item and the
 * listeners come through setters, and rows are built only once the group is set: in onCreateView,
 * or later through setUpOptionGroup(). Clicks go through checkButton to the subclass's
 * buttonPressed, while quantity and side changes come back from each OptionRow through
 * optionUpdated; both paths re-run isValid and notify the price listener.
 */
package com.velralor.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralor.android.fragments.option_groups.OptionGroupMultipleChoiceFragment;
import com.velralor.android.fragments.option_groups.OptionGroupSingleChoiceFragment;
import com.velralor.android.fragments.option_groups.OptionRow;
import com.velralor.android.interfaces.OnPriceUpdatedListener;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.Option;
import com.velralor.android.models.OptionGroup;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;

public abstract class OptionGroupFragment extends Fragment implements OptionRow.OnOptionUpdatedListener {
    protected CartItem mCartItem;
    protected OptionGroup mOptionGroup;
    protected OnPriceUpdatedListener mPriceUpdatedListener;
    private OnOptionCheckChangedListener optionCheckChangedListener;
    protected String mSizeId;
    private boolean viewCreated = false;
    /**
     * Header colour read from the inflated layout, so updateHeader can restore it once the group
     * is valid again.
     */
    private int defaultColor;
    private int errorColor;
    /**
     * Created in onCreate and cleared in onDestroyView, so it holds only the rows of the current
     * view.
     */
    protected List<OptionRow> mOptionRows;
    private TextView optionGroupHeader;

    public interface OnOptionCheckChangedListener {
        void checkChanged(OptionRow option, boolean isChecked);
    }

    /**
     * Only the name, restriction text and limit flag go into the arguments. The caller must still
     * pass the OptionGroup through setOptionGroup before any rows can be built.
     */
    public static OptionGroupFragment create(OptionGroup optionGroup) {
        OptionGroupFragment fragment;
        if (optionGroup.isRadioButton()) {
            fragment = new OptionGroupSingleChoiceFragment();
        } else {
            fragment = new OptionGroupMultipleChoiceFragment();
        }

        Bundle args = new Bundle();
        args.putString("option_group_name", optionGroup.name);
        args.putString("option_group_restriction", optionGroup.restriction.toString());
        args.putBoolean("option_group_limited", optionGroup.isLimited());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOptionRows = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_option_group, container, false);

        optionGroupHeader = (TextView) view.findViewById(R.id.option_group_header);
        // The header reads "<name> - <restriction>" from the arguments, so it shows even before
        // the group is set.
        optionGroupHeader.setText(args.getString("option_group_name") + " - " + args.getString("option_group_restriction"));
        defaultColor = optionGroupHeader.getCurrentTextColor();
        errorColor = ContextCompat.getColor(view.getContext(), R.color.error_text);

        // Without a group the view holds only the header until setUpOptionGroup() is called while
        // the view exists.
        if (mOptionGroup != null) {
            setUpOptionGroup(view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The rows belong to the view that is gone; a new view builds its own.
        mOptionRows.clear();
    }

    /**
     * For a group set after the view was created; getView() must be non-null by then.
     */
    public void setUpOptionGroup() {
        setUpOptionGroup((LinearLayout) getView());
    }

    private void setUpOptionGroup(LinearLayout view) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i=0; i < mOptionGroup.options.size(); i++) {
            Option option = mOptionGroup.options.get(i);
            // The subclass supplies the row layout: a check box or a radio button.
            ViewGroup optionLayout = (ViewGroup)inflater.inflate(layoutId(), view, false);

            TextView name = (TextView) optionLayout.findViewById(R.id.description);

            TextView priceView = (TextView) optionLayout.findViewById(R.id.price);

            CompoundButton button = (CompoundButton) optionLayout.findViewById(R.id.compound_button);
            OptionRow optionRow = new OptionRow(optionLayout, button, option, mOptionGroup.halfSizes, this);
            name.setText(option.name);
            // Runs before any listener is attached, so disabling a row that has no price for
            // mSizeId fires no callback.
            optionRow.reloadPrice(mSizeId);
            // The button has already changed its own state when this click fires, so true tells
            // the subclass not to toggle it again. The name and price views below pass false, so
            // the subclass does the toggling for them.
            button.setOnClickListener(checkClickListenerFor(optionRow, true));
            button.setOnCheckedChangeListener(new OptionCheckChanged(optionRow));
            name.setOnClickListener(checkClickListenerFor(optionRow));
            priceView.setOnClickListener(checkClickListenerFor(optionRow));

            if ((mCartItem == null) || (mCartItem.selectedOptions == null)) {
                // This fires OptionCheckChanged, so the check-changed listener must already be set
                // whenever a standard option exists. A standard option with no price for the size
                // stays unchecked, as reloadPrice left it.
                button.setChecked(option.standard && button.isEnabled());
            }

            mOptionRows.add(optionRow);

            view.addView(optionLayout);

            // Hide the separator below the last option
            if (i == (mOptionGroup.options.size() - 1)) {
                optionLayout.findViewById(R.id.separator).setVisibility(View.GONE);
            }
        }

        // Restores the cart item's saved choices only after every row exists, because
        // single-choice selection walks the whole row list.
        selectOptions();

        // Until this is set, setSizeId only stores the id; from now on it also reloads the prices.
        viewCreated = true;

        // Initial price update
        updatePrice();
    }

    /**
     * Each saved option goes through checkButton with isButton false, which toggles or selects the
     * row, sets its second line and revalidates. A row disabled for the current size is skipped
     * there, so its saved choice is not restored. Quantity is set only for multiple choice,
     * because radio rows have no stepper.
     */
    protected void selectOptions() {
        if (mCartItem != null) {
            for (OptionRow optionRow : mOptionRows) {
                CartItem.SelectedOption selectedOption = mCartItem.detectSelectedOption(optionRow.option);
                if (selectedOption != null) {
                    checkButton(optionRow, false);
                    if (!mOptionGroup.isRadioButton()) {
                        optionRow.setQuantity(selectedOption.quantity);
                    }
                    optionRow.setSide(selectedOption.half);
                }
            }
        }
    }

    /**
     * Before the rows exist, only the id is stored and setUpOptionGroup prices the rows with it.
     * After that, every row is repriced and the group is revalidated.
     */
    public void setSizeId(String sizeId) {
        mSizeId = sizeId;

        if (viewCreated) {
            reloadSizes();
        }
    }

    public void setOptionGroup(OptionGroup optionGroup) {
        mOptionGroup = optionGroup;
    }

    public OptionGroup getOptionGroup() {
        return mOptionGroup;
    }

    public void setCartItem(CartItem item) {
        mCartItem = item;
    }

    public void setPriceUpdatedListener(OnPriceUpdatedListener listener) {
        mPriceUpdatedListener = listener;
    }

    public void setOptionCheckedChangedListener(OnOptionCheckChangedListener listener) {
        optionCheckChangedListener = listener;
    }

    /**
     * Builds a new list from the checked rows on each call. The list is empty when there are no
     * rows or none is checked.
     */
    public List<CartItem.SelectedOption> getSelectedOptions() {
        List<CartItem.SelectedOption> options = new ArrayList<>();

        if (mOptionRows != null) {
            for (OptionRow optionRow : mOptionRows) {
                if (optionRow.isChecked()) {
                    CartItem.SelectedOption selectedOption = new CartItem.SelectedOption();
                    selectedOption.optionGroupId = optionRow.option.optionGroupId;
                    selectedOption.optionId = optionRow.option.id;
                    selectedOption.quantity = optionRow.getQuantity();
                    selectedOption.half = optionRow.getSide();

                    options.add(selectedOption);
                }
            }
        }

        return options;
    }

    /**
     * Row prices already include the quantity and the half or whole price, and a row with no price
     * adds 0.0. Example: checked rows at 1.50 and 0.75 give 2.25.
     */
    public double getPrice() {
        double totalPrice = 0.0;
        if (mOptionRows != null) {
            for (OptionRow optionRow : mOptionRows) {
                if (optionRow.isChecked()) {
                    totalPrice += optionRow.getPrice(mSizeId);
                }
            }
        }

        return totalPrice;
    }

    /**
     * A limited must-group with amount 2 is valid only at a count of exactly 2, and any other
     * limited group at 0 to 2. An unlimited group is always valid. This also recolours the header,
     * and mOptionGroup must be set.
     */
    public boolean isValid() {
        boolean valid = true;
        if (mOptionGroup.isLimited()) {
            if (mOptionGroup.restriction.isMust()) {
                if (numberCheckedOptions() == mOptionGroup.restriction.amount) {
                    valid = true;
                } else {
                    valid = false;
                }
            } else {
                if (numberCheckedOptions() <= mOptionGroup.restriction.amount) {
                    valid = true;
                } else {
                    valid = false;
                }
            }
        }

        updateHeader(valid);

        return valid;
    }

    @Override
    public void optionUpdated(OptionRow optionRow) {
        optionRow.reloadPrice(mSizeId);
        isValid();
        updatePrice();
    }

    protected void updatePrice() {
        if (mPriceUpdatedListener != null) {
            mPriceUpdatedListener.updateTotalPrice();
        }
    }

    /**
     * Sums quantities rather than rows, so one checked option with quantity 3 counts as 3.
     */
    protected int numberCheckedOptions() {
        int count = 0;

        if (mOptionRows != null) {
            for (OptionRow optionRow : mOptionRows) {
                if (optionRow.isChecked()) {
                    count += optionRow.getQuantity();
                }
            }
        }

        return count;
    }

    protected void updateHeader(boolean valid) {
        // The header is null before onCreateView, so an early validation only returns its result.
        if (optionGroupHeader != null) {
            if (valid) {
                optionGroupHeader.setTextColor(defaultColor);
            } else {
                optionGroupHeader.setTextColor(errorColor);
            }
        }
    }

    /**
     * Disabling a row that has no price for the new size also unchecks it. The total is not pushed
     * to the price listener here.
     */
    private void reloadSizes() {
        for (OptionRow optionRow : mOptionRows) {
            optionRow.reloadPrice(mSizeId);
        }

        isValid();
    }


    private View.OnClickListener checkClickListenerFor(final OptionRow optionRow) {
        return checkClickListenerFor(optionRow, false);
    }

    private View.OnClickListener checkClickListenerFor(final OptionRow optionRow, final boolean isButton) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkButton(optionRow, isButton);
            }
        };
    }

    private void checkButton(OptionRow optionRow, boolean isButton) {
        // A disabled row, one with no price for the current size, ignores both clicks and saved
        // selections.
        if (optionRow.isEnabled()) {
            buttonPressed(optionRow, isButton);

            if (optionRow.isChecked()) {
                showSecondLine(optionRow);
            } else {
                hideSecondLine(optionRow);
            }

            isValid();
            updatePrice();
        }
    }

    protected abstract int layoutId();
    /**
     * When isButton is true, the button has already changed its own state, so the subclass must
     * not toggle it again.
     */
    protected abstract void buttonPressed(OptionRow optionRow, boolean isButton);
    protected abstract void showSecondLine(OptionRow optionRow);
    protected abstract void hideSecondLine(OptionRow optionRow);
    public abstract void deselectAll();

    /**
     * Forwards every checked-state change to the listener set through
     * setOptionCheckedChangedListener. This includes changes made in code by setChecked, disable
     * or deselectAll.
     */
    private class OptionCheckChanged implements CompoundButton.OnCheckedChangeListener {
        private final OptionRow optionRow;

        public OptionCheckChanged(OptionRow optionRow) {
            this.optionRow = optionRow;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            optionCheckChangedListener.checkChanged(optionRow, isChecked);
        }
    }
}
