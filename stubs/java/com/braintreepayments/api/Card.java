// Stand-in for Braintree's card tokeniser (a billing service, not rebuilt here; see README
// "stubs"). It checks the card as a processor would (Luhn number, expiry not past, CVV) and
// answers at once: a nonce naming the brand and last four digits, which the replacement
// backend reads ("fake-valid-visa-nonce-4242"), or an InvalidArgumentException. No card is
// charged or stored anywhere.
package com.braintreepayments.api;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.Calendar;

public class Card {

    public static void tokenize(BraintreeFragment fragment, CardBuilder card) {
        String number = card.getCardNumber() == null ? "" : card.getCardNumber().replaceAll("[ -]", "");
        String problem = !number.matches("\\d{12,19}") || !luhn(number) ? "Credit card number is invalid"
                : !expiryValid(card.getExpirationDate()) ? "Expiration date is invalid"
                : card.getCvv() == null || !card.getCvv().matches("\\d{3,4}") ? "CVV is invalid"
                : null;
        if (problem != null) {
            fragment.postError(new InvalidArgumentException(problem));
        } else {
            String last4 = number.substring(number.length() - 4);
            fragment.postNonce(new PaymentMethodNonce("fake-valid-" + brand(number) + "-nonce-" + last4));
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** "M/YYYY" or "MM/YY", not before the current month. */
    private static boolean expiryValid(String expiry) {
        if (expiry == null || !expiry.matches("\\d{1,2}/(\\d{2}|\\d{4})")) {
            return false;
        }
        String[] parts = expiry.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(parts[1]) + (parts[1].length() == 2 ? 2000 : 0);
        Calendar now = Calendar.getInstance();
        int nowMonths = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && year * 12 + month >= nowMonths;
    }

    private static String brand(String number) {
        if (number.startsWith("4")) {
            return "visa";
        } else if (number.matches("5[1-5].*|2[2-7].*")) {
            return "mastercard";
        } else if (number.matches("3[47].*")) {
            return "amex";
        } else if (number.matches("6(011|5|4[4-9]).*")) {
            return "discover";
        }
        return "card";
    }
}
