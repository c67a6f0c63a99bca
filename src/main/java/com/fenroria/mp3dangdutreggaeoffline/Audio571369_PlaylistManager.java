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

/**
 * <p>An {@link IntentService} subclass for managing playlists asynchronously.</p>
 * <p>Playlist tasks are specified via actions in the calling
 * {@link Intent}s:
 * <dl>
 * <dt>{@link Constants#ACT_LOAD}</dt>
 * <dd>Load a playlist from a specified file, if it is not stale.</dd>
 * <dt>{@link Constants#ACT_EXPAND}</dt>
 * <dd>Expand the last loaded playlist with the files, titles, descriptions
 * and track types found in the given string array resources, and optionally
 * save it afterwards.</dd>
 * <dt>{@link Constants#ACT_SAVE}</dt>
 * <dd>Save the last loaded or expanded playlist to a specified file.</dd>
 * <dt>{@link Constants#ACT_CANCEL}</dt>
 * <dd>Cancel the currently on-going playlist loading or expanding.</dd>
 * </dl></p>
 * <p>Local broadcasts are sent when a playlist has been loaded with the action
 * {@link Constants#ACT_PLAYLIST_LOADED}, when it has been
 * expanded with {@link Constants#ACT_PLAYLIST_EXPANDED}, when
 * it has been saved with {@link Constants#ACT_PLAYLIST_SAVED}, when
 * a playlist could not be loaded from a specified file with
 * {@link Constants#ACT_PLAYLIST_NOT_LOADED}, or when there is
 * an error loading, expanding or saving a playlist with
 * {@link Constants#ACT_ERROR}. The used category is
 * {@link Intent#CATEGORY_DEFAULT}.</p>
 * <p>Broadcasts have some of the following extras:
 * <dl>
 * <dt>{@link Constants#EXTRA_FILENAME}</dt>
 * <dd>The filename of the playlist file if there is any, as a
 * <code>String</code>.</dd>
 * <dt>{@link Constants#EXTRA_PLAYLIST_ID}</dt>
 * <dd>The <code>Playlist</code> id, as a <code>String</code>.</dd>
 * <dt>{@link Constants#EXTRA_STATUS}</dt>
 * <dd>The playlist processing status, as a {@link PlaylistStatus} enum
 * constant serialized to a <code>String</code>.</dd>
 * </dl></p>
 * <p>The processing status is also kept in the shared preferences, so that
 * it can be read via {@link #getStatus(ContextWrapper)} by a UI that was not
 * visible when a broadcast was sent.</p>
 */
public class Audio571369_PlaylistManager extends IntentService {
	
	 /** {@link Intent} action and extra names related to this class. */
	final public static class Constants {
		/** An action for an intent specifying a playlist to load. */
		final public static String ACT_LOAD = "com.fenroria.mp3dangdutreggaeoffline.Audio571369.PlaylistManager.action.LOAD";
		/** An action for an intent specifying a playlist to expand. */
		final public static String ACT_EXPAND = "com.fenroria.mp3dangdutreggaeoffline.Audio571369.PlaylistManager.action.EXPAND";
		/** An action for an intent specifying a playlist to save. */
		final public static String ACT_SAVE = "com.fenroria.mp3dangdutreggaeoffline.Audio571369.PlaylistManager.action.SAVE";
		/** An action for an intent specifying a playlist processing to cancel. */
		final public static String ACT_CANCEL = "com.fenroria.mp3dangdutreggaeoffline.Audio571369.PlaylistManager.action.CANCEL";
		
		// Broadcast actions
		/** The prefix of the broadcast actions. */
		final public static String BROADCAST_PREFIX = "com.fenroria.mp3dangdutreggaeoffline.Audio571369.PlaylistManager.broadcast.";
		/** A broadcast action for notifying that some service processing went wrong. */
		final public static String ACT_ERROR = BROADCAST_PREFIX + "ERROR";
		/** A broadcast action for notifying that a playlist has been loaded. */
		final public static String ACT_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		/** A broadcast action for notifying that a playlist has not been loaded. */
		final public static String ACT_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		/** A broadcast action for notifying that a playlist has been expanded. */
		final public static String ACT_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		/** A broadcast action for notifying that a playlist has been saved. */
		final public static String ACT_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		
		// Extras
		/** A string intent extra for specifying a file name. */
		final public static String EXTRA_FILENAME = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.FILENAME";
		
		/** A long intent extra for specifying the maximum age in milliseconds of the playlist to load. */
		final public static String EXTRA_MAX_AGE_MILLISECS = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/** A string extra for the id of a playlist. */
		final public static String EXTRA_PLAYLIST_ID = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.PLAYLIST_ID";
		/** An int extra for the resource id of the array of file names to expand with. */
		final public static String EXTRA_FILES_RES_ID = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.FILES_RES_ID";
		/** An int extra for the resource id of the array of titles to expand with. */
		final public static String EXTRA_TITLES_RES_ID = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.TITLES_RES_ID";
		/** An int extra for the resource id of the array of descriptions to expand with. */
		final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		/** An int extra for the resource id of the array of track types to expand with. */
		final public static String EXTRA_TRACK_TYPES_RES_ID = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/** A boolean extra for saving the playlist after expanding it. */
		final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		/** A string extra for the status of some playlist processing. */
		final public static String EXTRA_STATUS = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.STATUS";	
	}
	
