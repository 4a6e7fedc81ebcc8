package com.velralor.android.ui.checkout;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Second click handler from addNewCreditCard; it forwards the clicked view to
 * _lambda$addNewCreditCard$10, not $9.
 */
final class CheckoutActivity$$Lambda$13 implements View.OnClickListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$13(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static View.OnClickListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$13(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$addNewCreditCard$10(view);
    }
}
