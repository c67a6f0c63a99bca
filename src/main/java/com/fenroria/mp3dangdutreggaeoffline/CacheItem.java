package com.fenroria.mp3dangdutreggaeoffline;

/**
 * One entry of an AudioCacheMap: what the cache knows about one track uri.
 */
public class CacheItem {
    /**
     * Where a track stands: its download (QUEUED to DOWNLOADED, CANCELLED, ERROR), READY when it
     * can be played or downloaded again, and the play states the screens mark on it.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Name of the track's file in the cache directory, "" when it has none. */
    public String filename = "";
    public int size;
    /** True when the file was downloaded completely and is kept in the cache. */
    public boolean permanent;

    /** An item for a uri the cache does not track: no file, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
