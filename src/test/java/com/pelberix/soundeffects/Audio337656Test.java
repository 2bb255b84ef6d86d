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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What Audio337656 does beyond the common screen cases (SoundScreenTest), opened from the
 * launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio337656Test {
    /** A file's tags have a title: the info dialog is titled with it, not with the list's title. */
    @Test
    public void trackInfoOfATaggedFileIsTitledWithItsTitleTag() throws Exception {
        AppHarness harness = new AppHarness();
        // The shadow retriever answers the tags registered for a URL; it fetches nothing.
        String remote = "http://tags.invalid/tagged.wav";
        DataSource source = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged whistle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Referee");
        String json = "{\"header\": {\"savedAt\": " + System.currentTimeMillis() + ", \"id\": \"Audio337656/playlist_815366_686137_337656\"},"
                + " \"tracks\": [{\"uri\": \"" + remote + "\", \"type\": \"remote\", \"title\": \"Listed whistle\"}]}";
        try (FileOutputStream out = harness.app.openFileOutput("Audio337656_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Activity screen = open(harness);

        harness.pickRowMenu(screen, 0, 6);
        harness.runUntil(() -> "Tagged whistle".equals(text(R.id.title_text)));
        assertEquals("Referee", text(R.id.artist_text));
    }

    /**
     * The progress dialog with no track to fetch for (as when it comes back without one) closes
     * with the no-item toast.
     */
    @Test
    public void trackInfoWithNoTrackToFetchForShowsTheNoItemToast() throws Exception {
        AppHarness harness = new AppHarness();
        Activity screen = open(harness);
        screen.showDialog(3);
        harness.run();
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the launcher and taps the screen's title. */
    private static Activity open(AppHarness harness) throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        while (!launcher.getString(R.string.Audio337656_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        return harness.open(shadowOf(launcher).getNextStartedActivity()).get();
    }

    /** A text of the dialog on screen, or null while there is none. */
    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return view != null ? view.getText().toString() : null;
    }
}
