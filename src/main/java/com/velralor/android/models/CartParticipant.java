/*
 * Parcelable record of one group-order participant: its id, cart id, customer id, device id and a
 * done-ordering time string. Cart.getParticipant matches a participant either by customer id or by
 * device id. setDoneOrderingAt is its only mutator.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CartParticipant implements Parcelable {
    private long id;
    private long cartId;
    private String doneOrderingAt;
    private long customerId;
    private String deviceId;

    public CartParticipant() {}

    /**
     * Private, so parcels are read only through CREATOR. Reads must follow the order used in
     * writeToParcel.
     */
    private CartParticipant(Parcel in) {
        id = in.readLong();
        cartId = in.readLong();
        doneOrderingAt = in.readString();
        customerId = in.readLong();
        deviceId = in.readString();
    }

    public long getId() {
        return id;
    }

    public long getCustomerId() {
        return customerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDoneOrderingAt(String doneOrderingAt) {
        this.doneOrderingAt = doneOrderingAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract that the private constructor reads back.
        dest.writeLong(this.id);
        dest.writeLong(this.cartId);
        dest.writeString(this.doneOrderingAt);
        dest.writeLong(this.customerId);
        dest.writeString(this.deviceId);
    }

    public static final Creator<CartParticipant> CREATOR = new Creator<CartParticipant>() {
        @Override
        public CartParticipant createFromParcel(Parcel source) {
            return new CartParticipant(source);
        }

        @Override
        public CartParticipant[] newArray(int size) {
            return new CartParticipant[size];
        }
    };
}
