/*
 * Wraps one CreditCard held in the credit_card field and returns it.
 */
package com.velralor.android.models;

public class CreditCardResponse {
    private CreditCard credit_card;

    public CreditCard getCreditCard() {
        return credit_card;
    }
}
