package com.velronor.metrics.bloodhound.data.timing;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;

/**
 * One timing mark: where it was taken (tag, label) and when, in ms since the app started. A
 * network mark also carries the request id and the call's duration.
 */
public class Split {

    @SerializedName("tag")
    final String tag;

    @SerializedName("label")
    final String label;

    @SerializedName("time_ms")
    final long timeMs = SystemClock.elapsedRealtime() - Bloodhound.APP_START_TIME;

    @SerializedName("request_id")
    String requestId;

    @SerializedName("duration_ms")
    Long duration;

    public Split(String tag, String label) {
        this.tag = tag;
        this.label = label;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
