/*
 * Checks a rule of the Audio337655 screen: a live stream whose statistics failed is asked again
 * once another stream's statistics arrive. Each stream gets its own loopback server that counts
 * requests and returns the same HTML body with the status it was given. showInfo opens a row's
 * info, waits for both the expected request count and the dialog title, then closes and removes
 * the dialog. The order is dead, live, then dead again, expecting the dead server's second
 * request.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What Audio337655 does beyond the screen test: a stream's statistics forgive a failed stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio337655Test {
    private final AppHarness harness = new AppHarness();
    /**
     * Every server made by stream is added here so tearDown can stop all of them.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A stream on a server of its own whose statistics page answers with status; hits counts the asks. */
    private String stream(int status, AtomicInteger hits) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every request is counted, 404s included, so the test can tell whether the statistics
            // page was asked again.
            hits.incrementAndGet();
            // The body is sent with the 404 too; the live title expects only its last field,
            // Morning Song.
            byte[] body = "<html><body>3,1,5,10,2,64,Morning Song</body></html>".getBytes(StandardCharsets.UTF_8);
            // The fixed length lets the client read exactly these bytes before the stream closes.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        // The server answers any path, so /stream only completes the URI.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Shows track info for row position and returns once its dialog, titled title, is closed. */
    private void showInfo(Activity screen, int position, String title, AtomicInteger hits, int expectedHits) throws Exception {
        harness.pickRowMenu(screen, position, 6);
        // Waiting on the count as well as the title stops a dialog left from an earlier ask from
        // ending the wait too soon.
        harness.runUntil(() -> hits.get() == expectedHits && title.equals(dialogTitle()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the managed dialog with id 2 makes the next ask build a fresh dialog instead of
        // showing the old one.
        screen.removeDialog(2);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is no longer showing yields null, so a dismissed dialog never matches a
        // title.
        TextView title = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
        return title != null ? title.getText().toString() : null;
    }

    @Test
    public void aStreamWhoseStatisticsFailedIsAskedAgainOnceAnotherStreamGaveItsStatistics() throws Exception {
        AtomicInteger deadHits = new AtomicInteger();
        AtomicInteger liveHits = new AtomicInteger();
        String dead = stream(404, deadHits);
        String live = stream(200, liveHits);
        String json = "{\"header\": {\"savedAt\": " + System.currentTimeMillis() + ", \"id\": \"Audio337655/playlist_815366_686137_337655\"},"
                + " \"tracks\": [{\"uri\": \"" + dead + "\", \"type\": \"live\", \"title\": \"Dead radio\"},"
                + " {\"uri\": \"" + live + "\", \"type\": \"live\", \"title\": \"Live radio\"}]}";
        try (FileOutputStream out = harness.app.openFileOutput("Audio337655_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        while (!launcher.getString(R.string.Audio337655_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        Activity screen = harness.open(shadowOf(launcher).getNextStartedActivity()).get();
        // Fails here if the launcher entry opened another class.
        assertEquals(Audio337655.class, screen.getClass());

        // The failed ask leaves the title as the track title alone, after one request.
        showInfo(screen, 0, "Dead radio", deadHits, 1);
        // A successful ask adds two line separators and the song title taken from the stats body.
        showInfo(screen, 1, "Live radio" + System.lineSeparator() + System.lineSeparator() + "Morning Song", liveHits, 1);
        // Without the statistics that came in between, the failed stream would not be asked again.
        showInfo(screen, 0, "Dead radio", deadHits, 2);
    }
}
