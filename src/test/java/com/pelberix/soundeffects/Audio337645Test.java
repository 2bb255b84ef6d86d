/*
 * Checks the track-info error of the Audio337645 screen. A local HTTP server answers every path
 * with 404, and a saved playlist points its first, live track at that server. The test opens the
 * screen from the launcher, picks row 0's menu entry 6 and waits until the latest toast says the
 * track info could not be had.
 */
package com.pelberix.soundeffects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What Audio337645 does that the other screens don't, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio337645Test {
    private final AppHarness harness = new AppHarness();
    /**
     * Set only by the test; it stays null if creation fails, which is why tearDown checks it.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 closes the listener at once, so no port stays bound after the test.
            server.stop(0);
        }
    }

    /** A live stream whose server has no statistics page: the screen says it could not get the info. */
    @Test
    public void liveStreamWithoutStatisticsShowsItsToast() throws Exception {
        // Port 0 lets the system choose a free port on loopback; the URI below reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 means no response body is sent with the 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The live track's URI uses the server's port; a second, asset track sits at row 1.
        String json = "{\"header\": {\"savedAt\": " + System.currentTimeMillis() + ", \"id\": \"Audio337645/playlist_815366_686137_337645\"},"
                + " \"tracks\": [{\"uri\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/stream\", \"type\": \"live\", \"title\": \"Live radio\"},"
                + " {\"uri\": \"boing.wav\", \"type\": \"asset\", \"title\": \"Boing\"}]}";
        try (FileOutputStream out = harness.app.openFileOutput("Audio337645_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        while (!launcher.getString(R.string.Audio337645_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        Activity screen = harness.open(shadowOf(launcher).getNextStartedActivity()).get();

        harness.pickRowMenu(screen, 0, 6);
        // Passes once the latest toast's text equals the could_not_get_track_info string.
        harness.runUntil(() -> screen.getString(R.string.could_not_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
