/*
 * Drives a playlist screen: a RecyclerView of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls. Playback goes through a bound AudioService, and downloads go
 * through a bound AudioCacheService when caching is enabled. The playlist is either built directly
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio571365_PlaylistManager service, whose broadcasts swap the new list in and merge it into the
 * playback service. Services and local broadcast receivers are bound and registered in onStart and
 * released in onStop. Most UI updates follow playback only when the service's playlist matches
 * this screen's, as isPlayingPlaylist tests.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so list rows and controls all route back into the methods below.
 */
public class Audio571365 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                                                 AudioListAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog and
     * refreshes it through onPrepareDialog on every show, until removeDialog drops it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids. Each menu item's id is the list position it was built for, so
     * onContextItemSelected picks the action by group and the row by item id.
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and track info
     * groups; the others are still routed in onContextItemSelected.
     */
    private static final int GROUP_RINGTONE_ID = 1;
    private static final int GROUP_NOTIFICATION_ID = 2;
    private static final int GROUP_ALARM_ID = 3;
    private static final int GROUP_SHARE_ID = 4;
    private static final int GROUP_VIEW_ID = 6;
    private static final int GROUP_PLAY_INDEPENDENT = 11;
    private static final int GROUP_DOWNLOAD_ID = 12;
    private static final int GROUP_CANCEL_ID = 13;
    private static final int GROUP_PLAY_ID = 14;
    private static final int GROUP_PLAY_CACHED_ID = 15;
    private static final int GROUP_PLAY_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PLAY_STOP = 18;
    private static final int GROUP_DELETE_ID = 19;

    private static boolean defaultFlag = true;
    /**
     * Default color passed to AppInfo.getAppName when share text falls back to the app name; -1
     * means it has not been looked up yet, and onCreate fills it once.
     */
    int defaultColor = -1;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and comparing it with the
     * no_track string decides whether updatePlayerState and the receivers may overwrite the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;

    private Toast toast = null;
    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean retained;
    private Playlist playlist;
    private AudioCacheHelper pendingLoader;
    /**
     * Background pass started when the cache service connects; onStop cancels it so it does not
     * run past the unbinding.
     */
    private CacheSyncTask cacheTask;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * cacheBound and serviceBound become true only in the connection callbacks. serviceBinding
     * covers the gap between bindService and onServiceConnected, so a repeated onStart in that
     * window does not bind the playback service a second time.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries are offered and which actions
     * onContextItemSelected carries out; shareEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * True only for an expandable playlist. It keeps the refresh item in the options menu and
     * survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * Set only while the menu shows a refresh item, so the refresh animation methods can expand or
     * collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is found.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * Display rotation read at the end of onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /* Related to track info dialog */
    private View trackInfoView;
    /**
     * Track info dialog state. These fields are written to the saved state bundle and read back in
     * onCreate, so an open dialog comes back with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while the progress dialog is up, and
     * when it appears in the saved state, onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose fetch reported a bad result. A later info request for the
     * same uri skips the fetch and shows the dialog with empty stream details; a good fetch clears
     * it.
     */
    volatile String lastBadHtml;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentReachabilityChecker reachability = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Parent reachability is decided by the shared checker under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571365_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only while the playback service is bound and holds a playlist that matches this
     * screen's. The receivers, controls and seek bar check it so that playback of another playlist
     * does not drive this screen's UI.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Inflates the controls, wires their listeners and the list, and restores the track info and
     * status state. It then either builds the playlist from resources or leaves that to the
     * playlist manager, whose broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showTrackInfo = false;

        setToolbarTitle(R.string.Audio571365_activity_title);
        
        // The controls come from a ViewStub; if inflation yields no view, the stub is hidden so it
        // takes no space.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of taking
            // the stub's.
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();

            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields shared with updatePlayPauseButtons,
        // which looks them up the same lazy way.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Each control is optional in the layout, so every lookup is null-checked before its
        // listener is set.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }
        // Restores what onSaveInstanceState wrote. The keys must stay identical on both sides,
        // including the "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means the progress dialog was open when the activity went away;
            // showTrackInfo then sets the max age passed to loadPlaylist below to 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Puts the last status text back into the title view before any service state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags come back so the menu built after recreation still shows the
            // refresh item and, if one was pending, its animation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a list position to start once the service is bound and the playlist
            // is ready; -1 means none. A recreated screen does not start it again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        }
        autoPlayPending = false;

        // When the manager is idle, this screen chooses the playlist source itself. When the
        // manager is already loading or expanding, the result arrives through
        // PlaylistManagerReceiver and no second request is sent.
        if (!Audio571365_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio571365_track_types, R.array.Audio571365_track_files
            );
            // An expandable playlist is loaded from its saved JSON copy; a PLAYLIST_NOT_LOADED
            // reply makes PlaylistManagerReceiver fall back to expandPlaylist.
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is one day, or 0 while track info is shown or being fetched.
                long diffMillis = (showingTrackInfo || showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(diffMillis);
            } else {
                // A fixed playlist is built synchronously from the four parallel resource arrays,
                // so the adapter can be filled at once. The key, load mode and owner class are the
                // same ones expandPlaylist sets.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio571365/playlist_1011153_612866_571365";
                builder = builder.withResources(
                    this,
                    R.array.Audio571365_track_files,
                    R.array.Audio571365_track_titles,
                    R.array.Audio571365_track_descriptions,
                    R.array.Audio571365_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the preferences file, so the user's last choice
                // applies to the newly built list.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored values are kept
            // while the manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio571365_track_types, R.array.Audio571365_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation; if the menu is not created
            // yet, startRefreshAnimation defers it through progressWhenReady.
            if (Audio571365_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is requested here and again from onDelayedAdLoad.
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the controls' color from the toolbar theme until onToolbarSwatchReady supplies
        // a contrast color.
        applyColors(-1);
    }

    /**
     * Loads the banner into the same layout again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * toolbarColor is the background last reported by onToolbarSwatchReady. activeColor tints the
     * playback buttons, title and times; inactiveColor tints the shuffle and repeat indicators
     * while they are off.
     */
    private int toolbarColor;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // -1 takes the active color from the toolbar theme
    private void applyColors(int textColor) {
        // When textColor is -1 and the theme attribute does not resolve, activeColor keeps its
        // current value.
        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.themeOf(this, resId));
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's contrast for it
        // when the toolbar theme resolves, so an unresolved theme gives the indicators the same
        // color as the other controls.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.themeOf(this, resId), activeColor);
        }

        // Play, pause, previous, next, the title and both time fields take activeColor; shuffle
        // and repeat start in inactiveColor until their update methods set the color for their
        // state.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Receives the toolbar's palette colors. The contrast color becomes the active color for every
     * control tint through applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBackground, int contrastOnBackground) {
        // A background of -1 leaves the controls' background unchanged
        if (colorBackground != -1) {
            toolbarColor = colorBackground;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(contrastOnBackground);
    }

    /**
     * Binds the playback service, and the cache service when caching is enabled, then registers
     * the three local receivers. onStop undoes all of it, so the screen tracks playback only
     * between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running, and the result arrives in playbackConnection.
            Intent intent = new Intent("com.fenroria.mp3dangdutreggaeoffline.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // CacheSettings.isEnabled is checked at every start, so the cache service is bound only
        // while caching is on.
        if (! cacheBound && CacheSettings.isEnabled()) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so every start registers exactly one fresh
        // receiver of each kind.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenroria.mp3dangdutreggaeoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenroria.mp3dangdutreggaeoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start this runs before the service connects, so it shows the idle state;
        // onServiceConnected calls it again once audioService is set.
        updatePlayerState();
    }

    /**
     * When the screen returns from the stopped state, an expandable playlist is refreshed
     * according to the manager's last status: EXPANDED triggers a new expansion, and SAVED reloads
     * the saved copy with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio571365_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

    /**
     * Saves the scroll position and the playback selection each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services and unregisters every receiver, resetting the
     * flags so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio571365_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is cleared as well; otherwise a bind that never reached
        // onServiceConnected would block rebinding in onStart.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlayerState rewrite the title from
        // the service, since it does so whenever titleView is null.
        titleView = null;

        // seekBar is looked up again by updatePlayerState or resetSeekBar; meanwhile
        // progressUpdater finds it null and stops reposting itself.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch and clears the item and service references before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks the instance as retained; the base class supplies the object that is actually kept.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, refresh and status state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running; its presence is what makes onCreate treat the
        // restore as happening mid-fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is shown; otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Restoration happens in onCreate from the same bundle, so nothing more is done here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist and save the result. A bare playlist
        // carrying only the key, load mode, modes and owner class goes into the manager's static
        // slot, and the resource ids tell the manager where the tracks come from. The reply is
        // PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both stop the refresh animation
        // started here.
        Intent intent = new Intent("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio571365_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio571365/playlist_1011153_612866_571365";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio571365_PlaylistManager.setPlaylist(currentPlaylist);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio571365_track_files);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio571365_track_titles);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio571365_track_descriptions);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio571365_track_types);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.FILENAME",
                        "Audio571365_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED branch of the receiver
        // does not call savePlaylist itself.
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the position savePlaylistState stored and, when the service is bound, runs any pending
     * autoplay. If the service has not connected yet, onServiceConnected handles the autoplay
     * instead.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is given this activity three times: as context, as item click listener and
        // as context menu listener.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                                                            playlist, R.layout.audio_list_row_audio571365);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row saved in onPause or before a refresh, or 0 when
        // nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only when the service is idle for this screen: stopped, or paused on a
        // different playlist. Example: the intent asked for track 3 and the service is stopped, so
        // playTrack(3) runs. In every case autoPlayIndex drops to -1, so it fires at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! match)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! match)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Consumed by whichever of updateAdapter and onServiceConnected first sees both a playlist and
     * a bound service.
     */
    int autoPlayIndex = -1;
    boolean autoPlayPending;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
    }

    /**
     * Selects the track in the playlist, gives the playlist to the service and starts the service
     * with its play action and the track index. Nothing plays unless the service is bound and the
     * adapter has an item at that index, but the playlist's current index moves either way.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);
            // The play action and class come from the bound service, so the intent reaches that
            // same service; TRACK_INDEX names the row to start.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Cleared so updatePlayerState replaces the title with the new now-playing text.
            titleView = null;
            // If the binding was lost, the same intent is used to bind again and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerState();
            }
        }
    }

    /* List/browser actions */

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the repeat mode from the shared activity preferences and defaults to OFF when
        // nothing is stored. The playlist, then the service, then OFF act as fallbacks only when
        // no preferences object is returned.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Draws the repeat mode on the indicator. OFF and any other value use the repeat icon in
     * inactiveColor; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the repeat
     * icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to this playlist, which may be separate objects, updates
     * the indicator and stores the mode's name under REPEAT_MODE. commit writes synchronously, so
     * a getRepeatMode call right after reads the new value. A null or empty description skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Same lookup as getRepeatMode, but for the PLAYLIST_MODE key with SEQUENTIAL as default; the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and use inactiveColor; SHUFFLE only
     * changes the tint to activeColor and keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reorders this playlist and redraws the list. The service's playlist also
     * gets the mode and is shuffled only when its order differs from this playlist's, so a service
     * list that already has the new order skips a second shuffle. Turning shuffle off only changes
     * the mode; nothing is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean match = (playlist != null && servicePlaylist.sameOrder(playlist));
                if (! match) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Stores the first fully visible row, saving NO_POSITION as 0, together with the playlist's
     * state name and current index, in the activity's own getPreferences file. updateAdapter reads
     * listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getActivityPreferences() {
        // A named preferences file that holds both modes, unlike the getPreferences file used for
        // the list position, which is private to this activity class.
        return getSharedPreferences("com.fenroria.mp3dangdutreggaeoffline.AudioActivity", MODE_PRIVATE);
    }

    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an always-visible action when shareEnabled is set and removed
        // otherwise. The refresh item is kept only for a refreshable playlist and remembered in
        // refreshItem, and a refresh animation requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The go-to-current-track item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can return to it when the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // Share text prefers the service's track: the listening_to string around the
            // now-playing text, skipped when that text is no_track, then a space and the item's
            // uri. Without a current service track, the text describes this playlist's selected
            // item; an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                        ! text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    // A currentIndex of -1 means no track is selected, so nothing is described.
                    if (playlist != null && playlist.currentIndex() != -1) {
                        shareText = describeItem(playlist.currentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;

                break;
            // Stop goes through the service's own stop action; handled is true even when the
            // service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it posts to the main thread. Fetch callbacks use it to
     * close the progress dialog and show the track info dialog.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time between VISIBLE and INVISIBLE, so repeated runs make the
     * time blink while playback is paused. A run does nothing while currentTimeView has not been
     * looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blinker is stopped only once the time view exists; the view is then forced visible so a
     * stop between flips cannot leave it hidden.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Builds the long-press menu for one row. Every entry carries the row position as its id,
        // and an invalid position or a missing playlist produces no entries. Track info is offered
        // only when the row has an item, and the ringtone entry also requires telephony.
        if (playlist == null || ! playlist.isValidIndex(position)) return;
        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(GROUP_VIEW_ID, position, 0,
                            R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(GROUP_RINGTONE_ID, position, 0,
                            R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(GROUP_NOTIFICATION_ID, position, 0,
                            R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(GROUP_ALARM_ID, position, 0,
                            R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(GROUP_SHARE_ID, position, 0,
                            R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is remembered and the progress dialog shown; onPrepareDialog for
        // DIALOG_PROGRESS then starts the actual fetch.
        if (groupId == GROUP_VIEW_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Setting a sound needs two grants in turn. When system settings are already writable,
            // requestPermission handles storage next; otherwise requestWriteSettings sends the
            // user to the settings page, and onActivityResult resumes with the same group and
            // position. Example on API 23+ without write access: requestWriteSettings(1, 5), then
            // the settings page with request 50, then onActivityResult, then requestPermission(1,
            // 5), then applyRingtone(5, TYPE_RINGTONE).
            case GROUP_RINGTONE_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermission(GROUP_RINGTONE_ID, position);
                    } else {
                        requestWriteSettings(GROUP_RINGTONE_ID, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermission(GROUP_NOTIFICATION_ID, position);
                    } else {
                        requestWriteSettings(GROUP_NOTIFICATION_ID, position);
                    }
                }
                break;
            case GROUP_ALARM_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermission(GROUP_ALARM_ID, position);
                    } else {
                        requestWriteSettings(GROUP_ALARM_ID, position);
                    }
                }
                break;
            case GROUP_SHARE_ID:
                // The share text comes from describeItem; an empty result falls back to the
                // listening_to text with the app name.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Pause and stop act only when the service is playing this playlist and the row is
            // playable, so they cannot affect playback of another list.
            case GROUP_PLAY_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When the service plays this playlist and the row is playable, the service seeks to 0
            // and the row's cache size is set to 0. Otherwise only the cache size is reset, and
            // only when the cache service is bound. Either change redraws the list.
            case GROUP_PLAY_STOP:
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.uriAt(position), 0);
                        }
                        refreshNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.uriAt(position), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Only remote, non-live items can be downloaded. A bound cache service queues the uri
            // directly; otherwise the cache service is started with a DOWNLOAD intent whose
            // AUTOPLAY is false.
            case GROUP_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads a remote, non-live item and plays it when done. A PLAY intent for this row
            // carries the playlist owner, the manager's action prefix, the title and a pending
            // intent that loads the saved playlist file. That PLAY intent is itself wrapped in a
            // PendingIntent, which the cache service fires after the download.
            case GROUP_PLAY_INDEPENDENT:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // a PendingIntent created earlier under the same code is not reused for
                        // these.
                        int requestCode = RequestCodes.next();
                        Playlist sourcePlaylist = playlist;
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent("com.fenroria.mp3dangdutreggaeoffline.audio.action.PLAY",
                                                          null, this, AudioService.class);
                        serviceIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PLAYER_TYPE", 0);
                        if (sourcePlaylist != null) {
                            serviceIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PLAYLIST_ID",
                                                   sourcePlaylist.ownerClass);
                        }
                        serviceIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                               Audio571365_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            serviceIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio571365_PlaylistManager.createLoadIntent(this, "Audio571365_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PLAYLIST_LOAD_INTENT",
                                               loadPendingIntent);

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_CANCEL_ID:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups start the row through playTrack, which plays it through the bound
            // service.
            case GROUP_PLAY_ID:
                playTrack(position);
                break;
            case GROUP_PLAY_CACHED_ID:
                playTrack(position);
                break;
            // Deletion uses the bound cache service when present; otherwise it starts the cache
            // service with a DELETE intent for the uri.
            case GROUP_DELETE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenroria.mp3dangdutreggaeoffline.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The pending ringtone group and row position, kept across the rationale dialog, the
     * permission request and the settings page. -1 means nothing is pending, and every end of the
     * chain resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionAction = -1;

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, the request
     * is made either after a confirm dialog, when a rationale should be shown, or at once. The
     * group id serves as the request code, so onRequestPermissionsResult knows which sound type to
     * apply. With the permission already granted, the sound is applied immediately.
     */
    private void requestPermission(int requestCode, int action) {
        permissionRequestCode = requestCode;
        permissionAction = action;

        if (ContextCompat.checkSelfPermission(this,
                                              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                             android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the remembered group; Cancel or any other button
                // drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio571365.this,
                                                                  new String[] {
                                                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                  },
                                                                  permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionAction = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  listener,
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          permissionRequestCode = -1;
                                          permissionAction = -1;
                                      }
                                  });
                // The chain continues in onRequestPermissionsResult once the user answers.
                return;
            }
            ActivityCompat.requestPermissions(this,
                                              new String[] {
                                                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                              },
                                              requestCode);
            return;
        }
        // requestCode is the group id; any other value applies nothing but still clears the
        // pending state.
        switch (requestCode) {
            case GROUP_RINGTONE_ID:
                applyRingtone(action, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION_ID:
                applyRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM_ID:
                applyRingtone(action, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionAction = -1;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; cancelling the
     * dialog, for example with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case GROUP_RINGTONE_ID:
                granted = (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    applyRingtone(permissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_ID:
                granted = (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    applyRingtone(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_ID:
                granted = (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    applyRingtone(permissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionAction = -1;
    }

    /**
     * First step on API 23+ when the app may not write system settings: a confirm dialog whose OK
     * opens the manage-write-settings page for this package with request code 50. The group and
     * position stay stored so onActivityResult can continue; Cancel clears them.
     */
    private void requestWriteSettings(final int requestCode, final int action) {
        permissionRequestCode = requestCode;
        permissionAction = action;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenroria.mp3dangdutreggaeoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionAction = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          listener,
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  permissionRequestCode = -1;
                                  permissionAction = -1;
                              }
                          });
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    Settings.System.canWrite(this) : true);
    }

    /**
     * False for a null uri or for the uri that failed last. Example: after a bad fetch of stream
     * X, lastBadHtml is X, so a new request for X returns false and the dialog is shown without
     * fetching.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null && uri.equals(lastBadHtml) == false);
    }

    /**
     * Sets the dialog fields for an item. With a non-empty result, the title becomes the item
     * title, a blank line and the song title, and the stream text lists status, current and server
     * listeners, peak, max and bitrate, one per line. Otherwise only the item title is set and the
     * stream text is emptied. Artist, album and year are always cleared here, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, PlaylistResult result) {
        // empty() is compared by identity, so only that exact object counts as no result.
        if (result != null && result != PlaylistResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text and zero the offline text.
            trackInfoShoutcast = getString(result.status != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                          result.currentListeners, result.serverListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                          result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                          result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                          result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for live streams: clears the pending fetch, then on the main thread closes
     * the progress dialog, fills the fields, resets the scroll offset and shows the info dialog.
     */
    void fetchTrackInfo(final AudioItem item, final PlaylistResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // The fields are filled before showDialog because onPrepareDialog binds the
                    // views from them.
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Clears the pending fetch without touching either dialog.
     */
    void stopTrackInfoSpinner() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The next time the info dialog binds, the description scrolls back to the top.
     */
    void resetTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Creates each managed dialog once. The track info view is kept in trackInfoView so
     * bindTrackInfoViews and onSaveInstanceState can reach it, and OK or cancel mark the dialog as
     * no longer shown. Cancelling the progress dialog stops the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alert = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                alert = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;
            case DIALOG_PROGRESS:
                alert = new ProgressDialog(this);
                ((ProgressDialog)alert).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)alert).setIndeterminate(true);
                ((ProgressDialog)alert).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; removing the dialog means the next
                        // show creates it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                alert = super.onCreateDialog(id);
                break;
        }

        return alert;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void bindTrackInfoViews() {
        // Does nothing unless the dialog is marked as shown and its view exists. Each section's
        // heading, divider and text appear only when its string is non-null and non-empty; an
        // empty title shows track_has_no_title instead.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // The same show-or-hide pattern repeats for artist, album, year, stream details and
            // description.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else  {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else  {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else  {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable so it runs after the new
                    // text is laid out; only a non-empty description restores the scroll position.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else  {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog alert) {
        super.onPrepareDialog(id, alert);

        switch (id) {
            case DIALOG_TRACK_INFO:
                bindTrackInfoViews();
                break;
            case DIALOG_PROGRESS:
                // Copied to a final local because the callbacks outlive this call and clear
                // pendingItem themselves.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onFetch(PlaylistResult result, boolean good) {
                                    // A good fetch clears the last-bad uri; a bad one records this
                                    // uri so the next request for it skips fetching.
                                    if (good) {
                                        lastBadHtml = null;
                                    } else {
                                        lastBadHtml = item.uri;
                                    }
                                    // A null result is shown as empty details instead of being
                                    // dropped.
                                    if (result != null) {
                                        fetchTrackInfo(item, result);
                                    } else {
                                        fetchTrackInfo(item, PlaylistResult.empty());
                                    }
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            fetchTrackInfo(item, PlaylistResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.MetadataCallback callback = new TrackInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(final AudioItem metadata) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(item, null);
                                            if (metadata != null) {
                                                if (metadata.title != null && metadata.title.length() > 0) {
                                                    trackInfoTitle = metadata.title;
                                                }
                                                trackInfoArtist = metadata.artist;
                                                trackInfoAlbum = metadata.album;
                                                trackInfoYear = metadata.year;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened relative to the playlist folder. Example: folder music
                        // and uri a.mp3 open music/a.mp3, while a null or empty folder opens
                        // a.mp3.
                        if (item.hasLocalAsset()) {
                            LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                            pendingTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && ! "".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor asset = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] {asset});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Request 50 is the return from the write-settings page. If writing is now allowed and a sound
     * request is pending, the storage step runs; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionAction != -1) {
                    requestPermission(permissionRequestCode, permissionAction);
                }
            } else {
                permissionRequestCode = -1;
                permissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * position is a row index and type a RingtoneManager type. The checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and telephony for the
     * ringtone type only. If all pass, SetRingtoneService receives the item, the folder and the
     * type; each failure shows a toast naming the reason.
     */
    private void applyRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                       getTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                           getTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a sound type; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses, joined by commas
     * and skipping empty ones, then a space and the uri when present. Example: title Song, artist
     * A, album B, no year and uri u give Song (A, B) u. Without a title only the uri is used, and
     * the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist. Pause and stop forward the service's own actions. Previous and next go through
        // the service only while it plays this playlist; otherwise they just move the selection
        // and redraw the list without starting playback.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.TRACK_INDEX",
                                    playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each new mode.
                Playlist.RepeatMode oldMode = getRepeatMode();
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenroria.mp3dangdutreggaeoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenroria.mp3dangdutreggaeoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies playback broadcasts into the controls, but returns at once when the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist()) return;

            if ("com.fenroria.mp3dangdutreggaeoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.STATE");
                // The state arrives as an enum name; valueOf maps it back to the constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: show its text and the pause button, stop blinking
                    // and reset the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Stopped resets the seek bar and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenroria.mp3dangdutreggaeoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenroria.mp3dangdutreggaeoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenroria.mp3dangdutreggaeoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, any other text is
                // replaced by an empty title unless no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.fenroria.mp3dangdutreggaeoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenroria.mp3dangdutreggaeoffline.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces this playlist and
     * is handed to the service, an unloaded one triggers expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: the service is synced only if it had no
                // list or was playing the old one, so another list that is playing is not swapped
                // out here.
                boolean sync = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().matches(playlist)));
                // The modes are read before the swap so the new list keeps the current choices;
                // the fallbacks inside getRepeatMode and getShuffleMode still see the old list.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newList = Audio571365_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeIntoService(Audio571365.this, playlist);

                    updateAdapter();
                    updateIndicators();

                    // The loaded list is saved back through the manager after it has been merged
                    // and shown.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the controls after the swap and starts blinking when the service
                    // is paused on this list.
                    updatePlayerState();
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the list is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as PLAYLIST_LOADED, without saving, since the expand request already
                // asked the manager to save; the refresh animation stops whether or not a list
                // arrived.
                boolean sync = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newList = Audio571365_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeIntoService(Audio571365.this, playlist);

                    updateAdapter();
                    updateIndicators();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expansion error needs UI work; save and load errors are not acted on
                // here.
                String statusText = intent.getStringExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private static void mergeIntoService(Audio571365 activity, Playlist newPlaylist) {
        // Three cases. With no service playlist, the new list is handed over as it is. If the
        // service list isSame as the activity's playlist, which both callers have already set to
        // newPlaylist, only the playback state is copied. Otherwise the service list must match
        // the new one, or the method returns and the service keeps its list.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (! servicePlaylist.isSame(activity.playlist)) {
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only while the item at that index in the
                    // new list is the one it is playing. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by uri. With nothing playing the
                    // index is -1.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || ! AudioItem.sameItem(newPlaylist.itemAt(index),
                                                            activity.audioService.getCurrentItem())) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service plays the item at index 4, and the new list has
                            // a track inserted before it, so index 4 holds a different item;
                            // indexOf finds the playing item at 5, and 5 becomes current.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.state = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    AudioServiceReceiver audioServiceReceiver;
    /**
     * The receivers exist only between onStart and onStop; null means not registered.
     */
    SetRingtoneReceiver ringtoneReceiver;
    PlaylistManagerReceiver playlistReceiver;

    /**
     * On connect, the service reference comes from the LocalBinder's serviceRef. The UI is
     * refreshed, then the playlists are reconciled: a service with no or an empty list receives
     * this playlist, while a matching one is adopted so the screen and the service share one list
     * object. Pending autoplay and the mode indicators follow.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerState();
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else {
                    boolean isSame = playlist.matches(servicePlaylist);
                    if (isSame) {
                        // Adopting the service's object keeps the shuffle order and current track
                        // identical on both sides, and the adapter is switched to it as well.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;

                        audioService.setPendingPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay here starts without the idle check that updateAdapter applies.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it switches to the shared audio_cache.dat and merges this
     * screen's Audio571365_cache.dat into it; a CacheSyncTask then reconciles the rows with the
     * files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio571365_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio571365.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service maps that name to.
     */
    private static boolean cachedFileExists(Audio571365 activity, String filename) {
        return activity.cacheService != null && filename != null && filename.length() > 0
                && new File(activity.cacheService.getPath(filename)).exists();
    }

    /**
     * Background pass over every row that reconciles each tracked cache entry with the file system
     * and with the service's playback. Cancelling stops the loop at the next row.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute; the task reads the activity's playlist and services directly.
         */
        Audio571365 activity;

        // Returns whether the adapter needs to be refreshed
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass.
                boolean keepCached = CacheSettings.isKeepCached();
                boolean enableAutoDownloads = CacheSettings.isAutoDownload();

                // With a bound service the rows also take on its playback state; without one only
                // the file checks run.
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's item and isPlayingPlaylist stays false, so no row takes the
                    // service's state.
                    AudioItem serviceItem = (isPlayingPlaylist ?
                                                activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameAs(serviceItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A permanent entry needs keepCached and an existing file;
                                // otherwise it is marked as not downloaded.
                                if (cacheItem.permanent) {
                                    boolean fileExists = (keepCached &&
                                                          Audio571365.cachedFileExists(activity, cacheItem.filename));
                                    if (! fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    // A non-permanent DOWNLOADED entry is marked downloaded again
                                    // when keepCached is on and its file exists, and reset to NONE
                                    // otherwise; either way the list is refreshed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (keepCached &&
                                                              Audio571365.cachedFileExists(activity, cacheItem.filename));
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto downloads on, queued remote non-live rows are queued
                                // again in the service.
                                if (enableAutoDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && ! item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                           status == CacheItem.CacheState.STREAMING) {
                                    if (! isPlayingPlaylist || ! match) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live playback state; a stopped service leaves it unchanged.
                            if (isPlayingPlaylist && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.permanent) {
                                    boolean fileExists = (keepCached &&
                                                          Audio571365.cachedFileExists(activity, cacheItem.filename));
                                    if (! fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (keepCached &&
                                                              Audio571365.cachedFileExists(activity, cacheItem.filename));
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(needsUpdate);
        }
    
        /**
         * Runs on the main thread; a cancelled task, no changes or a missing list skip the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean needsUpdate = ((Boolean)result).booleanValue();
            if (! isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    
        @Override
        protected final void onCancelled() {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private SeekBar seekBar;

    /**
     * Polls the service position once a second while it is playing; a position of -1 sets the bar
     * to -1 and shows 0:00. It reposts through the seek bar, so it stops once playback stops or
     * the bar reference is cleared, and updatePlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the bar up if needed, then sets both it and the time back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Asks the manager to load Audio571365_playlist.json, passing maxAgeMillis as the allowed age.
     * Example: DateUtils.DAY_IN_MILLIS is 86,400,000 ms, and onCreate passes 0 when the track info
     * dialog is open or being fetched. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.action.LOAD", null,
                                   this, Audio571365_PlaylistManager.class);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.FILENAME",
                        "Audio571365_playlist.json");
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE intent naming the
     * same JSON file is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.action.SAVE", null,
                                   this, Audio571365_PlaylistManager.class);
        intent.putExtra("com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.FILENAME",
                        "Audio571365_playlist.json");
        Audio571365_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private void startRefreshAnimation() {
        // With the menu item available, expanding its action view shows the animation and the
        // deferred flag is cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
            return;
        }
        // The menu is not ready yet; start once it is created
        progressWhenReady = true;
    }

    /**
     * Collapses the refresh action view if it exists and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private TextView currentTimeView;

    /**
     * The view is looked up on first use and cached; setting text before the controls exist does
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private TextView totalTimeView;

    /**
     * Same lazy lookup as setCurrentTime, for the total time.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private TextView titleView;

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows exactly one of play and pause; pause appears only when playing is true and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private void updateIndicators() {
        // Redraws both indicators from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks the seek bar up on every call. While the service plays this playlist, the bar is
     * enabled, sized to the duration and positioned, the times and, when needed, the title are
     * set, and a seek listener is attached. Otherwise everything goes back to the idle no_track
     * state. Without a seek bar in the layout nothing happens.
     */
    private void updatePlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet or
                    // the title is unset or no_track, so a message set by the receivers is kept.
                    if (titleView == null ||
                                                  statusText == null ||
                                                  statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // position is reused for the duration; -1 shows 0:00 as the total.
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress updater starts only during playback and stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing;
                        // setProgress calls from the updater do not feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onUserLeaveHint() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Shows the given text in a short toast, reusing one toast instance.
     */
    private void showToast(String status) {
        // Empty text is ignored. One toast is reused, so quick toggles replace its text instead of
        // queueing new toasts.
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }
}
