package com.velralor.android.ui.checkout;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action0;

/**
 * Runs on subscribe and hands the activity to the step that shows the order progress dialog.
 */
final /* synthetic */ class CheckoutActivity$6$$Lambda$1
implements Action0 {
    private final CheckoutActivity activity;

    private CheckoutActivity$6$$Lambda$1(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action0 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$6$$Lambda$1(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        CheckoutActivity$6._lambda$resumeSubscribe$0(this.activity);
    }
}
