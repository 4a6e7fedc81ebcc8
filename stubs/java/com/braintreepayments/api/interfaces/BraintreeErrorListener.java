// Stand-in for Braintree's error listener (see BraintreeFragment).
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener {
    void onError(Exception error);
}
