package com.velronor.metrics.bloodhound.data.logcat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's own log (an app sees only its own lines without READ_LOGS) through the logcat
 * command. Where there is no logcat, it gives what it could read, possibly nothing.
 */
public class LogcatReader {

    /** The last max lines, oldest first; logcat exits once it has printed them. */
    public List<String> readLines(int max) {
        List<String> lines = new ArrayList<>();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", Integer.toString(max)});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // no logcat here: the crash goes out without it
        }
        return lines;
    }
}
