package com.velralor.android.ui.checkout;

import android.app.Activity;
import android.support.design.widget.Snackbar;

import com.velralor.android.models.Cart;
import com.velralor.android.pipboy.rx.RxCache;
import com.velralor.android.utilities.ErrorUtil;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

class CheckoutActivity$7 implements RxCache.ResumeSubscriber {
    final CheckoutActivity this$0;

    CheckoutActivity$7(CheckoutActivity checkoutActivity) {
        this.this$0 = checkoutActivity;
    }

    @Override
    public Subscription resumeSubscribe(Activity activity, Observable<?> genObservable) {
        // Uses the passed activity, not this$0, so callbacks reach the instance handed over on
        // resume.
        final CheckoutActivity checkoutActivity = (CheckoutActivity) activity;
        Observable<Cart> observable = (Observable<Cart>) genObservable;
        // observeOn puts the terminate and result callbacks on the main thread; doOnSubscribe
        // still runs on the subscribing thread.
        return observable.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(new Action0() {
            public void call() {
                // Disabled while loading so a pull cannot start a second refresh; it is re-enabled
                // after success or error.
                checkoutActivity.swipeRefresh.setEnabled(false);
                checkoutActivity.swipeRefresh.setRefreshing(true);
            }
        }).doOnTerminate(new Action0() {
            public void call() {
                checkoutActivity.swipeRefresh.setEnabled(true);
                checkoutActivity.swipeRefresh.setRefreshing(false);
            }
        }).subscribe(new Action1<Cart>() {
            public void call(Cart cart) {
                checkoutActivity.setupView();
            }
        }, new Action1<Throwable>() {
            public void call(Throwable throwable) {
                // Failures showing the Snackbar are reported, not thrown out of onError.
                try {
                    Snackbar.make(checkoutActivity.rootView, "Couldn't load cart. Swipe down to try again.", Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    ErrorUtil.notify("Error in error handler", e);
                }
            }
        });
    }
}
