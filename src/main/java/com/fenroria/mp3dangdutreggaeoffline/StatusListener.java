package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Told by an AudioCacheMap each time the state of one of its tracks is set.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
}
