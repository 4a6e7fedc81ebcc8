/*
 * Adds identifying headers to every outgoing request and appends a feature query parameter to its
 * URL. The constructor computes three values once: the app version name, the device id, and a
 * signed device id. The signed device id is the Base64 of the device id, joined by "--" to the
 * lowercase hex HMAC-SHA1 of that Base64 text, with bytesToHex doing the hex step. intercept
 * reuses these fields on each request and adds the authentication token header only while the
 * account is authenticated.
 */
package com.velralor.android.network;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.velralor.android.data.AccountPersist;
import com.velralor.android.pipboy.util.AndroidUtil;

import java.io.IOException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OURequestInterceptor implements Interceptor {

    /**
     * Lowercase digits indexed by nibble value 0 to 15.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();
    private final String appVersion;
    /**
     * Stays empty if building the signature throws, and the header is then sent with an empty
     * value.
     */
    private String signedDeviceId = "";
    private String deviceId;

    public OURequestInterceptor(Application application) {
        // Kept when the package lookup throws NameNotFoundException, so the User-Agent still gets
        // a suffix.
        String version = "unknown";
        try {
            version = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        appVersion = version;
        deviceId = AndroidUtil.getAndroidID(application);

        try {
            byte[] decodedSignedDeviceIdKey = Base64.decode("SIGNED_DEVICE_ID_KEY_BASE64_PLACEHOLDER", Base64.DEFAULT);
            String signedDeviceIdKey = new String(decodedSignedDeviceIdKey, "UTF-8");
            SecretKeySpec keySpec = new SecretKeySpec(signedDeviceIdKey.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);

            // Base64.DEFAULT ends its output with a line break, which trim removes so neither the
            // signed text nor the header value contains a newline; e.g. "abc" becomes "YWJj".
            String deviceIdAfterEncoding = Base64.encodeToString(deviceId.getBytes("UTF-8"), Base64.DEFAULT).trim();
            byte[] result = mac.doFinal(deviceIdAfterEncoding.getBytes("UTF-8"));
            // HMAC-SHA1 yields 20 bytes, so the value is the Base64 text, "--", then 40 hex
            // characters.
            signedDeviceId = deviceIdAfterEncoding + "--" + bytesToHex(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any existing value of the same name instead of adding a second one.
        Request.Builder sherpaRequestBuilder = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("X-Device-Id", deviceId)
                .header("X-Signed-Device-Id", signedDeviceId)
                .header("X-OrderUp-APIVersion", "1")
                .header("User-Agent", "OrderUp Android " + appVersion);

        // Authentication token;
        if (AccountPersist.getInstance().isAuthenticated()) {
            // Checked on each request, so a sign-in or sign-out applies to the next call without
            // rebuilding the interceptor.
            sherpaRequestBuilder.header("X-Authentication-Token", AccountPersist.getInstance().getAuthToken());
        }

        // addQueryParameter appends even when the name is already present, and HttpUrl
        // percent-encodes the comma and space in the value.
        HttpUrl newUrl = chain.request().url().newBuilder()
                .addQueryParameter("orderup_features", "nested_option_groups_with_defaults, price_range_array")
                .build();

        sherpaRequestBuilder.url(newUrl);
        return chain.proceed(sherpaRequestBuilder.build());
    }

    /**
     * Each byte becomes two characters, high nibble first; masking with 0xFF stops negative bytes
     * sign-extending, so 0x3F gives "3f" and -1 gives "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }



}
