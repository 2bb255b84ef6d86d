/*
 * Checks two things the Audio337627 screen does: refresh and share. Before any activity starts,
 * the test writes the screen's JSON playlist file into app-private storage. It then finds the
 * launcher entry whose item equals the screen's title, clicks it and builds the recorded activity
 * through AppHarness. The checks read the service's playlist, the row titles and the intent that
 * sharing starts.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What Audio337627 does beyond the screen test: its JSON playlist entry and its share text. */
@RunWith(RobolectricTestRunner.class)
public class Audio337627Test {
    private final AppHarness harness = new AppHarness();

    /** Saves a fresh playlist file of these tracks, then opens the screen from the launcher. */
    private Activity openWithSavedTracks(String tracks) throws Exception {
        // The header's id and savedAt wrap the caller's track objects, which are pasted into the
        // array as raw JSON text.
        String json = "{\"header\": {\"savedAt\": " + System.currentTimeMillis()
                + ", \"id\": \"Audio337627/playlist_815366_686137_337627\"}, \"tracks\": [" + tracks + "]}";
        // MODE_PRIVATE replaces any earlier file of this name, so each test starts from only its
        // own tracks.
        try (FileOutputStream out = harness.app.openFileOutput("Audio337627_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        // The loop has no bound: the title must be in the list, or getItem fails past the
        // adapter's end.
        while (!launcher.getString(R.string.Audio337627_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        // A null view is passed because only the position reaches the click handling.
        list.performItemClick(null, position, 0);
        return harness.open(shadowOf(launcher).getNextStartedActivity()).get();
    }

    private static String rowTitle(Activity screen, int position) {
        return ((TextView) AppHarness.row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void refreshReplacesTheSavedListWithTheExpandedOneHoldingTheJsonPlaylistsTracks() throws Exception {
        Activity screen = openWithSavedTracks("{\"uri\": \"engine_start.wav\", \"type\": \"asset\", \"title\": \"Engine start\"}");
        // The saved file holds one track, so the service starts with a playlist of size 1.
        assertEquals(1, harness.service(AudioService.class).getPlaylist().size());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.run();
        // Four is the saved track plus the three checked below; the new tracks appear at rows 1 to
        // 3.
        assertEquals(4, harness.service(AudioService.class).getPlaylist().size());
        assertEquals("Car horn", rowTitle(screen, 1));
        assertEquals("Tyre screech", rowTitle(screen, 2));
        assertEquals("Car door", rowTitle(screen, 3));
    }

    @Test
    public void sharedTrackNamesTheAlbumBeforeTheArtist() throws Exception {
        Activity screen = openWithSavedTracks("{\"uri\": \"engine_start.wav\", \"type\": \"asset\", \"title\": \"Engine start\","
                + " \"artist\": \"Band\", \"album\": \"Storms\"}");
        // Row 0, menu entry 4, is the share action; its intent is read back below.
        harness.pickRowMenu(screen, 0, 4);
        // With title Engine start, album Storms and artist Band, the expected text wraps "Engine
        // start (Storms, Band)".
        assertEquals(screen.getString(R.string.listening_to, "Engine start (Storms, Band)"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
