/*
 * Drives the Audio337622 playlist manager by calling onHandleIntent directly with its actions.
 * Each test checks two outcomes: the STATUS the manager writes to its shared preferences, and the
 * last broadcast it sends. Every intent built by action names the same playlist file in the app's
 * files folder. writeFile puts a saved list there with a chosen savedAt, and the result is read
 * back through the manager's static current playlist.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio337622_PlaylistManager driven by its intents: LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix, as in PREFIX + "action.LOAD" and PREFIX +
     * "broadcast.PLAYLIST_LOADED". The extra keys use their own prefix, which lacks the screen's
     * name.
     */
    private static final String PREFIX = "com.pelberix.soundeffects.Audio337622.PlaylistManager.";
    private static final String EXTRA = "com.pelberix.soundeffects.PlaylistManager.extra.";
    private static final String FILE = "Audio337622_playlist.json";
    private static final String ID = "Audio337622/playlist_815366_686137_337622";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * As a field initializer, this gives each test its own freshly created service.
     */
    private final Audio337622_PlaylistManager manager =
            Robolectric.buildService(Audio337622_PlaylistManager.class).create().get();

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", FILE);
    }

    private String status() {
        return app.getSharedPreferences("com.pelberix.soundeffects.Audio337622.PlaylistManager", 0).getString("STATUS", null);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Cuts the prefix and "broadcast." off the newest action, so an action ending in
        // broadcast.ERROR gives "ERROR". With nothing sent yet, get(-1) throws.
        return sent.get(sent.size() - 1).getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    /**
     * Writes a header with savedAt in epoch milliseconds and the playlist id, plus one remote
     * track. Each call overwrites the file.
     */
    private void writeFile(long savedAt) throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write(("{\"header\": {\"savedAt\": " + savedAt + ", \"id\": \"" + ID + "\"}, \"tracks\": ["
                + "{\"uri\": \"http://127.0.0.1:1/a.mp3\", \"type\": \"remote\", \"title\": \"A\"}]}").getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadsAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        manager.onHandleIntent(action("LOAD"));
        assertEquals("NOT_FOUND", status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // Twenty-five hours back is 90,000,000 ms and is judged stale, while one hour back, below,
        // is judged fresh, so the cut-off lies between the two.
        writeFile(System.currentTimeMillis() - 25 * 3600 * 1000L);
        manager.onHandleIntent(action("LOAD"));
        assertEquals("STALE", status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        writeFile(System.currentTimeMillis() - 3600 * 1000L);
        manager.onHandleIntent(action("LOAD"));
        assertEquals("FRESH", status());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = Audio337622_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, loaded.id);
        assertEquals(1, loaded.size());
        // The single track is remote, and remote tracks can be cached.
        assertTrue(loaded.getItem(0).isCacheable());
    }

    @Test
    public void expandsTheJsonEntryAndSavesWhatLoadReadsBack() throws Exception {
        // Only the id and the author are set; the author must survive expanding and saving.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = ID;
        builder.author = "Ann";
        Audio337622_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays give the tracks to expand. Saving afterwards is what turns the
        // status into SAVED rather than leaving it at the expand result.
        manager.onHandleIntent(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio337622_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio337622_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio337622_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio337622_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("SAVED", status());
        Playlist expanded = Audio337622_PlaylistManager.getCurrentPlaylist();
        // Three asset tracks, then the two tracks of more_doors.json in place of the entry.
        assertEquals(5, expanded.size());
        assertEquals("Ann", expanded.author);
        assertEquals("Door squeak", expanded.getItem(3).title);
        assertTrue(expanded.getItem(4).isAsset());
        assertNotNull(app.getAssets().openFd(expanded.folder + "/" + expanded.getItem(4).uri));

        manager.onHandleIntent(action("LOAD"));
        assertEquals("FRESH", status());
        Playlist loaded = Audio337622_PlaylistManager.getCurrentPlaylist();
        // LOAD yields a new object read from the saved file that is still equivalent to the
        // expanded list, and an expanded track keeps its description through the round trip.
        assertTrue(loaded != expanded && loaded.isEquivalentTo(expanded));
        assertEquals("Door bell, from the doors collection.", loaded.getItem(4).description);
    }

    @Test
    public void cancelEndsALoad() throws Exception {
        writeFile(System.currentTimeMillis());
        // The cancel goes through onStartCommand before LOAD is handled, so the load finds it set
        // and ends with an ERROR broadcast.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(action("LOAD"));
        assertEquals("CANCELLED_LOADING", status());
        assertEquals("ERROR", lastBroadcast());
    }
}
