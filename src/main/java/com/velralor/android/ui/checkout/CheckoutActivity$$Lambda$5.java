package com.velralor.android.ui.checkout;

import com.velralor.android.pipboy.rx.VoidFunc1;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Receives an Integer from the onCreate wiring and hands it to _lambda$onCreate$3.
 */
final class CheckoutActivity$$Lambda$5 implements VoidFunc1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$5(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static VoidFunc1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$5(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        // The cast lets null through; no unboxing happens here.
        this.arg$1._lambda$onCreate$3((Integer) obj);
    }
}
