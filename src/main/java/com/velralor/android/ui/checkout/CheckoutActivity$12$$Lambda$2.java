package com.velralor.android.ui.checkout;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action0;

/**
 * Runs on subscribe and hands the activity to the step that shows the coupon-removal progress
 * dialog.
 */
final /* synthetic */ class CheckoutActivity$12$$Lambda$2
implements Action0 {
    private final CheckoutActivity activity;

    private CheckoutActivity$12$$Lambda$2(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action0 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$12$$Lambda$2(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        CheckoutActivity$12._lambda$resumeSubscribe$1(this.activity);
    }
}
