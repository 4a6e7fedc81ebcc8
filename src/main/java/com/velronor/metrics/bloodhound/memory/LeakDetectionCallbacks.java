/*
 * Application lifecycle callbacks in which only destruction does anything: each destroyed activity
 * goes to ObjectLeakDetector.verifyGC, and every other lifecycle event is ignored.
 */
package com.velronor.metrics.bloodhound.memory;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands every destroyed activity to ObjectLeakDetector, which reports it if it survives the
 * following garbage collections.
 */
public class LeakDetectionCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityDestroyed(Activity activity) {
        ObjectLeakDetector.verifyGC(activity);
    }

    /**
     * The remaining callbacks are empty: the interface requires all of them, and the leak check
     * needs none of their events.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
