package com.velralor.android.ui.checkout;

import com.velralor.android.models.Cart;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Second Cart consumer in groupOrderCartChanged, distinct from Lambda$17, routed to
 * _lambda$groupOrderCartChanged$15 instead.
 */
final class CheckoutActivity$$Lambda$18 implements Action1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$18(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$18(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        this.arg$1._lambda$groupOrderCartChanged$15((Cart) obj);
    }
}
