package com.velralor.android.ui.checkout;

import com.velralor.android.models.Cart;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Wraps the activity and casts each emitted value to Cart before passing it to the first resume
 * step of CheckoutActivity$11.
 */
final /* synthetic */ class CheckoutActivity$11$$Lambda$1
implements Action1 {
    private final CheckoutActivity activity;

    private CheckoutActivity$11$$Lambda$1(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$11$$Lambda$1(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object object) {
        CheckoutActivity$11._lambda$resumeSubscribe$0(this.activity, (Cart)object);
    }
}
