package com.velralor.android.ui.checkout;

import android.app.Activity;

import com.velralor.android.models.Cart;
import com.velralor.android.pipboy.rx.RxCache;
import com.velralor.android.ui.dialogs.ErrorAbortDialogFragment;
import com.velralor.android.utilities.ErrorUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

class CheckoutActivity$9 implements RxCache.ResumeSubscriber {
    final CheckoutActivity this$0;

    CheckoutActivity$9(CheckoutActivity checkoutActivity) {
        this.this$0 = checkoutActivity;
    }

    @Override
    public Subscription resumeSubscribe(Activity genAct, Observable<?> genObs) {
        final CheckoutActivity activity = (CheckoutActivity) genAct;
        Observable<Cart> obs = (Observable<Cart>) genObs;
        // observeOn precedes doOnNext here, so cart and checkout config are set on the main thread
        // before the result callback.
        return obs.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(new Action0() {
            public void call() {
                // The dialog is hidden on both result and error; doOnSubscribe runs on the
                // subscribing thread.
                activity.showProgressDialog("Updating checkout info...");
            }
        }).doOnNext(new Action1<Cart>() {
            public void call(Cart t) {
                activity.cart = t;
            }
        }).doOnNext(new Action1<Cart>() {
            public void call(Cart t) {
                activity.checkoutConfig.update(activity.restaurant, t);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Cart>() {
            public void call(Cart t) {
                // The dialog is hidden before the views are rebuilt from the updated cart and
                // config.
                activity.hideProgressDialog();
                activity.setupOrderInfo();
                activity.setupView();
            }
        }, new Action1<Throwable>() {
            public void call(Throwable throwable) {
                try {
                    // Reported first, so the failure is logged even if showing the abort dialog
                    // throws.
                    ErrorUtil.notify(throwable);
                    activity.hideProgressDialog();
                    ErrorAbortDialogFragment.showDialog(activity.getSupportFragmentManager(), this$0.getString(R.string.problem_updating_checkout_info), 0);
                } catch (Exception e) {
                    ErrorUtil.notify("Error in error handler", e);
                }
            }
        });
    }
}
