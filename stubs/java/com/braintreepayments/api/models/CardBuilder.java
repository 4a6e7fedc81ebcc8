// Stand-in for Braintree's CardBuilder (see BraintreeFragment): the card to tokenise.
package com.braintreepayments.api.models;

public class CardBuilder {
    private String number;
    private String expirationDate;
    private String cvv;

    public CardBuilder cardNumber(String number) {
        this.number = number;
        return this;
    }

    /** "M/YYYY" or "MM/YY". */
    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    public String getCardNumber() {
        return number;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getCvv() {
        return cvv;
    }
}
