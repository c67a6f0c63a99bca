package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. The managers keep its name in
 * their preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
