package com.belsatec.imusic.mp3.player.storage;

import java.util.Locale;

/**
 * Duration labels: m:ss below an hour, h:mm:ss from an hour on.
 */
public class TimeFormatter {

    public static String formatMillis(long millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }
}
