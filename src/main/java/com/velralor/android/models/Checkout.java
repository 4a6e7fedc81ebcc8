/*
 * Field container collecting the checkout inputs for one cart: new or saved card details, campus
 * card, tip, credit and loyalty flags, contact details and referral details.
 */
package com.velralor.android.models;

public class Checkout {
    public long cartId;
    public String subtotal;
    public String cvvNumber;
    /**
     * Boxed Boolean, Double and Long fields can stay null, so an unset choice differs from false
     * or zero.
     */
    public Boolean saveCard;
    public Boolean useCredit;
    public String paymentMethodNonce;
    public Boolean useLoyaltyCash;
    public String firstName;
    public String lastName;
    public String expirationYear;
    public Double tip;
    public Long savedCardId;
    public String cardFirstName;
    public String cardLastName;
    public String paymentType;
    public String phone;
    public String expirationMonth;
    public String cardNumber;
    public String pinNumber;
    public Long campusCardId;
    public String specialInstructions;
    public String referral_source;
    public String referral_medium;
    public String referral_campaign;
}
