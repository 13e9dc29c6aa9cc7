/*
 * Turns a millisecond position into minutes and seconds by truncating to whole seconds, so 125999
 * gives "2:05".
 */
package com.miritix.titi;

import java.util.Locale;

/** Formats a player position. */
public class TimeFormatter {

    /** millis as "m:ss" (minutes unbounded); a negative value gives "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
