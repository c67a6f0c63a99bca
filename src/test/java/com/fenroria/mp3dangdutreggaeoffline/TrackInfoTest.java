/*
 * Tests the "Track info" dialog on the Audio571365 screen under Robolectric. Each test opens the
 * screen with a ServiceHost and reads the activity's playlist by reflection. It then chooses the
 * Track info entry for a row and waits for the dialog. Tag values come from
 * ShadowMediaMetadataRetriever, registered for a DataSource or URI. Live-stream status comes from
 * a local HttpServer that answers every path with one page and records each request's path and
 * User-Agent. text both reads a field and asserts it is visible; shown only reports visibility.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * "Track info" on the audio screen: tags of an asset and of a remote track, the SHOUTcast status
 * of a live stream served here on 127.0.0.1, a stream whose status page cannot be read, and
 * cancelling the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ServiceHost host;
    private Audio571365 activity;
    private Playlist playlist;
    private HttpServer server;
    /**
     * Written by the server's threads under its own lock and read by the test after the dialog is
     * shown.
     */
    private final List<String> requests = new ArrayList<String>();

    @Before
    public void openScreen() {
        host = new ServiceHost(AudioService.class, AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio571365.class).setup().get();
        host.run();
        playlist = ReflectionHelpers.getField(activity, "playlist");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws IOException {
        // The host keys an asset by its offset, as the app opens it anew.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // Builds the same key the app's lookup will produce: the transform above maps descriptor
        // and offset to "asset@" plus the offset of a.wav.
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio571365/a.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A Note");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog dialog = trackInfo(0);
        assertEquals("A Note", text(dialog, R.id.title_text));
        assertEquals("Tuner", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        // An asset track has no SHOUTcast section.
        assertFalse(shown(dialog, R.id.shoutcast_heading));
        // The description comes from the app's arrays, not from the tags.
        assertEquals("A short A note", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackWithoutTitleTagKeepsItsOwnTitle() {
        AudioItem item = playlist.itemAt(1);
        item.type = AudioItem.Type.REMOTE;
        // Only the URI string keys the metadata, so nothing needs to listen on this port.
        item.uri = "http://127.0.0.1:9/remote.mp3";
        // Only an artist tag is registered for this URI. The title falls back to the item's own,
        // and the album and year rows stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");

        Dialog dialog = trackInfo(1);
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Remote Band", text(dialog, R.id.artist_text));
        assertTrue(shown(dialog, R.id.artist_heading) && shown(dialog, R.id.artist_line));
        assertFalse(shown(dialog, R.id.album_heading) || shown(dialog, R.id.album_line) || shown(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() throws IOException {
        // A comma-separated status list inside the body; the asserts below read 5 and 4 as current
        // listeners, 12 as peak, 128 as bitrate, and the rest as the song.
        AudioItem item = live("<html><body>5,1,12,100,4,128,Artist - Song, Live Mix</body></html>");

        Dialog dialog = trackInfo(1);
        // The status page is /7.html on the stream's host, fetched with a User-Agent beginning
        // "Mozilla"; "/7.html Mozilla" is 15 characters.
        assertEquals("/7.html Mozilla", requests.get(0).substring(0, 15));
        String n = System.getProperty("line.separator");
        // The title line is the item's title, a blank line and then the song field from the status
        // page.
        assertEquals(item.title + n + n + "Artist - Song, Live Mix", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online) + n));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_peak_listeners, 12)));
        assertTrue(status, status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        // Live streams show no artist row.
        assertFalse(shown(dialog, R.id.artist_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageShowsItemAndIsNotAskedAgain() throws IOException {
        // A page with no comma list, so no status can be read.
        AudioItem item = live("<html><body>ICY 404 Resource Not Found</body></html>");

        Dialog dialog = trackInfo(1);
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        dialog = trackInfo(1);
        assertEquals(item.title, text(dialog, R.id.title_text));
        // Opening Track info a second time makes no new request: the failed status page is not
        // fetched again.
        assertEquals(1, requests.size());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws IOException {
        live("<html><body>1,1,1,1,1,64,Song</body></html>");
        final List<Runnable> queued = new ArrayList<Runnable>();
        // AsyncTasks are queued here instead of being run, so the fetch cannot start before the
        // progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });

        select(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        host.run();
        // The queued tasks run only after the cancel, so they must find the fetch cancelled.
        for (Runnable command : queued) {
            command.run();
        }
        host.run();

        assertFalse(progress.isShowing());
        // No track info dialog follows the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        // Cancelling clears the activity's pending task.
        assertNull(ReflectionHelpers.getField(activity, "pendingTask"));
        // No request reached the server, so the fetch stopped before connecting.
        assertTrue(requests.isEmpty());
    }

    /** Turns item 1 into a live stream on a server here whose /7.html answers with page. */
    private AudioItem live(final String page) throws IOException {
        // Every path gets a 200 with the same page, both /7.html and the stream path.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (requests) {
                    requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
                }
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        AudioItem item = playlist.itemAt(1);
        item.type = AudioItem.Type.LIVE;
        // The stream's path is "/;stream.mp3", while the status page is fetched from /7.html on
        // the same host and port.
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        return item;
    }

    private void select(int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6); // GROUP_VIEW_ID, the "Track info" entry
        activity.onContextItemSelected(menuItem);
    }

    /** Chooses "Track info" on the item and waits for the track info dialog. */
    private Dialog trackInfo(int position) {
        select(position);
        // Waits for a showing support AlertDialog, so a progress dialog shown first does not end
        // the wait.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Fails the test if the view is not visible, so each read also checks that the field is
        // shown.
        assertTrue(view.getVisibility() == View.VISIBLE);
        return view.getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
