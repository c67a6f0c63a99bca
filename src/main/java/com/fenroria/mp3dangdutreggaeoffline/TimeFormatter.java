package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Formats a track time given in milliseconds as minutes and seconds, "m:ss".
 */
public class TimeFormatter {

    /**
     * Example: 65000 gives "1:05", 0 gives "0:00". Minutes are not split into hours.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
