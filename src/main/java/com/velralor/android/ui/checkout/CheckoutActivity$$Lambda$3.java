package com.velralor.android.ui.checkout;

import android.widget.CompoundButton;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Second checked-change listener from onCreate; it is routed to _lambda$onCreate$1, so swapping it
 * with Lambda$2 changes behaviour.
 */
final class CheckoutActivity$$Lambda$3 implements CompoundButton.OnCheckedChangeListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$3(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static CompoundButton.OnCheckedChangeListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$3(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.arg$1._lambda$onCreate$1(compoundButton, isChecked);
    }
}
