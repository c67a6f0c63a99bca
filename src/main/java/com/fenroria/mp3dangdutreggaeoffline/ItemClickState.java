package com.fenroria.mp3dangdutreggaeoffline;

/**
 * What the dashboard's taps have left: a tile sets it on a tap, the dashboard resets it once the
 * tap has started a screen.
 */
public final class ItemClickState {

    /**
     * A tap has been handed to the dashboard and not yet reset.
     */
    public static boolean clickHandled;

    /**
     * Taps since the last reset.
     */
    public static int clickCount;

    private ItemClickState() {
    }
}
