package com.velralor.android.ui.checkout;

import android.view.View;

import com.velralor.android.models.CampusCreditCard;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Click listener pinned to one CampusCreditCard, so listeners built for different cards stay
 * independent.
 */
final class CheckoutActivity$$Lambda$9 implements View.OnClickListener {
    private final CheckoutActivity arg$1;
    private final CampusCreditCard arg$2;

    private CheckoutActivity$$Lambda$9(CheckoutActivity checkoutActivity, CampusCreditCard campusCreditCard) {
        this.arg$1 = checkoutActivity;
        this.arg$2 = campusCreditCard;
    }

    public static View.OnClickListener lambdaFactory$(CheckoutActivity checkoutActivity, CampusCreditCard campusCreditCard) {
        return new CheckoutActivity$$Lambda$9(checkoutActivity, campusCreditCard);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // Passes the card captured at creation, even if the activity's cards change later.
        this.arg$1._lambda$setUpPaymentMethods$7(this.arg$2, view);
    }
}
