package com.velralor.android.ui.checkout;

import com.velralor.android.models.Cart;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Casts the emitted value to Cart and passes it, with the activity, to the third resume step of
 * CheckoutActivity$7.
 */
final /* synthetic */ class CheckoutActivity$7$$Lambda$3
implements Action1 {
    private final CheckoutActivity activity;

    private CheckoutActivity$7$$Lambda$3(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$7$$Lambda$3(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object object) {
        CheckoutActivity$7._lambda$resumeSubscribe$2(this.activity, (Cart)object);
    }
}
