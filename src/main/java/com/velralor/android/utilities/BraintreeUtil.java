/*
 * Turns Braintree's listener-based card tokenization into a single-shot RxJava Observable. On
 * subscribe it builds a card from the NewCreditCard, registers a one-off listener on the fragment,
 * and starts tokenization. The listener emits the nonce, the error, or a cancellation exception,
 * then detaches itself. The fragment is held through a WeakReference, and if it is already gone
 * the subscriber gets NullBraintreeFragmentException.
 */
package com.velralor.android.utilities;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.velralor.android.models.NewCreditCard;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscriber;

public class BraintreeUtil {

    public static Observable<PaymentMethodNonce> createPaymentNonce(WeakReference<BraintreeFragment> btFragRef, NewCreditCard newCreditCard) {
        return Observable.create(new BraintreeTokenizerOnSubscribe(btFragRef, newCreditCard));
    }

    /**
     * Raised when the weak fragment reference has already been cleared at subscribe time.
     */
    public static class NullBraintreeFragmentException extends Throwable {

    }

    /**
     * Delivered through onError when tokenization reports a cancel.
     */
    public static class BraintreeCanceledException extends Throwable {

    }

    public static class BraintreeFragmentException extends RuntimeException {
        public BraintreeFragmentException(InvalidArgumentException cause) {
            super(cause);
        }
    }

    private static final class BraintreeTokenizerOnSubscribe implements Observable.OnSubscribe<PaymentMethodNonce> {
        private final WeakReference<BraintreeFragment> btFragRef;
        private final NewCreditCard newCreditCard;

        public BraintreeTokenizerOnSubscribe(WeakReference<BraintreeFragment> btFragRef, NewCreditCard newCreditCard) {
            this.btFragRef = btFragRef;
            this.newCreditCard = newCreditCard;
        }

        @Override
        public void call(Subscriber<? super PaymentMethodNonce> subscriber) {
            // The reference is read once per subscription, and every subscription runs its own
            // tokenization.
            BraintreeFragment btFrag = btFragRef.get();
            if(btFrag != null) {
                // Joins the expiration month and year with a slash exactly as NewCreditCard holds
                // them, with no padding or reformatting.
                CardBuilder cardBuilder = new CardBuilder()
                        .cardNumber(newCreditCard.number)
                        .expirationDate(newCreditCard.expirationMonth + "/" + newCreditCard.expirationYear)
                        .cvv(newCreditCard.cvvNumber);
                
                // The listener is attached before tokenize starts, so no callback can be missed.
                Listener listener = new Listener(subscriber);
                btFrag.addListener(listener);
                Card.tokenize(btFrag, cardBuilder);
            } else {
                subscriber.onError(new NullBraintreeFragmentException());
            }
        }

        /**
         * Each subscription gets its own listener. Every callback detaches it first, so later
         * tokenizations on the same fragment never reach a finished subscriber, and then emits
         * only if the subscriber is still there.
         */
        private class Listener implements BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener {
            private Subscriber<? super PaymentMethodNonce> subscriber;
            
            public Listener(Subscriber<? super PaymentMethodNonce> subscriber) {
                this.subscriber = subscriber;
            }
            
            @Override
            public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                removeListener();
                if(!subscriber.isUnsubscribed()) {
                    subscriber.onNext(paymentMethodNonce);
                    subscriber.onCompleted();
                }
            }

            @Override
            public void onError(Exception error) {
                removeListener();
                if(!subscriber.isUnsubscribed()) {
                    subscriber.onError(error);
                }
            }

            /**
             * The request code is ignored, and every cancel becomes a BraintreeCanceledException.
             */
            @Override
            public void onCancel(int requestCode) {
                removeListener();
                if(!subscriber.isUnsubscribed()) {
                    subscriber.onError(new BraintreeCanceledException());
                }
            }

            private void removeListener() {
                // If the fragment has already been collected, there is nothing to detach from.
                BraintreeFragment btFrag = btFragRef.get();
                if(btFrag != null) {
                    btFrag.removeListener(this);
                }   
            }
        };
    }
}
