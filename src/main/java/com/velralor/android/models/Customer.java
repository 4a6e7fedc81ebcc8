package com.velralor.android.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in customer as the server sends it, and the body of the sign-up, sign-in and update
 * calls. A null token means signed out.
 */
public class Customer {
    public long id;
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public String phone;
    public String token;
    public boolean shouldPushNotifications;
    public boolean hasPassword;
    public String createdAt;
    public String lastOrderCreatedAt;
    public long orderCount;
    public String referralCode;
    public double referralAmount;
    private String signUpReferralCode;
    private List<CreditCard> creditCards;
    private List<Address> addresses;

    public Customer() {
    }

    public Customer(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * The promo code goes out under the key the server reports its errors for.
     */
    public Customer(String email, String password, String promoCode) {
        this(email, password);
        this.signUpReferralCode = promoCode;
    }

    /**
     * Copies every field; the card and address lists are shared with the source.
     */
    public Customer(Customer other) {
        id = other.id;
        email = other.email;
        password = other.password;
        firstName = other.firstName;
        lastName = other.lastName;
        phone = other.phone;
        token = other.token;
        shouldPushNotifications = other.shouldPushNotifications;
        hasPassword = other.hasPassword;
        createdAt = other.createdAt;
        lastOrderCreatedAt = other.lastOrderCreatedAt;
        orderCount = other.orderCount;
        referralCode = other.referralCode;
        referralAmount = other.referralAmount;
        signUpReferralCode = other.signUpReferralCode;
        creditCards = other.creditCards;
        addresses = other.addresses;
    }

    /**
     * Never null: an absent list becomes an empty one the caller may add to.
     */
    public List<CreditCard> getCreditCards() {
        if (creditCards == null) {
            creditCards = new ArrayList<>();
        }
        return creditCards;
    }

    public List<Address> getAddresses() {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        return addresses;
    }

    public void deleteAddress(Address address) {
        getAddresses().remove(address);
    }

    public void deleteCC(CreditCard creditCard) {
        getCreditCards().remove(creditCard);
    }

    /**
     * First and last name joined by a space, leaving out the missing ones.
     */
    public String getFullName() {
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            name.append(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            name.append(name.length() > 0 ? " " : "").append(lastName);
        }
        return name.toString();
    }

    /**
     * The full name, or the e-mail address when no name is known.
     */
    public String getPrettyName() {
        String name = getFullName();
        return name.isEmpty() ? email : name;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }
}
