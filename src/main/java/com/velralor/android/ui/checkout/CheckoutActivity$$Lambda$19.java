package com.velralor.android.ui.checkout;

import com.velralor.android.models.Address;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

/**
 * Maps each Address for updateCart; it holds the activity, so the activity remains reachable while
 * this function is held.
 */
final class CheckoutActivity$$Lambda$19 implements Func1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$19(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Func1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$19(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Non-Address items throw ClassCastException.
        return this.arg$1._lambda$updateCart$16((Address) obj);
    }
}
