/*
 * Checks the share text of the Audio337633 screen. The test saves a one-track playlist file under
 * the screen's name and opens the screen from the launcher by its title. It picks row 0's share
 * entry and compares the EXTRA_TEXT of the started intent.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What Audio337633 does beyond the screen test: its share text. */
@RunWith(RobolectricTestRunner.class)
public class Audio337633Test {
    private final AppHarness harness = new AppHarness();

    /** Saves a fresh playlist file of these tracks, then opens the screen from the launcher. */
    private Activity openWithSavedTracks(String tracks) throws Exception {
        // The caller's track objects go into the array as raw JSON text, after a header carrying
        // the screen's id and the current time.
        String json = "{\"header\": {\"savedAt\": " + System.currentTimeMillis()
                + ", \"id\": \"Audio337633/playlist_815366_686137_337633\"}, \"tracks\": [" + tracks + "]}";
        try (FileOutputStream out = harness.app.openFileOutput("Audio337633_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        // The title must be present, since the loop has no bound and would fail past the adapter's
        // end.
        while (!launcher.getString(R.string.Audio337633_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        return harness.open(shadowOf(launcher).getNextStartedActivity()).get();
    }

    @Test
    public void sharedTrackNamesTheAlbumBeforeTheArtist() throws Exception {
        Activity screen = openWithSavedTracks("{\"uri\": \"old_phone_ring.wav\", \"type\": \"asset\", \"title\": \"Old phone ring\","
                + " \"artist\": \"Band\", \"album\": \"Storms\"}");
        // Menu entry 4 of row 0 starts the share intent.
        harness.pickRowMenu(screen, 0, 4);
        // The album, Storms, comes before the artist, Band, inside the parentheses.
        assertEquals(screen.getString(R.string.listening_to, "Old phone ring (Storms, Band)"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
