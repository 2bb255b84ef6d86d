/*
 * Drives AudioCacheService by calling onStartCommand directly with intents, against a loopback
 * HTTP server that serves the TONE bytes. The request path chooses the answer: /page sends an HTML
 * content type, /broken sends status 500, and /slow sends one chunk and then waits for the release
 * latch. runUntil delivers the services the app starts, idles the main looper and polls a
 * condition every 10 ms, failing after 5 s. The tests check the results through getState, the
 * broadcasts, the files on disk and a Parcel round trip of the saved index.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.pelberix.soundeffects.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** AudioCacheService driven by its intents, with the services it starts, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The action prefix; send appends the command name, such as DOWNLOAD.
     */
    private static final String ACTION = "com.pelberix.soundeffects.AudioCache.action.";
    /**
     * The extra prefix; appended names such as FROM_URI give the extras' keys.
     */
    private static final String EXTRA = "com.pelberix.soundeffects.extra.";
    /**
     * Filled in setUp with i cast to byte, so the bytes repeat every 256 and a shifted or cut copy
     * fails assertArrayEquals.
     */
    private static final byte[] TONE = new byte[20000];

    /**
     * Keyed by class name, so a second start of the same service reuses its instance.
     */
    private final Map<String, Service> started = new HashMap<>();
    /**
     * Counted down by the /slow handler once its first chunk has been flushed.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Released by the cancel test; the /slow handler waits on it before writing the rest.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private Application app;
    private AudioCacheService cache;
    /**
     * Each start command gets the next id, shared by send and runUntil.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) i;
        }
        // Set before the service is created, so storage-state checks see MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Without an executor the server handles requests on one dispatcher thread, where a
        // blocked /slow request would hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/wav");
            // A length of 0 means a chunked body, so the handler can write any amount.
            exchange.sendResponseHeaders(path.startsWith("/broken") ? 500 : 200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // The first 8192 bytes are flushed so the client sees the download begin while
                    // the handler waits.
                    body.write(TONE, 0, 8192);
                    body.flush();
                    firstChunkSent.countDown();
                    // The 5 s timeout keeps the handler from hanging if the test stops before
                    // releasing it; the whole TONE is then written after the first chunk.
                    release.await(5, TimeUnit.SECONDS);
                }
                body.write(TONE);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        // putExtra returns the same intent, which is delivered at once with a new start id.
        service.onStartCommand(intent.putExtra(EXTRA + extra, value), 0, ++startId);
    }

    /** Runs the services the app starts (one instance per class, as Android keeps them) and the main looper until done. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Intent next;
            // Drains every start recorded since the last pass, including starts made by the
            // services being run.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (!started.containsKey(name)) {
                    // A missing service is built and created by reflection from the intent's
                    // component class name.
                    started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                started.get(name).onStartCommand(next, 0, ++startId);
            }
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            // Fails after 5 s; until then it sleeps 10 ms between passes so background threads can
            // progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private boolean broadcast(String event) {
        // Searches all broadcasts since the app began, so one sent in an earlier step also
        // matches.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ("com.pelberix.soundeffects.AudioCache.broadcast." + event).equals(i.getAction()));
    }

    private String download(String path) throws Exception {
        String uri = url(path);
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> cache.getState(uri) == CacheState.DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadStoresTheFileAndItsEntryAndDeleteRemovesTheFile() throws Exception {
        String uri = download("/sounds/tone.wav");
        File file = new File(cache.getCacheFilePath(uri));
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(cache.contains(uri) && cache.getItem(uri).cached);
        assertEquals("audio/*", accept);
        assertTrue(broadcast("DOWNLOADED"));

        send(cache, "DELETE", "FROM_URI", uri);
        // Deleting returns the entry to READY rather than removing it; getItem still finds it
        // below.
        runUntil(() -> cache.getState(uri) == CacheState.READY);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).cached);
        assertTrue(broadcast("DELETED"));
    }

    @Test
    public void refusedContentTypeAndServerErrorEndInError() throws Exception {
        // /page.wav answers 200 with an HTML type; /broken.wav answers 500 with an audio type.
        String page = url("/page.wav");
        String broken = url("/broken.wav");
        send(cache, "DOWNLOAD", "FROM_URI", page);
        send(cache, "DOWNLOAD", "FROM_URI", broken);
        runUntil(() -> cache.getState(page) == CacheState.ERROR && cache.getState(broken) == CacheState.ERROR);
        for (String uri : new String[] {page, broken}) {
            assertFalse(cache.getItem(uri).cached);
            assertFalse(new File(cache.getCacheFilePath(uri)).exists());
            // Neither the final file nor its .part file may be left behind.
            assertFalse(new File(cache.getCacheFilePath(uri) + ".part").exists());
        }
        // String.valueOf turns a missing FILE extra into "null", so only a broadcast that names
        // the HTML type matches.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> String.valueOf(i.getStringExtra(EXTRA + "FILE")).contains("text/html")));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.wav");
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        // Cancelling only once the first chunk is out makes it hit a running download, not one
        // still connecting.
        runUntil(() -> cache.getState(uri) == CacheState.DOWNLOADING && firstChunkSent.getCount() == 0);
        cache.cancelDownload(uri);
        // A condition that is always true makes one pass: pending starts are delivered and the
        // looper idles once.
        runUntil(() -> true);
        // Freeing the handler lets the server finish its response after the cancel.
        release.countDown();
        runUntil(() -> cache.getState(uri) == CacheState.CANCELLED);
        assertFalse(cache.getItem(uri).cached);
        assertFalse(new File(cache.getCacheFilePath(uri)).exists());
        assertFalse(new File(cache.getCacheFilePath(uri) + ".part").exists());
    }

    @Test
    public void savedIndexLoadsIntoAnotherService() throws Exception {
        String uri = download("/tone.wav");
        // A position of 1234 must survive the save, the load and the Parcel round trip.
        cache.setPosition(uri, 1234);
        send(cache, "SAVE_CACHE", "FILENAME", "Audio337622_cache.dat");
        runUntil(() -> broadcast("SAVED"));

        // A second instance starts with its own index, so contains finds the entry only after
        // loading.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        send(other, "LOAD_CACHE", "FILENAME", "Audio337622_cache.dat");
        runUntil(() -> other.contains(uri));
        assertEquals(cache.getCacheFilePath(uri), other.getCacheFilePath(uri));

        // The index as it crosses processes in an intent.
        Parcel parcel = Parcel.obtain();
        ((AudioCacheMap) shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.pelberix.soundeffects.AudioCacheLoader.broadcast.LOADED".equals(i.getAction()))
                .findFirst().get().getParcelableExtra(EXTRA + "AUDIO_CACHE")).writeToParcel(parcel, 0);
        // Writing moved the parcel's position to its end; reading starts from 0.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem(uri);
        parcel.recycle();
        // The loaded entry keeps its state, its cached flag and its position.
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(1234, item.position);
    }
}
