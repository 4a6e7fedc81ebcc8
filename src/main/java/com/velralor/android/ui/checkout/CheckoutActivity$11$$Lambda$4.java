package com.velralor.android.ui.checkout;

import com.velralor.android.models.Cart;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Casts the emitted value to Cart and passes it to the success step, which refreshes checkout and
 * confirms the coupon.
 */
final /* synthetic */ class CheckoutActivity$11$$Lambda$4
implements Action1 {
    private final CheckoutActivity activity;

    private CheckoutActivity$11$$Lambda$4(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$11$$Lambda$4(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object object) {
        CheckoutActivity$11._lambda$resumeSubscribe$2(this.activity, (Cart)object);
    }
}
