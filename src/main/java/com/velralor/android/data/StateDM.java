/*
 * Keeps app state for the session in memory and persists two pieces, the last address and the
 * onboarding flag, to a private SharedPreferences file named state. The address is cached in a
 * field and written through on save, then lazily read back from its Gson JSON on first access.
 * Order type, ready time, coupon and tried cart coupons live only in memory. init must run before
 * getInstance returns non-null.
 */
package com.velralor.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.OrderType;
import com.velralor.android.models.PromotedContentCoupon;

import java.util.HashSet;

import org.joda.time.DateTime;

/**
 * A data manager for holding local app state.
 */
public class StateDM {
    private static StateDM instance;

    private OrderType orderType;
    private DateTime readyTime;
    private PromotedContentCoupon coupon;
    /**
     * Cart ids whose coupon has been tried; held only in memory, so a new instance starts empty.
     */
    private HashSet<Long> triedCartCoupons = new HashSet<>();
    private SuperAddress savedAddress;
    private SharedPreferences statePrefs;

    private final Context context;

    private StateDM(Context context) {
        this.context = context;
    }

    public void saveAddress(SuperAddress superAddress) {
        savedAddress = superAddress;
        // apply writes asynchronously, while the field makes the new address visible to
        // getSavedAddress at once.
        getSharedPreferences().edit().putString("last_address_2", new Gson().toJson(superAddress)).apply();
    }

    public boolean hasSavedAddress() {
        if (savedAddress != null) {
            return true;
        }

        return getSharedPreferences().contains("last_address_2");
    }

    public SuperAddress getSavedAddress() {
        if (savedAddress == null && hasSavedAddress()) {

            String serializedSuperAddress = getSharedPreferences().getString("last_address_2", null);

            if (serializedSuperAddress != null) {
                // Deserialized once and cached, so later calls skip the preferences read.
                savedAddress = new Gson().fromJson(serializedSuperAddress, SuperAddress.class);
            }
        }

        return savedAddress;
    }

    public OrderType getOrderType() {
        // Defaults to DELIVERY and stores it, so the first read fixes the value until setOrderType
        // changes it.
        if (orderType == null) {
            orderType = OrderType.DELIVERY;
        }

        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public DateTime getReadyTime() {
        // A time that has passed is dropped on read, so callers get either a future time or null.
        if (readyTime != null && readyTime.isBeforeNow()) {
            readyTime = null;
        }

        return readyTime;
    }

    public void setReadyTime(DateTime deliveryTime) {
        // Null, or a time that is not after now, clears the value.
        if (deliveryTime != null && deliveryTime.isAfterNow()) {
            readyTime = deliveryTime;
        } else {
            readyTime = null;
        }
    }

    public void setCoupon(PromotedContentCoupon coupon) {
        this.coupon = coupon;
    }

    public PromotedContentCoupon getCoupon() {
        return coupon;
    }

    public void triedCoupon(long cartId) {
        triedCartCoupons.add(cartId);
    }

    public boolean hasTriedCoupon(long cartId) {
        return triedCartCoupons.contains(cartId);
    }

    public boolean hasCompletedOnboarding() {
        return getSharedPreferences().getBoolean("onboarding", false);
    }

    public void setCompletedOnboarding(boolean completed) {
        getSharedPreferences().edit().putBoolean("onboarding", completed).apply();
    }

    private SharedPreferences getSharedPreferences() {
        if (statePrefs == null) {
            statePrefs = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        }

        return statePrefs;
    }

    public static StateDM init(Context context) {
        instance = new StateDM(context);
        return instance;
    }

    public static StateDM getInstance() {
        return instance;
    }
}
