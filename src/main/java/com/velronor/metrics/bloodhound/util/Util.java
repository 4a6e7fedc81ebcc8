/*
 * Shared helpers: a Gson deep copy that serializes a value and parses it back into its runtime
 * class, and two shared timestamp formats, one pinned to UTC and one in the default zone with a
 * numeric offset.
 */
package com.velronor.metrics.bloodhound.util;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final Gson GSON;

    static {
        GSON = new Gson();
    }

    public static <T> T cloneThroughJson(T t) {
        String json = GSON.toJson(t);
        // Parses into t's runtime class so subclass fields survive; t must be non-null or getClass
        // throws.
        return (T) GSON.fromJson(json, t.getClass());
    }

    public static final DateFormat DATEFORMAT_UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    public static final DateFormat DATEFORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.ENGLISH);

    static {
        // Only this format gets a fixed zone, so its literal 'Z' suffix matches the UTC time it
        // prints.
        DATEFORMAT_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
