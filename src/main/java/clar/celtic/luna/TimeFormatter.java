/*
 * Turns milliseconds into minutes and zero-padded seconds; minutes grow past 59 instead of
 * wrapping into hours.
 */
package clar.celtic.luna;

/**
 * Formats a position or duration in milliseconds as m:ss, e.g. 65000 as "1:05" and 3723000 as
 * "62:03". Negative values read "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Integer division drops the rest, so 1999 gives "0:01".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
