package com.velralor.android.ui.checkout;

import android.content.Intent;

import com.velralor.android.pipboy.rx.VoidFunc2;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Adapts VoidFunc2 to startActivityForResult, so the result comes back to this activity's
 * onActivityResult.
 */
final class CheckoutActivity$$Lambda$24 implements VoidFunc2 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$24(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static VoidFunc2 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$24(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj, Object obj2) {
        // A null second argument throws NullPointerException on unboxing, and a non-Integer throws
        // ClassCastException.
        this.arg$1.startActivityForResult((Intent) obj, ((Integer) obj2).intValue());
    }
}
