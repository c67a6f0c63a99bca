/*
 * Robolectric tests that drive the audio screen through its real list, play bar, toolbar menu and
 * mode buttons, and check what it shows, stores in preferences and starts. setUp makes the shadow
 * MediaPlayer report 5000 ms for every source. It then builds a ServiceHost for AudioService and
 * AudioCacheService, opens the screen and runs the host, so the bound services have answered
 * before the first assertion. Helpers lay the list out before fetching a row, fire toolbar items
 * by id, click a view and then run the host, and read the stored modes. close() ends each test and
 * is also called mid-test so the screen can be opened again.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The Audio571365 screen's list, play bar, options menu and mode buttons. Rows: "First Tone"
 * (a.wav), then "Second Tone" and "Third Tone" from list.m3u; the host plays each for 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Holds the two services the screen binds; tests call run() after any action the services must
     * answer before its effects can be asserted.
     */
    private ServiceHost host;
    /**
     * Replaced by open() and by the autoplay test, so close() always tears down the controller in
     * use.
     */
    private ActivityController<Audio571365> screen;
    private Audio571365 activity;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay: every track lasts 5000 ms and is
        // prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        host = new ServiceHost(AudioService.class, AudioCacheService.class);
        activity = open();
    }

    /**
     * Closes the screen, so its receivers are unregistered and it cannot answer the broadcasts of
     * later tests (LocalBroadcastManager outlives a test).
     */
    @After
    public void close() {
        // Walks the lifecycle in order, so the pause, stop and destroy callbacks all run on the
        // screen.
        screen.pause().stop().destroy();
    }

    /**
     * setup() takes the screen to resumed; the host then runs so the bound services' replies reach
     * it before the activity is handed back.
     */
    private Audio571365 open() {
        screen = Robolectric.buildActivity(Audio571365.class).setup();
        host.run();
        return screen.get();
    }

    /**
     * Without a measure and layout pass, the RecyclerView has no holder for the position and
     * itemView would throw; 480x800 gives room for the three rows the tests use, positions 0 to 2.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Fires the toolbar item as if the user chose it; it does not run the host, so callers do that
     * when a service has to act.
     */
    private void choose(int id) {
        menu().performIdentifierAction(id, 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Reads the screen's private preferences file; returns null when the key was never written.
     */
    private String stored(String key) {
        return activity.getSharedPreferences("com.fenroria.mp3dangdutreggaeoffline.AudioActivity",
                                             Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Share starts an ACTION_SEND activity; the action and plain-text type are checked before the
     * text is returned.
     */
    private String sharedText() {
        choose(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void longPressOpensTheRowMenuAndItsShareDescribesTheItem() {
        // Artist and year are set on the adapter's first item before the long press, so the row
        // menu's share text has to carry them.
        AudioItem first = (AudioItem) ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).getItem(0);
        first.artist = "Ann";
        first.year = "1999";
        assertTrue(row(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("First Tone", shadowOf(menu).getTitle().toString());
        ListView items = menu.getListView();
        // Share is the last entry of the row menu, and its position doubles as the item id passed
        // to performItemClick.
        int share = items.getCount() - 1;
        assertEquals(activity.getString(R.string.audio_context_menu_share), items.getItemAtPosition(share).toString());
        items.performItemClick(null, share, share);
        // With artist and year set, the text is "Listening to First Tone (Ann, 1999) a.wav";
        // without them it is "Listening to First Tone a.wav", as in the share test below.
        assertEquals("Listening to First Tone (Ann, 1999) a.wav",
                     shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void currentTimeBlinksWhilePaused() {
        // Starts row 0 and then pauses it, so the current-time label begins to blink.
        row(0).performClick();
        host.run();
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // The blink period is 500 ms: hidden after the first 500 ms, shown after the next 500 ms,
        // and hidden again after the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Play shows the label again and stops the blinking; the following 500 ms leaves it
        // visible.
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleButtonTogglesStoresTheModeAndEachRowPlaysTheTrackItShows() {
        row(0).performClick();
        host.run();
        // The first click turns shuffle on, stores SHUFFLE and tells the user with a toast.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        AudioService service = host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // Shuffled again until the playing first track has left the first row, so that row shows
        // another title than before.
        while (service.getPlaylist().currentIndex() == 0) {
            // Two clicks per pass leave shuffle on and give the playlist another order.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        // For each row, the title the row shows is the one that plays. Only that row shows its
        // state view: the next row, wrapping from 2 back to 0, is checked as GONE. The tapped row
        // is activated.
        for (int position = 0; position < 3; position++) {
            String shown = ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
            row(position).performClick();
            host.run();
            assertEquals(shown, service.getCurrentItem().title);
            assertEquals(View.VISIBLE, row(position).findViewById(R.id.row_state).getVisibility());
            assertEquals(View.GONE, row((position + 1) % 3).findViewById(R.id.row_state).getVisibility());
            assertTrue(row(position).isActivated());
        }
        // One more click turns shuffle off and stores SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesOffOneAllAndTheNextOpenReadsItBackAndTheCacheIsSynced() {
        ImageView indicator = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Each click moves the repeat mode one step through OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF, storing it, showing a toast and swapping the indicator drawable.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());

        // The reopened screen reads the stored ALL_TRACKS; onPrepareOptionsMenu is called here so
        // the checked menu items reflect that mode.
        close();
        activity = open();
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

        // From the restored ALL_TRACKS, one click completes the cycle back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("OFF", stored("REPEAT_MODE"));
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Back in front, the screen binds the cache service and syncs it with its list: a downloaded
        // mark whose file is gone is reset.
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setStatus("a.wav", CacheItem.CacheState.DOWNLOADED);
        screen.pause().stop().restart().resume();
        // Runs the host until the sync has reset the entry to NONE, rather than for a fixed number
        // of passes.
        host.runUntil(() -> cache.getCacheItem("a.wav").state == CacheItem.CacheState.NONE);
    }

    @Test
    public void anAutoplayTrackPlaysOnOpenAndNotAgainAfterARotation() {
        // The default screen is closed and one is built whose intent has AutoPlayTrack 1, the
        // second row, "Second Tone".
        close();
        screen = Robolectric.buildActivity(Audio571365.class,
                new Intent(activity, Audio571365.class).putExtra("AutoPlayTrack", 1)).setup();
        activity = screen.get();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals("Second Tone", service.getCurrentItem().title);
        choose(R.id.stop);
        host.run();
        // recreate() replays the same intent, as a rotation would; the service stays stopped, so
        // the extra does not start the track again.
        screen.recreate();
        activity = screen.get();
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void gotoCurrentTrackAnswersThatThereIsNone() {
        // No track has been played in this test, so the menu item only shows a toast.
        choose(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCurrentItemOrThePlayingTrackAndStopStops() {
        // With nothing playing, share describes the first item; after next, it describes the track
        // that plays, "Second Tone".
        assertEquals("Listening to First Tone a.wav", sharedText());
        click(R.id.next);
        assertEquals("Listening to Second Tone b.wav", sharedText());
        choose(R.id.stop);
        host.run();
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheManagerAnswers() {
        // The refresh item's action view is expanded at once, before the host runs, and collapses
        // once the manager's answer has been handled.
        choose(R.id.refresh);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    }
}
