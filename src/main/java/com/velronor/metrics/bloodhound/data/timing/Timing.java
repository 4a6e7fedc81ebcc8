package com.velronor.metrics.bloodhound.data.timing;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline of one performance record: its start, the splits taken while it is current (from
 * the main thread and from network threads, hence the locking), the first above-the-fold mark,
 * and its end once the next record replaces it.
 */
public class Timing {

    @SerializedName("start")
    final Split start;

    @SerializedName("splits")
    final List<Split> splits = new ArrayList<>();

    @SerializedName("above_the_fold")
    Split aboveTheFold;

    @SerializedName("finish")
    Split finish;

    @SerializedName("duration_ms")
    long duration;

    Timing(String tag, String type) {
        start = new Split(tag, type);
    }

    public synchronized Split addSplit(String tag, String label) {
        Split split = new Split(tag, label);
        splits.add(split);
        return split;
    }

    /** Only the first mark counts: the moment the screen that follows the start was shown. */
    public synchronized void addAboveTheFold(String tag, String label) {
        if (aboveTheFold == null) {
            aboveTheFold = new Split(tag, label);
        }
    }

    public synchronized void finish(String tag) {
        finish = new Split(tag, "finish");
        duration = finish.timeMs - start.timeMs;
    }

    public synchronized boolean runLongerThanPeriod(long period) {
        return finish != null && duration > period;
    }
}
