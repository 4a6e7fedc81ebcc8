package com.velralor.android.responses;

import com.velralor.android.models.Cart;

/**
 * The caller's cart at a restaurant, null when there is none, and whether the restaurant is a
 * favorite.
 */
public class CartRestaurantResponse {
    private Cart cart;
    private boolean favorite;

    /**
     * Keeps source's favorite flag with another cart.
     */
    public CartRestaurantResponse(CartRestaurantResponse source, Cart cart) {
        this.cart = cart;
        this.favorite = source.favorite;
    }

    public Cart getCart() {
        return cart;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
