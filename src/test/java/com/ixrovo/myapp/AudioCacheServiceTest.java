/*
 * Tests the audio cache service end to end against a loopback HTTP server that serves a
 * 100,000-byte body, an HTML page and a body that stalls partway through. Each test starts the
 * service with action intents, waits on host.deliverUntil until the expected local broadcast shows
 * up in the received list, and then checks the cache item, the files on disk and the foreground
 * state. The HTTP contexts, the broadcast receiver and the release latch are set up fresh for each
 * test, and tearDown must release the latch before it stops the server.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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

/** Runs the cache jobs through AudioCacheService and its helper services against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every extra key, both on the intents the test sends and on the broadcasts
     * it reads back.
     */
    private static final String EXTRA = "com.ixrovo.myapp.extra.";
    /**
     * Large enough that the stalled handler can send a first 1000-byte slice and hold back the
     * other 99,000 bytes.
     */
    private static final byte[] AUDIO = new byte[100_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Every matching local broadcast in arrival order; find scans it from the front, so the first
     * match wins.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the /slow.mp3 handler after its first slice until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // A repeating non-zero pattern, so a byte-for-byte comparison catches shifted or missing
        // bytes: i = 3 gives 93, and i = 9 gives 279, which wraps to 23.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page", exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 100,000-byte length up front, so the client knows the total size
            // even though only 1000 bytes have arrived.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 1000);
            out.flush();
            try {
                // Waits at most 10 seconds, so a test that never releases the latch cannot hold
                // this handler forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(AUDIO, 1000, AUDIO.length - 1000);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "AudioCacheLoader.broadcast.LOADED"})
            filter.addAction("com.ixrovo.myapp." + action);
        // A broadcast carrying CATEGORY_DEFAULT only matches a filter that lists that category as
        // well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on the latch before the server stops, so the 10-second
        // wait does not run out on its own.
        release.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The DOWNLOAD action also asks for autoplay and passes an immutable broadcast PendingIntent
     * with action test.AUTOPLAY, which the first test expects to see sent.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent("com.ixrovo.myapp.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        if (action.equals("DOWNLOAD")) {
            intent.putExtra(EXTRA + "AUTOPLAY", true);
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
                    new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        }
        app.startService(intent);
    }

    /**
     * A null uri matches any broadcast with the given action; otherwise the uri must equal either
     * the FROM_URI extra or the FILE extra. Returns null when nothing matches yet, which is what
     * the deliverUntil conditions poll on.
     */
    private Intent find(String action, String uri) {
        for (Intent intent : received)
            if (intent.getAction().equals("com.ixrovo.myapp." + action)
                    && (uri == null || uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                        || uri.equals(intent.getStringExtra(EXTRA + "FILE"))))
                return intent;
        return null;
    }

    /**
     * Starts a download and returns the service instance only after the DOWNLOADED broadcast for
     * that URL has arrived.
     */
    private AudioCacheService downloaded(String url) {
        start("DOWNLOAD", "FROM_URI", url);
        host.deliverUntil(() -> find("AudioCache.broadcast.DOWNLOADED", url) != null);
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadStoresTheFileAndStartsTheAutoplayIntent() throws IOException {
        String url = base + "/song.mp3";
        AudioCacheService service = downloaded(url);

        Intent progress = find("FileDownloader.broadcast.PROGRESS", url);
        // The total comes from the Content-Length the server sent, 100,000.
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(item.path, find("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        // Index 0 assumes the autoplay broadcast is the first one the shadow application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is found in the cache and the service does not stay in the foreground.
        start("DOWNLOAD", "FROM_URI", url);
        // One delivery round is enough here, because the repeated request is answered from the
        // cache without any network traffic.
        host.deliver();
        assertNotNull(find("AudioCache.broadcast.ALREADY_IN_CACHE", url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedTypeOrAnHttpErrorEndsInErrorWithNoFile() {
        // The /page context answers with a text/html type. No context covers /missing.mp3, so the
        // server answers it with 404.
        String page = base + "/page", missing = base + "/missing.mp3";
        start("DOWNLOAD", "FROM_URI", page);
        start("DOWNLOAD", "FROM_URI", missing);
        host.deliverUntil(() -> find("AudioCache.broadcast.ERROR", page) != null
                && find("AudioCache.broadcast.ERROR", missing) != null);

        AudioCacheService service = host.service(AudioCacheService.class);
        for (String url : new String[] {page, missing}) {
            assertTrue(find("AudioCache.broadcast.ERROR", url).getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getCachePath(url)).exists());
            // Neither the final cache path nor its ".part" file may remain after a failure.
            assertFalse(new File(service.getCachePath(url) + ".part").exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartialFile() {
        String url = base + "/slow.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // The first PROGRESS broadcast can only follow the 1000-byte slice, so the download is
        // known to be in flight and waiting for more.
        host.deliverUntil(() -> find("FileDownloader.broadcast.PROGRESS", url) != null);
        AudioCacheService service = host.service(AudioCacheService.class);

        service.cancelDownload(url);
        host.deliver();
        // The rest of the body is released only after cancelDownload has been called, so those
        // bytes arrive after the cancel.
        release.countDown();
        host.deliverUntil(() -> find("FileDownloader.broadcast.CANCELLED", url) != null);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getCachePath(url)).exists());
        assertFalse(new File(service.getCachePath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileFromDiskAndCache() {
        String url = base + "/song.mp3";
        AudioCacheService service = downloaded(url);
        String path = service.getCachePath(url);

        start("DELETE", "FROM_URI", url);
        host.deliverUntil(() -> find("AudioCache.broadcast.DELETED", url) != null);

        // DELETED reports the same path the cache held before the delete.
        assertEquals(path, find("AudioCache.broadcast.DELETED", url).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
    }

    @Test
    public void aSavedCacheLoadsBackWithTheSameEntries() throws InterruptedException {
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = base + "/song.mp3";
        service.setStatus(url, CacheItem.CacheState.PAUSED);
        service.setStored(url, true);
        service.setProgress(url, 4200);

        // A change made while a save runs still counts as unsaved afterwards.
        Intent save = new Intent("com.ixrovo.myapp.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "test_cache.dat");
        service.onStartCommand(save, 0, 1);
        Thread.sleep(5);
        service.cache.setPath(url, "/data/song");
        host.deliverUntil(() -> find("AudioCache.broadcast.SAVED", null) != null);
        received.clear();
        // putExtra changes the same save intent, so this second request keeps the FILENAME and
        // only adds the flag.
        app.startService(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.deliverUntil(() -> find("AudioCache.broadcast.SAVED", null) != null);
        // Clears the in-memory map for that file name, so the values checked below can only have
        // come from LOAD_CACHE reading the file.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        host.deliverUntil(() -> find("AudioCacheLoader.broadcast.LOADED", null) != null);

        CacheItem item = AudioCacheService.getCacheMap("test_cache.dat").getItem(url);
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(4200, item.progress);
        // The path set during the first save shows up after reloading, which proves the second
        // save wrote it.
        assertEquals("/data/song", item.path);
    }
}
