/*
 * Starts metrics collection by initializing Bloodhound with the application context.
 */
package com.velronor.metrics;

import android.app.Application;

import com.velronor.metrics.bloodhound.Bloodhound;

public class Metrics {

    public static void initMetrics(Application application) {
        Bloodhound.init(application.getApplicationContext());
    }
}
