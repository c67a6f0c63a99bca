/*
 * Tracks audio files cached from URIs in an AudioCacheMap and drives the worker services that
 * download files and save, load and update cache files, reacting to their local broadcasts. A
 * download starts in startDownload, goes to FileDownloader, and comes back through
 * FileDownloaderReceiver, which updates the map, the progress notification, the pending set and
 * the active count; AudioCacheUpdaterReceiver settles downloads that were handed to
 * AudioCacheUpdater. The map in use is cacheMap, named by currentFilename, and the static
 * cacheMaps registry holds maps by file name so they can be found again. Every status change
 * stamps modifiedTime, and the pending save runs once the active downloads drop to zero or the
 * service is destroyed. onCreate must run before any command, because it sets broadcastManager and
 * registers the four receivers.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the action intents in onStartCommand, and as a bound
 * one, through the LocalBinder returned by onBind, whose callers use the public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheHelper
    {
    /**
     * Static and shared by every instance, keyed by cache file name and created lazily by
     * registerMap. startSaver registers the map under the name it sends to AudioCacheSaver, and
     * the public static findMap gives other classes access to it.
     */
    private static Map<String, AudioCacheMap>   cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to. It is empty until setCacheFilename runs.
     * SAVE_CACHE and LOAD_CACHE use it when they carry no file name, and it goes on every
     * downloader intent, so the receiver can tell whether a result belongs to this cache.
     */
    private String                      currentFilename = "";
    /**
     * A file to load after the running save ends. The SAVED, CANCELLED and ERROR saver handlers
     * load it and clear it. loadFile and the LOADED handler clear it when that name is loaded
     * directly.
     */
    private String                      pendingFilename = "";
    /**
     * Name of the save now running, or empty. startSaver refuses a second save for the same name.
     * The saver receiver clears it when a matching SAVED, CANCELLED or ERROR arrives.
     */
    private String                      savingFilename;
    /**
     * Name of the plain load now running, or empty. loadFile uses it to skip a duplicate request,
     * and the loader receiver only reports a cancel or error for this name. Merge loads never set
     * it.
     */
    private String                      loadingFilename;
    /**
     * Created lazily as an ArraySet and set back to null whenever it empties, so null means
     * nothing is pending.
     */
    private Set<String>                 pendingDownloads; // downloads started and not yet finished
    /**
     * Incremented once in startDownload for each download it starts, and decremented when a
     * download ends. When it reaches zero or less it is clamped to 0, the cache is saved if
     * modified and the service leaves the foreground.
     */
    private int                         activeDownloads;
    /**
     * isModified compares these two values. savedTime takes the time the save was started when
     * its SAVED broadcast arrives, so a change made while the save runs still counts as modified.
     */
    private long                        modifiedTime;
    private long                        savedTime;
    /**
     * Set by startSaver and copied into savedTime by the SAVED handler. For example, modified at
     * 1000, save started at 1200, another change at 1300: savedTime becomes 1200, and 1300 > 1200
     * keeps isModified true.
     */
    private long                        saveStartedTime;

    /**
     * When non-null, statusListener forwards every status change to it after sending the local
     * broadcast.
     */
    private StatusListener              externalListener;

    /**
     * Used both to receive the worker services' broadcasts and to send the AudioCache broadcasts.
     * Delivery stays inside this app process.
     */
    android.support.v4.content.LocalBroadcastManager   broadcastManager;

    /**
     * The four receivers are created and registered in onCreate. onDestroy unregisters them and
     * sets them to null.
     */
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;
    private FileDownloaderReceiver      downloaderReceiver;

    private NotificationManager         notificationManager;
    /**
     * Built once and reused, so each progress update changes the same builder and keeps the
     * channel and flags set in createNotificationBuilder.
     */
    private NotificationCompat.Builder  notificationBuilder;


    /**
     * Receives delete results from the map. A success becomes a DELETED broadcast, and a failure
     * becomes an ERROR broadcast carrying the URI and a message that names the path. It is
     * attached again to every map taken from the registry.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
        {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean success)
            {
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        };

    /**
     * The map in use. The field initializer creates it, onCreate replaces it when it is null or
     * EMPTY_MAP, and onDestroy sets it to null, which is why the public accessors check for null
     * first.
     */
    AudioCacheMap                       cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the current map, so every state change reaches this service.
     */
    private StatusListener statusListener = new StatusListener()
        {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState)
            {
            // Stamping the time here makes isModified true until a save that began after this
            // moment completes, so the next saveIfModified writes the change.
            modifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum name, so receivers must compare it against
            // CacheItem.CacheState names.
            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.STATUS", cacheState.name());
            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, cacheState);
            }
        };

    @Override
    public void onCreate()
        {
        super.onCreate();

        // Must be set before anything else in the service sends or registers a broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id in createNotificationBuilder, or the download notification has no channel on
        // those versions. The channel uses low importance, stays hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            }

        // The map from the field initializer has no status listener, so the listener is attached
        // here either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once, and only for the actions its handler tests,
        // with the default category the senders add.
        if (downloaderReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }

        if (saverReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
                {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save running, so the first startSaver is not refused.
                savingFilename = "";
                }
            }

        if (loaderReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
                {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load running, so the first loadFile is not refused.
                loadingFilename = "";
                }
            }

        if (updaterReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond having the service
     * started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        String action = intent.getAction();

        if (action.equals("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.START"))
            {
            // ignore
            }
        else if (action.equals("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.SAVE_CACHE"))
            {
            String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
            // With no FILENAME extra the current cache is used. If currentFilename is also empty,
            // filename stays null or empty and startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;

            // With ONLY_IF_CHANGED true, the save runs only while modifiedTime is newer than
            // savedTime. Without the flag it always runs, unless the same name is already being
            // saved.
            if (!intent.getBooleanExtra("com.fenroria.mp3dangdutreggaeoffline.extra.ONLY_IF_CHANGED", false) || isModified())
                saveFile(filename);
            }
        else if (action.equals("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.LOAD_CACHE"))
            {
            String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
            // Falls back the same way as SAVE_CACHE, and loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            loadFile(filename);
            }
        else if (action.equals("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.SET_ITEM"))
            {
            // ignore
            }
        else if (action.equals("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.DOWNLOAD"))
            {
            String fromUri  = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenroria.mp3dangdutreggaeoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY", false);
            // Passed on to the downloader and sent back on completion, where it is fired when
            // AUTOPLAY is true.
            PendingIntent postPlay      = intent.getParcelableExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, postPlay);
            }
        else if (action.equals("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.DELETE"))
            {
            String fromUri  = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI");
            deleteCachedFile(fromUri);
            }

        return START_NOT_STICKY; // don't need to be restarted if killed
        }

    /**
     * Saves the current map under currentFilename only when a status change has come after the
     * last completed save.
     */
    private void saveIfModified()
        {
        if (isModified())
            {
            startSaver(currentFilename, cacheMap);
            }
        }

    /**
     * Runs whether or not the map has changed. startSaver still enforces its own guards.
     */
    private void saveFile(String filename)
        {
        startSaver(filename, cacheMap);
        }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered under the name first, so it can be found by that name once the saver starts. On
     * API 26 and later, ContextCompat.startForegroundService starts the saver as a foreground
     * service.
     */
    private void startSaver(String filename, AudioCacheMap map)
        {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
            {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the saver starts, so changes made during the save stay newer than the
            // savedTime it will set.
            saveStartedTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }

    /**
     * Starts a plain load with no MERGE_AND_DELETE flag. Its LOADED broadcast is applied only if
     * the name still equals currentFilename at that point.
     */
    final void loadFile(String filename)
        {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
            {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // The pending name is being loaded now, so it is cleared and the saver receiver will
            // not load it a second time.
            if (filename.equals(pendingFilename))
                pendingFilename = "";
            }
        }

    /**
     * A null map removes the entry for that name, and a null or empty name is ignored.
     * ConcurrentHashMap rejects null keys and values, so both cases are handled before put or
     * remove.
     */
    public static void registerMap(String filename, AudioCacheMap map)
        {
        if (filename != null && filename.length() > 0)
            {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
                {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
                }
            }
        }

    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when that name
     * has no map.
     */
    public static AudioCacheMap findMap(String filename)
        {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            result = cacheMaps.get(filename);
        return result;
        }

    /**
     * Requests a load that merges another cache file into the current one and then deletes it.
     * Names flagged in SharedPreferences by markNotFound are skipped, so a file known to be
     * missing is not requested again, and so is the current file. It does not set loadingFilename,
     * so it neither blocks nor is blocked by loadFile.
     */
    public final void loadAndMerge(String filename)
        {
        if (filename.length() > 0)
            {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean("notfound_" + filename, false);

            if (!notFound && !filename.equals(currentFilename))
                {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME", filename);
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
                }
            }
        }

    /**
     * Makes the map registered under filename the current one. When none is registered, a fresh
     * map is registered under the name and a load is started. Its LOADED broadcast calls this
     * method again, and that second call finds the registered map.
     */
    private void selectCache(String filename, boolean mergeExisting)
        {
        AudioCacheMap map = findMap(filename);
        if (map == null)
            {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
            }
        else
            {
            // A map from the registry may still have listeners pointing at another service
            // instance, so both are attached to this one again.
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            // Copies the entries of the map being replaced into the target. This is skipped when
            // both are the same object.
            if (mergeExisting && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
            }

        // Set before returning, so when the loader's LOADED broadcast for this name arrives it
        // matches currentFilename.
        currentFilename = filename;
        }

    /**
     * Switches to another cache file. The same name does nothing. The first name chosen, while
     * currentFilename is empty, merges the entries already tracked into that file's map. Otherwise
     * the old map is registered and saved under the old name first, then the new file is selected
     * without merging. An empty name is ignored.
     */
    public final void setCacheFilename(String filename)
        {
        if (filename.length() > 0)
            {
            if (cacheMap != null)
                {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0)
                    {
                    selectCache(filename, true);
                    return;
                    }
                // Registering before the save lets the saver find the old map by name even after
                // cacheMap moves on to the new file.
                registerMap(currentFilename, cacheMap);
                saveFile(currentFilename); // save current first
                }
            selectCache(filename, false);
            }
        }

    /**
     * Compares the time of the last status change with the start time of the last completed save.
     * Both start at 0, so nothing counts as modified until a status changes.
     */
    private boolean isModified() { return (modifiedTime > savedTime); }

    private void addPending(String fromUri)
        {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
        }

    /**
     * Returns false for a null URI and when nothing is pending.
     */
    final boolean isPending(String fromUri)
        {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
        }

    /**
     * Uses the cached copy if there is one, and gives no autoplay intent.
     */
    public final boolean queueDownload(String fromUri)
        {
        return startDownload(fromUri, false, false, null);
        }

    /**
     * Creates the shared builder on first use, on the "audio_cache" channel created in onCreate.
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again, and setOngoing
     * keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder createNotificationBuilder()
        {
        if (notificationBuilder == null)
            {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            }
        return notificationBuilder;
        }

    /**
     * Returns true if the URI is already pending, if it is cached and its file exists, or if a
     * download was started. Returns false when there is no map, the URI is empty or caching is
     * disabled. The service goes to the foreground only when a download is started.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent postPlay)
        {
        // Checked before the caching setting, so a URI already pending reports success even if
        // caching has since been disabled.
        if (isPending(fromUri))
            return true; // already pending, return success

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
            {
            // With overwrite false, an entry marked cached whose file still exists is reported as
            // ALREADY_IN_CACHE without a download or the foreground. If the file is gone, control
            // falls through and it is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri))
                {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists())
                    {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true; // already downloaded, return success
                    }
                }

            // A new download starts only when caching is enabled. Otherwise the method falls
            // through and returns false.
            if (CacheSettings.isEnabled())
                {
                Notification notification = createNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground. Each matching DOWNLOADED, CANCELLED or ERROR
                // handler later takes one off this count.
                activeDownloads++;
                // Uses the same notification id that the PROGRESS handler passes to notify, so
                // progress updates replace this foreground notification instead of adding another.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created before a path is picked in it. The path is stored
                // in the map and then read back for the intent.
                new File(cacheMap.directory()).mkdirs();
                String toPath = cacheMap.newPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY", autoplay);

                // The current cache name and a timestamp go with the request. The name comes back
                // on every downloader broadcast, and FileDownloaderReceiver compares it with
                // currentFilename.
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TIMESTAMP", System.currentTimeMillis());

                if (postPlay != null)
                    intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY_INTENT", postPlay);
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached shortcut above is taken.
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Names text/html as an unacceptable response type for this audio download.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.fenroria.mp3dangdutreggaeoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Marked pending after the request is sent. The DOWNLOADING handler adds it again,
                // which the set absorbs.
                addPending(fromUri);
                return true;
                }
            }
        return false;
        }

    /**
     * Sends a cancel only while the item is QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast then updates the state and releases the pending entry and count.
     */
    public final void cancelDownload(String fromUri)
        {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
            {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                Intent intent = new Intent("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
                }
            }
        }

    /**
     * Returns false when there is no map, the URI is empty, caching is disabled or the item is not
     * cached, and true in every other case, even with an empty path. The delete itself runs
     * through FileDeleteTask, and the callback reports the result.
     */
    public final boolean deleteCachedFile(String fromUri)
        {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isEnabled() && cacheMap.isCached(fromUri))
            {
            String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0)
                {
                if (new File(path).exists())
                    {
                    new FileDeleteTask(new FileDeleteTask.Callback()
                        {
                        @Override
                        public void onResult(boolean success)
                            {
                            if (success)
                                {
                                // On success the entry goes back to not downloaded and READY, so a
                                // later startDownload fetches it again.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                                }
                            else
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    }
                else
                    {
                    // cache indicates downloaded file, but no file on disk — just
                    // update cache state without generating a file-not-found error
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
            return true; // item handled, continue without error
            }
        return false;
        }


    /**
     * With no map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String fromUri)
        {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
        }

    public final boolean isTracked(String fromUri)
        {
        return cacheMap != null && cacheMap.isTracked(fromUri);
        }

    public final boolean isCached(String fromUri)
        {
        return cacheMap != null && cacheMap.isCached(fromUri);
        }

    public final void setDownloaded(String fromUri, boolean cached)
        {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, cached);
        }

    public final void setSize(String fromUri, int size)
        {
        if (cacheMap != null)
            cacheMap.setSize(fromUri, size);
        }

    public final void setStatus(String fromUri, CacheItem.CacheState status)
        {
        if (cacheMap != null)
            cacheMap.setState(fromUri, status);
        }

    /**
     * With no map, returns an empty string instead of null.
     */
    public final String getPath(String fromUri)
        {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
        }

    /**
     * The receivers are unregistered first, so no worker result reaches a service that is shutting
     * down.
     */
    @Override
    public void onDestroy()
        {
        if (downloaderReceiver != null)
            {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
            }

        if (saverReceiver != null)
            {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save guard here lets the saveIfModified below start even while an
            // earlier save is still running.
            savingFilename = "";
            }

        if (loaderReceiver != null)
            {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
            }

        if (updaterReceiver != null)
            {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
            }

        // Must run while cacheMap is still set, because startSaver skips a null map.
        saveIfModified();
        if (cacheMap != null)
            {
            // The map may still be held in the static registry, so its listeners are cleared to
            // stop it from calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
            }
        cacheMap = null;

        super.onDestroy();
        }

    @Override
    public void onTaskRemoved(Intent rootIntent)
        {
        super.onTaskRemoved(rootIntent);
        }

    @Override
    public void onLowMemory()
        {
        super.onLowMemory();
        }

    //

    public class FileDownloaderReceiver extends BroadcastReceiver
        {
        /**
         * A result counts as current when its AUDIO_CACHE_FILENAME equals currentFilename. Results
         * for other cache files are applied to this map only when the URI is tracked in it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = filename != null && filename.equals(currentFilename);

            if ("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
                {
                String fromUri = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    {
                    // Results from another cache file whose URI this map does not track are
                    // dropped.
                    if (!currentFile && !cacheMap.isTracked(fromUri))
                        return; // not tracked after all?

                    String toPath = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH");
                    // Also marks the URI pending again, so the end-of-download handlers release it
                    // even for a download this instance did not start.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }

            // Has two independent parts. The first updates this map when the result is current or
            // the URI is tracked. The second forwards every non-current result to
            // AudioCacheUpdater so the cache file named in the broadcast is updated. Both run for
            // a tracked URI from another file.
            if ("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
                {
                String fromUri = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    {
                    if (currentFile || cacheMap.isTracked(fromUri))
                        {
                        String toPath = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Fires the autoplay PendingIntent from the downloader result. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY", false))
                            {
                            PendingIntent postPlay = intent.getParcelableExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY_INTENT");
                            if (postPlay != null)
                                {
                                try
                                {
                                    postPlay.send();
                                }
                                catch (PendingIntent.CanceledException ignored) { }
                                }
                            }

                        // only downloads of the current cache or still pending ones count as active
                        boolean countsAsActive = currentFile || isPending(fromUri);
                        // countsAsActive was read before this removal, because removing the URI
                        // makes isPending false.
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            }
                        broadcastDownloaded(fromUri, toPath);
                        if (countsAsActive)
                            {
                            // For example, two downloads give 2. The first DOWNLOADED takes it to
                            // 1 and the service stays in the foreground. The second takes it to 0,
                            // which saves the cache if modified and removes the notification with
                            // stopForeground(true).
                            activeDownloads--;
                            if (activeDownloads <= 0)
                                {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                                }
                            }
                        }

                    // The updater is only asked when the file name, URI and path are all present.
                    if (!currentFile)
                        {
                        String toPath = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() &&
                            fromUri  != null && !fromUri.isEmpty() &&
                            toPath   != null && !toPath.isEmpty())
                            {
                            Intent setIntent = new Intent("com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied. Then the cache file name, KEY and PATH that the updater
                            // reads are set.
                            if (intent != null) setIntent.putExtras(intent.getExtras());
                            setIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            setIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.KEY", fromUri);
                            setIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PATH", toPath);
                            // The updater's SAVED broadcast releases the pending entry and count
                            // only if the key is still pending. When the block above already
                            // removed it, that broadcast only sends DOWNLOADED.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                            }
                        }
                    }
                }

            else if ("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                String fromUri = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    {
                    if (!currentFile && !cacheMap.isTracked(fromUri))
                        return; // already downloaded or not tracked after all?

                    // Missing extras read as 0, which gives a progress bar with maximum 0.
                    long bytes  = intent.getLongExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PROGRESS_BYTES", 0);
                    long total  = intent.getLongExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH");
                    if (path != null)
                        {
                        // Shows only the file name. For example, "/x/cache/a1.mp3" becomes
                        // "a1.mp3". A backslash is tried when there is no slash, and a path with
                        // neither stays whole.
                        int k = path.lastIndexOf('/');
                        if (k < 0) k = path.lastIndexOf('\\');
                        if (k >= 0) path = path.substring(k+1);
                        }
                    else path = "";

                    Notification notification = createNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)total, (int)bytes, false)
                            .build();
                    // Uses the id given to startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            else if (("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.CANCELLED".equals(action)))
                {
                String fromUri = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    {
                    if (!currentFile && !cacheMap.isTracked(fromUri))
                        return; // not tracked after all?
                    // The state is set even when the download does not count as active, so the map
                    // always records the cancel.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // process same either way, currentFile or pending
                    if (currentFile || isPending(fromUri))
                        {
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            }

                        // Like DOWNLOADED, the count reaching zero saves the cache if modified and
                        // leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                            }
                        }
                    }
                }

            else if (("com.fenroria.mp3dangdutreggaeoffline.FileDownloader.broadcast.ERROR".equals(action)))
                {
                String fromUri = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    {
                    if (!currentFile && !cacheMap.isTracked(fromUri))
                        return; // not tracked after all?
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    // A downloader message goes out in the FILE extra. broadcastErrorFor instead
                    // puts its message in ERROR_MESSAGE and the URI in FILE.
                    String errorMessage = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                        }
                    else
                        broadcastError();

                    // process same either way, currentFile or pending
                    if (currentFile || isPending(fromUri))
                        {
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    //

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
        {
        /**
         * Handles results from AudioCacheLoader. Merge loads come from loadAndMerge and plain
         * loads from loadFile and selectCache. Only plain loads affect loadingFilename and the
         * LOADED broadcast for the current file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
                {
                String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                    {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenroria.mp3dangdutreggaeoffline.extra.MERGE_AND_DELETE", false);
                    boolean merged = false;

                    // A merge load is applied only when the file differs from the current one and
                    // the loader left a map registered under that name.
                    if (mergeAndDelete)
                        {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                            {
                            AudioCacheMap map = findMap(filename);
                            if (map != null)
                                {
                                map.mapListener = mapListener;
                                map.statusListener = statusListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes the current map. It is registered under currentFilename,
                                // so the current name now points at the merged map.
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                cacheMap = map;
                                registerMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted. The delete
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                    {
                                    new FileDeleteTask(new FileDeleteTask.Callback()
                                        {
                                        public void onResult(boolean success) { }
                                        }).execute(path);
                                    }
                                // Flags the name so loadAndMerge will not request it again, then
                                // drops its registry entry, because its entries now live in the
                                // current map.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                merged = true;
                                }
                            }
                        }
                    else // no delete, just update current (if it matches)
                        {
                        // A plain LOADED for a name that is no longer current is dropped without a
                        // broadcast, and loadingFilename is left as it is.
                        if (filename.equals(currentFilename))
                            {
                            // The map is registered under this name, so selectCache adopts it and
                            // merges the entries already held into it.
                            selectCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            }
                        else
                            return;
                        merged = true;
                        }

                    if (merged)
                        {
                        // Stamping the time marks the merged result as modified, so the next
                        // saveIfModified writes it.
                        modifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Merge loads never set loadingFilename, so only a plain load clears it
                        // here.
                        if (!mergeAndDelete)
                            loadingFilename = "";
                        }
                    }
                }

            else if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
                    // Only a cancel for the load this service started is reported.
                    if (filename != null && filename.equals(loadingFilename))
                    {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                    }
                }

            else if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                {
                String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenroria.mp3dangdutreggaeoffline.extra.MERGE_AND_DELETE", false);

                // A missing merge source is flagged so loadAndMerge skips it from then on. A
                // missing plain load is reported as an error only when it is the load in progress.
                if (mergeAndDelete)
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                else
                    {
                    if (filename != null && filename.equals(loadingFilename))
                        {
                        broadcastError();
                        loadingFilename = "";
                        }
                    }
                }

            else if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
                {
                String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenroria.mp3dangdutreggaeoffline.extra.MERGE_AND_DELETE", false);

                // Merge load errors are not reported, and nothing is flagged, so a later
                // loadAndMerge may try the same file again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                    {
                    broadcastError();
                    loadingFilename = "";
                    }
                }
            }
        }

    /**
     * Handles results from AudioCacheSaver for the save named in savingFilename and ignores
     * others. All three outcomes clear the guard and then start any pending load. Only SAVED moves
     * savedTime forward, so a cancelled or failed save leaves the cache counted as modified.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
                {
                String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                    {
                    // savedTime takes the start time of the save, so changes made while it ran
                    // stay newer and keep isModified true.
                    savedTime = saveStartedTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                        {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                        }
                    }
                }

            else if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                    {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                        {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                        }
                    }
                }

            else if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                String filename = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                    {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                        {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                        }
                    }
                }
            }
        }

    /**
     * Handles results of the SET_DOWNLOADED requests sent to AudioCacheUpdater for downloads
     * belonging to another cache file. A key still pending is released and the active count drops.
     * SAVED also fires autoplay and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
                {
                String key = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.KEY");
                if (key != null && key.length() > 0)
                    {
                    String path = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PATH");

                    // Fires when the updater's result carries AUTOPLAY and an AUTOPLAY_INTENT. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY", false))
                        {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                    // DOWNLOADED is broadcast in both branches. Only a key that is still pending
                    // also lowers the active count, which can end the foreground state.
                    if (isPending(key))
                        {
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                            }
                        }
                    else
                        broadcastDownloaded(key, path);
                    }
                }

            else if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                String key = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.KEY");
                // CANCELLED and ERROR from the updater send no broadcast. They only release a key
                // that is still pending and lower the count.
                if (key != null && key.length() > 0 && isPending(key))
                    {
                    if (pendingDownloads != null)
                        {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                        {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                        }
                    }
                }

            else if ("com.fenroria.mp3dangdutreggaeoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
                {
                String key = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                    {
                    if (pendingDownloads != null)
                        {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                        {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                        }
                    }
                }
            }
        }

    // local broadcasts

    final void broadcastDownloaded(String fromUri, String toPath)
        {
        // Tells listeners that the file for fromUri is at toPath. Both the downloader and the
        // updater paths end here.
        Intent intent = new Intent();
        intent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
        }

    /**
     * Sent after a plain load of the current file or after a merge load has been applied.
     */
    final void broadcastLoaded(String filename)
        {
        Intent intent = new Intent();
        intent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        }

    /**
     * Used for cancelled loads and saves, and carries the file name in FILENAME.
     */
    final void broadcastCancelled(String filename)
        {
        Intent intent = new Intent();
        intent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        }

    /**
     * Sent after a delete succeeds, either from the deleteCachedFile callback or from the map's
     * delete result.
     */
    final void broadcastDeleted(String fromUri, String path)
        {
        Intent intent = new Intent();
        intent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
        }

    /**
     * An error with an empty FILE extra and no message, used when a load, save or download fails
     * without a message.
     */
    final void broadcastError()
        {
        Intent intent = new Intent();
        intent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
        }

    /**
     * Carries the message in ERROR_MESSAGE and the URI or file in FILE.
     */
    final void broadcastErrorFor(String file, String message)
        {
        Intent intent = new Intent();
        intent.setAction("com.fenroria.mp3dangdutreggaeoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
        }

    // use persistent storage so we don't keep checking what we already know

    private static void markNotFound(Context context, String filename)
        {
        // Writes the key "notfound_" plus the name to the "AudioCacheService" preferences, the
        // same key loadAndMerge reads. apply writes it in the background, and nothing shown here
        // clears it.
        if (filename != null && filename.length() > 0)
            {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                    {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                    }
                }
            }
        }

    @Override
    public IBinder onBind(Intent intent)
        {
        // Each bind returns a new LocalBinder wrapping this service, so bound callers use the
        // public methods directly.
        return new LocalBinder<>(this);
        }

    /**
     * Returning true asks the platform to call onRebind, not onBind, when clients bind again after
     * all of them unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
        {
        return true;
        }
    }
