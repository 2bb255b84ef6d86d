/*
 * Drives AudioService, its soundboard variant and SetRingtoneService through their intents under
 * Robolectric, then checks what they broadcast and where tracks or copied files end up. The two
 * audio services take actions through send, which calls onStartCommand and then runs the main
 * looper, so that posted work and state broadcasts finish before the next step. sent then reads
 * back one extra from every broadcast of an action, in send order. The ringtone test serves a file
 * from a local HTTP server and registers FakeMediaStore under the media authority, so the bytes
 * the service copies can be compared with the source.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService, SoundboardService and SetRingtoneService driven by their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServicesTest {
    /**
     * The ringtone test reads church_bell.wav from this folder under src/main/assets, so the
     * folder must hold that file.
     */
    private static final String FOLDER = "Audio337625/playlist_815366_686137_337625";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every timed step below counts on this length: an idle of 1500 ms takes a track started at
     * zero to its end.
     */
    @Before
    public void knownMedia() {
        // Every data source is a 1.5 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /**
     * Index 0 is the asset track titled A and index 1 the remote track titled B, so a next after B
     * and a previous before A both have to wrap.
     */
    private static Playlist twoTracks() {
        return new Playlist.PlaylistBuilder(FOLDER, "test").addTracks(
                new String[] { "church_bell.wav", "http://127.0.0.1/b.wav" }, new String[] { "A", "B" },
                new String[] { "", "" }, new String[] { "asset", "remote" }).build();
    }

    /**
     * An index below zero sends no EXTRA_TRACK_INDEX, so the service plays its current track.
     * Idling the main looper afterwards lets the work the service posts, and its broadcasts,
     * finish before the caller checks the state.
     */
    private static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A broadcast that lacks the extra adds the text "null", and one with no extras at all makes
     * getExtras() return null and throw.
     */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    @Test
    public void audioServicePlaysTwoTracksWithNextPreviousAndRepeat() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(twoTracks());
        List<String> titles = new ArrayList<>();
        // Play with index 1 starts B, and the one-second idle that follows produces the first
        // position broadcast.
        send(service, service.getPlayAction(), 1);
        titles.add(service.getNowPlayingText());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        send(service, service.getPlayAction(), 1);    // the playing track carries on
        send(service, service.getNextAction(), -1);   // after the last comes the first
        titles.add(service.getNowPlayingText());
        send(service, service.getPreviousAction(), -1);
        titles.add(service.getNowPlayingText());
        // Each 1.5 s track ends: ONE_TRACK plays B again, ALL_TRACKS wraps to A, OFF goes on to B.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        titles.add(service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        titles.add(service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        titles.add(service.getNowPlayingText());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);   // B is the last: playback ends
        // Under OFF, B is the last track, so its end leaves nothing to play: the service stops and
        // drops its current item.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        // Play without an index after the stop starts B again. Pause and then play resume it
        // without a new Preparing.
        send(service, service.getPlayAction(), -1);
        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), -1);   // resumes B
        titles.add(service.getNowPlayingText());
        send(service, service.getStopAction(), -1);

        // The titles in order are B, then A after next wrapped, then B after previous, then B, A
        // and B as each repeat mode ended a track, and finally the resumed B. Positions come from
        // the first B's opening second and from the four tracks that ran to their end; next and
        // previous switched tracks before a second had passed.
        assertEquals(List.of("B", "A", "B", "B", "A", "B", "B"), titles);
        // Each start of a track gives Preparing and then Playing, and the repeated play at index 1
        // added none. Worked count: six starts give twelve entries, plus Stopped, then the restart
        // pair, Paused, Playing and the final Stopped, eighteen in all.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped",
                "Preparing", "Playing", "Paused", "Playing", "Stopped"),
                sent(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        // One position a second while a track plays: the five tracks that played a full second.
        assertEquals(Collections.nCopies(5, "1000"),
                sent(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));
        // Once stopped, the now-playing text is empty and the playlist's own playerState matches
        // the service's state.
        assertEquals("", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);

        // While another app holds the audio focus and refuses it, no track starts nor resumes.
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Each focus request below gets its answer set just before the play that makes it.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), -1);
        // Focus is released while paused, so the next play has to ask for it again, and the
        // refused request keeps the service Paused instead of resuming.
        service.releaseAudioFocus();
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service, service.getPlayAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void soundboardPlayRestartsAPlayingSoundAndPausesAndStops() {
        // The same send helper, which takes an AudioService, serves here; the soundboard's actions
        // have their own strings.
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(twoTracks());
        send(service, "com.pelberix.soundeffects.soundboard.action.PLAY", 0);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1000, service.getCurrentPosition());
        // A second play of the sound that is playing seeks it back to zero instead of carrying on
        // as AudioService does. The state list below shows that this sends no new Preparing.
        send(service, "com.pelberix.soundeffects.soundboard.action.PLAY", 0);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send(service, "com.pelberix.soundeffects.soundboard.action.PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service, "com.pelberix.soundeffects.soundboard.action.STOP", -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Stopped"),
                sent(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
    }

    /** The MediaStore's audio table: rows and the bytes written to them, in memory. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Both maps are keyed by the row URI that insert returns. files holds whatever a writer
         * opened on that URI has written.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        final Map<Uri, ByteArrayOutputStream> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row ids count up from one by the number of rows so far. The first insert yields the
            // table URI with /1 appended, the second with /2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            files.put(row, new ByteArrayOutputStream());
            // Registering the buffer with the shadow resolver makes openOutputStream on the new
            // row write into files, where the test reads the copied bytes.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(row));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type stored in the values the row was inserted with.
            return rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setRingtoneServiceSetsEachTypeAndReportsAnItemItCannotCopy() throws Exception {
        byte[] tone = "RIFF tone".getBytes("US-ASCII");
        // Port 0 asks the system for any free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        // MediaStore URIs use the authority "media", so the service's inserts reach this provider.
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
        try {
            // The ringtone comes from the assets, the other two are downloaded.
            byte[] bell = Files.readAllBytes(Paths.get("src/main/assets", FOLDER, "church_bell.wav"));
            // 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types. Each pass
            // checks that the default for that type points at a row holding the expected bytes,
            // filed under the matching folder.
            for (int type : new int[] { 1, 2, 4 }) {
                service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                        .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, type == 1
                                ? new AudioItem("church_bell.wav", "Bell", "", AudioItem.Type.ASSET)
                                : new AudioItem(url, "Tone", "", AudioItem.Type.REMOTE))
                        .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                        .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
                assertArrayEquals(type == 1 ? bell : tone, store.files.get(uri).toByteArray());
                assertEquals(type == 2 ? "Notifications" : type == 4 ? "Alarms" : "Ringtones",
                        store.rows.get(uri).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            }
        }
        finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        // This asset is named in a folder that doesn't exist, so it cannot be copied; the run is
        // expected to end in an ERROR broadcast.
        service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "nowhere")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 1));
        List<String> results = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Stripping the common action prefix leaves only the result names, in the order they
            // were sent.
            results.add(intent.getAction().replace("com.pelberix.soundeffects.SetRingtoneService.", ""));
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
    }
}
