/*
 * Turns a millisecond count into whole minutes and zero-padded seconds, so 125400 gives 2:05.
 */
package quavonix.opera.radio.ws;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss. */
    public static String format(int milliseconds) {
        // Negative input is clamped to zero, giving 0:00.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
