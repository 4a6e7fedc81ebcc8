package com.velralor.android.ui.checkout;

import com.velralor.android.responses.CheckoutResponse;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Casts the emitted value to CheckoutResponse and passes it to the step that handles a placed
 * order.
 */
final /* synthetic */ class CheckoutActivity$6$$Lambda$3
implements Action1 {
    private final CheckoutActivity activity;

    private CheckoutActivity$6$$Lambda$3(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$6$$Lambda$3(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object object) {
        CheckoutActivity$6._lambda$resumeSubscribe$2(this.activity, (CheckoutResponse)object);
    }
}
