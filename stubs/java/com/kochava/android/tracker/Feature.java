// Stand-in for the Kochava attribution tracker (no registry serves it; see README "stubs"). It
// sends nothing: it keeps and logs the identity and events the app reports.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Feature {
    private static boolean debug;
    private final Map<String, String> identity = new HashMap<>();
    private final List<String> events = new ArrayList<>();

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public Feature(Context context, HashMap<String, Object> datamap) {
        Log.d("Kochava", "started with " + datamap + (debug ? " (debug)" : ""));
    }

    /** Reported events in order, each "name: value". */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized Map<String, String> getIdentity() {
        return new HashMap<>(identity);
    }

    public synchronized void linkIdentity(Map<String, String> data) {
        identity.putAll(data);
        Log.d("Kochava", "identity " + identity);
    }

    public synchronized void event(String name, String value) {
        events.add(name + ": " + value);
        Log.d("Kochava", name + ": " + value);
    }

    public void deepLinkEvent(String uri) {
        event("deeplink", uri);
    }
}
