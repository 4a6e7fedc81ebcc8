// Stand-in for the Crashlytics kit (a crash-report service no registry serves; see README
// "stubs"). It sends nothing: it keeps the keys, user and exceptions it is given and logs them.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new HashMap<>();
    private static final List<Throwable> exceptions = new ArrayList<>();

    private static synchronized void put(String key, String value) {
        keys.put(key, value);
        Log.d(TAG, (Fabric.isInitialized() ? "" : "(before Fabric.with) ") + key + "=" + value);
    }

    /** The keys set so far; the user under "userIdentifier" and "userEmail". */
    public static synchronized Map<String, String> getKeys() {
        return new HashMap<>(keys);
    }

    public static synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<>(exceptions);
    }

    public static void setString(String key, String value) {
        put(key, value);
    }

    public static void setInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    public static void setUserIdentifier(String identifier) {
        put("userIdentifier", identifier);
    }

    public static void setUserEmail(String email) {
        put("userEmail", email);
    }

    public static synchronized void logException(Throwable throwable) {
        exceptions.add(throwable);
        Log.d(TAG, "exception", throwable);
    }
}
