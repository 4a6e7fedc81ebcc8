/*
 * Fans app events out to several analytics and crash-reporting SDKs: Google Analytics, Facebook,
 * Kochava, Appboy, Bugsnag, Crashlytics and the Bloodhound metrics client. init must run first,
 * from the Application, because it creates the static GA tracker and Kochava feature that later
 * methods use without null checks. Activities call the session methods from their lifecycle, and
 * associateUser stamps the customer's identity onto each SDK. The cached order count and market
 * slug are attached as custom dimensions to every GA screen view. All state is static and shared
 * across the process.
 */
package com.velralor.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.bugsnag.android.Bugsnag;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velronor.metrics.Metrics;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.kochava.android.tracker.Feature;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Order;
import com.velralor.android.models.Transaction;
import com.velralor.android.pipboy.rx.EmptySubscriber;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.responses.CheckoutResponse;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import rx.schedulers.Schedulers;

public class AnalyticsUtil {
    /**
     * Appboy custom attribute key that holds the customer's marketing-push opt-in flag.
     */
    public static final String APPBOY_MARKETING_NOTIS = "marketing_push_opt_in";
    /**
     * Both trackers are null until init assigns them.
     */
    private static Feature kochavaTracker;
    private static Tracker tracker;
    /**
     * Cached values sent by sendScreenView as GA custom dimensions 2 and 1. orderCount starts at 0
     * and slug at null until setOrderCount and setSlug run.
     */
    private static long orderCount;
    private static String slug;

    public static void init(Application context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(R.xml.global_tracker);
        tracker.setAppId(context.getString(R.string.ga_trackingId));
        FacebookSdk.sdkInitialize(context);
        // Turns off Kochava debug logging and configures the feature with the app id and USD as
        // its currency.
        Feature.enableDebug(false);
            HashMap<String, Object> datamap = new HashMap<String, Object>();
            datamap.put("kochava_app_id", context.getString(R.string.kochava_appid));
            datamap.put("currency", "USD");
            kochavaTracker = new Feature(context, datamap);
        
     // Derives a per-device UUID that stays the same across launches. The Android ID's hash fills
     // the high half. The serial's hash fills the low half, or, with no serial, the hash of
     // "NoSerial" XORed with the Android ID hash. Each hash is widened by shifting it into the
     // upper 32 bits and ORing in a multiple of itself. For example, a hash of 1 gives (1<<32)|31
     // = 0x000000010000001F for the high half, or (1<<32)|17 for the low half.
     long mostSig = AndroidUtil.getAndroidID(context).hashCode();
        long serial;
        if (TextUtils.isEmpty(Build.SERIAL)) {
            serial = "NoSerial".hashCode() ^ mostSig;
        } else {
            serial = Build.SERIAL.hashCode();
        }
        mostSig = (mostSig << 32) | (mostSig * 31L);
        serial = (serial << 32) | (serial * 17L);
        UUID uuid = new UUID(mostSig, serial);
        Metrics.initMetrics(context);
        
        // The derived UUID becomes Bloodhound's browser id, so the device reports the same id as
        // long as its Android ID and serial stay unchanged.
        Bloodhound.updateBrowserId(uuid.toString());
        Bloodhound.enableCrashMetrics();
        Bloodhound.enableGCMetrics();
        Bloodhound.enableLeakMetrics(context);
        Bloodhound.setEventNamePrefix(null);
        Bloodhound.updatePlatform("orderup-android");
        Bloodhound.updateCurrentChannel("orderup-android");

    }

    /**
     * Returns null if init has not run yet.
     */
    public static synchronized Tracker getTracker() {
        return tracker;
    }

    public static void startSession(BaseActivity activity) {
        // The screen name is the class's simple name with every "Activity" removed, so
        // HomeActivity becomes "Home". Bloodhound tracking init is skipped for Home, while the
        // Appboy session and the Crashlytics "activity" key are set for every screen.
        String screenName = activity.getClass().getSimpleName().replace("Activity", "");
        boolean homeScreenSession = screenName.equals("Home");
        if (!homeScreenSession) {
            Bloodhound.createTrackingInit(activity);
        }
        Appboy.getInstance(activity).openSession(activity);
        Crashlytics.setString("activity", activity.getClass().getSimpleName());

    }

