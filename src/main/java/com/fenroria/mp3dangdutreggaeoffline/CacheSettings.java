package com.fenroria.mp3dangdutreggaeoffline;

/**
 * The audio cache settings of this app. They are the app's build-time settings, fixed when the
 * app was made: caching is enabled, downloaded files are kept in the cache, and queued tracks are
 * not downloaded automatically.
 */
public final class CacheSettings {
    private static final boolean ENABLED = true;
    private static final boolean KEEP_CACHED = true;
    private static final boolean AUTO_DOWNLOAD = false;

    private CacheSettings() {
    }

    /** Whether tracks can be downloaded into the cache at all. */
    public static boolean isEnabled() {
        return ENABLED;
    }

    /** Whether downloaded files are kept; when false every cached entry counts as not downloaded. */
    public static boolean isKeepCached() {
        return KEEP_CACHED;
    }

    /** Whether tracks left QUEUED are queued for download again when a screen syncs its cache. */
    public static boolean isAutoDownload() {
        return AUTO_DOWNLOAD;
    }
}
