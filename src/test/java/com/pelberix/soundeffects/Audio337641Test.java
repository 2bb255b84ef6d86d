package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What Audio337641 does that the other screens don't, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio337641Test {
    private final AppHarness harness = new AppHarness();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The track-info dialog of a tagged file is titled by the file's title tag. */
    @Test
    public void trackInfoTakesTheTitleTag() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/tagged.wav";
        // The shadow retriever answers the tags registered for the file's URL.
        DataSource source = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nature");
        String json = "{\"header\": {\"savedAt\": " + System.currentTimeMillis() + ", \"id\": \"Audio337641/playlist_815366_686137_337641\"},"
                + " \"tracks\": [{\"uri\": \"" + remote + "\", \"type\": \"remote\", \"title\": \"Tagged tone\"},"
                + " {\"uri\": \"glass_clink.wav\", \"type\": \"asset\", \"title\": \"Glass clink\"}]}";
        try (FileOutputStream out = harness.app.openFileOutput("Audio337641_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        while (!launcher.getString(R.string.Audio337641_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        Activity screen = harness.open(shadowOf(launcher).getNextStartedActivity()).get();

        harness.pickRowMenu(screen, 0, 6);
        harness.runUntil(() -> "Rain".equals(text(R.id.title_text)));
        assertEquals("Nature", text(R.id.artist_text));
    }

    /** The text of a view of the dialog on screen, or null while there is none. */
    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return view != null ? view.getText().toString() : null;
    }
}
