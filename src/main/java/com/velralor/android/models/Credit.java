/*
 * Holds a credit's amount and whether it was applied, and moves them between Android components as
 * a Parcelable. Its one constructor reads a Parcel written by writeToParcel.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Account credit granted at sign-up by a promo or referral code.
 */
public class Credit implements Parcelable {
    private boolean applied;
    private double amount;

    public boolean isApplied() {
        return applied;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Dollars with two decimals, e.g. "$5.00".
     */
    public String getAmountAsString() {
        // Locale.US keeps a period as the decimal mark on any device; 5 gives "$5.00" and 2.5
        // gives "$2.50".
        return String.format(Locale.US, "$%.2f", amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag travels as one byte, 1 for true, and any nonzero byte reads back as true. The
        // amount must follow it, in the constructor's read order.
        dest.writeByte((byte) (applied ? 1 : 0));
        dest.writeDouble(amount);
    }

    protected Credit(Parcel in) {
        applied = in.readByte() != 0;
        amount = in.readDouble();
    }

    public static final Parcelable.Creator<Credit> CREATOR = new Parcelable.Creator<Credit>() {
        @Override
        public Credit createFromParcel(Parcel source) {
            return new Credit(source);
        }

        @Override
        public Credit[] newArray(int size) {
            return new Credit[size];
        }
    };
}
