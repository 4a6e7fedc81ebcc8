package com.velralor.android.ui.checkout;

import com.velralor.android.models.Address;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

/**
 * Maps each Address through the activity's _lambda$updateAfterOrderInfoChange$17 and returns its
 * result unchanged.
 */
final class CheckoutActivity$$Lambda$20 implements Func1 {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$20(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static Func1 lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$20(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Non-Address items throw ClassCastException before the activity is reached.
        return this.arg$1._lambda$updateAfterOrderInfoChange$17((Address) obj);
    }
}
