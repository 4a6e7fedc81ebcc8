package com.velronor.metrics.bloodhound.data.timing;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.baserecord.ExtendedRecord;

/** One HTTP call, sent on its own as well as inside the current performance record. */
public class NetworkRecord extends ExtendedRecord {

    @SerializedName("network_call")
    final NetworkLogEntry networkCall;

    public NetworkRecord(Bloodhound bloodhound, NetworkLogEntry networkLogEntry) {
        super(bloodhound);
        setEventName("network-metrics");
        this.networkCall = networkLogEntry;
    }
}
