/*
 * Runs AudioCacheService under Robolectric against a local HttpServer with three paths: a 100 KiB
 * song, an HTML page posing as an mp3, and a 3 MiB transfer that pauses until the test lets it go
 * on. Each test starts services with intents, lets the ServiceHost drive them, then checks the
 * broadcasts the recorder collected, the files on disk and the service's cache map. The recorder
 * is registered in setUp before the service is created, so broadcasts from the service's start are
 * kept, and tearDown destroys every service the test made. The two latches hand control between
 * the server's thread and the test during a cancel.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater,
 * downloading from an HTTP server the test runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and extra names are this prefix plus a short name; actions() strips it again before
     * comparing.
     */
    private static final String P = "com.fenroria.mp3dangdutreggaeoffline.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * Filled in setUp with (byte)(i * 7), e.g. index 40 gives 280, which wraps to 24, so bytes
     * written at the wrong offset fail the array comparison.
     */
    private static final byte[] SONG = new byte[100 * 1024];
    /**
     * 3 MiB is 3145728 bytes; the slow handler sends all but the last 512 KiB before it waits.
     */
    private static final int SLOW_SIZE = 3 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder as broadcasts arrive; a test may clear it to look only at a later
     * step.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down on the server's thread once the first part of the slow transfer is flushed.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Counted down by the test after the cancel has been handed to the downloader; the server
     * waits on it at most 10 seconds.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    /**
     * Every service a test makes, the restarted one included, so tearDown can destroy each one.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;
    private String base;
    /**
     * Volatile since the server's handler thread writes it and the test thread reads it.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                accept = exchange.getRequestHeaders().getFirst("Accept");
                send(exchange, "audio/mpeg", SONG);
            }
        });
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Status 200 with an HTML body, so only the content type can make the cache refuse
                // it.
                send(exchange, "text/html; charset=utf-8", "<html>Not found</html>".getBytes("UTF-8"));
            }
        });
        // Sends 2.5 MiB, waits for the test's cancel, then sends the last 0.5 MiB.
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SLOW_SIZE);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[SLOW_SIZE - 512 * 1024]);
                out.flush();
                halfSent.countDown();
                try {
                    cancelSent.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // handle may throw only IOException, so an interruption is wrapped in one.
                    throw new IOException(e);
                }
                out.write(new byte[512 * 1024]);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter());
        // The maps registered by filename are static: a new process starts without them.
        AudioCacheService.registerMap(CACHE, null);
        host = new ServiceHost(AudioCacheService.class);
        service = host.service(AudioCacheService.class);
        services.add(service);
        // The restart in the first test uses the same name, so the new service reads back the file
        // this one saves.
        service.setCacheFilename(CACHE);
        host.run();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with the test.
        for (AudioCacheService each : services) {
            each.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * The headers, with the fixed body length, must be sent before the body stream is written.
     */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category, hence
     * addCategory.
     */
    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                                           "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Maps each received intent one to one, so an index here is also an index into received; a
     * STATUS_CHANGE is replaced by its STATUS extra, e.g. "QUEUED", while other actions keep their
     * name without the prefix.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction().substring(P.length());
            actions.add("AudioCache.broadcast.STATUS_CHANGE".equals(action)
                        ? intent.getStringExtra(P + "extra.STATUS") : action);
        }
        return actions;
    }

    /**
     * An explicit intent for AudioCacheService, with the track's uri in FROM_URI.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private void download(String uri) {
        app.startService(cacheIntent("DOWNLOAD", uri));
        host.run();
    }

    @Test
    public void downloadIntentCachesTheFileAndARestartLoadsItBack() throws IOException {
        String uri = base + "song.mp3";
        download(uri);

        List<String> actions = actions();
        // containsAll checks only that each name appears, not their order; the message lists what
        // was received.
        assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList(
                "QUEUED", "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING", "DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "DOWNLOADED", "AudioCache.broadcast.SAVED")));
        assertEquals("audio/*", accept);
        String path = service.getPath(uri);
        // The cached file is named after the uri's last path segment inside the map's directory.
        assertEquals(new File(service.cacheMap.directory(), "song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(app.getFileStreamPath(CACHE).exists());

        // A restart in a new process: the map comes back from the cache file.
        service.onDestroy();
        AudioCacheService.registerMap(CACHE, null);
        ServiceHost restartHost = new ServiceHost(AudioCacheService.class);
        AudioCacheService restarted = restartHost.service(AudioCacheService.class);
        services.add(restarted);
        restarted.setCacheFilename(CACHE);
        restartHost.run();

        assertTrue(restarted.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);
        assertEquals(path, restarted.getPath(uri));
    }

    @Test
    public void anHtmlAnswerIsRefusedAsAnError() {
        String uri = base + "page.mp3";
        download(uri);

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        // lastIndexOf finds the last ERROR broadcast; its FILE extra must name the refused content
        // type.
        Intent error = received.get(actions().lastIndexOf("AudioCache.broadcast.ERROR"));
        assertTrue(error.getStringExtra(P + "extra.FILE").contains("text/html"));
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesNoFile() throws InterruptedException {
        String uri = base + "slow.mp3";
        // The intents are handed on by hand so the test can cancel while the transfer runs.
        app.startService(cacheIntent("DOWNLOAD", uri));
        // Idling the main looper lets the start go through; the queued intents are then passed on
        // one by one with startIds 1 to 3.
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits until 2.5 MiB has been sent, so the cancel lands while the transfer is still
        // running.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        // The rest is released only after the downloader has its cancel intent, so the transfer
        // cannot finish first.
        cancelSent.countDown();
        host.run();

        List<String> actions = actions();
        assertTrue(actions.toString(), actions.contains("FileDownloader.broadcast.CANCELLED"));
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void aCachedFileAnswersAlreadyInCacheAndDeleteRemovesIt() {
        final String uri = base + "song.mp3";
        download(uri);
        String path = service.getPath(uri);
        // From here on only the second request's broadcasts are counted.
        received.clear();

        download(uri);
        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertFalse(actions().contains("FileDownloader.broadcast.DOWNLOADING"));
        // Nothing is downloading, so the service is not in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cancel for a download that is no longer running is ignored.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "other.mp3"));
        host.run();
        assertFalse(actions().contains("FileDownloader.broadcast.ERROR"));

        app.startService(cacheIntent("DELETE", uri));
        // Deleting happens later than host.run returns, so the host runs until the DELETED
        // broadcast is recorded.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return actions().contains("AudioCache.broadcast.DELETED");
            }
        });
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The item stays tracked after deletion, back in READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void anotherScreensCacheFileIsMergedInAndDeleted() throws IOException {
        String uri = base + "song.mp3";
        // A map built and saved as another screen would, under a file name the test uses as given.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(uri, new File(other.directory(), "song.mp3").getPath());
        other.setDownloaded(uri, true);
        other.setState(uri, CacheItem.CacheState.DOWNLOADED);
        final File file = app.getFileStreamPath("Audio571365_cache.dat");
        other.save(file);

        service.loadAndMerge("Audio571365_cache.dat");
        // The merge ends by deleting the other file, so its absence marks that the merge is done.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ! file.exists();
            }
        });
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenByTheUpdater() throws IOException {
        String uri = base + "song.mp3";
        String path = new File(service.cacheMap.directory(), "song.mp3").getPath();
        // The updater receives a cache file name other than the service's, so it writes that file
        // itself.
        app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(P + "extra.KEY", uri)
                .putExtra(P + "extra.PATH", path));
        host.run();

        // indexOf gives the first DOWNLOADED broadcast, which carries the uri and the path given
        // to the updater.
        Intent downloaded = received.get(actions().indexOf("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app.getFileStreamPath("other_cache.dat"));
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));
        // The service's own map is left untouched by an update meant for another file.
        assertFalse(service.isTracked(uri));
    }
}
