package com.pellalia.petzl.tools;

import java.util.Locale;

/**
 * Formats a duration in minutes for display, e.g. 750 gives "12h30".
 */
public class HoursUtils {

    /**
     * A value of 0 or less gives "0h00".
     */
    public static String getHours(int minutes) {
        if (minutes < 0) {
            minutes = 0;
        }
        // Minutes are padded to two digits: 65 gives "1h05", and 59 gives "0h59".
        return String.format(Locale.US, "%dh%02d", minutes / 60, minutes % 60);
    }
}
