/*
 * Works out which payment and checkout options to offer from a restaurant's settings, the cart's
 * loyalty-cash and credit amounts, and whether the shared account is signed in.
 * createCheckoutConfig builds an instance and fills it through update; the getters only read the
 * stored flags, so they reflect the most recent update call.
 */
package com.velralor.android.ui.checkout;

import com.velralor.android.data.AccountPersist;
import com.velralor.android.models.Cart;
import com.velralor.android.models.Restaurant;

public class CheckoutConfig {
    public static final int AMEX = 1;
    public static final int DISCOVER = 2;
    public static final int MC = 4;
    public static final int VISA = 8;
    private boolean cash = false;
    private boolean campusCards;
    private boolean isAnon = false;
    private boolean loyaltyCash = false;
    private boolean ouCredit;
    private boolean payAtDoor;
    private boolean savedCards = false;
    private boolean sendToRR;
    private boolean tips;

    public static CheckoutConfig createCheckoutConfig(Restaurant rr, Cart cart) {
        CheckoutConfig config = new CheckoutConfig();
        config.update(rr, cart);
        return config;
    }

    public boolean isAnon() {
        return this.isAnon;
    }

    public boolean allowCash() {
        return this.cash;
    }

    public boolean allowSavedCards() {
        return this.savedCards;
    }

    public boolean canUseLoyaltyCash() {
        return this.loyaltyCash;
    }

    public boolean allowsTips() {
        return this.tips;
    }

    public boolean isSendToRR() {
        return this.sendToRR;
    }

    public boolean isPayAtDoor() {
        return this.payAtDoor;
    }

    public boolean allowCampusCards() {
        return this.campusCards;
    }

    public boolean canUseOUCredit() {
        return this.ouCredit;
    }

    /**
     * Every flag is overwritten on each call, so an instance can be refreshed when the restaurant
     * or cart changes; rr, cart and rr.campusPaymentCards are dereferenced and must not be null.
     */
    public void update(Restaurant rr, Cart cart) {
        boolean enabled;
        boolean creditEnabled = false;
        // Sign-in state is read once here, so a later login is not seen until update runs again.
        this.isAnon = !AccountPersist.getInstance().isAuthenticated();
        this.cash = rr.acceptsCash;
        this.savedCards = rr.acceptsSavedCards;
        // Both conditions must hold: a restaurant accepting loyalty cash with 0.0 applicable in
        // the cart still disables it.
        if (rr.acceptsLoyaltyCash && cart.applicableLoyaltyCashForRestaurant > 0.0d) {
            enabled = true;
        } else {
            enabled = false;
        }
        this.loyaltyCash = enabled;
        this.tips = rr.acceptsTips;
        this.sendToRR = rr.transmitCreditCardToRestaurant;
        // Pay at door needs card acceptance with neither tips nor card forwarding; for example,
        // cards accepted with tips on gives false.
        if (!rr.acceptsCreditCards || rr.acceptsTips || rr.transmitCreditCardToRestaurant) {
            enabled = false;
        } else {
            enabled = true;
        }
        this.payAtDoor = enabled;
        if (rr.campusPaymentCards.size() > 0) {
            enabled = true;
        } else {
            enabled = false;
        }
        this.campusCards = enabled;
        // Credit depends on saved-card acceptance, not a separate restaurant flag, and needs a
        // positive applicable amount.
        if (rr.acceptsSavedCards && cart.applicableCredit > 0.0d) {
            creditEnabled = true;
        }
        this.ouCredit = creditEnabled;
    }
}
