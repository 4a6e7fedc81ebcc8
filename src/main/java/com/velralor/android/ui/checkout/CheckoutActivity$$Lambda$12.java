package com.velralor.android.ui.checkout;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Holds a strong reference to the activity, so the activity stays reachable while this is attached
 * to a view.
 */
final class CheckoutActivity$$Lambda$12 implements View.OnClickListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$12(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static View.OnClickListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$12(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$addNewCreditCard$9(view);
    }
}
