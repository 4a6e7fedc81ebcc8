/*
 * Holds a server cart: identifiers, money totals, items, coupons, per-area issue messages and
 * group-order data, and passes it between Android components as a Parcelable. Display totals add
 * the applicable loyalty cash back onto the stored values, and the item count is summed from
 * CartItem quantities. Group-order helpers decide organizer or participant status from customerId
 * and find a participant by scanning items. Equality and hashing use id only.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Cart implements Parcelable {
    public static final String CART_PARCEL = "cart_parcel";
    public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
        public Cart createFromParcel(Parcel parcel) {
            return new Cart(parcel);
        }

        public Cart[] newArray(int i) {
            return new Cart[i];
        }
    };
    public static final String CART_ID = "cart_id";
    public long id;
    public long addressId;
    public long restaurantId;
    public String orderType;
    public double subtotal;
    public double salesTax;
    public double deliveryFee;
    public double processingFee;
    public double total;
    public List<CartItem> items;
    public List<Coupon> coupons;
    public String issue;
    public String couponIssue;
    public String addressIssue;
    public String deliveryAvailabilityIssue;
    public String takeoutAvailabilityIssue;
    public double totalLoyaltyCashForRestaurant;
    public double applicableLoyaltyCashForRestaurant;
    public double applicableCredit;
    public boolean groupOrder;
    public long customerId;
    public String token;
    public String deliverAt;

    /**
     * Transient, so serializers skip it. getTotalItems overwrites it on every call, so it is never
     * read as a cached count.
     */
    private transient int totalItems = -1;

    public Cart() {
    }

    public Cart(Parcel parcel) {
        this.id = parcel.readLong();
        this.addressId = parcel.readLong();
        this.restaurantId = parcel.readLong();
        this.orderType = parcel.readString();
        this.subtotal = parcel.readDouble();
        this.salesTax = parcel.readDouble();
        this.deliveryFee = parcel.readDouble();
        this.processingFee = parcel.readDouble();
        this.total = parcel.readDouble();
        // Fresh lists are needed because readTypedList fills an existing list rather than creating
        // one.
        this.items = new ArrayList<CartItem>();
        parcel.readTypedList(this.items, CartItem.CREATOR);
        this.coupons = new ArrayList<Coupon>();
        parcel.readTypedList(this.coupons, Coupon.CREATOR);
        this.issue = parcel.readString();
        this.couponIssue = parcel.readString();
        this.addressIssue = parcel.readString();
        this.deliveryAvailabilityIssue = parcel.readString();
        this.takeoutAvailabilityIssue = parcel.readString();
        this.totalLoyaltyCashForRestaurant = parcel.readDouble();
        this.applicableLoyaltyCashForRestaurant = parcel.readDouble();
        this.applicableCredit = parcel.readDouble();
        // Booleans travel as an int, and any non-zero value is read as true.
        this.groupOrder = parcel.readInt() != 0;
        this.customerId = parcel.readLong();
        this.token = parcel.readString();
        this.deliverAt = parcel.readString();
    }

    /**
     * Adds the applicable loyalty cash to the stored total, e.g. a total of 18.50 with 2.00
     * loyalty cash returns 20.50. getSubtotal does the same to subtotal.
     */
    public double getTotal() {
        return this.total + this.applicableLoyaltyCashForRestaurant;
    }

    public double getSubtotal() {
        return this.subtotal + this.applicableLoyaltyCashForRestaurant;
    }

    /**
     * Sums item quantities rather than counting entries, e.g. two items with quantities 2 and 3
     * give 5.
     */
    public int getTotalItems() {
        totalItems = 0;
        for (CartItem item : items) {
            totalItems += item.quantity;
        }

        return totalItems;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Order must mirror the Parcel constructor. Items and coupons go through writeTypedList and
     * are read back with each element type's CREATOR.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeLong(this.addressId);
        parcel.writeLong(this.restaurantId);
        parcel.writeString(this.orderType);
        parcel.writeDouble(this.subtotal);
        parcel.writeDouble(this.salesTax);
        parcel.writeDouble(this.deliveryFee);
        parcel.writeDouble(this.processingFee);
        parcel.writeDouble(this.total);
        parcel.writeTypedList(items);
        parcel.writeTypedList(coupons);
        parcel.writeString(this.issue);
        parcel.writeString(this.couponIssue);
        parcel.writeString(this.addressIssue);
        parcel.writeString(this.deliveryAvailabilityIssue);
        parcel.writeString(this.takeoutAvailabilityIssue);
        parcel.writeDouble(this.totalLoyaltyCashForRestaurant);
        parcel.writeDouble(this.applicableLoyaltyCashForRestaurant);
        parcel.writeDouble(this.applicableCredit);
        parcel.writeInt(this.groupOrder ? 1 : 0);
        parcel.writeLong(this.customerId);
        parcel.writeString(this.token);
        parcel.writeString(this.deliverAt);
    }

    public String getShareURL() {
        return "https://groupfood.example/g/" + this.token;
    }

    public boolean isOrganizer(Customer customer) {
        // A customerId of 0 means no organizer is recorded, so nobody counts as organizer then,
        // not even a customer whose id is also 0.
        return this.customerId != 0 && this.customerId == customer.id;
    }

    public boolean isParticipant(Customer customer) {
        // True only for group orders, and only when the customer is not the organizer.
        return this.groupOrder && !isOrganizer(customer);
    }

    /**
     * Returns 0 when no item belongs to a matching participant.
     */
    public long getParticipantId(Customer customer, String deviceId) {
        CartParticipant cartParticipant = getParticipant(customer, deviceId);
        return cartParticipant != null ? cartParticipant.getId() : 0;
    }

    public CartParticipant getParticipant(Customer customer, String deviceId) {
        CartParticipant cartParticipant = null;
        for (CartItem item : items) {
            // Takes the first item whose participant matches either the customer's non-zero id or
            // the device id. deviceId must be non-null, because equals is called on it.
            if(item.cartParticipant != null &&
                    ((customer.id != 0 && item.cartParticipant.getCustomerId() == customer.id) ||
                            deviceId.equals(item.cartParticipant.getDeviceId()))) {
                cartParticipant = item.cartParticipant;
                break;
            }
        }

        return cartParticipant;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        // The same instance leaves result true. Otherwise the classes must match exactly, and only
        // id is compared.
        if (this == o) {
        }
        else if (o == null || getClass() != o.getClass()) {
            result = false;
        }
        else {
            Cart cart = (Cart) o;

            if (id != cart.id) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves, which fits equals
        // comparing only id.
        return (int) (id ^ (id >>> 32));
    }
}
