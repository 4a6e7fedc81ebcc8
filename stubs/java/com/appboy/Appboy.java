// Stand-in for the Appboy SDK's Appboy client (a marketing/push service no registry serves; see
// README "stubs"). It sends nothing: it keeps the current user and logs what the app reports.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Appboy {
    private static final String TAG = "Appboy";
    private static Appboy instance;

    private final List<String> events = new ArrayList<>();
    private AppboyUser currentUser;

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    /** What the app reported, in order ("openSession Home", "purchase 12 USD 9.5", ...). */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    private synchronized void log(String event) {
        events.add(event);
        Log.d(TAG, event);
    }

    public boolean openSession(Activity activity) {
        log("openSession " + activity.getClass().getSimpleName());
        return true;
    }

    public boolean closeSession(Activity activity) {
        log("closeSession " + activity.getClass().getSimpleName());
        return true;
    }

    public synchronized AppboyUser changeUser(String userId) {
        if (currentUser == null || !currentUser.getUserId().equals(userId)) {
            currentUser = new AppboyUser(userId);
        }
        log("changeUser " + userId);
        return currentUser;
    }

    /** Null until changeUser has named a user. */
    public synchronized AppboyUser getCurrentUser() {
        return currentUser;
    }

    public boolean logPurchase(String productId, String currencyCode, BigDecimal price) {
        log("purchase " + productId + " " + currencyCode + " " + price);
        return true;
    }

    public boolean logPushNotificationOpened(String campaignId) {
        log("pushOpened " + campaignId);
        return true;
    }

    public void requestImmediateDataFlush() {
        log("flush");
    }
}
