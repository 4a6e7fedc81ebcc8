/*
 * Parcelable saved payment card with an id, description, brand and expiry. prettyDescription
 * rewrites a masked description into a shorter label. equals requires all four fields to match,
 * while hashCode uses only the id.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreditCard implements Parcelable {
    public static final String CREDIT_CARD_PARCEL = "credit_card_parcel";

    public long id;
    public String description;
    public String brand;
    private String expires;

    /**
     * Matches a brand made of letters and spaces, a colon, one whitespace character, XXXX, and
     * four or more digits.
     */
    private static final Pattern ccDesc = Pattern.compile("([A-Za-z ]+):\\sXXXX(\\d{4,})");

    public CreditCard() {
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        public CreditCard createFromParcel(Parcel parcel) {
            return new CreditCard(parcel);
        }

        public CreditCard[] newArray(int i) {
            return new CreditCard[i];
        }
    };

    public CreditCard(Parcel parcel) {
        this.id = parcel.readLong();
        this.description = parcel.readString();
        this.brand = parcel.readString();
        this.expires = parcel.readString();
    }

    /**
     * E.g. "Visa: XXXX1234" becomes "Visa ⋯1234" with the midline ellipsis character. A
     * description that does not match, or a null one, is returned unchanged.
     */
    public String prettyDescription() {
        if (description != null) {
            Matcher matcher = ccDesc.matcher(description);
            if (matcher.matches()) {
                String brand = matcher.group(1);
                String number = matcher.group(2);

                return String.format("%s %s%s", brand, "\u22EF", number);
            }
        }
        return description;
    }

    public String prettyExpires() {
        // A null expires prints as "Expires: null".
        return "Expires: " + expires;
    }

    @Override
    public boolean equals(Object rhs) {
        boolean result = false;

        if (rhs instanceof CreditCard) {
            CreditCard rhsCC = (CreditCard) rhs;

            // All four fields must match; description, brand and expires are compared by calling
            // equals on this card's values.
            if (this.id == rhsCC.id &&
                    this.description.equals(rhsCC.description) &&
                    this.brand.equals(rhsCC.brand) &&
                    this.expires.equals(rhsCC.expires)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Equal cards share an id, so the id alone gives the hash.
        return (int) (id ^ (id >>> 32));
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Order must match the Parcel constructor.
        parcel.writeLong(this.id);
        parcel.writeString(this.description);
        parcel.writeString(this.brand);
        parcel.writeString(this.expires);
    }
}
