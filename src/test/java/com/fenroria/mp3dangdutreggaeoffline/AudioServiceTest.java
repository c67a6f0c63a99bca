/*
 * Robolectric tests of AudioService playback driven through the screen's rows, play bar buttons
 * and options menu. Each test checks both the service's state and what the play bar shows. setUp
 * gives every source a TRACK_MS duration, opens the screen, runs the host and then takes the bound
 * AudioService from it. Every helper that acts runs the host afterwards, and play(ms) first
 * advances the main looper's clock by ms so playback progress and track completion happen.
 * tearDown destroys the screen and runs the host once more.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * AudioService driven by the Audio571365 screen: the list's rows are "First Tone" (a.wav) and,
 * from list.m3u, "Second Tone" and "Third Tone". The host's MediaPlayer plays every source for 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length of every track; play(TRACK_MS) takes the current track to its end.
     */
    private static final int TRACK_MS = 5000;

    private ServiceHost host;
    private ActivityController<Audio571365> controller;
    private Audio571365 activity;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            }
        });
        host = new ServiceHost(AudioService.class, AudioCacheService.class);
        controller = Robolectric.buildActivity(Audio571365.class).setup();
        activity = controller.get();
        host.run();
        service = host.service(AudioService.class);
    }

    // The screen goes away, so its receivers leave the app-wide LocalBroadcastManager.
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.run();
    }

    /**
     * The list is measured and laid out first, so the holder for the row exists before it is
     * tapped.
     */
    private void tapRow(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Advancing the main looper's clock is what moves the shadow player's position forward and
     * fires completion at the end of a track.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks the service and the play bar together: playing, same title in both, and the pause
     * button shown.
     */
    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void tappingARowPlaysItAndThePlayBarFollows() {
        tapRow(0);
        assertPlaying("First Tone");
        assertFalse(shown(R.id.play));
        // 5000 ms is shown as minutes and seconds, "0:05".
        assertEquals("0:05", text(R.id.time_total));

        play(2000);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MS, seekBar.getMax());
        // After 2 s of play the seek bar is at 2000 ms or more and the current time reads "0:02".
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesIt() {
        tapRow(1);
        play(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        int position = service.getCurrentPosition();
        assertTrue(position >= 1000);

        // Three seconds pass while paused, and the position must not move.
        play(3000);
        assertEquals(position, service.getCurrentPosition());
        click(R.id.play);
        assertPlaying("Second Tone");
        assertTrue(service.getCurrentPosition() >= position);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tapRow(0);
        click(R.id.next);
        assertPlaying("Second Tone");
        click(R.id.next);
        assertPlaying("Third Tone");
        click(R.id.prev);
        assertPlaying("Second Tone");
    }

    @Test
    public void theLastTrackStopsAtItsEndWithoutRepeat() {
        tapRow(2);
        // The last row runs out with repeat off, so the service stops, drops its current track and
        // reports position -1.
        play(TRACK_MS);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void theLastTrackWrapsToTheFirstWithRepeatAll() {
        // clickMenuItem sends the item to the screen's options handling, which sets repeat-all
        // before the last row is played.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tapRow(2);
        play(TRACK_MS);
        assertPlaying("First Tone");
    }

    @Test
    public void aTrackPlaysAgainWithRepeatOne() {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tapRow(1);
        play(TRACK_MS);
        assertPlaying("Second Tone");
        // Repeat-one restarts the same track, so right after the end its position is back under
        // 1000 ms.
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTitle() {
        // Item 1 is pointed at a file that does not exist, so playing it fails; the play bar title
        // becomes the error string formatted with "Second Tone".
        service.getPlaylist().itemAt(1).uri = "missing.wav";
        tapRow(1);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.audio_service_cannot_play, "Second Tone"), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aRefreshedPlaylistKeepsThePlayingTrack() {
        tapRow(1);
        play(1000);
        Playlist before = service.getPlaylist();
        // Refresh replaces the playlist object, yet index 1 and the position of at least 1000 ms
        // carry over, and next still moves on to "Third Tone".
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertNotSame(before, service.getPlaylist());
        assertEquals(1, service.getPlaylist().currentIndex());
        assertTrue(service.getCurrentPosition() >= 1000);
        click(R.id.next);
        assertPlaying("Third Tone");
    }
}
