/*
 * Keeps an in-memory cache of shopping carts and wraps each cart-related server call in an RxJava
 * Observable that runs on the io scheduler. Most calls that return a cart push it through addCart
 * on success, and deleteCart calls removeCart. The cache holds the same Cart objects in three
 * indexes: by cart id, by restaurant id then cart id, and by token. The mutating cache methods are
 * synchronized because the doOnNext hooks run on the emitting thread rather than the caller's.
 * init must run before getInstance, which otherwise returns null and leaves no API client.
 */
package com.velralor.android.data;

import android.support.v4.util.LongSparseArray;

import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.CartParticipant;
import com.velralor.android.models.Coupon;
import com.velralor.android.models.OrderType;
import com.velralor.android.network.OrderUpApi;
import com.velralor.android.pipboy.rx.RetryHTTPWithDelay;
import com.velralor.android.responses.CartItemResponse;
import com.velralor.android.responses.CartParticipantResponse;
import com.velralor.android.responses.CartRestaurantResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;

public class CartDM {

    private static CartDM instance;

    private OrderUpApi client;

    /**
     * Primary index keyed by cart id; removeCart(long) looks carts up here first, so a cart
     * missing from it cannot be removed.
     */
    private LongSparseArray<Cart> carts = new LongSparseArray<>();
    /**
     * Restaurant id to that restaurant's carts keyed by cart id; a restaurant can hold several
     * carts, which getCart chooses between.
     */
    private LongSparseArray<LongSparseArray<Cart>> rrToCarts = new LongSparseArray<>();
    private Map<String, Cart> tokenToCart = new HashMap<>();

    public Observable<Cart> createCart(long rrId) {
        return createCart(rrId, false);
    }

    /**
     * Builds the request body from the current order type and, when available, the saved address,
     * so callers supply only the restaurant and group flag.
     */
    public Observable<Cart> createCart(long rrId, boolean isGroupOrder) {
        Map<String, Object> cartMap = new HashMap<>();
        cartMap.put("restaurantId", rrId);
        // Lowercasing with Locale.US keeps the value independent of the device locale, where a
        // Turkish default would turn "I" into a dotless "ı".
        cartMap.put("orderType", StateDM.getInstance().getOrderType().toString().toLowerCase(Locale.US));
        cartMap.put("groupOrder", isGroupOrder);
        if (StateDM.getInstance().hasSavedAddress()) {
            long addrId = StateDM.getInstance().getSavedAddress().getOuAddress().getId();
            // An id of 0 is treated as an address with no server id, so the field is left out
            // rather than sent as 0.
            if (addrId != 0) {
                cartMap.put("addressId", addrId);
            }
        }

        // The Observable is cold: nothing is sent or cached until it is subscribed, and the cart
        // is cached only when the response is emitted.
        return client.createCart(cartMap)
                .retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .map(response -> response.getCart())
                .doOnNext(result -> addCart(result));
    }

    public Observable<Cart> updateCart(Cart cart) {
        return client.updateCart(cart.id, cart)
                .retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .map(response -> response.getCart())
                .doOnNext(result -> addCart(result));
    }

    /**
     * Sends only the order type and optional address, not the whole cart, unlike updateCart; a
     * null addressId leaves the field out.
     */
    public Observable<Cart> updateCartOrderType(Cart cart, Long addressId, OrderType orderType) {
        Map<String, Object> cartMap = new HashMap<>();
        cartMap.put("orderType", orderType.toString().toLowerCase(Locale.US));
        if (addressId != null) {
            cartMap.put("addressId", addressId);
        }

        return client.updateCart(cart.id, cartMap)
                .subscribeOn(Schedulers.io())
                .map(response -> response.getCart())
                .doOnNext(result -> addCart(result));
    }

    public Observable<Cart> updateCartOrderType(Cart cart, OrderType orderType) {
        return updateCartOrderType(cart, null, orderType);
    }

    /**
     * The cached cart is removed only once the server emits a response, so a failed delete keeps
     * it in the cache.
     */
    public Observable<?> deleteCart(long cartId) {
        return client.deleteCart(cartId)
                .retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .doOnNext(body -> removeCart(cartId));
    }

    /**
     * Returns the full item response to the caller but caches only its cart field; a null cart is
     * ignored by addCart.
     */
    public Observable<CartItemResponse> addCartItem(long id, CartItem cartItem) {
        return client.addCartItem(id, cartItem)
                .retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .doOnNext(cartResponse -> addCart(cartResponse.cart));
    }

    public Observable<CartItemResponse> updateCartItem(long id, CartItem cartItem) {
        return client.updateCartItem(id, cartItem)
                .retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .doOnNext(cartResponse -> addCart(cartResponse.cart));
    }

    public Observable<Cart> deleteCartItem(CartItem cartItem) {
        return client.removeCartItem(cartItem.id)
                .retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .map(response -> response.getCart())
                .doOnNext(result -> addCart(result));
    }

    public Observable<Cart> getCartByToken(String token) {
        return client.loadCartByToken(token)
                .retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .map(response -> response.getCart())
                .doOnNext(result -> addCart(result));
    }

