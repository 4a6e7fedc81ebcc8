package com.velralor.android.ui.checkout;

import com.velralor.android.models.Address;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

/**
 * Maps each Address for groupOrderCartChanged through an instance method, so the activity stays
 * referenced while this is held.
 */
final class CheckoutActivity$$Lambda$16 implements Func1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$16(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Func1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$16(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // The result is returned as Object.
        return this.arg$1._lambda$groupOrderCartChanged$13((Address) obj);
    }
}