    /**
     * Pairs with pauseSession for Facebook app activation. Uses the same screen-name rule as
     * startSession.
     */
    public static void resumeSession(BaseActivity activity) {
        //Facebook
        AppEventsLogger.activateApp(activity);

        // check if not Home activity
        String screenName = activity.getClass().getSimpleName().replace("Activity", "");
        boolean homeScreenSession = screenName.equals("Home");
        if (!homeScreenSession) {
            // only send screen views for non-Home Screen activities
            sendScreenView(screenName);
        }
    }
    
    public static void pauseSession(Activity activity) {
        //Facebook
        AppEventsLogger.deactivateApp(activity);
    }

    /**
     * Closes the Appboy session that startSession opened, so the two should be called as a pair
     * from the same activity.
     */
    public static void endSession(Activity activity) {
        Appboy.getInstance(activity).closeSession(activity);
    }

    /**
     * If no customer is stored, the overload below skips all identity steps but still captures the
     * advertising id.
     */
    public static void associateUser(Context context) {
        Customer customer = AccountPersist.getInstance().getCustomer();
        associateUser(context, customer);
    }

    public static void associateUser(Context context, Customer customer) {
        if (customer != null) {
            AppboyUser user = Appboy.getInstance(context).changeUser(Long.toString(customer.id));

            // Passes null for name and email instead of the customer's values, so Appboy receives
            // only the id and the custom attributes.
            user.setFirstName(null);
            user.setLastName(null);
            user.setEmail(null);

            // Parses the date as ISO-8601 date-time and reduces it to a year-month-day string. A
            // string not in that form makes parseDateTime throw IllegalArgumentException, which
            // leaves this method.
            if (customer.createdAt != null) {
                user.setCustomUserAttribute("sign_up_date", ISODateTimeFormat.dateTime().withLocale(Locale.US).parseDateTime(customer.createdAt).toString("YYYY-MM-dd"));
            }

            if (customer.lastOrderCreatedAt != null) {
                user.setCustomUserAttribute("last_order_date", ISODateTimeFormat.dateTime().withLocale(Locale.US).parseDateTime(customer.lastOrderCreatedAt).toString("YYYY-MM-dd"));
            }

            user.setCustomUserAttribute("total_order_count", customer.orderCount);
            user.setCustomUserAttribute(APPBOY_MARKETING_NOTIS, AccountPersist.getInstance().isOptedInToMarketingPush());
            // Bugsnag gets the device's Android ID as the user, while Crashlytics, Kochava and
            // Bloodhound get the customer id.
            Bugsnag.setUser(AndroidUtil.getAndroidID(context), null, null);
            Crashlytics.setUserIdentifier(Long.toString(customer.id));
            Crashlytics.setUserEmail(null);
            Map<String, String> data = new HashMap<>();
            data.put("customerId", String.valueOf(customer.id));
            kochavaTracker.linkIdentity(data);
            Bloodhound.updateUser(Long.toString(customer.id));   
            // Caches the count for GA custom dimension 2 in sendScreenView.
            setOrderCount(customer.orderCount);
        }
            // Sits outside the null check, so the advertising id is captured even when there is no
            // customer. The lookup runs on a new thread because AdIdUtil blocks, and the capture
            // result goes to EmptySubscriber.
            AdIdUtil.getAdId(context).subscribeOn(Schedulers.newThread())
                    .flatMap(id -> AuthDM.getInstance().captureAdvertisingId(id))
                    .subscribe(EmptySubscriber.emptySubscriber());        
    }

