package com.velralor.android.ui.checkout;

import com.velralor.android.models.Cart;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Casts each emitted value to Cart and passes it to the first resume step of CheckoutActivity$12,
 * which stores it.
 */
final /* synthetic */ class CheckoutActivity$12$$Lambda$1
implements Action1 {
    private final CheckoutActivity activity;

    private CheckoutActivity$12$$Lambda$1(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$12$$Lambda$1(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object object) {
        CheckoutActivity$12._lambda$resumeSubscribe$0(this.activity, (Cart)object);
    }
}
