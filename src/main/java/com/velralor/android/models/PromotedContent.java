/*
 * Holds one entry of the promotion stream as plain fields with read-only getters. getType works
 * out which kind of promotion the entry is from which fields are filled in, since no type is
 * stored.
 */
package com.velralor.android.models;

import android.text.TextUtils;

import java.util.List;

/**
 * Encapsulates the contents of the promotion stream. Fields will be set based on
 * the type of promoted content item is being represented.
 */
public class PromotedContent {
    /**
     * These codes are only labels returned by getType. Which code wins when several fields are set
     * is decided by the order of checks in getType, not by these numbers.
     */
    public static final int PC_TYPE_ITEM = 0;
    public static final int PC_TYPE_RR = 1;
    public static final int PC_TYPE_COUPON = 2;
    public static final int PC_TYPE_RR_LIST = 3;
    public static final int PC_TYPE_ANNOUNCEMENT = 4;
    public static final int PC_TYPE_UNKNOWN = 5;

    private long id;
    private String caption;
    private String mobileImageUrl;
    private String title;
    private String announcementLink;
    private long itemId;
    private long restaurantId;
    private List<Long> restaurantIds;
    private PromotedContentCoupon coupon;

    public long getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getMobileImageUrl() {
        return mobileImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getAnnouncementLink() {
        return announcementLink;
    }

    public long getItemId() {
        return itemId;
    }

    public long getRestaurantId() {
        return restaurantId;
    }

    public List<Long> getRestaurantIds() {
        return restaurantIds;
    }

    public PromotedContentCoupon getCoupon() {
        return coupon;
    }

    /**
     * Checks fields in a fixed priority, so an entry with itemId 7 and restaurantId 3 reports
     * PC_TYPE_ITEM. An empty restaurantIds list counts as unset, and so does a null or empty
     * announcementLink.
     */
    public int getType() {
        if (itemId != 0) {
            return PC_TYPE_ITEM;
        } else if (coupon != null) {
            return PC_TYPE_COUPON;
        } else if (restaurantId != 0) {
            return PC_TYPE_RR;
        } else if (restaurantIds != null && restaurantIds.size() > 0) {
            return PC_TYPE_RR_LIST;
        } else if (!TextUtils.isEmpty(announcementLink)) {
            return PC_TYPE_ANNOUNCEMENT;
        } else {
            return PC_TYPE_UNKNOWN;
        }
    }
}
