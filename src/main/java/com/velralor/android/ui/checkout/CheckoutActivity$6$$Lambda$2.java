package com.velralor.android.ui.checkout;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action0;

/**
 * Runs when the order call ends and hands the activity to the step that restores the screen.
 */
final /* synthetic */ class CheckoutActivity$6$$Lambda$2
implements Action0 {
    private final CheckoutActivity activity;

    private CheckoutActivity$6$$Lambda$2(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action0 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$6$$Lambda$2(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        CheckoutActivity$6._lambda$resumeSubscribe$1(this.activity);
    }
}
