package com.velralor.android.ui.checkout;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action0;

/**
 * Hides the progress dialog when the call ends, whether it completes or fails.
 */
final /* synthetic */ class CheckoutActivity$12$$Lambda$3
implements Action0 {
    private final CheckoutActivity activity;

    private CheckoutActivity$12$$Lambda$3(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action0 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$12$$Lambda$3(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        this.activity.hideProgressDialog();
    }
}
