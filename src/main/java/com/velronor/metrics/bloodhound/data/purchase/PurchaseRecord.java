package com.velronor.metrics.bloodhound.data.purchase;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.baserecord.ExtendedRecord;

/**
 * A completed order. value is the total in cents, as a string; the ids the caller doesn't have are
 * null and left out of the JSON.
 */
public class PurchaseRecord extends ExtendedRecord {

    @SerializedName("deal_uuid")
    final String dealUUID;

    @SerializedName("order_id")
    final String orderId;

    @SerializedName("parent_order_uuid")
    final String parentOrderUuid;

    @SerializedName("pledge_id")
    final String pledgeId;

    @SerializedName("quantity")
    final int quantity;

    @SerializedName("value")
    final String value;

    @SerializedName("permalink")
    final String permalink;

    public PurchaseRecord(Bloodhound bloodhound, String dealUUID, String orderId, String parentOrderUuid, String pledgeId, int quantity, String value, String permalink) {
        super(bloodhound);
        setEventName("purchase");
        this.dealUUID = dealUUID;
        this.orderId = orderId;
        this.parentOrderUuid = parentOrderUuid;
        this.pledgeId = pledgeId;
        this.quantity = quantity;
        this.value = value;
        this.permalink = permalink;
    }
}
