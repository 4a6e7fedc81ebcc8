/*
 * A past or current order with money amounts, timestamps kept as ISO strings, and delivery flags.
 * Getters parse the strings into Joda DateTime values lazily and cache the results in transient
 * fields; hasActiveDelivery, isForLater and placedToday build on the parsed fulfilledAt time. The
 * class is Parcelable, and writeToParcel and the Parcel constructor share one field order.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

public class Order implements Parcelable {

    public long id;
    public ArrayList<CartItem> items;
    public double subtotal;
    public double salesTax;
    public double deliveryFee;
    public double tip;
    public double processingFee;
    public double total;
    public double amountCharged;
    public double creditUsed;
    public String createdAt;
    public boolean marketSupportsDeliveryTracking;
    public boolean hasDelivery;
    public String restaurantName;
    public String restaurantLogo;
    public String orderType;
    public String deliveredAt;
    public String fulfilledAt;
    public String deliverAt;
    public String shouldDispatchAt;
    public long restaurantId;
    public boolean wasCanceled;
    /**
     * Caches for the parsed times. Being transient keeps them out of serialization, and they are
     * not parceled, so a copy parses again on first use.
     */
    private transient DateTime createdAtDateTime;
    private transient DateTime deliverAtDateTime;
    private transient DateTime fulfilledAtDateTime;
    private transient DateTime shouldDispatchAtDateTime;

    /**
     * Builds an order with a fixed id and restaurant name, and a createdAt set to the current UTC
     * time in the format the parser expects. fulfilledAt stays null, so hasActiveDelivery,
     * isForLater and placedToday all give false for this order.
     */
    public static Order fakeOrder() {
        Order order = new Order();
        order.id = 20972763;
        order.createdAt = DateTime.now(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        order.restaurantName = "Sample Trattoria";
        order.marketSupportsDeliveryTracking = true;
        order.hasDelivery = true;
        order.deliveredAt = null;
        order.orderType = "delivery";
        return order;
    }

    /**
     * Parses createdAt on the first call. createdAt must be non-null and in full ISO form, with
     * milliseconds and a zone offset.
     */
    public DateTime getCreatedAtDateTime() {
        if (createdAtDateTime == null) {
            createdAtDateTime = ISODateTimeFormat.dateTime().withLocale(Locale.US).parseDateTime(createdAt);
        }
        return createdAtDateTime;
    }

    /**
     * Returns null while deliverAt is null instead of parsing.
     */
    public DateTime getDeliverAtDateTime() {
        if (this.deliverAt != null && this.deliverAtDateTime == null) {
            deliverAtDateTime = ISODateTimeFormat.dateTime().withLocale(Locale.US).parseDateTime(this.deliverAt);
        }
        return deliverAtDateTime;
    }

    public DateTime getFulfilledAtDateTime() {
        if (this.fulfilledAtDateTime == null) {
            this.fulfilledAtDateTime = ISODateTimeFormat.dateTime().withLocale(Locale.US).parseDateTime(fulfilledAt);
        }
        return fulfilledAtDateTime;
    }

    /**
     * Falls back to 15 minutes after creation when shouldDispatchAt is null or empty: an order
     * created at 12:00 UTC gives 12:15 UTC.
     */
    public DateTime getShouldDispatchAtDateTime() {
        if (this.shouldDispatchAtDateTime == null) {
            if (!TextUtils.isEmpty(this.shouldDispatchAt)) {
                this.shouldDispatchAtDateTime = ISODateTimeFormat.dateTime().withLocale(Locale.US).parseDateTime(this.shouldDispatchAt);
            } else {
                this.shouldDispatchAtDateTime = getCreatedAtDateTime().plusMinutes(15);
            }
        }
        return this.shouldDispatchAtDateTime;
    }

    /**
     * An order counts as active when it has a delivery, was not canceled or delivered, and its
     * fulfillment time has passed. The fulfilledAt null check comes before the parse, so a missing
     * time gives false.
     */
    public boolean hasActiveDelivery() {
        return this.hasDelivery
                && !this.wasCanceled
                && this.deliveredAt == null
                && this.fulfilledAt != null
                && getFulfilledAtDateTime().isBeforeNow();
    }

    public boolean isForLater() {
        return this.fulfilledAt != null && getFulfilledAtDateTime().isAfter(new DateTime());
    }

    /**
     * Compares calendar dates in the default time zone: an order fulfilled at 23:30 local time
     * yesterday gives false, even if that was under an hour ago.
     */
    public boolean placedToday() {
        boolean sameDay = false;
        if (this.fulfilledAt != null) {
            LocalDate firstLocalDate = new LocalDate(getFulfilledAtDateTime());
            LocalDate secondLocalDate = new LocalDate(new DateTime());
            sameDay = firstLocalDate.equals(secondLocalDate);
        }
        return sameDay;
    }

    public Order() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, and booleans travel as bytes
     * 1 and 0. deliverAt is not written, so it is null in a parceled copy.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeTypedList(this.items);
        dest.writeDouble(this.subtotal);
        dest.writeDouble(this.salesTax);
        dest.writeDouble(this.deliveryFee);
        dest.writeDouble(this.tip);
        dest.writeDouble(this.processingFee);
        dest.writeDouble(this.total);
        dest.writeDouble(this.amountCharged);
        dest.writeDouble(this.creditUsed);
        dest.writeString(this.createdAt);
        dest.writeByte(this.marketSupportsDeliveryTracking ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasDelivery ? (byte) 1 : (byte) 0);
        dest.writeString(this.restaurantName);
        dest.writeString(this.orderType);
        dest.writeString(this.deliveredAt);
        dest.writeString(this.fulfilledAt);
        dest.writeByte(this.wasCanceled ? (byte) 1 : (byte) 0);
        dest.writeString(this.restaurantLogo);
        dest.writeString(this.shouldDispatchAt);
        dest.writeLong(this.restaurantId);
    }

    private Order(Parcel in) {
        this.id = in.readLong();
        // The list is created before readTypedList because that call fills an existing list.
        this.items = new ArrayList<CartItem>();
        in.readTypedList(this.items, CartItem.CREATOR);
        this.subtotal = in.readDouble();
        this.salesTax = in.readDouble();
        this.deliveryFee = in.readDouble();
        this.tip = in.readDouble();
        this.processingFee = in.readDouble();
        this.total = in.readDouble();
        this.amountCharged = in.readDouble();
        this.creditUsed = in.readDouble();
        this.createdAt = in.readString();
        this.marketSupportsDeliveryTracking = in.readByte() != 0;
        this.hasDelivery = in.readByte() != 0;
        this.restaurantName = in.readString();
        this.orderType = in.readString();
        this.deliveredAt = in.readString();
        this.fulfilledAt = in.readString();
        this.wasCanceled = in.readByte() != 0;
        this.restaurantLogo = in.readString();
        this.shouldDispatchAt = in.readString();
        this.restaurantId = in.readLong();
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
