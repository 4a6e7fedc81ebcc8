/*
 * Fetches restaurant menus and single items through the API client on the io scheduler. It
 * remembers the last restaurant loaded, so other code can read it without another request. That
 * value lives until clearLastRR runs or a newer getMenu emission replaces it.
 */
package com.velralor.android.data;

import com.velralor.android.models.Item;
import com.velralor.android.models.Restaurant;
import com.velralor.android.network.OrderUpApi;
import com.velralor.android.pipboy.rx.RetryHTTPWithDelay;

import rx.Observable;
import rx.schedulers.Schedulers;

public class MenuDM {

    private static MenuDM instance;
    private OrderUpApi client;
    private Restaurant lastRestaurant;

    public Observable<Restaurant> getMenu(String idOrSlug) {
        return client.loadRestaurant(idOrSlug)
                .retryWhen(new RetryHTTPWithDelay(2))
                .subscribeOn(Schedulers.io())
                .doOnNext(restaurant -> lastRestaurant = restaurant);
    }

    /**
     * Unlike getMenu, loaded items are not remembered.
     */
    public Observable<Item> loadMenuItem(long itemId, long parentRrId) {
        return client.loadItem(itemId, parentRrId)
                .retryWhen(new RetryHTTPWithDelay())
                .subscribeOn(Schedulers.io());
    }

    public Restaurant getLastRestaurant() {
        return lastRestaurant;
    }

    public void clearLastRR() {
        lastRestaurant = null;
    }

    public static MenuDM init(OrderUpApi client) {
        instance = new MenuDM();
        instance.client = client;
        return instance;
    }

    public static MenuDM getInstance() {
        return instance;
    }

    private MenuDM() {
        /* Hidden constructor for singleton */
    }
}
