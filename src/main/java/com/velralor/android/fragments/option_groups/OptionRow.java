/*
 * Controls one option row: its compound button, its price text and an optional second line with a
 * quantity stepper and a left, right or whole side picker. The row keeps its own quantity and
 * prices itself from option.priceForSize, using the half or whole price times the quantity.
 * reloadPrice enables or disables the row depending on whether a price exists for the size.
 * Quantity and side changes, whether made by the user or through setQuantity and setSide, are
 * reported through OnOptionUpdatedListener, which the owning fragment uses to reprice and
 * revalidate.
 */
package com.velralor.android.fragments.option_groups;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velralor.android.models.Option;
import com.velralor.android.models.Price;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.text.NumberFormat;
import java.util.Locale;

public class OptionRow {
    public ViewGroup optionLayout;
    public CompoundButton button;
    public Option option;

    /**
     * The side picker is wired only when this is true; otherwise getSide stays 0 and whole prices
     * apply.
     */
    private boolean halfSizes;
    private OnOptionUpdatedListener optionUpdatedListener;
    private ViewGroup secondLine;
    private ViewGroup quantitySelection;
    private RadioGroup sideSelection;
    /**
     * Starts at 1, and the minus button keeps it at 1 or more.
     */
    private int quantity;
    private ImageButton minusButton;
    private TextView countView;
    private SideViewHolder sideViewHolder;

    public OptionRow(ViewGroup layout, CompoundButton button, Option option, boolean halfSizes, OnOptionUpdatedListener listener) {
        optionLayout = layout;
        this.button = button;
        this.option = option;
        optionUpdatedListener = listener;
        this.halfSizes = halfSizes;
        quantity = 1;

        secondLine = (ViewGroup)layout.findViewById(R.id.second_line);

        setUpQuantity(layout);

        if (halfSizes) {
            setUpHalfSizes(layout);
        }
    }

    public boolean isChecked() {
        return button.isChecked();
    }

