/*
 * Static helpers over Android system services: the device id, network state, the soft keyboard, a
 * permission check and a no-connection dialog. Each takes the Context or Activity it needs, and
 * nothing is kept between calls.
 */
package com.velralor.android.pipboy.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtil {

    /**
     * The device's Android ID; it identifies this device to the server. Callers need a value, so
     * a device that has none (a host such as Robolectric) gives its serial instead.
     */
    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : Build.SERIAL;
    }

    public static boolean hasConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no active network, as in airplane mode.
        // isConnected then tells a network that is still connecting from one that is connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        // Hiding needs the window token of the focused view; with nothing focused there is no
        // keyboard to close, so the call is skipped.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            inputMethodManager(activity).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        // The keyboard opens for the view with input focus, so focus is requested first.
        // SHOW_IMPLICIT marks this as an implicit request, which the system may decline.
        view.requestFocus();
        inputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, such as denied, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A titled no-connection dialog; a null listener leaves that button out, so callers can add
     * their own.
     */
    public static AlertDialog.Builder getNoConnectivityDialog(Context context,
                                                              DialogInterface.OnClickListener retry,
                                                              DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("No Connection")
                .setMessage("Lost connection. Please check your network settings.");
        if (retry != null) {
            builder.setPositiveButton("Retry", retry);
        }
        if (cancel != null) {
            builder.setNegativeButton("Cancel", cancel);
        }
        // The builder is returned unshown, so the caller can add buttons before calling show.
        return builder;
    }

    /**
     * Cast of the input-method system service, which both keyboard helpers use.
     */
    private static InputMethodManager inputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
