/*
 * Reply carrying one cart; getCart returns null when the reply has none.
 */
package com.velralor.android.responses;

import com.velralor.android.models.Cart;

public class CartResponse {
    private Cart cart;

    public Cart getCart() {
        return cart;
    }
}
