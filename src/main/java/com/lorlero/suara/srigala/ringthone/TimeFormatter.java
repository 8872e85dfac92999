package com.lorlero.suara.srigala.ringthone;

import java.util.Locale;

public class TimeFormatter {

    /** Formats a time in milliseconds as m:ss. */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
