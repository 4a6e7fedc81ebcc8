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

/**
 * Re-subscribes a cart call when the activity resumes, then reloads every checkout section from
 * the returned cart.
 */
class CheckoutActivity$10
implements RxCache.ResumeSubscriber {
    final /* synthetic */ CheckoutActivity checkoutActivity;

     CheckoutActivity$10(CheckoutActivity checkoutActivity) {
        this.checkoutActivity = checkoutActivity;
    }

    @Override
    public Subscription resumeSubscribe(Activity activity, Observable<?> observable) {
        // Only the activity passed in is used for UI work. Passing any other activity type throws
        // ClassCastException here.
        CheckoutActivity checkoutActivity = (CheckoutActivity)activity;
        Observable<Cart> vaultCall = (Observable<Cart>)observable;
        // The cart is stored before observeOn, so the field is already set when the main-thread
        // steps read it. Nothing here hides the dialog on termination; the success and error
        // handlers each hide it themselves.
        return vaultCall.doOnNext(CheckoutActivity$10$$Lambda$1.lambdaFactory$(checkoutActivity)).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(CheckoutActivity$10$$Lambda$2.lambdaFactory$(checkoutActivity)).subscribe(CheckoutActivity$10$$Lambda$3.lambdaFactory$(checkoutActivity), CheckoutActivity$10$$Lambda$4.lambdaFactory$(this, checkoutActivity));
    }

    /**
     * Runs on the upstream thread, before the hop to the main thread.
     */
    static /* synthetic */ void _lambda$resumeSubscribe$0(CheckoutActivity checkoutActivity, Cart cart) {
        checkoutActivity.cart = cart;
    }

    static /* synthetic */ void _lambda$resumeSubscribe$1(CheckoutActivity checkoutActivity) {
        checkoutActivity.showProgressDialog("Updating checkout info...");
    }

    /**
     * Reads the stored field rather than the cart argument. If any step throws, the remaining
     * steps are skipped, including hideProgressDialog, and the exception is reported.
     */
    static /* synthetic */ void _lambda$resumeSubscribe$2(CheckoutActivity checkoutActivity, Cart cart) {
        try {
            checkoutActivity.checkoutConfig.update(checkoutActivity.restaurant, checkoutActivity.cart);
            checkoutActivity.invalidateOptionsMenu();
            checkoutActivity.populateCustomerFields();
            checkoutActivity.setUpPaymentMethods();
            checkoutActivity.setupView();
            checkoutActivity.updateTip();
            checkoutActivity.updateUseOUCredit();
            checkoutActivity.hideProgressDialog();
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            ErrorUtil.notify("Error update after auth", e);
        }
    }

    /**
     * Errors thrown while handling the failure are reported, not rethrown. The code passed to the
     * abort dialog is 1.
     */
    final /* synthetic */ void _lambda$resumeSubscribe$3(CheckoutActivity checkoutActivity, Throwable throwable) {
        try {
            throwable.printStackTrace();
            checkoutActivity.hideProgressDialog();
            ErrorAbortDialogFragment.showDialog(checkoutActivity.getSupportFragmentManager(), this.checkoutActivity.getString(R.string.problem_updating_checkout_info), 1);
            return;
        }
        catch (Exception e) {
            ErrorUtil.notify("Error in error handler", e);
            return;
        }
    }
}
