package com.velralor.android.ui.checkout;

import com.velralor.android.responses.CustomerResponse;

import java.lang.invoke.LambdaForm$Hidden;

import rx.Observable;
import rx.functions.Func1;

/**
 * Captures an Observable rather than the activity; the static target receives it alongside each
 * CustomerResponse.
 */
final class CheckoutActivity$$Lambda$15 implements Func1 {
    private final Observable arg$1;

    private CheckoutActivity$$Lambda$15(Observable observable) {
        this.arg$1 = observable;
    }

    public static Func1 lambdaFactory$(Observable observable) {
        return new CheckoutActivity$$Lambda$15(observable);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // A non-CustomerResponse item fails here with ClassCastException.
        return CheckoutActivity._lambda$guestCheckout$12(this.arg$1, (CustomerResponse) obj);
    }
}
