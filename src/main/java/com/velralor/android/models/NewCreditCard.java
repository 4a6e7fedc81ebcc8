/*
 * Card data entered by the user; forServer builds a reduced copy and prettyDesc builds a short
 * label.
 */
package com.velralor.android.models;

public class NewCreditCard {

    public String paymentMethodNonce;
    public String firstName;
    public String lastName;
    public String number;
    public String expirationYear;
    public String expirationMonth;
    public String cvvNumber;
    public String brand;
    public boolean saveCard;

    /**
     * Copies only the nonce, the names and the expiry; number, cvvNumber, brand and saveCard stay
     * unset in the result.
     */
    public static NewCreditCard forServer(String paymentMethodNonce, NewCreditCard creditCard) {
        NewCreditCard newCard = new NewCreditCard();
        newCard.paymentMethodNonce = paymentMethodNonce;
        newCard.firstName = creditCard.firstName;
        newCard.lastName = creditCard.lastName;
        newCard.expirationMonth = creditCard.expirationMonth;
        newCard.expirationYear = creditCard.expirationYear;
        return newCard;
    }

    /**
     * Needs a number of at least four characters and an expirationYear of at least two. Example:
     * brand null, number ending 1234, month "07" and year "2027" give "New Card ⋯1234, Expires:
     * 07/27".
     */
    public String prettyDesc() {
        return (brand != null)?
            String.format("%s %s%s, Expires: %s/%s", brand, "\u22EF", number.substring(number.length() - 4), expirationMonth, expirationYear.substring(expirationYear.length() - 2))
                :
            String.format("New Card %s%s, Expires: %s/%s", "\u22EF", number.substring(number.length() - 4), expirationMonth, expirationYear.substring(expirationYear.length() - 2));
    }
}