    public Observable<CartRestaurantResponse> getCartByRestaurant(String rrIdOrSlug) {
        return client.loadCartByRestaurant(rrIdOrSlug)
                .retryWhen(new RetryHTTPWithDelay(2))
                .subscribeOn(Schedulers.io())
                .flatMap(response -> {
                    // if a group-order cart already exists for the restaurant,
                    // keep that cart instead of the loaded one.
                    // A response with no cart passes through unchanged, and addCart then ignores
                    // the null.
                    if (response.getCart() != null) {
                        Cart oldCart = getCart(response.getCart().restaurantId);
                        if (oldCart != null && oldCart.groupOrder) {
                            return Observable.just(new CartRestaurantResponse(response, oldCart));
                        }
                    }
                    return Observable.just(response);
                })
                .doOnNext(response -> addCart(response.getCart()));
    }

    public Observable<Cart> refreshCart(Cart cart) {
        return client.loadCart(cart.id)
                .retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .map(response -> response.getCart())
                .doOnNext(result -> addCart(result));
    }

    /**
     * Participant results are passed through without touching the cart cache, so callers needing a
     * fresh cart must refresh it themselves.
     */
    public Observable<CartParticipantResponse> updateCartParticipant(long cartParticipantId, CartParticipant cartParticipant) {
        return client.updateCartParticipant(cartParticipantId, cartParticipant).retryWhen(new RetryHTTPWithDelay()).subscribeOn(Schedulers.io());
    }

    public Observable<CartParticipantResponse> deleteCartParticipant(long cartParticipantId) {
        return client.deleteCartParticipant(cartParticipantId).retryWhen(new RetryHTTPWithDelay(1)).subscribeOn(Schedulers.io());
    }

    public Observable<Cart> addCoupon(Cart cart, Coupon coupon) {
        return client.addCoupon(cart.id, coupon)
                .subscribeOn(Schedulers.io())
                .map(response -> response.getCart())
                .doOnNext(result -> addCart(result));
    }

    public Observable<Cart> removeCoupon(long couponId) {
        return client.removeCoupon(couponId)
                .subscribeOn(Schedulers.io())
                .map(response -> response.getCart())
                .doOnNext(result -> addCart(result));
    }

    /**
     * Picks one cart for a restaurant, returning null when none is cached. LongSparseArray keeps
     * keys sorted, so "first" means the lowest cart id.
     */
    public synchronized Cart getCart(long restaurantId) {
        Cart cart = null;
        LongSparseArray<Cart> rrCarts = rrToCarts.get(restaurantId);
        if (rrCarts != null) {
            select:
            switch (rrCarts.size()) {
                // Reached after removeCart empties a restaurant's bucket, because empty buckets
                // are never dropped from rrToCarts.
                case 0:
                    break;
                case 1:
                    cart = rrCarts.get(rrCarts.keyAt(0));
                    break;
                default:
                    // prefer a group-order cart, otherwise fall back to the first one
                    for (int i = 0; i < rrCarts.size(); i++) {
                        cart = rrCarts.get(rrCarts.keyAt(i));
                        if (cart.groupOrder) {
                            break select;
                        }
                    }
                    // Needed because the loop leaves cart set to the last entry when none is a
                    // group order. Example: ids 5 and 7, both non-group, finish the loop on 7, and
                    // this line returns 5. With 5 non-group and 9 group, the loop breaks out early
                    // and 9 is returned.
                    cart = rrCarts.get(rrCarts.keyAt(0));
                    break;
            }
        }

        return cart;
    }

    /**
     * Inserts or replaces the cart in all three indexes, so a cart with the same id overwrites the
     * earlier object everywhere. A cart without a token is indexed only by id and restaurant.
     */
    public synchronized void addCart(Cart cart) {
        if (cart != null) {
            carts.put(cart.id, cart);
            LongSparseArray<Cart> rrCarts = rrToCarts.get(cart.restaurantId);
            if (rrCarts == null) {
                rrCarts = new LongSparseArray<>();
                rrToCarts.put(cart.restaurantId, rrCarts);
            }
            rrCarts.put(cart.id, cart);
            if (cart.token != null) {
                tokenToCart.put(cart.token, cart);
            }
        }
    }

    /**
     * Unknown ids are ignored, so deleting a cart that was never cached is harmless.
     */
    public synchronized void removeCart(long cartId) {
        Cart toRemove = carts.get(cartId);
        if (toRemove != null) {
            removeCart(toRemove);
        }
    }

    /**
     * Clears the cached carts only; the singleton and its API client stay in place for the next
     * session.
     */
    public synchronized void logout() {
        carts.clear();
        rrToCarts.clear();
        tokenToCart.clear();
    }

    /**
     * Assumes the restaurant bucket exists, which holds for any cart added through addCart; the
     * bucket itself is kept even when it becomes empty.
     */
    private void removeCart(Cart cart) {
        carts.remove(cart.id);
        LongSparseArray<Cart> rrCarts = rrToCarts.get(cart.restaurantId);
        rrCarts.remove(cart.id);
        if (cart.token != null) {
            tokenToCart.remove(cart.token);
        }
    }

    /**
     * Replaces any previous instance, discarding its cached carts.
     */
    public static CartDM init(OrderUpApi client) {
        instance = new CartDM();
        instance.client = client;
        return instance;
    }

    public static CartDM getInstance() {
        return instance;
    }

    private CartDM() {}

}
