/*
 * Describes the device, app build and user as Gson-serialized fields for outgoing metrics records.
 * Device fields come from Build constants when the object is created. The Context constructor adds
 * the package name, version, install and update times and a user agent, and increments a stored
 * app start counter. The setters then change the consumer id and login flag, the platform or the
 * browser id.
 */
package com.velronor.metrics.bloodhound.data.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.util.Util;

import java.util.Date;

public class User {

    @SerializedName("platform")
    String platform = "mobile-getaways";    // the platform name - should be referring to mobile platform

    @SerializedName("browserId")
    String browserId = Build.SERIAL;

    @SerializedName("consumerId")
    String consumerId = "ANONYMOUS";

    @SerializedName("loggedIn")
    boolean loggedIn;

    @SerializedName("device")
    String device = Build.MANUFACTURER + "; " + Build.BRAND + "; " + Build.MODEL + "; SDK " + Build.VERSION.SDK_INT;

    @SerializedName("osVersion")
    String osVersion = Build.VERSION.RELEASE;

    @SerializedName("os")
    String os = "android";

    @SerializedName("browser")
    String browser;

    @SerializedName("browserVersion")
    String browserVersion;

    @SerializedName("firstInstallTime")
    String firstInstallTime;

    @SerializedName("lastUpdateTime")
    String lastUpdateTime;

    @SerializedName("appStartCount")
    long appStartCount;

    @SerializedName("userAgent")
    String userAgent;

    public User() {
    }

    public User(Context context) {
        final String packageName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            this.browser = packageName;
            // Sends versionCode unless it equals 1, in which case versionName is sent instead;
            // e.g. code 42 gives "42", while code 1 with name "2.3" gives "2.3".
            this.browserVersion = packageInfo.versionCode != 1 ? Integer.toString(packageInfo.versionCode) : packageInfo.versionName;
            this.firstInstallTime = Util.DATEFORMAT_ISO8601.format(new Date(packageInfo.firstInstallTime));
            this.lastUpdateTime = Util.DATEFORMAT_ISO8601.format(new Date(packageInfo.lastUpdateTime));
            // device is already set here, because field initializers run before the constructor
            // body.
            this.userAgent = browser + "/" + browserVersion + "(Android " + Build.VERSION.RELEASE + "; " + device + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, browser, version, times and userAgent stay null, but
            // the start count below is still updated.
            Log.e("User", "User(context)", e);
        }
        final SharedPreferences prefs = context.getSharedPreferences("bloodhound", Context.MODE_PRIVATE);
        // Reads this start's number, defaulting to 1 on first launch, and stores it plus one for
        // the next User(Context); e.g. first run 1, then 2. Each construction counts as one start.
        this.appStartCount = prefs.getLong("appStartCount", 1);
        prefs.edit().putLong("appStartCount", appStartCount + 1).apply();
    }

    public void setUserId(String userId) {
        this.consumerId = userId;
        // loggedIn is true only for a non-null, non-empty id; null or "" marks the user logged out
        // but is still stored as consumerId.
        this.loggedIn = !TextUtils.isEmpty(consumerId);
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setBrowserId(String browserId) {
        this.browserId = browserId;
    }
}
