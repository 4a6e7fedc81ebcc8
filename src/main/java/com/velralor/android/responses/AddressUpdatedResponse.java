/*
 * Reply carrying one updated address; getAddress returns null when the reply has none.
 */
package com.velralor.android.responses;

import com.velralor.android.models.Address;

public class AddressUpdatedResponse {
    private Address address;

    public Address getAddress() {
        return address;
    }
}
