// Stand-in for Google Play services' GoogleAnalytics (a client of the Play services app, which
// these machines lack; see README "stubs"). It hands out Trackers that keep their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read: the caller sets what it needs on the Tracker. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
