package com.fenroria.mp3dangdutreggaeoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService.registerMap under FILENAME to the file of
 * that name in the app's files directory, and broadcasts SAVED, CANCELLED (no map registered under
 * the name) or ERROR with the FILENAME. It is started with startForegroundService, so it runs in
 * the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start came through startForegroundService, which wants startForeground soon after.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String action;
        if (map == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.save(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The silent notification the cache's writers show while in the foreground, on the
     * "audio_cache" channel that AudioCacheService makes.
     */
    static Notification foregroundNotification(Service service) {
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
