/*
 * Models an address built from a locator lookup or a stored SuperAddress, and passes it between
 * Android components as a Parcelable. Locator data is flattened into plain fields and tagged with
 * the NOT_SAVED id, while saved addresses keep their stored id. Equality and hashing rest on that
 * id alone. toString builds a one-line label, and writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.utilities.ErrorUtil;

public class Address implements Parcelable {
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
    /**
     * Sentinel id for addresses not yet stored; Long.MIN_VALUE keeps it apart from zero and
     * positive ids.
     */
    public static final long NOT_SAVED = Long.MIN_VALUE;
    private long id;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;

    private double latitude;
    private double longitude;
    /**
     * Boxed so it stays null unless a campus locator address supplies a parseable building id.
     */
    private Long buildingId;
    /**
     * Neither constructor path from a locator sets this, so it stays 0 unless copied from another
     * Address or read from a Parcel.
     */
    private long marketId;

    public Address () {}

    public Address(LocatorAddress locatorAddress) {
        init(locatorAddress);
    }

    /**
     * ADDRESS_SAVED copies the stored address, including its id. Every other type is rebuilt from
     * the locator address, so its id is NOT_SAVED.
     */
    public Address(SuperAddress saved) {
        if (saved.getAddressType() == SuperAddress.ADDRESS_SAVED) {
            init(saved.getOuAddress());
        }
        else {
            init(saved.getLocatorAddress());
        }
    }

    /**
     * Flattens a locator result into the fields and always resets id to NOT_SAVED, so a caller
     * that wants a stored id must call setId afterwards.
     */
    private void init(LocatorAddress locatorAddress) {
        id = NOT_SAVED;
        // Campus entries join the locator's address and location, e.g. "Hall A" and "North Campus"
        // give "Hall A, North Campus", and take the building id from the details id.
        if (SuperAddress.CAMPUS_ADDRESS_TYPE.equals(locatorAddress.getDetails().getType())) {
            address1 = locatorAddress.getAddress() + ", " + locatorAddress.getLocation();
            try {
                // A non-numeric id lands in the catch, is reported through ErrorUtil, and leaves
                // buildingId unchanged, which is null on a fresh object.
                buildingId = Long.parseLong(locatorAddress.getDetails().getId());
            }
            catch (Exception e) {
                ErrorUtil.notify(e);
            }
        }
        else {
            address1 = locatorAddress.getDetails().getAddress1();
        }
        address2 = locatorAddress.getDetails().getAddress2();
        city = locatorAddress.getDetails().getCity();
        state = locatorAddress.getDetails().getState();
        zip = locatorAddress.getDetails().getZip();
        latitude = locatorAddress.getDetails().getLatitude();
        longitude = locatorAddress.getDetails().getLongitude();
    }

    /**
     * Copies every field from a stored address, including id and marketId.
     */
    private void init(Address address) {
        id = address.id;
        address1 = address.address1;
        address2 = address.address2;
        city = address.city;
        state = address.state;
        zip = address.zip;

        latitude = address.latitude;
        longitude = address.longitude;

        buildingId = address.buildingId;
        marketId = address.marketId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object rhs) {
        // Starts true, so only the mismatch branches need to assign a value.
        boolean result = true;

        if (rhs == null) {
            result = false;
        }
        else if (rhs.getClass() == SuperAddress.class) {
            SuperAddress rhsAddr = (SuperAddress) rhs;
            // A saved SuperAddress compares by the id of its stored address.
            if (rhsAddr.getAddressType() == SuperAddress.ADDRESS_SAVED) {
                if (id != rhsAddr.getOuAddress().getId()) {
                    result = false;
                }
            } else {
                // Other SuperAddress types fall back to Object identity, which an Address never
                // shares with a SuperAddress, so the result is false.
                result = super.equals(rhs);
            }
        }
        else if (rhs.getClass() == Address.class) {
            Address rhsAddr = (Address) rhs;
            if (id != rhsAddr.getId()) {
                result = false;
            }
        }
        else {
            result = super.equals(rhs);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Equal addresses share an id, so the id alone gives the hash, as in Cart.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Removes every "undefined " fragment and writes the cleaned value back into address1
        // before trimming. A null address1 prints as "Unknown".
        if (address1 != null) {
            address1 = address1.replace("undefined ", "");
            sb.append(address1.trim());
        }
        else {
            sb.append("Unknown");
        }

        // address2 is appended after a comma only when non-null, e.g. "12 Main St" and "Apt 4"
        // give "12 Main St, Apt 4".
        if (address2 != null) {
            sb.append(", ").append(address2.trim());
        }

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, because a Parcel is read
        // back in the order it was written.
        dest.writeLong(this.id);
        dest.writeString(this.address1);
        dest.writeString(this.address2);
        dest.writeString(this.city);
        dest.writeString(this.state);
        dest.writeString(this.zip);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // writeValue lets a null buildingId survive; readValue below restores it as a Long.
        dest.writeValue(this.buildingId);
        dest.writeLong(this.marketId);
    }

    protected Address(Parcel in) {
        this.id = in.readLong();
        this.address1 = in.readString();
        this.address2 = in.readString();
        this.city = in.readString();
        this.state = in.readString();
        this.zip = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.buildingId = (Long) in.readValue(Long.class.getClassLoader());
        this.marketId = in.readLong();
    }
}
