package com.velralor.android.ui.checkout;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action0;

/**
 * No-argument action from resumeSubscribe; it runs the static _lambda$resumeSubscribe$1 with the
 * captured activity.
 */
final class CheckoutActivity$10$$Lambda$2 implements Action0 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$10$$Lambda$2(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Action0 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$10$$Lambda$2(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        CheckoutActivity$10._lambda$resumeSubscribe$1(this.arg$1);
    }
}
