package com.velralor.android.ui.checkout;

import com.velralor.android.interfaces.OnCreditCardAddedListener;
import com.velralor.android.models.NewCreditCard;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Receives cards from the add-card flow and passes each one unchanged to the activity's
 * addNewCreditCard.
 */
final class CheckoutActivity$$Lambda$11 implements OnCreditCardAddedListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$11(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    public static OnCreditCardAddedListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$11(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void creditCardAdded(NewCreditCard newCreditCard) {
        // No null check here; addNewCreditCard gets exactly what this listener receives.
        this.arg$1.addNewCreditCard(newCreditCard);
    }
}
