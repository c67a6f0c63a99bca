package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Playlist expandAppArrays() {
        new Playlist.PlaylistBuilder(app); // as Audio571365 does: keeps the context for the assets
        Resources res = app.getResources();
        return new Playlist.PlaylistExpander("Audio571365/list", "Tones").expand(
                res.getStringArray(R.array.Audio571365_track_files), res.getStringArray(R.array.Audio571365_track_titles),
                res.getStringArray(R.array.Audio571365_track_descriptions),
                res.getStringArray(R.array.Audio571365_track_types)).build();
    }

    @Test
    public void remotePlaylistIsFetchedWithTheCopiedHttpSettings() throws Exception {
        // The handler runs on the server's threads, so the list is synchronized before the test
        // thread reads it.
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port; base reads it back afterwards.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + exchange.getRequestHeaders().getFirst("Referer"));
                // A two-entry PLS: the first entry is an absolute stream URL with length -1, and
                // the second is a relative path with no title.
                byte[] body = ("[playlist]\nFile1=http://radio.invalid/live\nTitle1=Radio\nLength1=-1\n"
                        + "File2=songs/one.mp3\nLength2=200\nNumberOfEntries=2\n").getBytes("UTF-8");
                boolean found = exchange.getRequestURI().getPath().equals("/dir/list.pls");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // Only /dir/list.pls answers 200. Any other path gets 404, and a length of -1
                // tells HttpExchange to send no body, as for a HEAD request.
                exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : body.length);
                if (found && !head) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio571362/p", "Radio");
            // The HEAD flag, referrer and part size set here are the settings the assertions below
            // expect on the requests.
            expander.headRequest = true;
            expander.referrer = "http://app.invalid/";
            // 16 is far below the length of the PLS body served above.
            expander.downloadPartSize = 16;
            Playlist playlist = expander.expand(new String[] {base + "/dir/list.pls"}, new String[] {"Station"},
                                                new String[] {"d"}, new String[] {"playlist"}).build();
            // HEAD comes before GET, and each carries the referrer, so both requests use these
            // settings.
            assertEquals("[HEAD /dir/list.pls http://app.invalid/, GET /dir/list.pls http://app.invalid/]",
                         requests.toString());
            assertEquals(AudioItem.Type.LIVE, playlist.itemAt(0).type);
            // The relative File2 is resolved against the playlist's folder: base + "/dir/" +
            // "songs/one.mp3".
            assertEquals(base + "/dir/songs/one.mp3", playlist.uriAt(1));
            assertEquals(AudioItem.Type.REMOTE, playlist.itemAt(1).type);
            // File2 has no Title line, so the item keeps the title given in the arrays, "Station".
            assertEquals("Station", playlist.itemAt(1).title);

            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio571362/p", "Radio");
            // /gone.m3u gets a 404, so build returns null instead of an empty playlist.
            assertNull(missing.expand(new String[] {base + "/gone.m3u"}, new String[] {"x"}, new String[] {"x"},
                                      new String[] {"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loaderKeepsTheCopiedPropertiesAndTheItemsTags() throws Exception {
        Playlist playlist = expandAppArrays();
        // Each property set here differs from a fresh expansion, so the asserts after the load
        // show it went through the saved file.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.recognisedTrackTypes = "mp3";
        playlist.currentIndex = 2;
        playlist.headRequest = true;
        playlist.itemAt(1).artist = "Someone";
        new Playlist.PlaylistLoader(playlist).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "round.json");
        Playlist loaded = loader.load(app);
        // The loaded items must be in the same order and match the saved ones.
        assertTrue(loaded.sameOrder(playlist) && loaded.matches(playlist));
        assertEquals("Someone", loaded.itemAt(1).artist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("mp3", loaded.recognisedTrackTypes);
        assertEquals(2, loaded.currentIndex());
        assertTrue(loaded.headRequest);
    }

    /** The play bar's tests cover next, previous and the end of the list; these are the other edges. */
    @Test
    public void previousAtTheFirstTrackWrapsOnlyWithRepeatAllAndNextLeavesRepeatOne() {
        Playlist playlist = expandAppArrays();
        playlist.setCurrentIndex(0);
        // With no repeat mode, previous at index 0 stays at 0.
        assertEquals(0, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2.
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        // Under ONE_TRACK, a MANUAL advance still moves on, from 0 to 1.
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = expandAppArrays();
        // A second, unshuffled expansion is kept as the reference order.
        Playlist other = expandAppArrays();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.currentItem();
        boolean reordered = false;
        // Shuffles until the order differs from the reference, for at most 50 tries, and checks
        // after every shuffle that the same item object is still current.
        for (int i = 0; i < 50 && !reordered; i++) {
            playlist.shuffle();
            assertSame(current, playlist.currentItem());
            reordered = !playlist.sameOrder(other);
        }
        assertTrue(reordered);
        // currentIndex must follow the current item to its new position.
        assertEquals(playlist.currentIndex(), playlist.indexOfUri(current.uri));
    }
}
