/*
 * Holds one address suggestion's fields and passes them between Android components as a
 * Parcelable. Its only constructor reads a Parcel, so an instance is filled from writeToParcel's
 * output, field by field in the same order. Only the two street lines can be changed afterwards;
 * id, type, city, state, zip and the coordinates stay as received.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The details of an address suggestion. id is a saved address id or a campus building id for
 * those types; other types are resolved by posting the details back to the locator.
 */
public class LocatorAddressDetail implements Parcelable {
    private String id;
    private String type;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAddress1() {
        return address1;
    }

    /**
     * The street lines are the only settable fields, so a caller can edit them while the rest of
     * the suggestion stays as received.
     */
    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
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
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Seven strings go first, then the two doubles. Adding a field to only one of the two
        // methods would shift every later value, for example reading the state into city.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * readString gives back null for a field written as null, so a missing address2 stays null
     * after the round trip.
     */
    protected LocatorAddressDetail(Parcel in) {
        id = in.readString();
        type = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Android finds this static CREATOR by name to rebuild instances. newArray gives an array of
     * nulls of the requested size.
     */
    public static final Parcelable.Creator<LocatorAddressDetail> CREATOR = new Parcelable.Creator<LocatorAddressDetail>() {
        @Override
        public LocatorAddressDetail createFromParcel(Parcel source) {
            return new LocatorAddressDetail(source);
        }

        @Override
        public LocatorAddressDetail[] newArray(int size) {
            return new LocatorAddressDetail[size];
        }
    };
}
