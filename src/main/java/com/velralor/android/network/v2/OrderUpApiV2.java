/*
 * Declares a Retrofit service whose calls each return an RxJava Observable: one GET fetches
 * restaurants near a latitude and longitude for an order type, and two POSTs mark or unmark a
 * restaurant, chosen by id, as a favorite.
 */
package com.velralor.android.network.v2;

import com.velralor.android.models.v2.DiscoveryResponse;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface OrderUpApiV2 {
    @GET("restaurants")
    public Observable<DiscoveryResponse> getDiscovery(
            @Query("order_type") String orderType, @Query("lat") double lat, @Query("lon") double lon);

    @POST("restaurants/{id}/favorite")
    public Observable<ResponseBody> favoriteRestaurant(
            @Path("id") long id);

    @POST("restaurants/{id}/unfavorite")
    public Observable<ResponseBody> unfavoriteRestaurant(
            @Path("id") long id);
}
