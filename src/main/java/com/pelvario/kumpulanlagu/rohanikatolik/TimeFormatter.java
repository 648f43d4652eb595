/*
 * Shows a millisecond count as minutes and zero-padded seconds, dropping partial seconds: 125999
 * gives "2:05" and 3600000 gives "60:00"; Locale.US keeps ASCII digits.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import java.util.Locale;

/**
 * Formats playback times for the time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param ms a time in milliseconds; negative values count as 0
     * @return the time as "m:ss", minutes not limited to 59
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
