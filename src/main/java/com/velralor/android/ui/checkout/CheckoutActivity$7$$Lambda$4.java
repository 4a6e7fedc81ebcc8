package com.velralor.android.ui.checkout;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Casts the argument to Throwable and forwards it to the error step. Any other type throws
 * ClassCastException.
 */
final /* synthetic */ class CheckoutActivity$7$$Lambda$4
implements Action1 {
    private final CheckoutActivity activity;

    private CheckoutActivity$7$$Lambda$4(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$7$$Lambda$4(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object object) {
        CheckoutActivity$7._lambda$resumeSubscribe$3(this.activity, (Throwable)object);
    }
}
