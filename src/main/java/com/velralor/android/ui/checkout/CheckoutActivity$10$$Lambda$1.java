package com.velralor.android.ui.checkout;

import com.velralor.android.models.Cart;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Cart handler for resumeSubscribe; it calls a static method on CheckoutActivity$10 and passes the
 * activity explicitly, since no $10 instance is held.
 */
final class CheckoutActivity$10$$Lambda$1 implements Action1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$10$$Lambda$1(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$10$$Lambda$1(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        CheckoutActivity$10._lambda$resumeSubscribe$0(this.arg$1, (Cart) obj);
    }
}
