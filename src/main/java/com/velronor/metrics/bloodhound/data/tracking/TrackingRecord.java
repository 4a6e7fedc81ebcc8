/*
 * A tracking record built from the shared Bloodhound object, with its event name set to
 * "tracking-init" on creation.
 */
package com.velronor.metrics.bloodhound.data.tracking;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.baserecord.ExtendedRecord;

public class TrackingRecord extends ExtendedRecord {

    public TrackingRecord(Bloodhound bloodhound) {
        super(bloodhound);
        setEventName("tracking-init");
    }
}
