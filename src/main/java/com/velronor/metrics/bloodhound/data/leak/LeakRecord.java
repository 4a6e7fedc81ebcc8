package com.velronor.metrics.bloodhound.data.leak;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.baserecord.ExtendedRecord;

/**
 * An object that outlived the garbage collections it should not have survived, by class name and
 * the number of collections seen since it was expected to go.
 */
public class LeakRecord extends ExtendedRecord {

    @SerializedName("class_name")
    final String className;

    @SerializedName("gc_age")
    final long gcAge;

    public LeakRecord(Bloodhound bloodhound, String className, long gcAge) {
        super(bloodhound);
        setEventName("leak-metrics");
        this.className = className;
        this.gcAge = gcAge;
    }
}
