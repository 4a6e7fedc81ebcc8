// Stand-in for Fabric's kit loader (no registry serves it; see README "stubs"). It only
// remembers that the kits were started, so Crashlytics calls before that are logged as such.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static boolean initialized;

    public static void with(Context context, Crashlytics... kits) {
        initialized = true;
        Log.d("Fabric", "started " + kits.length + " kit(s)");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
