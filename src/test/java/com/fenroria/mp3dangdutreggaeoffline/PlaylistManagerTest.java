/*
 * Tests the playlist manager services through explicit service intents and the local broadcasts
 * they send back. listen() registers a receiver that appends each broadcast to got in arrival
 * order, as the action's last part plus ":STATUS" when a status extra is present. intent() builds
 * an action intent addressed to one manager class with a FILENAME extra. One test follows the
 * screen's first and second open. The others run the same LOAD, EXPAND, LOAD, SAVE and CANCEL
 * sequence against each of four manager classes.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist manager answers LOAD, EXPAND, SAVE and CANCEL intents with its broadcasts, and
 * Audio571365 runs load, expand and save through its manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, shared by all managers.
     */
    private static final String EXTRA = "com.fenroria.mp3dangdutreggaeoffline.PlaylistManager.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<String>();

    private static String prefix(Class<?> manager) {
        // Takes the first 11 characters of the class's simple name: for
        // Audio571365_PlaylistManager this is "Audio571365", giving
        // "com.fenroria.mp3dangdutreggaeoffline.Audio571365.PlaylistManager.". A simple name
        // shorter than 11 characters would throw.
        return "com.fenroria.mp3dangdutreggaeoffline." + manager.getSimpleName().substring(0, 11) + ".PlaylistManager.";
    }

    private Intent intent(Class<?> manager, String action, String filename) {
        // The class argument makes the intent explicit, so startService reaches that manager
        // directly.
        return new Intent(prefix(manager) + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private void listen(Class<?> manager) {
        final String prefix = prefix(manager) + "broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                                         "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, a PLAYLIST_NOT_LOADED broadcast whose STATUS is NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND"; one with no status is recorded by
                // its action name alone.
                got.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void audio571365ExpandsOnFirstOpenAndLoadsTheSavedListOnTheNext() {
        // The first open finds no saved list, so the manager reports NOT_FOUND, expands the three
        // tracks from resources and saves them; the second open loads that saved file and saves
        // again.
        ServiceHost host = new ServiceHost(AudioService.class, AudioCacheService.class);
        listen(Audio571365_PlaylistManager.class);
        ActivityController<Audio571365> first = Robolectric.buildActivity(Audio571365.class).setup();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        RecyclerView list = (RecyclerView) first.get().findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        first.pause().stop().destroy();
        host.run();

        got.clear();
        ActivityController<Audio571365> second = Robolectric.buildActivity(Audio571365.class).setup();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
        list = (RecyclerView) second.get().findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    private void answersItsIntents(Class<?> manager) throws Exception {
        listen(manager);
        ServiceHost host = new ServiceHost(AudioService.class);

        // The base playlist as Audio571365 builds it before an expansion, in a file a LOAD finds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Uses the same key the screen gives its playlist, so the expanded list written later
        // keeps this id.
        builder.playlistKey = "Audio571365/playlist_1";
        Playlist base = builder.build();
        // The base list is written where a LOAD finds it and handed to the audio service, so the
        // service's list is replaced once the expansion is done.
        new Playlist.PlaylistLoader(base).save(app, "base.json");
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(base);
        app.startService(intent(manager, "LOAD", "base.json"));
        host.run();

        // The four resource arrays describe the three tracks; SAVE_AFTER_EXPANDING makes a
        // PLAYLIST_SAVED follow the PLAYLIST_EXPANDED.
        app.startService(intent(manager, "EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio571365_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio571365_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio571365_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio571365_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "expanded.json");
        Playlist saved = loader.load(app);
        assertEquals("Audio571365/playlist_1", saved.id);
        assertEquals(3, saved.size());
        // The audio service playing the base list is handed the expanded one.
        assertEquals(3, audio.getPlaylist().size());

        // Without a max-age extra a file older than a day is stale.
        new File(app.getFilesDir(), "expanded.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        app.startService(intent(manager, "LOAD", "expanded.json"));
        // A missing file gives NOT_FOUND, while an empty filename gives ERROR_LOADING.
        app.startService(intent(manager, "LOAD", "missing.json"));
        app.startService(intent(manager, "LOAD", ""));
        app.startService(intent(manager, "SAVE", "again.json"));
        host.run();
        // CANCEL acts at once in onStartCommand: a LOAD queued behind it is reported cancelled.
        Service service = (Service) host.service(manager);
        // Calling onStartCommand directly delivers CANCEL and then LOAD (start ids 100 and 101)
        // before the service's own looper has processed either one. The looper read by reflection
        // is then idled so the queued LOAD runs and reports CANCELLED_LOADING.
        service.onStartCommand(intent(manager, "CANCEL", null), 0, 100);
        service.onStartCommand(intent(manager, "LOAD", "again.json"), 0, 101);
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        host.run();

        // The order runs: base loaded, expanded, saved, stale, not found, empty name, SAVE,
        // cancelled load.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                                   "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                                   "ERROR:ERROR_LOADING", "PLAYLIST_SAVED", "ERROR:CANCELLED_LOADING"), got);
        // SAVE wrote the expanded playlist that the manager holds.
        loader = new Playlist.PlaylistLoader();
        loader.open(app, "again.json");
        assertEquals(3, loader.load(app).size());
    }

    @Test
    public void audio571365Manager() throws Exception {
        // Same intent sequence and expected broadcasts for each manager class.
        answersItsIntents(Audio571365_PlaylistManager.class);
    }

    @Test
    public void audio571362Manager() throws Exception {
        answersItsIntents(Audio571362_PlaylistManager.class);
    }

    @Test
    public void audio571368Manager() throws Exception {
        answersItsIntents(Audio571368_PlaylistManager.class);
    }

    @Test
    public void audio571369Manager() throws Exception {
        answersItsIntents(Audio571369_PlaylistManager.class);
    }
}
