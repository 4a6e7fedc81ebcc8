// Stand-in for Google Play services' analytics Tracker (see GoogleAnalytics): it sends nothing,
// it keeps and logs each hit with the app id and screen name current when it was sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String appId;
    private String screenName;

    Tracker() {
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(hits);
    }

    public synchronized void setAppId(String appId) {
        this.appId = appId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("appId", appId);
        hit.put("screenName", screenName);
        hits.add(hit);
        Log.d("GoogleAnalytics", hit.toString());
    }
}
