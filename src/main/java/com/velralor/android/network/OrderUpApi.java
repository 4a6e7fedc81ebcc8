/*
 * Declares the backend's REST endpoints for Retrofit, with each method returning an RxJava
 * Observable that performs the HTTP call when subscribed. The relative paths resolve against the
 * base URL of the Retrofit instance that creates the interface. Path placeholders are filled from
 * @Path arguments, @Query arguments become URL parameters, and @Body objects are serialized by the
 * configured converter. The endpoints cover settings, customer accounts, restaurants, carts with
 * their items, participants and coupons, orders and delivery, saved cards and addresses, address
 * autocomplete, checkout, ad tracking and password reset.
 */
package com.velralor.android.network;

import com.velralor.android.models.Address;
import com.velralor.android.models.BraintreeToken;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.CartParticipant;
import com.velralor.android.models.Checkout;
import com.velralor.android.models.Coupon;
import com.velralor.android.models.CreditCardResponse;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Delivery;
import com.velralor.android.models.Item;
import com.velralor.android.models.LocatorAddressDetail;
import com.velralor.android.models.LocatorResponse;
import com.velralor.android.models.NewCreditCard;
import com.velralor.android.models.Restaurant;
import com.velralor.android.models.Settings;
import com.velralor.android.responses.AddressUpdatedResponse;
import com.velralor.android.responses.CartItemResponse;
import com.velralor.android.responses.CartParticipantResponse;
import com.velralor.android.responses.CartResponse;
import com.velralor.android.responses.CartRestaurantResponse;
import com.velralor.android.responses.CheckoutResponse;
import com.velralor.android.responses.CustomerResponse;
import com.velralor.android.responses.OrderResponse;
import com.velralor.android.responses.OrdersResponse;
import com.velralor.android.responses.PasswordResetResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface OrderUpApi {
    @GET("settings")
    Observable<Settings> loadSettings();

    @POST("customer")
    Observable<CustomerResponse> signUp(@Body Customer customer);

    /**
     * Sends the same Customer body and gets the same response type as signUp; only the path
     * differs.
     */
    @POST("session")
    Observable<CustomerResponse> signIn(@Body Customer customer);

    @GET("customer")
    Observable<CustomerResponse> getCustomer();

    @GET("customer/orders")
    Observable<OrdersResponse> getOrders();

    @GET("customer/braintree_token")
    Observable<BraintreeToken> getBraintreeToken();

    @PUT("customer")
    Observable<CustomerResponse> updateCustomer(@Body Customer customer);

    /**
     * Retrofit URL-encodes the value, so a slug containing "/" becomes %2F rather than a new path
     * segment.
     */
    @GET("restaurants/{rrIdOrSlug}")
    Observable<Restaurant> loadRestaurant(@Path("rrIdOrSlug") String rrIdOrSlug);

    @GET("carts/by_restaurant/{rrIdOrSlug}")
    Observable<CartRestaurantResponse> loadCartByRestaurant(@Path("rrIdOrSlug") String rrIdOrSlug);

    /**
     * The id is written in decimal, so loadCart(42) requests carts/42.
     */
    @GET("carts/{id}")
    Observable<CartResponse> loadCart(@Path("id") long id);

    @GET("carts/by_token/{token}")
    Observable<CartResponse> loadCartByToken(@Path("token") String token);

    @POST("carts")
    Observable<CartResponse> createCart(@Body Map<String, Object> data);

    /**
     * Returns the raw unparsed body, which the subscriber must close to release the connection;
     * deleteSavedCreditCard and deleteSavedAddress work the same way.
     */
    @DELETE("carts/{id}")
    Observable<ResponseBody> deleteCart(@Path("id") long id);

    /**
     * Both overloads share this PUT path: this one sends a whole Cart, and the next sends only the
     * map's entries as the body's fields.
     */
    @PUT("carts/{id}")
    Observable<CartResponse> updateCart(@Path("id") long id, @Body Cart cart);

    @PUT("carts/{id}")
    Observable<CartResponse> updateCart(@Path("id") long id, @Body Map<String, Object> data);

    /**
     * Creates the item under the cart named in the path, while updateCartItem and removeCartItem
     * address an existing item by its own id.
     */
    @POST("carts/{id}/cart_items")
    Observable<CartItemResponse> addCartItem(@Path("id") long id,
                                             @Body CartItem cartItem);

    @GET("orders/{id}")
    Observable<OrderResponse> getOrder(@Path("id") long orderId);

    @GET("orders/{id}/delivery")
    Observable<Delivery> getOrderDelivery(@Path("id") long orderId);

    /**
     * restaurant_id is appended as a query parameter, so loadItem(7, 3) requests
     * items/7?restaurant_id=3.
     */
    @GET("items/{id}")
    Observable<Item> loadItem(@Path("id") long id,
                              @Query("restaurant_id") long restaurantId);

    @PUT("cart_participants/{id}")
    Observable<CartParticipantResponse> updateCartParticipant(@Path("id") long id,
                                                              @Body CartParticipant cartParticipant);

    /**
     * Uses PATCH, while updateCart and updateCartParticipant use PUT.
     */
    @PATCH("cart_items/{id}")
    Observable<CartItemResponse> updateCartItem(@Path("id") long id,
                                                @Body CartItem cartItem);

    @POST("carts/{id}/coupons")
    Observable<CartResponse> addCoupon(@Path("id") long id,
                                       @Body Coupon coupon);

    // Payment information.
    @POST("credit_cards")
    Observable<CreditCardResponse> addCreditCard(@Body NewCreditCard newCreditCard);

    // Addresses.
    @POST("autocomplete")
    Observable<LocatorAddressDetail> getAddressDetails(@Body LocatorAddressDetail address);

    @POST("location")
    Observable<AddressUpdatedResponse> setAddress(@Body Address address);

    /**
     * Retrofit leaves out a query parameter whose value is null, so lat and lon are boxed and can
     * be omitted, while limit is primitive and always sent; getAddresses("abc", 5, null, null)
     * requests autocomplete?input=abc&limit=5.
     */
    @GET("autocomplete")
    Observable<LocatorResponse> getAddresses(@Query("input") String input,
                                             @Query("limit") int limit,
                                             @Query("lat") Double locationLat,
                                             @Query("lon") Double locationLon);

    @POST("checkout")
    Observable<CheckoutResponse> placeOrder(@Body Checkout checkout);

    /**
     * Removing an item or coupon returns the updated cart, unlike the other DELETE calls, which
     * return a raw body or a participant response.
     */
    @DELETE("cart_items/{id}")
    Observable<CartResponse> removeCartItem(@Path("id") long id);

    @DELETE("coupons/{id}")
    Observable<CartResponse> removeCoupon(@Path("id") long id);

    // Advertising ID
    @POST("adtracking")
    Observable<ResponseBody> captureAdvertisingId(@Body Map<String, String> advertisingIdCaptureRequest);

    @DELETE("credit_cards/{id}")
    Observable<ResponseBody> deleteSavedCreditCard(@Path("id") long id);

    @POST("addresses")
    Observable<AddressUpdatedResponse> addSavedAddress(@Body Address address);

    @DELETE("addresses/{id}")
    Observable<ResponseBody> deleteSavedAddress(@Path("id") long id);

    /**
     * Unlike the other DELETE calls, this one parses its response into CartParticipantResponse.
     */
    @DELETE("cart_participants/{id}")
    Observable<CartParticipantResponse> deleteCartParticipant(@Path("id") long id);

    // Password reset
    @POST("customer/reset_password")
    Observable<PasswordResetResponse> resetPassword(@Body Map<String, String> email);
}
