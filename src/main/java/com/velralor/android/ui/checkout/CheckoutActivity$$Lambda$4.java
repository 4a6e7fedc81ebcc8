package com.velralor.android.ui.checkout;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * onCreate click listener; each click calls _lambda$onCreate$2 on the captured activity with the
 * clicked view.
 */
final class CheckoutActivity$$Lambda$4 implements View.OnClickListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$4(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static View.OnClickListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$4(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$onCreate$2(view);
    }
}
