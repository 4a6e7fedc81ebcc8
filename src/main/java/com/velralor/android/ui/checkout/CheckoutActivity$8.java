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

class CheckoutActivity$8 implements RxCache.ResumeSubscriber {
    final CheckoutActivity this$0;

    CheckoutActivity$8(CheckoutActivity checkoutActivity) {
        this.this$0 = checkoutActivity;
    }

    @Override
    public Subscription resumeSubscribe(Activity activity, Observable<?> genObservable) {
        final CheckoutActivity checkoutActivity = (CheckoutActivity) activity;
        Observable<Cart> observable = (Observable<Cart>) genObservable;
        // Both doOnNext steps come before observeOn, so they run on the emitting thread; cart and
        // config are updated before setupView runs.
        return observable.doOnNext(new Action1<Cart>() {
            public void call(Cart cart) {
                checkoutActivity.cart = cart;
            }
        }).doOnNext(new Action1<Cart>() {
            public void call(Cart cart) {
                // update recomputes every flag from the new cart, such as loyalty cash and credit
                // availability.
                checkoutActivity.checkoutConfig.update(checkoutActivity.restaurant, cart);
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(new Action0() {
            public void call() {
                // A pull-to-refresh may already show the spinner
                if (!checkoutActivity.swipeRefresh.isRefreshing()) {
                    checkoutActivity.swipeRefresh.setRefreshing(true);
                    // If a pull-to-refresh already started the spinner, the enabled state is left
                    // alone here; doOnTerminate still clears and re-enables it.
                    checkoutActivity.swipeRefresh.setEnabled(false);
                }
            }
        }).doOnTerminate(new Action0() {
            public void call() {
                checkoutActivity.swipeRefresh.setRefreshing(false);
                checkoutActivity.swipeRefresh.setEnabled(true);
            }
        }).subscribe(new Action1<Cart>() {
            public void call(Cart cart) {
                checkoutActivity.setupView();
            }
        }, new Action1<Throwable>() {
            public void call(Throwable throwable) {
                // Errors from the Snackbar are reported rather than escaping the error handler.
                try {
                    Snackbar.make(checkoutActivity.rootView, "Couldn't load cart. Swipe down to try again.", Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    ErrorUtil.notify("Error in error handler", e);
                }
            }
        });
    }
}
