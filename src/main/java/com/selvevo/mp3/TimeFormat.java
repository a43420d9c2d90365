package com.selvevo.mp3;

import java.util.Locale;

/**
 * Formats player times.
 */
public class TimeFormat {
    /** Milliseconds as "m:ss", e.g. 75000 gives "1:15". */
    public static String format(int millis) {
        // Milliseconds are truncated and minutes never roll into hours: 3725000 gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
