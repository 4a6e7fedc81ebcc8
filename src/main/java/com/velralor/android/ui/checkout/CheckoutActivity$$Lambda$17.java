package com.velralor.android.ui.checkout;

import com.velralor.android.models.Cart;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

/**
 * Side-effect handler for each Cart in groupOrderCartChanged; it returns nothing to the stream.
 */
final class CheckoutActivity$$Lambda$17 implements Action1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$17(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Action1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$17(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        // Any non-Cart item fails with ClassCastException.
        this.arg$1._lambda$groupOrderCartChanged$14((Cart) obj);
    }
}
