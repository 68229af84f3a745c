package com.rd.xpkuisdk.Utils;

import java.util.Locale;

/**
 * Times in milliseconds as text for the players, timelines and lists.
 */
public class TimeFormatter {

    /**
     * "mm:ss", e.g. 75500 gives "01:15". Minutes go on past 59 ("75:00" for 4500000).
     */
    public static String format(long ms) {
        return format(ms, false, false);
    }

    /**
     * withHours adds an hours field ("00:01:15"); withFraction adds the tenths of a second
     * ("01:15.5"). A negative time is shown as 0.
     */
    public static String format(long ms, boolean withHours, boolean withFraction) {
        long t = Math.max(0, ms);
        long seconds = t / 1000;
        String text;
        if (withHours) {
            text = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        } else {
            text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        }
        if (withFraction) {
            text += "." + (t % 1000 / 100);
        }
        return text;
    }

    /**
     * A short length in seconds with one decimal, e.g. 2500 gives "2.5s".
     */
    public static String formatDuration(int ms) {
        return String.format(Locale.US, "%.1fs", ms / 1000f);
    }
}
