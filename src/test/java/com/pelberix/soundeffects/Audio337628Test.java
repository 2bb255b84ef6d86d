package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What Audio337628 does beyond the screen test: its track info takes a file's tag title. */
@RunWith(RobolectricTestRunner.class)
public class Audio337628Test {
    private final AppHarness harness = new AppHarness();

    /** Saves a fresh playlist file of these tracks, then opens the screen from the launcher. */
    private Activity openWithSavedTracks(String tracks) throws Exception {
        String json = "{\"header\": {\"savedAt\": " + System.currentTimeMillis()
                + ", \"id\": \"Audio337628/playlist_815366_686137_337628\"}, \"tracks\": [" + tracks + "]}";
        try (FileOutputStream out = harness.app.openFileOutput("Audio337628_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        while (!launcher.getString(R.string.Audio337628_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        return harness.open(shadowOf(launcher).getNextStartedActivity()).get();
    }

    /** The text of a view in the track-info dialog on screen, or null while there is none. */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return text != null ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsTagTitleBeforeTheTracksOwn() throws Exception {
        String uri = "http://tags.invalid/bell.wav";
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Activity screen = openWithSavedTracks("{\"uri\": \"" + uri + "\", \"type\": \"remote\", \"title\": \"Bell\"}");
        harness.pickRowMenu(screen, 0, 6);
        harness.runUntil(() -> "Tagged bell".equals(dialogText(R.id.title_text)));
        assertEquals("Band", dialogText(R.id.artist_text));
    }
}
