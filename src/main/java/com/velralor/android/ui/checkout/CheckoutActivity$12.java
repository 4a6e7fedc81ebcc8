package com.velralor.android.ui.checkout;

import android.app.Activity;
import android.support.design.widget.Snackbar;

import com.velralor.android.models.Cart;
import com.velralor.android.pipboy.rx.RxCache;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Re-subscribes the remove-coupon cart call on resume and refreshes totals, tip and credit from
 * the updated cart.
 */
class CheckoutActivity$12
implements RxCache.ResumeSubscriber {
    final /* synthetic */ CheckoutActivity checkoutActivity;

     CheckoutActivity$12(CheckoutActivity checkoutActivity) {
        this.checkoutActivity = checkoutActivity;
    }

    @Override
    public Subscription resumeSubscribe(Activity activity, Observable<?> observable) {
        CheckoutActivity checkoutActivity = (CheckoutActivity)activity;
        Observable<Cart> vaultCall = (Observable<Cart>)observable;
        // Storing the cart ahead of observeOn means the field is set before any main-thread step
        // reads it.
        Observable<Cart> observable2 = vaultCall.doOnNext(CheckoutActivity$12$$Lambda$1.lambdaFactory$(checkoutActivity)).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(CheckoutActivity$12$$Lambda$2.lambdaFactory$(checkoutActivity));
        // On success the dialog closes after the view refresh. On failure it closes before
        // handleRemoveCouponError runs.
        Observable<Cart> observable3 = observable2.doOnTerminate(CheckoutActivity$12$$Lambda$3.lambdaFactory$(checkoutActivity));
        Action1 action1 = CheckoutActivity$12$$Lambda$4.lambdaFactory$(checkoutActivity);
        return observable3.subscribe(action1, CheckoutActivity$12$$Lambda$5.lambdaFactory$(checkoutActivity));
    }

    static /* synthetic */ void _lambda$resumeSubscribe$0(CheckoutActivity checkoutActivity, Cart cart) {
        checkoutActivity.cart = cart;
    }

    static /* synthetic */ void _lambda$resumeSubscribe$1(CheckoutActivity checkoutActivity) {
        checkoutActivity.showProgressDialog("Removing coupon...");
    }

    /**
     * Reads the stored cart field, not the argument. -1 is Snackbar.LENGTH_SHORT, so the message
     * shows briefly.
     */
    static /* synthetic */ void _lambda$resumeSubscribe$2(CheckoutActivity checkoutActivity, Cart cart) {
        checkoutActivity.checkoutConfig.update(checkoutActivity.restaurant, checkoutActivity.cart);
        checkoutActivity.setupView();
        checkoutActivity.updateTip();
        checkoutActivity.updateUseOUCredit();
        Snackbar.make(checkoutActivity.rootView, "Coupon removed", -1).show();
    }

    static /* synthetic */ void _lambda$resumeSubscribe$3(CheckoutActivity checkoutActivity, Throwable throwable) {
        checkoutActivity.handleRemoveCouponError(throwable);
    }
}
