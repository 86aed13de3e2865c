/*
 * Negative times show as 0:00, and minutes never roll into hours: 3725000 ms gives 62:05.
 */
package com.velsafen.ro9ya_char3iya;

/**
 * Formats a time in milliseconds as m:ss, e.g. 75000 as 1:15.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