	/** The loader or saver of the current playlist file. */
	volatile private Playlist.PlaylistLoader mPlaylistLoader;
	/** The expander of the current playlist expanding. */
	volatile private Playlist.PlaylistExpander mPlaylistExpander;

	/** Flag for cancelation of an ongoing task. */
	volatile private boolean mCanceled;
	
	/** Status of a playlist processing task. */
	volatile private PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/** The last loaded or expanded playlist. */
	private static Playlist mLastPlaylist;

	/** The shared {@link LocalBroadcastManager} instance for this class. */
	private LocalBroadcastManager mLocalBroadcastManager;

	public Audio571369_PlaylistManager() {
        // The simple class name is passed to IntentService as the name of its worker thread.
        super(Audio571369_PlaylistManager.class.getSimpleName());
    }

	/**
	 * This field is static and unsynchronized. It is shared by every instance in the process and
	 * written from the worker thread.
	 */
	static void setLastPlaylist(Playlist playlist) {
		mLastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return mLastPlaylist;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is created here because every broadcast in this class goes through
		// it.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /*
     * @see android.app.Service#onDestroy()
     */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that a save in progress can finish when the
		// service is destroyed. The expander is cancelled whatever the status is.
		if (mStatus != PlaylistStatus.SAVING) {
			// Cancel a loading still in progress, unless a playlist is being saved.
			if (null != mPlaylistLoader) {
				if (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != mPlaylistExpander) {
			if (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())
				mPlaylistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
     * Handles {@link Constants#ACT_CANCEL} actions right away by cancelling
     * the ongoing task and stopping the service.
     *
     * @see android.app.Service#onStartCommand(Intent, int, int)
     * @see android.app.IntentService#onStartCommand(Intent, int, int)
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// ACT_CANCEL is handled here, on the calling thread, because onHandleIntent runs queued
    	// intents one at a time. A cancel queued there would only be seen after the running load
    	// or expand has finished. Setting the flags lets the worker thread notice the cancel
    	// mid-task.
    	if (intent != null && Constants.ACT_CANCEL.equals(intent.getAction())) {
    		mCanceled = true;
    		if (null != mPlaylistLoader)
    			mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (null != mPlaylistExpander)
    			mPlaylistExpander.cancel();
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one <code>Intent</code> is processed at a time.
     *
     * @param intent the intent specifying the playlist task to perform
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACT_LOAD.equals(action)){
				// loads the playlist in the extra file name
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
				// Without the extra, the max age is one day.
				final long maxAge = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading because onStartCommand can set these
					// flags from another thread while the load runs.
					if (mCanceled
							|| null != mPlaylistLoader && mPlaylistLoader.isCancelled()
							||null != mPlaylistExpander && mPlaylistExpander.isCancelled()
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != playlist) {
							// Broadcast new playlist loaded
							if (null != playlist) {
								Intent broadcast = new Intent();
								broadcast.setAction(Constants.ACT_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The last playlist is set before the broadcast, so receivers
								// calling getLastPlaylist see the new playlist.
								setLastPlaylist(playlist);
								broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
								broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
								mLocalBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Broadcast not newly loaded playlist 
							Intent broadcast = new Intent();
							broadcast.setAction(Constants.ACT_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Constants.EXTRA_STATUS, mStatus.name());
							broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
							mLocalBroadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (Constants.ACT_EXPAND.equals(action)) {
				// expands the playlist 
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand. mLastPlaylist is
				// static, so it outlives each service instance within the process.
				Playlist prevPlaylist = getLastPlaylist();
				if (null == prevPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = prevPlaylist.id;
				// All four resource ids must be supplied. With the default of 0, getStringArray
				// throws Resources.NotFoundException, which is not caught here.
				final int filesResId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
				// An empty filename turns off saving after expanding. A null filename does not,
				// but savePlaylist rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false :
					intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (mCanceled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				} else {
					playlist = expandPlaylist(prevPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				if (null != mPlaylistExpander && mPlaylistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// The notification is sent with the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist) {
							// Broadcast new playlist expanded
							Intent broadcast = new Intent();
							broadcast.setAction(Constants.ACT_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the last playlist, so a later ACT_SAVE
							// writes the expanded version.
							setLastPlaylist(playlist);
							broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
							mLocalBroadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (Constants.ACT_SAVE.equals(action)) {
				// saves the playlist in the extra file name
				final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(), filename);
			} else if (Constants.ACT_CANCEL.equals(action)) {
				// Cancelling is already handled in onStartCommand
			}
		}
	}
	
	/**
	* Loads a playlist from a file or, if there are errors retrieving the
	* playlist file, returns <code>null</code>.
	* <p>Must not be called in the main thread.</p>
	*
	* @param filename The filename of the playlist file.
	* @param maxAgeMillisecs The maximum age in milliseconds of the playlist
	* to load. If playlist is older than that, no loading is done.
	* Loading is always executed when the value is less or equal to zero.
	* @return The loaded <code>Playlist</code> or <code>null</code>
	* if there are exceptions <code>FileNotFoundException</code> or
	* <code>IOException</code> for the playlist file, if the loading was
	* cancelled or failed, or if the playlist is stale.
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		// A new loader replaces the field on every call, so that onStartCommand and onDestroy act
		// on the current load rather than an earlier one.
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (null != mPlaylistLoader) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the playlist's age.
				long now = System.currentTimeMillis();
				mPlaylistLoader.open(this, filename);
				if (mPlaylistLoader.isCancelled() || mPlaylistLoader.isFailed()) {
					// A cancel leaves the status to the caller; a failure is ERROR_LOADING.
					if (mPlaylistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else {
					// A negative age (timestamp later than now) counts as stale. For example, with
					// now = 10,000, timestamp = 4,000 and max age = 5,000, the age is 6,000, which
					// is over 5,000, so the status is STALE and null is returned.
					long age = now - mPlaylistLoader.lastModified;
					// A max age of zero or less turns off the staleness check, so any playlist
					// that loads is accepted.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = mPlaylistLoader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist anyPlaylist, String filename) {
		// A missing playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, without touching any file.
		if (null == anyPlaylist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saver reuses the mPlaylistLoader field. This means a cancel during a save marks
			// the saver as cancelled, and onDestroy skips it only while the status is SAVING.
			mPlaylistLoader = new Playlist.PlaylistLoader(anyPlaylist);
			if (null == mPlaylistLoader)
				return;
			try {
				mPlaylistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast saving of playlist
				Intent broadcast = new Intent();
				broadcast.setAction(Constants.ACT_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
				mLocalBroadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private Playlist expandPlaylist(Playlist basePlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypeResId) {
		Playlist playlist = null;
		Resources resources = getResources();
		if (null != resources) {
			// The expander keeps the base playlist's id and name, so the expanded playlist carries
			// the same id as the base.
			mPlaylistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
			if (null != mPlaylistExpander) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypeResId);
				Playlist.PlaylistExpander expander = mPlaylistExpander;
				// Keep the properties of the playlist being expanded
				expander.author = basePlaylist.author;
				expander.album = basePlaylist.album;
				expander.genre = basePlaylist.genre;
				expander.artwork = basePlaylist.artwork;
				playlist = expander
						.expand(files, titles, descriptions, trackTypes)
						.build();
			}
		}
		return playlist;
	}

	/**
	 * Sets the playlist processing status and stores it in the shared
	 * preferences.
	 *
	 * @param value The new status.
	 * @see #mStatus
	 */
	private void setStatus(PlaylistStatus value) {
		mStatus = value;
		// This preferences name and the "STATUS" key must match those read in getStatus.
		SharedPreferences preferences = getSharedPreferences("com.fenroria.mp3dangdutreggaeoffline.Audio571369.PlaylistManager", MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously. The stored status is therefore in place before any
				// broadcast that follows, and a receiver calling getStatus reads the same value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist processing status stored in the shared preferences,
	 * or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 *
	 * @param context The application context.
	 * @return The stored playlist processing status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.fenroria.mp3dangdutreggaeoffline.Audio571369.PlaylistManager", MODE_PRIVATE);
		if (null != preferences && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant. Renaming a constant would break statuses already stored.
			value = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	/**
	 * These checks read the stored status, not live state. A value stored before the process ended
	 * stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = getStatus(context);
		return PlaylistStatus.LOADING == value || PlaylistStatus.EXPANDING == value;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = getStatus(context);
		return PlaylistStatus.SAVING == value || PlaylistStatus.EXPANDING == value;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio571369_PlaylistManager.Constants.ACT_LOAD, null, context, Audio571369_PlaylistManager.class);
		intent.putExtra(Audio571369_PlaylistManager.Constants.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(Audio571369_PlaylistManager.Constants.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Utility method for broadcasting the error occurred on loading, expanding
	 * or saving.
	 *
	 * @param filename     The file name associated to the loading or saving. If
	 *                     it is <code>null</code>, no file name extra is put
	 *                     in the broadcast intent.
	 * @param playlistId   id of the playlist being expanded. If <code>null</code>, no
	 *                     playlist id extra will be put in the broadcast intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Constants.ACT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from mStatus, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(Constants.EXTRA_STATUS, mStatus.name());
		if (null != filename) {
			intent.putExtra(
					Constants.EXTRA_FILENAME,
					filename);
		}
		if (null != playlistId) {
			intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
		}
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	* Returns the prefix of the names used by this class.
 	*
 	* @return The prefix string.
 	*/
	public static String getActionPrefix() {
		// This prefix matches the ACT_* strings in Constants. The EXTRA_* names use a different
		// prefix and do not start with it.
		return "com.fenroria.mp3dangdutreggaeoffline.Audio571369.PlaylistManager.";
	}
}
