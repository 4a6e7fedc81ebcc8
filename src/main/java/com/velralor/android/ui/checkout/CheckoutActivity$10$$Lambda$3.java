package com.velralor.android.ui.checkout;

import com.velralor.android.models.Cart;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Second Cart handler from resumeSubscribe, routed to _lambda$resumeSubscribe$2 instead of $0.
 */
final class CheckoutActivity$10$$Lambda$3 implements Action1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$10$$Lambda$3(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$10$$Lambda$3(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        // Non-Cart items fail the cast with ClassCastException.
        CheckoutActivity$10._lambda$resumeSubscribe$2(this.arg$1, (Cart) obj);
    }
}
