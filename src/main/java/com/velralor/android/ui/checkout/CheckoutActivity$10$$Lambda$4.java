package com.velralor.android.ui.checkout;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Error handler; unlike its siblings it also captures the CheckoutActivity$10 instance, because
 * its target is an instance method.
 */
final class CheckoutActivity$10$$Lambda$4 implements Action1 {
    private final CheckoutActivity$10 arg$1;
    private final CheckoutActivity arg$2;

    private CheckoutActivity$10$$Lambda$4(CheckoutActivity$10 outer, CheckoutActivity checkoutActivity) {
        this.arg$1 = outer;
        this.arg$2 = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity$10 outer, CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$10$$Lambda$4(outer, checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        // A non-Throwable item fails the cast.
        this.arg$1._lambda$resumeSubscribe$3(this.arg$2, (Throwable) obj);
    }
}
