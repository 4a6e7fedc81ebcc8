/*
 * Wraps the address-lookup endpoints of the API client, subscribing on the io scheduler and
 * delivering results on the Android main thread so callers can touch views directly. getInstance
 * returns null until init has run.
 */
package com.velralor.android.data;

import com.velralor.android.models.LocatorAddressDetail;
import com.velralor.android.models.LocatorResponse;
import com.velralor.android.network.OrderUpApi;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LocatorDM {

    private static LocatorDM instance;
    private OrderUpApi client;

    public Observable<LocatorResponse> getAddresses(String address, Double latitude, Double longitude) {
        return client.getAddresses(address, 15, latitude, longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<LocatorAddressDetail> getAddressDetails(LocatorAddressDetail locatorAddressDetail) {
        // retry(3) resubscribes on any error, so a failing details request is attempted up to four
        // times, while getAddresses is tried only once.
        return client.getAddressDetails(locatorAddressDetail)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    public static LocatorDM init(OrderUpApi client) {
        instance = new LocatorDM();
        instance.client = client;
        return instance;
    }

    public static LocatorDM getInstance() {
        return instance;
    }

    private LocatorDM() {
        /* Hidden constructor for singleton */
    }
}
