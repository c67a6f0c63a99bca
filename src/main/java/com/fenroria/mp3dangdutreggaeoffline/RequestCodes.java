package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so two PendingIntents made
 * for the same target never match and share extras.
 */
public class RequestCodes {
    /**
     * Starts above the screen's own request codes (the context menu group ids and 50).
     */
    private static int nextCode = 1000;

    public static synchronized int next() {
        return nextCode++;
    }
}
