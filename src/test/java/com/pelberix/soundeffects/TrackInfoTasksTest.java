/*
 * Tests the stream-stats fetch and the two tag lookups against a loopback HTTP server and
 * Robolectric's shadow metadata retriever. Each test sets the page and status the server will
 * answer with, then starts a task. `idleUntil` pumps the main looper until exactly one callback
 * result has arrived. The server thread records the path and User-Agent it was asked for, so the
 * tests can check what the task requested.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The three track-info lookups on good and bad input. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * These fields are shared with the server's handler thread: the test writes status and page,
     * and the handler writes requestedPath and userAgent; volatile makes each side's writes
     * visible to the other. JUnit builds a new instance per test, so status starts at 200 in each
     * test.
     */
    private volatile int status = 200;
    private volatile String page;
    private volatile String requestedPath;
    private volatile String userAgent;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length passed is the UTF-8 byte count, so the declared body length matches what
            // is written even for non-ASCII pages.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of zero closes the server at once, freeing the port before the next test.
        server.stop(0);
    }

    /** Runs posted main-thread work until the task's last callback has come, at most 5 s. */
    private static void idleUntil(List<?> results) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Idling the shadow main looper runs callbacks the background task has posted; the short
        // sleep gives that task's thread time to finish.
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Exactly one result is required, so a task that never calls back, or calls back twice,
        // fails here.
        assertEquals(1, results.size());
    }

    /** Fetches the stats of a stream URL; errors are recorded as "url code". */
    private TrackMetadata fetch(String streamUrl, List<String> errors) throws InterruptedException {
        List<TrackMetadata> results = new ArrayList<>();
        new MetadataFetchTask(new MetadataFetchTask.ActionCallback() {
            @Override
            public void onResult(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                // The caller's list is not cleared, so errors from successive fetches pile up and
                // are checked by index.
                errors.add(url + " " + code);
            }
        }).execute(new String[] { streamUrl });
        idleUntil(results);
        return results.get(0);
    }

    @Test
    public void metadataFetchTaskReadsTheStreamServersStatsPage() throws Exception {
        // The body holds six numbers and then the title; the title keeps its inner comma because
        // it is the last field.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>12,1,30,100,9,128,Artist - Song, live</BODY></html>";
        List<String> errors = new ArrayList<>();
        TrackMetadata metadata = fetch(base + "/;stream.mp3", errors);

        // The stream URL's path ";stream.mp3" is not fetched; the task asks the same host for
        // /7.html.
        assertEquals("/7.html", requestedPath);
        assertTrue(userAgent.startsWith("Mozilla"));
        assertTrue(errors.isEmpty());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
    }

    @Test
    public void metadataFetchTaskReportsTheStreamUrlAndEndsEmptyOnBadPages() throws Exception {
        String streamUrl = base + "/stream";
        List<String> errors = new ArrayList<>();

        page = "<html><body>Server is busy</body></html>";
        // The task hands back the shared empty instance, not a new empty object, and reports the
        // stream URL with -1 for a body that has no stats line.
        assertSame(TrackMetadata.empty(), fetch(streamUrl, errors));
        assertEquals(streamUrl + " -1", errors.get(0));

        // Status 404 stays in force for the rest of this test, including the "no url" case, which
        // never reaches the server.
        status = 404;
        page = "not found";
        assertSame(TrackMetadata.empty(), fetch(streamUrl, errors));
        assertEquals(streamUrl + " -3", errors.get(1));

        assertSame(TrackMetadata.empty(), fetch("no url", errors));
        assertEquals("no url -3", errors.get(2));
        assertEquals("", TrackMetadata.empty().getSongTitle());
    }

    /** Runs a tag task and returns what its listener got. */
    private static TrackInfo tags(boolean asset, Object param) throws InterruptedException {
        List<TrackInfo> results = new ArrayList<>();
        TrackInfoListener listener = info -> {
            // The listener must run on the main thread, so this fails if a task delivers from its
            // worker thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(info);
        };
        if (asset) {
            new AssetInfoTask(listener).execute(new AssetFileDescriptor[] { (AssetFileDescriptor) param });
        } else {
            new StreamMetadataTask(listener).execute(new String[] { (String) param });
        }
        idleUntil(results);
        return results.get(0);
    }

    private AssetFileDescriptor asset(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 256 zero bytes, and the descriptor exposes only 200 of them starting
            // at offset 16.
            out.write(new byte[256]);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 200);
    }

    @Test
    public void tagTasksGiveTheTagsOfAnAssetOrARemoteFileAndNullWithout() throws Exception {
        // The shadow retriever answers the tags registered for a data source; it reads no bytes.
        AssetFileDescriptor tagged = asset("tagged.mp3");
        // The shadow matches tags by data source, so this source is built from the same
        // descriptor, offset and length as the asset handed to the task.
        DataSource taggedSource = DataSource.toDataSource(tagged.getFileDescriptor(), 16, 200);
        ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain");
        ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nature");
        ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        TrackInfo info = tags(true, tagged);
        assertEquals("Rain", info.title);
        assertEquals("Nature", info.artist);
        // Tags that were never registered come back as empty strings, not null.
        assertEquals("", info.album);
        assertEquals("2001", info.year);

        String remote = base + "/sounds/bell.mp3";
        // The key for the remote file is its URL together with an empty header map.
        DataSource remoteSource = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(remoteSource, MediaMetadataRetriever.METADATA_KEY_GENRE, "Effects");
        info = tags(false, remote);
        assertEquals("Bells", info.album);
        assertEquals("Effects", info.genre);
        assertEquals("", info.title);

        // A source with no tags registered at all gives null rather than an all-empty TrackInfo.
        assertNull(tags(true, asset("untagged.mp3")));
        assertNull(tags(false, base + "/sounds/untagged.mp3"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/broken.mp3"),
                new IllegalArgumentException("not media"));
        // When the retriever throws for a source, the listener is still called once, with null.
        assertNull(tags(false, base + "/broken.mp3"));
    }
}
