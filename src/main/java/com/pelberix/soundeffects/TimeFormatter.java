package com.pelberix.soundeffects;

/**
 * Formats a playback time in milliseconds as minutes and seconds, "m:ss".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** 65000 gives "1:05"; a negative time counts as 0. */
    public static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        final int rest = seconds % 60;
        return (seconds / 60) + ":" + (rest < 10 ? "0" : "") + rest;
    }
}
