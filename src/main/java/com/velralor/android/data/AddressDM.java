/*
 * Sends the address saved in StateDM to the server as the current location, skipping the request
 * when the last confirmed location still matches. A successful reply is written back to StateDM
 * and kept in setLocation for that check.
 */
package com.velralor.android.data;

import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.Address;
import com.velralor.android.models.Cart;
import com.velralor.android.network.OrderUpApi;
import com.velralor.android.pipboy.rx.RetryHTTPWithDelay;

import rx.Observable;
import rx.schedulers.Schedulers;

public class AddressDM {

	private OrderUpApi client;
    private Address setLocation;

    public Observable<Address> setAddress() {
        return setAddress(null);
    }

	public Observable<Address> setAddress(Cart cart) {
		SuperAddress address = StateDM.getInstance().getSavedAddress();
		// A non-null cart must also point at the cached address id, or the address is sent again.
		if (setLocation != null && setLocation.equals(address) && (cart == null || cart.addressId == setLocation.getId())) {
			// no need to set since our location hasn't changed
			return Observable.just(setLocation);
		}

		return client.setAddress(new Address(address))
				.retryWhen(new RetryHTTPWithDelay(3))
				.subscribeOn(Schedulers.io())
				.map(response -> response.getAddress())
				.doOnNext(this::saveSetLocation);
	}

	final void saveSetLocation(Address address) {
		StateDM.getInstance().saveAddress(new SuperAddress(address));
		// Set only from a server reply, so a failed call never marks the location as set.
		setLocation = address;
	}

	private static AddressDM instance;

	public static AddressDM init(OrderUpApi client) {
		instance = new AddressDM();
        instance.client = client;
		return instance;
	}

	public static AddressDM getInstance() {
		return instance;
	}

	private AddressDM() {}
}
