/*
 * The constructor names the event and opens the Timing, whose start split takes the given tag and
 * uses type as its label. getTiming hands out that same Timing, so callers add splits and finish
 * it in place. Network entries are appended as calls complete.
 */
package com.velronor.metrics.bloodhound.data.timing;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.baserecord.ExtendedRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * What happened between two app transitions (type, e.g. "startActivity" or "background"): the
 * timing and the network calls made meanwhile.
 */
public class PerformanceRecord extends ExtendedRecord {

    @SerializedName("type")
    final String type;

    @SerializedName("timing")
    final Timing timing;

    @SerializedName("network_calls")
    final List<NetworkLogEntry> networkCalls = new ArrayList<>();

    public PerformanceRecord(Bloodhound bloodhound, String tag, String type) {
        super(bloodhound);
        setEventName("performance-metrics");
        this.type = type;
        this.timing = new Timing(tag, type);
    }

    public Timing getTiming() {
        return timing;
    }

    public void addNetworkCall(NetworkLogEntry networkLogEntry) {
        // Locked on the list itself, because network threads may add entries at the same time.
        synchronized (networkCalls) {
            networkCalls.add(networkLogEntry);
        }
    }
}
