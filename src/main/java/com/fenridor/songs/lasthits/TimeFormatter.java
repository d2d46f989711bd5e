/*
 * Formats a duration or position given in milliseconds as a clock-style string.
 */
package com.fenridor.songs.lasthits;

import java.util.Locale;

public class TimeFormatter {
    /**
     * 75000 gives "1:15"; from one hour on the hours come first, 3675000 gives "1:01:15".
     */
    static String format(int millis) {
        // Integer division truncates, so 75999 ms is still 75 s and shows as "1:15".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Wraps at 60 because whole hours are shown separately.
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
