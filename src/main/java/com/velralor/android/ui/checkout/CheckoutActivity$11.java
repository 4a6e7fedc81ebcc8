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
 * Re-subscribes the apply-coupon cart call on resume and refreshes totals, tip and credit from the
 * new cart.
 */
class CheckoutActivity$11
implements RxCache.ResumeSubscriber {
    final /* synthetic */ CheckoutActivity checkoutActivity;

     CheckoutActivity$11(CheckoutActivity checkoutActivity) {
        this.checkoutActivity = checkoutActivity;
    }

    @Override
    public Subscription resumeSubscribe(Activity activity, Observable<?> observable) {
        CheckoutActivity checkoutActivity = (CheckoutActivity)activity;
        Observable<Cart> vaultCall = (Observable<Cart>)observable;
        // The cart is stored before observeOn, so main-thread steps can read it from the field.
        Observable<Cart> observable2 = vaultCall.doOnNext(CheckoutActivity$11$$Lambda$1.lambdaFactory$(checkoutActivity)).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(CheckoutActivity$11$$Lambda$2.lambdaFactory$(checkoutActivity));
        // Terminate runs after onNext but before the subscriber's error handler. So on success the
        // dialog closes after the view refresh; on failure it closes before handleAddCouponError.
        Observable<Cart> observable3 = observable2.doOnTerminate(CheckoutActivity$11$$Lambda$3.lambdaFactory$(checkoutActivity));
        Action1 action1 = CheckoutActivity$11$$Lambda$4.lambdaFactory$(checkoutActivity);
        return observable3.subscribe(action1, CheckoutActivity$11$$Lambda$5.lambdaFactory$(checkoutActivity));
    }

    static /* synthetic */ void _lambda$resumeSubscribe$0(CheckoutActivity checkoutActivity, Cart cart) {
        checkoutActivity.cart = cart;
    }

    static /* synthetic */ void _lambda$resumeSubscribe$1(CheckoutActivity checkoutActivity) {
        checkoutActivity.showProgressDialog("Applying coupon...");
    }

    /**
     * Uses the stored cart field, not the argument. -1 is Snackbar.LENGTH_SHORT.
     */
    static /* synthetic */ void _lambda$resumeSubscribe$2(CheckoutActivity checkoutActivity, Cart cart) {
        checkoutActivity.checkoutConfig.update(checkoutActivity.restaurant, checkoutActivity.cart);
        checkoutActivity.setupView();
        checkoutActivity.updateTip();
        checkoutActivity.updateUseOUCredit();
        Snackbar.make(checkoutActivity.rootView, "Coupon Applied!", -1).show();
    }

    static /* synthetic */ void _lambda$resumeSubscribe$3(CheckoutActivity checkoutActivity, Throwable throwable) {
        checkoutActivity.handleAddCouponError(throwable);
    }
}
