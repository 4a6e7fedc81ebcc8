package com.velralor.android.ui.checkout;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Click listener from setupOrderInfo; every click reaches _lambda$setupOrderInfo$19 with the
 * clicked view.
 */
final class CheckoutActivity$$Lambda$22 implements View.OnClickListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$22(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static View.OnClickListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$22(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$setupOrderInfo$19(view);
    }
}
