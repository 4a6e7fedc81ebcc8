package com.velralor.android.ui.checkout;

import android.widget.CompoundButton;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Checked-change listener that forwards both the button and its new state to _lambda$onCreate$0.
 */
final class CheckoutActivity$$Lambda$2 implements CompoundButton.OnCheckedChangeListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$2(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static CompoundButton.OnCheckedChangeListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$2(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // isChecked is the state after the toggle, per CompoundButton's contract.
        this.arg$1._lambda$onCreate$0(compoundButton, isChecked);
    }
}
