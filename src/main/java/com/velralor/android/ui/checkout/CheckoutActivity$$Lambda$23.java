package com.velralor.android.ui.checkout;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Second setupOrderInfo click listener, distinct from Lambda$22; it targets
 * _lambda$setupOrderInfo$20 instead.
 */
final class CheckoutActivity$$Lambda$23 implements View.OnClickListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$23(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static View.OnClickListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$23(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$setupOrderInfo$20(view);
    }
}
