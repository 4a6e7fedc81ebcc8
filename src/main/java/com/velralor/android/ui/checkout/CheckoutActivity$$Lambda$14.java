package com.velralor.android.ui.checkout;

import com.velralor.android.models.Address;

import java.lang.invoke.LambdaForm$Hidden;

import rx.Observable;
import rx.functions.Func1;

/**
 * Captures an Observable, not the activity, and passes it with each Address to the static
 * _lambda$startCheckout$11.
 */
final class CheckoutActivity$$Lambda$14 implements Func1 {
    private final Observable arg$1;

    private CheckoutActivity$$Lambda$14(Observable observable) {
        this.arg$1 = observable;
    }

    public static Func1 lambdaFactory$(Observable observable) {
        return new CheckoutActivity$$Lambda$14(observable);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Throws ClassCastException if the stream emits anything but an Address.
        return CheckoutActivity._lambda$startCheckout$11(this.arg$1, (Address) obj);
    }
}
