/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local receivers as a broadcast. Cancel requests are caught in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the current loader
 * or expander so the running request can stop early. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save read it, so one of the first two must
 * have succeeded before the others do anything useful. Every step writes its status to private
 * preferences, which getStatus and the is* helpers read from any context.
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

public class Audio571368_PlaylistManager extends IntentService
{
    /**
     * Actions and extras are built from different prefixes, so clients should use these constants
     * rather than typing the strings.
     */
    private static final String ACTION_PREFIX = "com.fenroria.mp3dangdutreggaeoffline.Audio571368.PlaylistManager" + ".";
    private static final String EXTRA_PREFIX = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager" + ".";
    //android.app.Service Actions - broadcast when operation ends
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    //Actions - request
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    //Parameters (Intent Extras)
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    //Parameters (Intent Extras, used only by load)
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    //Parameters (Intent Extras, outgoing)
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    //Parameters (Intent Extras, used only by expand)
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    //Parameters (Intent Extras, used only by save)
    //note: for save, EXTRA_FILENAME is used
    //Preference keys
    private static final String PREF_STATUS = "STATUS";
    //Preferences group
    private static final String PREFERENCES = "com.fenroria.mp3dangdutreggaeoffline.Audio571368.PlaylistManager";
    //android.app.Service stuff
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives each service instance: the service stops once its queue drains, but
     * the playlist stays available to a later expand or save request.
     */
    private static Playlist currentPlaylist = null;

    //Loads, builds, and saves a single Playlist.
    private volatile Playlist.PlaylistLoader loader;
    //Expands a single Playlist into a new Playlist.
    private volatile Playlist.PlaylistExpander expander;
    //Status of the most recent operation, also stored in the preferences so clients can query it
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    //Set when a cancel request arrives
    private volatile boolean cancelled;

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio571368_PlaylistManager ()
    {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio571368_PlaylistManager");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // All broadcast helpers use this manager, so they can only run after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called after stopSelf or when the queue drains. A loader still pending or running is
     * cancelled unless the status says a save is under way, so a file being written is left to
     * finish. Any active expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        //Stop loader from doing whatever it's doing
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy ();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before it is queued. That is how a
        // cancel reaches a request that is already running, because onHandleIntent handles intents
        // strictly one after another.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Cancel intents are still queued here; onHandleIntent ignores them when their turn comes.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus (PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //default maximum age is one day
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING. When the name is null,
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxage);
                // A cancel that arrived during the load overrides any result, even a playlist that
                // loaded and set FRESH.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (filename, null);
                    return;
                }
                // A null result means NOT_FOUND, STALE or a failure. broadcastNotLoaded passes on
                // whichever status loadPlaylist set.
                if (playlist != null)
                {
                    broadcastLoaded (playlist, filename);
                }
                else
                {
                    broadcastNotLoaded (filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus (PlaylistStatus.EXPANDING);
                // The shared playlist is read once, so every later step works on the same object.
                Playlist savedPlaylist = currentPlaylist;
                if (savedPlaylist == null)
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                    return;
                }
                String playlist_id = savedPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 when the extra is absent, so callers must supply
                // all four.
                int files_resid = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                int titles_resid = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                int descriptions_resid = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types_resid = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag. A null filename still
                // passes this test, because !"".equals(null) is true. savePlaylist then rejects it
                // and broadcasts ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrived earlier costs no
                // work.
                if (cancelled)
                {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, savedPlaylist.id);
                    return;
                }
                else
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander (savedPlaylist.id, savedPlaylist.name);
                        if (expander != null)
                        {
                            //Note: caller passes the resource IDs of the playlist's string arrays
                            String[] files = resources.getStringArray(files_resid);
                            String[] titles = resources.getStringArray(titles_resid);
                            String[] descriptions = resources.getStringArray(descriptions_resid);
                            String[] types = resources.getStringArray(types_resid);
                            //carry the saved playlist's state over to the expanded playlist
                            expander.currentIndex = savedPlaylist.currentIndex;
                            expander.shuffleMode = savedPlaylist.shuffleMode;
                            expander.currentPosition = savedPlaylist.currentPosition;
                            expander.repeatMode = savedPlaylist.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // expander.cancel() from onStartCommand or onDestroy can interrupt build().
                if (expander != null && expander.isCancelled())
                {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus (PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before broadcastExpanded replaces
                    // currentPlaylist. The save runs after the expanded broadcast and sends its
                    // own broadcast.
                    AudioService.onPlaylistExpanded (expandedPlaylist);
                    broadcastExpanded (expandedPlaylist);
                    if (save)
                    {
                        savePlaylist (expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when getResources returned null or when build produced no playlist.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus (PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded yet, savePlaylist receives null and
                // reports ERROR_SAVING.
                savePlaylist (currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //implemented in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist (String filename, long maxage)
    {
        //Returns a Playlist loaded from the given file, or null if it is missing, stale or cancelled
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    // A cancel leaves the status to the caller; a failure is ERROR_LOADING.
                    if (loader.isFailed())
                    {
                        setStatus (PlaylistStatus.ERROR_LOADING);
                    }
                    // Returns null in both cases. After a cancel, the caller's cancelled check
                    // sets CANCELLED_LOADING.
                    return playlist;
                }
                long age = now - loader.lastModified;
                // A maxage of 0 or less accepts any age, and createLoadIntent sends 0. Otherwise
                // the file time must not be later than now and the age must be at most maxage.
                // With the default of one day (86,400,000 ms), a file written 25 hours earlier has
                // an age of 90,000,000 and is STALE.
                if (maxage <= 0 || (age >= 0 && age <= maxage))
                {
                    playlist = loader.load(this);
                    setStatus (PlaylistStatus.FRESH);
                    // AudioService gets the playlist here. currentPlaylist is only replaced later,
                    // in broadcastLoaded.
                    AudioService.onPlaylistLoaded (playlist);
                }
                else
                {
                    setStatus (PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // The result stays null, so the caller broadcasts NOT_LOADED carrying NOT_FOUND.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. SAVING is set again because the expand path arrives here with the status still
     * EXPANDED.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        //Save a single Playlist to the given file
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus (PlaylistStatus.SAVING);
            // The save loader replaces the field. While the status is SAVING, onDestroy's check
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus (PlaylistStatus.SAVED);
                broadcastSaved (filename);
                // The return skips the error broadcast below; only the IOException path and
                // rejected arguments reach it.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    private void setStatus (PlaylistStatus status)
    {
        // The field feeds the status extra of outgoing broadcasts. The preference lets other
        // components read the status through getStatus.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a client calling getStatus right after this call
                // sees the new value.
                spe.commit();
            }
        }
    }

    static PlaylistStatus getStatus (ContextWrapper context)
    {
        // Reports UNKNOWN until some operation has written a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
        {
            // The stored value is the enum name, so valueOf turns it back into the constant.
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding (ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so the file loads however old
     * it is.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571368_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded (Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before sending, so a receiver calling getCurrentPlaylist sees the
        // one just loaded.
        setCurrentPlaylist(playlist);
        intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastNotLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing loaded, using the status that loadPlaylist left.
        intent.putExtra (EXTRA_STATUS, status.name());
        intent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastExpanded (Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastLoaded, the shared playlist is replaced before receivers are told.
        setCurrentPlaylist(playlist);
        intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastSaved (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, filename);
        //Note: currently not broadcasting playlist_id
        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastError (String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell a cancel from an error. The filename and id extras are
        // added only when known.
        intent.putExtra (EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlist_id != null)
        {
            intent.putExtra (EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast (intent);
    }
}
