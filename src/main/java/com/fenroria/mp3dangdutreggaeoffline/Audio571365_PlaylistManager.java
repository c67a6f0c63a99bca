/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD opens a file through a PlaylistLoader and
 * rejects it as stale if it is older than the allowed age. On success it stores the result in the
 * static loadedPlaylist, which EXPAND and SAVE then work on; an EXPAND can chain into a save.
 * Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through the static status helpers. CANCEL is caught on the main thread in
 * onStartCommand, which flags the loader, the expander and the service itself as cancelled.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571365_PlaylistManager extends IntentService {

    // ----- Intent actions

    private static final String ACTION_BASE = "com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.";
    /**
     * Only ACTION_CANCEL is acted on in onStartCommand; the other three actions are handled in
     * order on the worker thread.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // ----- Broadcast actions

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    // ----- Intent extras

    private static final String EXTRA_BASE = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * Replaced by each load and each save; volatile because onDestroy and onStartCommand read it
     * on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL and never cleared, so every later LOAD or EXPAND that this instance handles
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance: it is set by a successful load or expand
     * and by setPlaylist, and read by EXPAND, SAVE and getPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio571365_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audio571365_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per service instance; every broadcast below goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any running loader (unless it is saving) and expander.

        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once instead of waiting behind the intent the worker is handling.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the running loader and expander and stop the service.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The worker's current job sees the cancel through the flags set above when it
                // next checks them.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is one day.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; an empty name is
                // still sent as EXTRA_FILENAME, while a null one is left out.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel wins over any loaded result: if the service flag or either worker
                // object was cancelled, the playlist is dropped and CANCELLED_LOADING is broadcast
                // as an error.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // broadcast a PLAYLIST_LOADED event with the playlist id as an extra
                    if (playlist != null) {
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static copy is set before sending, so a receiver that calls
                        // getPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        plIntent.putExtra(EXTRA_FILENAME, filename);
                        plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(plIntent);
                    }
                } else {
                    // broadcast PLAYLIST_NOT_LOADED event with status and filename
                    Intent plIntent = new Intent();
                    plIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    plIntent.putExtra(EXTRA_STATUS, status.name());
                    plIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(plIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once into a local, so the expansion works on one playlist
                // even if setPlaylist replaces it meanwhile.
                final Playlist current = loadedPlaylist;
                Playlist playlist = null;

                // EXPAND needs a loaded playlist; without one it fails with ERROR_EXPANDING and an
                // error broadcast that carries only the status.
                if (current == null) {
                    // broadcast ERROR event
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String loadedPlaylistId = current.id;

                // Resource ids of the string arrays used to expand the playlist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename turns the chained save off whatever the extra says; a null
                // filename leaves the decision to the extra, and savePlaylist then reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A CANCEL that arrived earlier stops the expand before any resources are read.
                if (cancelled) {
                    // broadcast ERROR event
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander is stored in the field before expand runs, so a CANCEL
                        // on the main thread can reach it mid-expansion.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            // Callers must supply all four ids, since a missing extra reads as 0,
                            // which names no resource.
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            // The image, description, cover and tags of the loaded playlist are
                            // carried onto the expander before expand and build run.
                            expander.imageUrl = current.imageUrl;
                            expander.description = current.description;
                            expander.coverUrl = current.coverUrl;
                            expander.tags = current.tags;
                            playlist = expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                } else {
                    playlist = null;
                }

                // The cancel check comes before the result check, so a built playlist is discarded
                // if the expander was cancelled.
                if (expander != null && expander.isCancelled()) {
                    // broadcast ERROR event
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (playlist != null) {
                    // EXPANDED is recorded and AudioService told before the broadcast, and the
                    // static playlist is swapped for the expanded one before receivers hear of it.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // broadcast a PLAYLIST_EXPANDED event
                    if (playlist != null) {
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(plIntent);
                    }
                    // The chained save runs after the EXPANDED broadcast and sends its own SAVED
                    // or ERROR broadcast; the status moves on from EXPANDED to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast ERROR event
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVE writes whatever loadedPlaylist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand.

            }
        }
    }

    /**
     * Method to load a playlist from a local file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns the playlist only when the file opens, is neither cancelled nor failed, and
        // passes the age check; every other path returns null with the reason in status, except a
        // cancel, which leaves the status unchanged.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // if maxAge is greater than zero, first check how recently
                    // the file was modified.
                    long age = now - loader.lastModified;
                    // With the one-day default, a file modified two days ago has an age of
                    // 172,800,000 ms, which exceeds 86,400,000 ms, so it is STALE; a modification
                    // time in the future gives a negative age and is STALE too; a maxAge of 0
                    // skips both checks.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch reads the file content; FRESH is set and AudioService
                        // notified before returning.
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A cancel leaves the status to the caller; a failure is ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success broadcasts SAVED and returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                // SAVING is set here as well, so the save chained after EXPAND is also shielded
                // from the loader cancel in onDestroy.
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field makes onDestroy and CANCEL target the saving loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast a PLAYLIST_SAVED event
                    Intent plIntent = new Intent();
                    plIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    plIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(plIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcast a ERROR event
        broadcastError(filename, null);
    }

    /**
     * Persists the name under the key STATUS; commit writes synchronously, so the value is stored
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The preferences file is named after ACTION_BASE without its trailing dot; getStatus must
        // use the same name.
        SharedPreferences sharedPrefs = getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Method to retrieve the persisted status of the loader.
     *
     * @param context Context (required to access SharedPreferences)
     * @return Persisted loader status or PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when setStatus has never stored a value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                // The stored value is a PlaylistStatus name written by setStatus and turned back
                // into the enum with valueOf.
                String statusValue = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the field, so they need only a context, not the
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Factory method to make the Intent for a LOAD action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service; passing the intent to startService queues a
        // LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571365_PlaylistManager.class);
        // The PlaylistManager service needs to know which file it should load.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero accepts the file regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Method to broadcast ERROR broadcast actions with the current status and optional extras.
     */
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field as it stands, so callers set the failure status first; a null
        // filename or id is simply left out of the intent.
        Intent plIntent = new Intent();
        plIntent.setAction(BROADCAST_ERROR);
        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
        plIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            plIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            plIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(plIntent);
    }

    /**
     * Returns the action prefix including its trailing dot; it does not cover the extra names,
     * which use EXTRA_BASE.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

}
