package com.fenroria.mp3dangdutreggaeoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Writes a finished download into a cache file that is not AudioCacheService's current one:
 * SET_DOWNLOADED marks KEY (a track uri) downloaded to PATH in the map registered under
 * AUDIO_CACHE_FILENAME (or else the map in that file) and saves it to that file. It broadcasts
 * SAVED, ERROR, or CANCELLED when a name is missing, with the request's extras. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fenroria.mp3dangdutreggaeoffline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.fenroria.mp3dangdutreggaeoffline.extra.KEY";
    public static final String EXTRA_PATH = "com.fenroria.mp3dangdutreggaeoffline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        if (! ACTION_SET_DOWNLOADED.equals(intent.getAction()) || TextUtils.isEmpty(filename) || TextUtils.isEmpty(key)
                || TextUtils.isEmpty(path)) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
                action = BROADCAST_SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
