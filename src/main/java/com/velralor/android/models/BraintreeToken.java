/*
 * Holds a single Braintree token string, exposed read-only through its getter.
 */
package com.velralor.android.models;

public class BraintreeToken {
    private String braintreeToken;

    public String getBraintreeToken() {
        return braintreeToken;
    }
}
