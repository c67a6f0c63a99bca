/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, keeps the latest playlist in a static field, and reports each outcome as a local
 * broadcast. onHandleIntent picks a branch by action. Load opens a file through a loader, rejects
 * it if it is too old, and stores the result. Expand builds a new playlist from four string-array
 * resources with the current playlist's settings, tells AudioService, and can then save it. Save
 * writes the current playlist to a file. Each status change is also committed to shared
 * preferences, so the static status helpers can read it from any context, and a cancel intent is
 * caught in onStartCommand so it can flag a loader or expander that is still running.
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

public class Audio571362_PlaylistManager extends IntentService {
    			
    /**
     * Action and broadcast names build on PREFIX, but the extra keys below use their own separate
     * prefix, so receivers must use these constants rather than rebuild the strings.
     */
    private static final String PREFIX = "com.fenroria.mp3dangdutreggaeoffline.Audio571362.PlaylistManager.";
    /**
     * Shared preferences file holding the single "STATUS" key that setStatus writes and getStatus
     * reads.
     */
    private static final String PREFS_NAME = "com.fenroria.mp3dangdutreggaeoffline.Audio571362.PlaylistManager";
    // Actions:
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    // Parameters:
    public  static final String EXTRA_PREFIX = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.";
    public  static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";
    public  static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
    public  static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
    public  static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public  static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Broadcasts:
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    public  static final String BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";
    public  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Returns the common start of action and broadcast names; extra keys do not share it.
     */
    public static String getActionPrefix() {
    	return PREFIX;
    }
		
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread, and both touch these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never set back to false here, so later load or expand
     * requests on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so other components share it through the accessors below; it is replaced only when a
	 * load or expand succeeds.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio571362_PlaylistManager() {
		super("Audio571362_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Local broadcaster used to report the results of this service.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is not marked
		// cancelled; a running expander is cancelled in every case.
		if( this.status != PlaylistStatus.SAVING ) {
			if( this.loader != null && (this.loader.isPending() || this.loader.isRunning()) ) {
				// Mark the loader as cancelled.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( this.expander != null && (this.expander.isPending() || this.expander.isRunning()) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a loader or
		// expander that is busy on the worker thread.
		if( intent != null ) { 
			final String action = intent.getAction();         
			if( ACTION_CANCEL.equals(action) ) {
				this.cancelled = true;
				if( this.loader != null ) {
					// Mark the loader as cancelled.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( this.expander != null ) {
					this.expander.cancel();
				}
				// stopSelf with no start id stops the service even with other requests queued;
				// onDestroy then flags the workers again.
				stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent == null ) return;
        final String action = intent.getAction();
        
        // Load playlist:
        if( ACTION_LOAD.equals(action) ) {
        	// Set before the filename check, so an empty filename goes out with ERROR_LOADING
        	// rather than the previous status.
        	this.setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	
            // When the extra is absent the default is one day.
            long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if( filename == null || "".equals(filename) ) {
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
            	this.broadcastError(filename, null);
            	return;
            }
        	Playlist playlist = this.loadPlaylist(filename, maxAgeInMilliSecs);
        	// The service flag covers a cancel that arrived before loadPlaylist created its
        	// loader; the loader flag covers one that arrived during the open.
        	if( this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()) ) {
    			// Cancelled before or during the load.
        		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            	this.broadcastError(filename, null);
            	return;
        	}
            // Error? 
            if( playlist == null ) {
        		// No change in status
            	Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra(EXTRA_STATUS,  this.status.name());
            	broadcast.putExtra(EXTRA_FILENAME, filename);
            	this.broadcaster.sendBroadcast(broadcast);
            	return;
            }
            // Broadcast that the playlist has been loaded:
            if( playlist != null ) {
            	Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	// Stored before the broadcast so receivers calling getCurrentPlaylist get this
            	// playlist.
            	currentPlaylist = playlist;
            	broadcast.putExtra(EXTRA_FILENAME, filename);
            	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            	this.broadcaster.sendBroadcast(broadcast);
            }
            return;
        } 
        // Expand playlist:
        if( ACTION_EXPAND.equals(action) ) {
        	this.setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist;
        	String source_playlist_id = "";
        	Playlist sourcePlaylist = currentPlaylist;
        	if( sourcePlaylist == null ) {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, null);
            	return;
        	}
            source_playlist_id = sourcePlaylist.id;
        	
            // The four ids name string-array resources that the expander reads side by side.
            int files_res_id  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_res_id  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test when the flag is set; savePlaylist then rejects it
        	// and broadcasts ERROR_SAVING.
        	boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        	// Expand the playlist:
        	if( this.cancelled ) {
    			// Cancelled before the expander has been created.
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	this.broadcastError(null, sourcePlaylist.id);
            	return;
        	}
        	else if( sourcePlaylist == null ) {
        		playlist = null;
            }
        	else {
            	Resources res = this.getResources();
            	if( res == null ) {
        			playlist = null;
            	}
            	else {
                	// Create a playlist expander:
            		this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            		if( this.expander != null ) {
            			Playlist.PlaylistExpander expander = this.expander;
            			// Download and HTTP settings are copied from the source playlist so the
            			// expanded playlist keeps them.
            			expander.downloadPartSize = sourcePlaylist.downloadPartSize;
            			expander.httpConnectTimeout = sourcePlaylist.httpConnectTimeout;
            			expander.referrer = sourcePlaylist.referrer;
            			expander.headRequest = sourcePlaylist.headRequest;
            			expander.recognisedTrackTypes = sourcePlaylist.recognisedTrackTypes;
                        playlist = expander.expand(res.getStringArray(files_res_id), res.getStringArray(titles_res_id), res.getStringArray(descriptions_res_id), res.getStringArray(track_types_res_id)).build();
            		}
            		else {
            			playlist = null;
            		}
            	}
        	}
            // Checked after expand returns, so a cancelled expansion is never stored or broadcast
            // as expanded.
            if( (this.expander != null && this.expander.isCancelled()) ) {
    			// Cancelled during the expand.
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	this.broadcastError(null, source_playlist_id);
        		return;
        	}
            
            // Now safe to update the current playlist?
            if( playlist != null ) {
            	this.setStatus(PlaylistStatus.EXPANDED);            	
                // Tell the audio service about the expanded playlist before broadcasting the expansion.
            	AudioService.onPlaylistExpanded(playlist);

                // Broadcast that the playlist has been expanded:
                if( playlist != null ) {
                	Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Replaced before the broadcast so receivers that read the current playlist
                	// see the expanded one.
                	currentPlaylist = playlist;
                	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	this.broadcaster.sendBroadcast(broadcast);
                }
                // The save runs after the EXPANDED broadcast, so the stored status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if( save_after_expanding )
                	this.savePlaylist(playlist, filename);
            }
            else {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            	this.broadcastError(null, source_playlist_id);
            }
            return;
        }
        // Save playlist to disk:
        if( ACTION_SAVE.equals(action) ) {
        	this.setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Save the current playlist to the given file:
            this.savePlaylist(currentPlaylist, filename);
            return;
        }
        // Cancel the current action:
        if( ACTION_CANCEL.equals(action) ) {
            // Handled in onStartCommand
        	return;
        }
	}

	
	/**
	 * Returns the loaded playlist, or null with the reason left in status: NOT_FOUND, STALE or
	 * ERROR_LOADING, or the status unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
    	// Create a playlist loader:
    	this.loader = new Playlist.PlaylistLoader();
    	Playlist retval = null;

        if( this.loader != null ) {
            try {
                // Open the playlist file:
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
            	if( this.loader.isCancelled() || this.loader.isFailed() ) {
            		// A cancel leaves the status to the caller; a failure is ERROR_LOADING.
            		if( this.loader.isFailed() )
            			this.setStatus(PlaylistStatus.ERROR_LOADING);
            		return null;
            	}
            	long ageInMilliSecs = now - this.loader.lastModified;
            	// A max age of zero or less skips the check. Example: with a limit of 86,400,000
            	// ms and a file changed 90,000,000 ms ago, age exceeds the limit and gives STALE;
            	// a negative age, meaning a timestamp later than now, is also stale.
            	if( maxAgeInMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs) ) {
            		this.setStatus(PlaylistStatus.STALE); // Too old
                    return null;
            	}

            	// Load the playlist if not too old:
                retval = this.loader.load(this);
            	this.setStatus(PlaylistStatus.FRESH);
            	
            	// Share the loaded playlist with the audio service:
                AudioService.onPlaylistLoaded(retval);
            }
            catch( FileNotFoundException e ) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( IOException e ) {
                e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
        return retval;
    }

	/**
	 * Each failure, whether a null playlist, a null or empty filename, or an IOException, ends in
	 * ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
    	// Save the given playlist to the given file:
        if( playlistToSave != null && filename != null && !"".equals(filename) ) {
        	this.setStatus(PlaylistStatus.SAVING);
    		// Replaces the load loader; onDestroy sees the SAVING status and leaves this loader
    		// alone.
    		this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if( this.loader == null )
            	return;
            try {
            	// Save the playlist to the given file:
                this.loader.save(this, filename);
            	this.setStatus(PlaylistStatus.SAVED);
                
            	// Broadcast that the playlist has been saved:
            	Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra(EXTRA_FILENAME, filename);
            	this.broadcaster.sendBroadcast(broadcast);
                return;
                
            }
            catch( IOException e ) {
            	// Continue below
                e.printStackTrace();
            }
        }
        // Error:
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(filename, null);
    }
	    
    /**
     * The status name tells receivers why the request failed; the filename and id are added only
     * when known.
     */
    private void broadcastError(String filename, String source_playlist_id) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS,  this.status.name());
    	if( filename != null )
        	broadcast.putExtra(EXTRA_FILENAME, filename);
    	if( source_playlist_id != null )
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, source_playlist_id);
    	this.broadcaster.sendBroadcast(broadcast);
    }
 
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
        // Also store the status in the shared preferences so that other components can read it.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs != null ) { 
        	SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {                    
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the committed status, so it reflects the last status any instance wrote, even after
     * the service has stopped; it gives UNKNOWN when none has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs != null && prefs.contains("STATUS") ) {
        	retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return Audio571362_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Audio571362_PlaylistManager.getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Audio571362_PlaylistManager.getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //=== Convenience routines:

    static Intent createLoadIntent(Context context, String filename) {
        // Targets this service with the load action, so onHandleIntent takes the load branch for
        // it.
        Intent intent = new Intent(ACTION_LOAD, null /*data*/, context /*packageContext*/, Audio571362_PlaylistManager.class /*cls*/);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of <= 0 loads the file regardless of its age.
        return intent;
    }

}
