package com.velralor.android.ui.checkout;

import android.support.v4.widget.SwipeRefreshLayout;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Swipe-to-refresh listener; every refresh gesture reruns the activity's updateCart.
 */
final class CheckoutActivity$$Lambda$1 implements SwipeRefreshLayout.OnRefreshListener {
    private final CheckoutActivity arg$1;

    private CheckoutActivity$$Lambda$1(CheckoutActivity checkoutActivity) {
        this.arg$1 = checkoutActivity;
    }

    /**
     * Returns a new instance per call, never a shared one.
     */
    public static SwipeRefreshLayout.OnRefreshListener lambdaFactory$(CheckoutActivity checkoutActivity) {
        return new CheckoutActivity$$Lambda$1(checkoutActivity);
    }

    @Override
    @LambdaForm$Hidden
    public void onRefresh() {
        this.arg$1.updateCart();
    }
}
