/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package com.dalrinor.ringtonemotorola;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormatter {

    /**
     * @param millis a time in milliseconds
     * @return minutes and seconds as "m:ss", e.g. 75000 gives "1:15"
     */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds: 1999 gives 1 second, so "0:01".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
