// Stand-in for Braintree's BraintreeFragment (a billing service, not rebuilt here; see README
// "stubs"). It checks the client token is there and holds the listeners that Card.tokenize
// answers. It reaches no payment gateway and is no Android fragment: the app creates it off the
// main thread.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BraintreeFragment {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    private BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String clientToken) throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        if (clientToken == null || clientToken.trim().isEmpty()) {
            throw new InvalidArgumentException("Client token is empty");
        }
        return new BraintreeFragment();
    }

    /** Takes any of the listener interfaces; each event goes to the listeners of its kind. */
    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    void postNonce(PaymentMethodNonce nonce) {
        for (Object l : listeners) {
            if (l instanceof PaymentMethodNonceCreatedListener) {
                ((PaymentMethodNonceCreatedListener) l).onPaymentMethodNonceCreated(nonce);
            }
        }
    }

    void postError(Exception error) {
        for (Object l : listeners) {
            if (l instanceof BraintreeErrorListener) {
                ((BraintreeErrorListener) l).onError(error);
            }
        }
    }
}