    /**
     * Reports one purchase to four sinks: Appboy (subtotal in USD), a GA ecommerce transaction
     * with one item hit per line item, a Bloodhound purchase event, and a Kochava "Order" event.
     * The GA and Bloodhound blocks each catch their own exceptions, so a failure in one does not
     * stop the steps after it.
     */
    public static void logOrder(Context context, double subtotal, CheckoutResponse checkoutResponse) {
        long orderId = checkoutResponse.order.id;
        Transaction transaction = checkoutResponse.transaction;
        Order order = checkoutResponse.order;

        Appboy.getInstance(context).logPurchase(Long.toString(orderId), "USD", BigDecimal.valueOf(subtotal));
        try {
            tracker.send(new HitBuilders.TransactionBuilder()
                            .setTransactionId(transaction.id)
                            .setAffiliation(transaction.affiliation)
                            .setRevenue(transaction.revenue)
                            .setTax(transaction.tax)
                            .setShipping(transaction.shipping)
                            .build()
            );

                for (Transaction.Item item : transaction.items) {
                    tracker.send(new HitBuilders.ItemBuilder()
                                    .setTransactionId(transaction.id)
                                    .setName(item.name)
                                    .setSku(item.sku)
                                    .setCategory(item.category)
                                    .setPrice(item.price)
                                    .setQuantity(item.quantity)
                                    .build()
                    );
                }
        } catch (Exception exception) {
            ErrorUtil.notify("Ecommerce Exception", exception);
        }
        try {
            // Converts revenue in dollars to whole cents, dropping any fraction, so revenue 12.5
            // gives 1250. The value is sent as a string together with the item count.
            int total = (int) (transaction.revenue * 100);
            Bloodhound.createPurchaseEvent(null, Long.toString(orderId), null, null, transaction.items.size(), Integer.toString(total), "http://foodapp.example/orders/"+orderId);
        } catch (Exception exception) {
            ErrorUtil.directNotify(exception);
        }
        // A JSONException is swallowed, so Kochava still receives whatever keys were added before
        // the failure.
        JSONObject valuePayload = new JSONObject();
        try {
            valuePayload.put("order_id", orderId);
            valuePayload.put("total", order.total);
            valuePayload.put("item_count", order.items.size());
        } catch (JSONException e) {
            // Do Nothing
        }
        kochavaTracker.event("Order", valuePayload.toString());
    }
    public static void trackDeepLink(String deepLink) {
        kochavaTracker.deepLinkEvent(deepLink);
    }
    public static void signIn(Context context, Customer customer) {
    }

    public static void userSignUp(Context context, Customer customer) {
            // Kochava's "AccountCreate" event carries only the customer id, as a string.
            kochavaTracker.event("AccountCreate", String.valueOf(customer.id));
    }

    public static void logout(Context context) {
    }

    public static long getOrderCount() {
        return orderCount;
    }

    public static void setOrderCount(long orderCount) {
        AnalyticsUtil.orderCount = orderCount;
    }

    public static String getSlug() {
        return slug;
    }

    /**
     * Stores the slug for GA dimension 1 and pushes it to Bloodhound's location (country fixed to
     * "US"), Crashlytics, Bugsnag's "OU Info" tab, and the current Appboy user's home city and
     * "market" attribute. The Appboy step is skipped when there is no current user.
     */
    public static void setSlug(Context context, String slug) {
        AnalyticsUtil.slug = slug;
        Bloodhound.updateLocation("US", slug);
        Crashlytics.setString("Market", slug);
        Bugsnag.addToTab("OU Info", "Market", slug);
        AppboyUser user = Appboy.getInstance(context).getCurrentUser();
        if(user != null) {
            user.setHomeCity(slug);
            user.setCustomUserAttribute("market",slug);
        }
    }

    /**
     * Requires init. The screen name is set on the shared tracker, so later hits carry it as well.
     * Dimension 2 is always sent (0 before any setOrderCount), and dimension 1 only once a slug is
     * set.
     */
    public static void sendScreenView(String screenName) {
        // Set GA screen name
        tracker.setScreenName(screenName);

        // Send custom dimensions to GA
        HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();
        hitBuilder.setCustomDimension(2, String.valueOf(AnalyticsUtil.getOrderCount()));
        if (AnalyticsUtil.getSlug() != null) {
            hitBuilder.setCustomDimension(1, AnalyticsUtil.getSlug());
            Log.d("GAV4", "Slug: " + AnalyticsUtil.getSlug());
        }

        // Send screen-view
        Log.d("GAV4", "Screen view: " + screenName);
        Log.d("GAV4", "Order count: " + String.valueOf(AnalyticsUtil.getOrderCount()));
        tracker.send(hitBuilder.build());
    }
}
