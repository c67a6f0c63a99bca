package com.fenroria.mp3dangdutreggaeoffline;

/**
 * How AudioService plays the tracks. Its ordinal travels as the PLAYER_TYPE int extra (0 is STREAM).
 */
public enum PlayerType {
    STREAM
}