    public boolean isEnabled() {
        return button.isEnabled();
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Starts from 0 so that updateCount sets an absolute value. Example: setQuantity(3) gives 0 +
     * 3 = 3, enables the minus button, updates the count text and notifies the listener.
     */
    public void setQuantity(int newQuantity) {
        quantity = 0;
        updateCount(newQuantity);
    }

    /**
     * 1 checks left, 2 right and 3 whole; any other value leaves the picker unchanged. The
     * listener is notified either way.
     */
    public void setSide(int side) {
         switch(side) {
             case 1:
                 sideViewHolder.left.setChecked(true);
                 break;
             case 2:
                 sideViewHolder.right.setChecked(true);
                 break;
             case 3:
                 sideViewHolder.whole.setChecked(true);
                 break;
         }

        optionUpdated();
    }

    /**
     * A missing price counts as 0.0, so totals skip unpriced rows.
     */
    public double getPrice(String sizeId) {
        Double price = getPriceObject(sizeId);
        return (price == null) ? 0.0 : price;
    }

    /**
     * Sides 1 and 2 use the half price, and sides 0 and 3 the whole price, each times the
     * quantity. Example: half price 0.75, quantity 2 and the left side give 1.50. Returns null
     * when the option has no price for the size or the needed price field is null.
     */
    private Double getPriceObject(String sizeId) {
        Double price = null;

        Price optionPrice = option.priceForSize(sizeId);
        if (optionPrice != null) {
            switch(getSide()) {
                case 1:
                case 2:
                    if (optionPrice.halfPrice != null) {
                        price = optionPrice.halfPrice * quantity;
                    }
                    break;
                default:
                    if (optionPrice.wholePrice != null) {
                        price = optionPrice.wholePrice * quantity;
                    }
                    break;
            }
        }

        return price;
    }

    /**
     * Returns 0 when the row has no side picker or none of its buttons is checked.
     */
    public int getSide() {
        int side = 0;

        if (sideSelection != null) {
            if (sideViewHolder.left.isChecked()) {
                side = 1;
            } else if (sideViewHolder.right.isChecked()) {
                side = 2;
            } else if (sideViewHolder.whole.isChecked()) {
                side = 3;
            }
        }

        return side;
    }

    public void showSecondLine(boolean show) {
        if (show) {
            secondLine.setVisibility(View.VISIBLE);
        } else {
            secondLine.setVisibility(View.GONE);
        }
    }

    public void showQuantitySelection(boolean show) {
        if (quantitySelection != null) {
            if (show) {
                quantitySelection.setVisibility(View.VISIBLE);
            } else {
                // Sets 1 directly, then adds 0, so the count text and minus button refresh and the
                // listener is notified.
                quantity = 1;
                updateCount(0);
                quantitySelection.setVisibility(View.GONE);
            }
        }
    }

    public void showSideSelection(boolean show) {
        if (sideSelection != null) {
            if (show) {
                sideSelection.setVisibility(View.VISIBLE);
            } else {
                // A hidden picker falls back to whole, so the row is priced at the whole price.
                sideSelection.check(R.id.whole);
                sideSelection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null price disables the row, which also unchecks it. Otherwise the price shows as US
     * currency, so 1.5 shows as $1.50, and a zero price is hidden.
     */
    public void reloadPrice(String sizeId) {
        Double price = getPriceObject(sizeId);
        if (price == null) {
            disable();
        } else {
            enable();

            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
            TextView priceView = (TextView) optionLayout.findViewById(R.id.price);
            if (price > 0.0) {
                priceView.setText(formatter.format(price));
                priceView.setVisibility(View.VISIBLE);
            } else {
                priceView.setVisibility(View.GONE);
            }
        }
    }

    private void enable() {
        button.setEnabled(true);
        TextView description = (TextView) optionLayout.findViewById(R.id.description);
        // Clears only the strike-through bit and keeps any other paint flags.
        description.setPaintFlags(description.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void disable() {
        // Unchecked before it is disabled, so a row with no price for the size is left unselected.
        button.setChecked(false);
        button.setEnabled(false);
        TextView description = (TextView) optionLayout.findViewById(R.id.description);
        description.setPaintFlags(description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView priceView = (TextView) optionLayout.findViewById(R.id.price);
        priceView.setHint("");
        priceView.setText("");
    }

    private void setUpQuantity(ViewGroup layout) {
        // Each view is looked up in the row layout and may be absent; a null skips that part of
        // the setup.
        quantitySelection = (ViewGroup)layout.findViewById(R.id.quantity_selection);

        minusButton = (ImageButton)layout.findViewById(R.id.minus);
        if (minusButton != null) {
            // Starts disabled because the quantity starts at 1.
            minusButton.setEnabled(false);
            minusButton.getDrawable().setColorFilter(ContextCompat.getColor(minusButton.getContext(), R.color.control_activated), PorterDuff.Mode.SRC_IN);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateCount(-1);
                }
            });
        }

        ImageButton plusButton = (ImageButton)layout.findViewById(R.id.plus);
        if (plusButton != null) {
            plusButton.getDrawable().setColorFilter(ContextCompat.getColor(plusButton.getContext(), R.color.control_activated), PorterDuff.Mode.SRC_IN);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateCount(1);
                }
            });
        }

        countView = (TextView) layout.findViewById(R.id.quantity_count);
        if (countView != null) {
            countView.setText(String.valueOf(quantity));
        }
    }

    private void updateCount(int number) {
        // The delta is negative from the minus button and positive from plus. Example: quantity 2
        // with -1 gives 1, which disables the minus button again.
        quantity += number;
        minusButton.setEnabled((quantity > 1));

        countView.setText(String.valueOf(quantity));
        optionUpdated();
    }

    private void setUpHalfSizes(ViewGroup layout) {
        sideSelection = (RadioGroup)layout.findViewById(R.id.side_selection);
        if (sideSelection != null) {
            sideViewHolder = new SideViewHolder();

            sideViewHolder.left = (RadioButton) sideSelection.findViewById(R.id.left);
            sideViewHolder.right = (RadioButton) sideSelection.findViewById(R.id.right);
            sideViewHolder.whole = (RadioButton) sideSelection.findViewById(R.id.whole);

            setUpdateListener(sideViewHolder.left);
            setUpdateListener(sideViewHolder.right);
            setUpdateListener(sideViewHolder.whole);
        }
    }

    private void setUpdateListener(RadioButton button) {
        if (button != null) {
            // These are click listeners, so the programmatic check in showSideSelection does not
            // notify through here.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionUpdated();
                }
            });
        }
    }

    /**
     * The owning fragment passes itself as the listener; a null listener is skipped.
     */
    private void optionUpdated() {
        if (optionUpdatedListener != null) {
            optionUpdatedListener.optionUpdated(this);
        }
    }

    /**
     * Radio buttons of the side picker. They are set only when halfSizes is true and the layout
     * has a side_selection group.
     */
    private class SideViewHolder {
        RadioButton left;
        RadioButton right;
        RadioButton whole;
    }

    public interface OnOptionUpdatedListener {
        void optionUpdated(OptionRow optionRow);
    }
}
