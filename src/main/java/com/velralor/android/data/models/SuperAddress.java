/*
 * Wraps a delivery address that arrives either as an Address or as a LocatorAddress, classifying
 * it as saved, campus or general and formatting it for display. A LocatorAddress whose details
 * type is saved_address is turned into an Address on construction. The new Address takes its id
 * from the details and the locator is dropped, so a saved address is held only as ouAddress.
 * Instances travel through Parcel, and StateDM stores them as Gson JSON.
 */
package com.velralor.android.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velralor.android.models.Address;
import com.velralor.android.models.LocatorAddress;

public class SuperAddress implements Parcelable{
    public static final int CURRENT_VERSION = 2;

    public static final int ADDRESS_LOCATOR_GENERAL = 0;
    public static final int ADDRESS_LOCATOR_CAMPUS = 1;
    public static final int ADDRESS_SAVED = 2;

    public static String SAVED_ADDRESS_TYPE = "saved_address";
    public static String CAMPUS_ADDRESS_TYPE = "campus_address";

    private LocatorAddress locatorAddress;
    private Address ouAddress;
    private int version = CURRENT_VERSION;

    public SuperAddress() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: ouAddress, locatorAddress,
     * version.
     */
    protected SuperAddress(Parcel in) {
        ouAddress = in.readParcelable(Address.class.getClassLoader());
        locatorAddress = in.readParcelable(LocatorAddress.class.getClassLoader());
        version = in.readInt();
    }

    public SuperAddress(Address ouAddress) {
        this.ouAddress = ouAddress;
    }

    public SuperAddress(LocatorAddress locatorAddress) {
        this.locatorAddress = locatorAddress;
        // Runs the saved-address conversion right away.
        getOuAddress();
    }

    public int getAddressType() {
        // When ouAddress is null, locatorAddress and its details must be set, since the type is
        // read from them.
        if (ouAddress != null || SAVED_ADDRESS_TYPE.equals(locatorAddress.getDetails().getType())) {
            return ADDRESS_SAVED;
        }

        if (CAMPUS_ADDRESS_TYPE.equals(locatorAddress.getDetails().getType())) {
            return ADDRESS_LOCATOR_CAMPUS;
        }

        return ADDRESS_LOCATOR_GENERAL;
    }

    public Address getOuAddress() {
        if (ouAddress == null && getAddressType() == ADDRESS_SAVED) {
            ouAddress = new Address(locatorAddress);
            // The details id must parse as a long; otherwise parseLong throws
            // NumberFormatException after ouAddress is already set, and the locator is kept.
            ouAddress.setId(Long.parseLong(locatorAddress.getDetails().getId()));
            locatorAddress = null;
        }

        return ouAddress;
    }

    public LocatorAddress getLocatorAddress() {
        return locatorAddress;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();

        switch (getAddressType()) {
            case ADDRESS_LOCATOR_CAMPUS: {
                // Campus form: the optional second line, a space, then the locator address.
                if (locatorAddress.getDetails().getAddress2() != null) {
                    strBuilder.append(locatorAddress.getDetails().getAddress2()).append(" ");
                }

                strBuilder.append(locatorAddress.getAddress());
                break;
            }

            case ADDRESS_LOCATOR_GENERAL: {
                String addressOne = locatorAddress.getDetails().getAddress1();

                // If address1 contains undefined, the locator's full address replaces it, giving
                // that address followed by a comma and the city.
                if (addressOne.contains("undefined")) {
                    addressOne = locatorAddress.getAddress();
                }

                strBuilder.append(addressOne)
                        .append(", ")
                        .append(locatorAddress.getDetails().getCity());
                break;
            }

            case ADDRESS_SAVED:
                strBuilder.append(getOuAddress().toString());
                break;
        }

        return strBuilder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(ouAddress, 0);
        dest.writeParcelable(locatorAddress, 0);
        dest.writeInt(version);
    }

    public static final Parcelable.Creator<SuperAddress> CREATOR = new Parcelable.Creator<SuperAddress>() {
        public SuperAddress createFromParcel(Parcel source) {
            return new SuperAddress(source);
        }

        public SuperAddress[] newArray(int size) {
            return new SuperAddress[size];
        }
    };
}
