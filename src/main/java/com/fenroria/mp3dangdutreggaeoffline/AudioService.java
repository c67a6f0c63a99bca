package com.fenroria.mp3dangdutreggaeoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: asset tracks through their file descriptor under the
 * playlist's folder, remote ones streamed from their URL. It is driven by PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents and reports its state, the now-playing text, the track and errors as local
 * broadcasts. Screens bind it through a LocalBinder and hand it their playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.fenroria.mp3dangdutreggaeoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fenroria.mp3dangdutreggaeoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fenroria.mp3dangdutreggaeoffline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.fenroria.mp3dangdutreggaeoffline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.fenroria.mp3dangdutreggaeoffline.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.fenroria.mp3dangdutreggaeoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fenroria.mp3dangdutreggaeoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.fenroria.mp3dangdutreggaeoffline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.fenroria.mp3dangdutreggaeoffline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.fenroria.mp3dangdutreggaeoffline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.fenroria.mp3dangdutreggaeoffline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fenroria.mp3dangdutreggaeoffline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.fenroria.mp3dangdutreggaeoffline.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.fenroria.mp3dangdutreggaeoffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.fenroria.mp3dangdutreggaeoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.fenroria.mp3dangdutreggaeoffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fenroria.mp3dangdutreggaeoffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.fenroria.mp3dangdutreggaeoffline.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, set in onCreate and cleared in onDestroy, for the managers' static calls. */
    private static volatile AudioService instance;

    /** The index a pending play starts at once its playlist has been loaded. */
    public int startIndex;

    private volatile Playlist playlist;
    private boolean pendingPlay;
    private String pendingPlaylistId;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.ownerClass))) {
                    // The play names a list the service does not hold (a download's autoplay): the
                    // list is loaded first and onPlaylistLoaded plays startIndex.
                    startIndex = index;
                    pendingPlaylistId = playlistId;
                    pendingPlay = true;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException ignored) { }
                    }
                } else if (playlist != null) {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    next(Playlist.AdvanceReason.MANUAL);
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    startTrack(playlist.previous());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the track at index when it is the paused one, leaves it alone when it is already
     * playing or preparing, and otherwise starts it. An index outside the list starts the first track.
     */
    private void play(int index) {
        if (! playlist.isValidIndex(index)) {
            index = 0;
        }
        if (state != PlaybackState.Stopped && AudioItem.sameItem(playlist.itemAt(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    /**
     * Moves on through the playlist by its repeat mode; past the end without repeat it stops.
     */
    private void next(Playlist.AdvanceReason reason) {
        int index = playlist.advance(reason);
        if (index == -1) {
            stop();
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);

        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackIntent);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(textIntent);

        setState(PlaybackState.Preparing);
        if (! playlist.isPlayable(index)) {
            fail();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                next(Playlist.AdvanceReason.COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        try {
            if (currentItem.hasLocalAsset()) {
                // Asset paths are relative to the playlist's folder, e.g. "Audio571365/a.mp3".
                String filename = currentItem.uri;
                if (playlist.folder != null && ! "".equals(playlist.folder)) {
                    filename = playlist.folder + "/" + filename;
                }
                AssetFileDescriptor asset = getAssets().openFd(filename);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /**
     * Stops on a track that cannot be played and broadcasts the ERROR message naming it.
     */
    private void fail() {
        String message = getString(R.string.audio_service_cannot_play, getNowPlayingText());
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        send(intent);
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .build();
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The current item's title, or the no-track placeholder without a current item.
     */
    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in ms, -1 while no track is playing or paused. */
    int getCurrentPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in ms, -1 while no track is playing or paused. */
    int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            send(intent);
        }
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Remote tracks are streamed from their URL. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A playlist manager loaded a playlist. A pending play waiting for it starts; a playlist
     * replacing the one being played is taken with the current track kept.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        post(loaded);
    }

    /**
     * A playlist manager expanded a playlist; it passes the expanded list.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        post(expanded);
    }

    // The managers call from their worker threads; the service acts on the main thread, where
    // the managers' broadcasts that follow are delivered after it.
    private static void post(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        if (pendingPlay && newPlaylist.ownerClass != null && newPlaylist.ownerClass.equals(pendingPlaylistId)) {
            pendingPlay = false;
            playlist = newPlaylist;
            play(startIndex);
            startIndex = 0;
        } else if (newPlaylist.matches(playlist)
                && (currentItem == null || newPlaylist.indexOf(currentItem) != -1)) {
            // The current track stays current in the new list, and the list shows the service's
            // state. A list without the playing track is not taken.
            if (currentItem != null) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOf(currentItem));
            }
            newPlaylist.state = state;
            playlist = newPlaylist;
        }
    }
}
