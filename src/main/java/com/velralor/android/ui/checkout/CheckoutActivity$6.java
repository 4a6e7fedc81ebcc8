package com.velralor.android.ui.checkout;

import android.app.Activity;

import com.velralor.android.pipboy.rx.RxCache;
import com.velralor.android.responses.CheckoutResponse;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Re-subscribes the place-order call on resume. Pull-to-refresh stays off while the call is
 * running.
 */
class CheckoutActivity$6
implements RxCache.ResumeSubscriber {
    final /* synthetic */ CheckoutActivity checkoutActivity;

     CheckoutActivity$6(CheckoutActivity checkoutActivity) {
        this.checkoutActivity = checkoutActivity;
    }

    @Override
    public Subscription resumeSubscribe(Activity activity, Observable<?> observable) {
        CheckoutActivity checkoutActivity = (CheckoutActivity)activity;
        // finallyDo runs after the subscriber's success or error handler. So the dialog and
        // pull-to-refresh are restored only once the response has been handled.
        Observable<?> observable2 = observable.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(CheckoutActivity$6$$Lambda$1.lambdaFactory$(checkoutActivity)).finallyDo(CheckoutActivity$6$$Lambda$2.lambdaFactory$(checkoutActivity));
        Action1 action1 = CheckoutActivity$6$$Lambda$3.lambdaFactory$(checkoutActivity);
        return observable2.subscribe(action1, CheckoutActivity$6$$Lambda$4.lambdaFactory$(checkoutActivity));
    }

    /**
     * Disabled here; only the finallyDo step turns it back on.
     */
    static /* synthetic */ void _lambda$resumeSubscribe$0(CheckoutActivity checkoutActivity) {
        checkoutActivity.showProgressDialog("Placing order...");
        checkoutActivity.swipeRefresh.setEnabled(false);
    }

    static /* synthetic */ void _lambda$resumeSubscribe$1(CheckoutActivity checkoutActivity) {
        checkoutActivity.hideProgressDialog();
        checkoutActivity.swipeRefresh.setEnabled(true);
    }

    static /* synthetic */ void _lambda$resumeSubscribe$2(CheckoutActivity checkout_, CheckoutResponse checkout) {
        checkout_.handleCheckoutResponse(checkout);

    }

    static /* synthetic */ void _lambda$resumeSubscribe$3(CheckoutActivity checkoutActivity, Throwable throwable) {
        checkoutActivity.handleCheckoutError(throwable);
    }
}
