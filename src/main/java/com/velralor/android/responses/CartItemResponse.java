package com.velralor.android.responses;

import com.velralor.android.models.Cart;

/**
 * The cart after an item was added or changed.
 */
public class CartItemResponse {
    public Cart cart;
}
