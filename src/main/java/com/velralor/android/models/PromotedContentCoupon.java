/*
 * Plain holder for a coupon code and a restaurant id, with getters only.
 */
package com.velralor.android.models;

public class PromotedContentCoupon {
    private String code;
    private long restaurantId;

    public String getCode() {
        return code;
    }

    public long getRestaurantId() {
        return restaurantId;
    }
}
