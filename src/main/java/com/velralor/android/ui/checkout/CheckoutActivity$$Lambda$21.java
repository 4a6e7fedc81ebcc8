package com.velralor.android.ui.checkout;

import com.velralor.android.models.Address;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

/**
 * Same shape as Lambda$20 but routed to _lambda$updateAfterAuth$18; swapping the two changes which
 * handler runs.
 */
final class CheckoutActivity$$Lambda$21 implements Func1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$21(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Func1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$21(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        return this.arg$1._lambda$updateAfterAuth$18((Address) obj);
    }
}
