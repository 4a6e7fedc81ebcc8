package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coupon applied to a cart. id is the cart's coupon entry, which removeCoupon deletes; a new
 * coupon carries only its code.
 */
public class Coupon implements Parcelable {
    public long id;
    public String code;
    public double discountApplied;

    public Coupon(String code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(code);
        dest.writeDouble(discountApplied);
    }

    protected Coupon(Parcel in) {
        id = in.readLong();
        code = in.readString();
        discountApplied = in.readDouble();
    }

    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
