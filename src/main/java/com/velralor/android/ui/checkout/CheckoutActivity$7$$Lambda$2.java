package com.velralor.android.ui.checkout;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action0;

/**
 * Takes no argument and hands the activity to the second resume step of CheckoutActivity$7.
 */
final /* synthetic */ class CheckoutActivity$7$$Lambda$2
implements Action0 {
    private final CheckoutActivity activity;

    private CheckoutActivity$7$$Lambda$2(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action0 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$7$$Lambda$2(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        CheckoutActivity$7._lambda$resumeSubscribe$1(this.activity);
    }
}
