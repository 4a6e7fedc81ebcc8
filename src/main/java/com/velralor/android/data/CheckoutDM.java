/*
 * Submits checkout orders through the injected API client, either directly or after turning a new
 * credit card into a Braintree payment nonce. Both paths end in placeOrder, so they share its
 * retry and io-thread subscription. The card path first fetches a client token, builds a
 * BraintreeFragment on the given activity, tokenizes the card, and rewrites the checkout before
 * submitting it. getInstance returns null until init has run.
 */
package com.velralor.android.data;

import android.app.Activity;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.velralor.android.models.Checkout;
import com.velralor.android.models.NewCreditCard;
import com.velralor.android.network.OrderUpApi;
import com.velralor.android.pipboy.rx.RetryHTTPWithDelay;
import com.velralor.android.responses.CheckoutResponse;
import com.velralor.android.utilities.BraintreeUtil;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.schedulers.Schedulers;

public class CheckoutDM {

    private static CheckoutDM instance;
    private OrderUpApi client;

    /**
     * Wraps the API observable in retries and moves the subscription to the io scheduler; callers
     * pick the thread they observe on.
     */
    public Observable<CheckoutResponse> placeOrder(Checkout checkout) {
        return client.placeOrder(checkout)
                .retryWhen(new RetryHTTPWithDelay())
                .subscribeOn(Schedulers.io());
    }

    public Observable<CheckoutResponse> placeOrderWithNewCard(final Activity activity, final Checkout checkout, final NewCreditCard newCreditCard) {
        return client.getBraintreeToken()
                .subscribeOn(Schedulers.io())

                .map(braintreeToken -> braintreeToken.getBraintreeToken())

                .flatMap((token) -> {
                    try {
                        return Observable.just(BraintreeFragment.newInstance(activity, token))
                                .subscribeOn(Schedulers.io());
                    } catch (InvalidArgumentException e) {
                        // Throwing inside flatMap makes RxJava deliver the wrapped error through
                        // onError rather than crashing the chain.
                        throw new BraintreeUtil.BraintreeFragmentException(e);
                    }
                })

                .flatMap((btFrag) -> BraintreeUtil.createPaymentNonce(new WeakReference<>(btFrag), newCreditCard))

                .map((PaymentMethodNonce paymentNonce) -> {
                    // The passed-in checkout is changed in place: the nonce replaces the raw card
                    // number and CVV, which are nulled before the order is placed.
                    checkout.paymentMethodNonce = paymentNonce.getNonce();
                    checkout.cardNumber = null;
                    checkout.cvvNumber = null;
                    return checkout;
                })

                .flatMap((orderCheckout) -> placeOrder(orderCheckout));
    }


    public static CheckoutDM init(OrderUpApi client) {
        instance = new CheckoutDM();
        instance.client = client;
        return instance;
    }

    public static CheckoutDM getInstance() {
        return instance;
    }

    private CheckoutDM() {
         /* Hidden constructor for singleton */
    }
}
