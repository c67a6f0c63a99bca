package com.fenroria.mp3dangdutreggaeoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's files directory into a new AudioCacheMap,
 * registers it with AudioCacheService.registerMap under that name and broadcasts LOADED; or
 * FILE_NOT_FOUND, ERROR, or CANCELLED when no name is given. The broadcasts carry FILENAME and
 * MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.fenroria.mp3dangdutreggaeoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        if (filename == null || filename.length() == 0) {
            action = BROADCAST_CANCELLED;
        } else {
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.load(getFileStreamPath(filename));
                // AudioCacheService's receiver finds the loaded map by its filename.
                AudioCacheService.registerMap(filename, map);
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException ex) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
