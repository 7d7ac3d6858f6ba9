package com.ixrovo.myapp;

import java.util.Locale;

/**
 * Time labels of the player: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        // Negative input counts as 0. For example, 65000 gives "1:05" and 3725000 gives "1:02:05".
        // Locale.US keeps ASCII digits.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
