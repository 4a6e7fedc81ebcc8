/*
 * An address suggestion with its text, location and detail object, made Parcelable so it can be
 * passed in a Bundle or Intent. writeToParcel and the Parcel constructor must write and read the
 * same fields in the same order: address, location, then details.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LocatorAddress implements Parcelable {

    private String address;
    private String location;
    private LocatorAddressDetail details;

    public LocatorAddress() {
    }

    public LocatorAddressDetail getDetails() {
        return details;
    }

    public String getAddress() {
        return address;
    }

    public String getLocation() {
        return location;
    }

    public void setDetails(LocatorAddressDetail details) {
        this.details = details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.location);
        dest.writeParcelable(this.details, 0);
    }

    protected LocatorAddress(Parcel in) {
        this.address = in.readString();
        this.location = in.readString();
        // Passing the detail class's own loader lets the Parcel find that class when it rebuilds
        // the nested object.
        this.details = in.readParcelable(LocatorAddressDetail.class.getClassLoader());
    }

    public static final Parcelable.Creator<LocatorAddress> CREATOR = new Parcelable.Creator<LocatorAddress>() {
        @Override
        public LocatorAddress createFromParcel(Parcel source) {
            return new LocatorAddress(source);
        }

        @Override
        public LocatorAddress[] newArray(int size) {
            return new LocatorAddress[size];
        }
    };
}
