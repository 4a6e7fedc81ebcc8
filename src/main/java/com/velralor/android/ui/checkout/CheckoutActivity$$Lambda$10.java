package com.velralor.android.ui.checkout;

import android.view.View;

import com.velralor.android.models.CreditCard;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Click listener bound to one CreditCard, which is captured when the listener is built.
 */
final class CheckoutActivity$$Lambda$10 implements View.OnClickListener {
    private final CheckoutActivity arg$1;
    private final CreditCard arg$2;

    private CheckoutActivity$$Lambda$10(CheckoutActivity checkoutActivity, CreditCard creditCard) {
        this.arg$1 = checkoutActivity;
        this.arg$2 = creditCard;
    }

    public static View.OnClickListener lambdaFactory$(CheckoutActivity checkoutActivity, CreditCard creditCard) {
        return new CheckoutActivity$$Lambda$10(checkoutActivity, creditCard);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The card captured at creation is passed, not whatever card is current at click time.
        this.arg$1._lambda$loadCreditCards$8(this.arg$2, view);
    }
}
