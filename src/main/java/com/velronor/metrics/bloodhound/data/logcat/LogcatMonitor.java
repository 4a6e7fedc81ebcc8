package com.velronor.metrics.bloodhound.data.logcat;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Follows the app's log on its own thread and counts the garbage collections the runtime reports
 * there: Dalvik's "GC_CONCURRENT freed ..." and ART's "... concurrent copying GC freed ...".
 * Enabled while it is reading.
 */
public class LogcatMonitor implements Runnable {

    private static final Pattern GC_LINE = Pattern.compile("GC(_[A-Z_]+)? freed");

    private static volatile long gcCount;
    private static volatile boolean enabled;

    @Override
    public void run() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "brief"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            enabled = true;
            for (String line; (line = reader.readLine()) != null; ) {
                if (GC_LINE.matcher(line).find()) {
                    gcCount++;
                }
            }
        } catch (IOException e) {
            Log.w("LogcatMonitor", "logcat not readable, GC metrics off", e);
        } finally {
            enabled = false;
        }
    }

    public static long getGcCount() {
        return gcCount;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
