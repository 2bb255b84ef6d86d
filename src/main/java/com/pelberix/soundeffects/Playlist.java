package com.pelberix.soundeffects;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with a cursor (the current index), a play order for shuffle, and the
 * shuffle and repeat modes that decide where next and previous go.
 *
 * <p>The id of a screen's list is "Audio3376NN/playlist_815366_686137_3376NN"; it is also the
 * list's asset folder, so an asset track lives at assets/&lt;folder&gt;/&lt;uri&gt;.
 *
 * <p>JSON, read and written with org.json. A track is an object
 * {"uri": ..., "type": "asset"|"remote"|"live", "title": ..., "description": ..., "artist": ...,
 * "album": ..., "year": ...} (all strings; only uri is required, type defaults to "asset").
 * A JSON playlist entry (track type "playlist", an asset) is {"tracks": [track, ...]}. A saved
 * playlist file (Audio3376NN_playlist.json in the app's files folder) is
 * {"header": {"savedAt": millis, "id": ..., "name": ..., "author": ..., "version": ...,
 * "createdAt": millis, "maxAgeMillis": millis}, "tracks": [track, ...]}.
 */
public class Playlist extends PlaylistHeader {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves: the user asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Random RANDOM = new Random();
    /** The application context of the last builder or loader that had one; assets are read through it. */
    private static Context appContext;

    public final String id;
    public final String name;
    /** The asset folder: the id, or "" without one. */
    public final String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> tracks;
    /** order[k] is the index played k-th while shuffleMode is SHUFFLE. */
    private final int[] order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.folder = id == null ? "" : id;
        this.tracks = new ArrayList<>(tracks);
        this.order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** The current index, -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Draws a new random play order; next and previous follow it while shuffleMode is SHUFFLE. */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves the cursor to the next track in play order (the shuffle order when shuffleMode is
     * SHUFFLE, else list order); with no current track it goes to the first in play order.
     * COMPLETED (the track ended) follows repeatMode: ONE_TRACK stays on the current track;
     * at the end of the list ALL_TRACKS wraps to the first, OFF leaves the cursor and returns false
     * (playback stops). MANUAL (the user pressed next) ignores ONE_TRACK and always wraps at the end,
     * so the button always moves the highlight, as the screens expect (they redraw without checking).
     *
     * @return false when the list is empty or a COMPLETED advance ends playback
     */
    public boolean next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        boolean completed = reason == AdvanceReason.COMPLETED;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (completed && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, as the user's previous button does:
     * at the first track (or with no current track) it wraps to the last, whatever the repeat mode.
     *
     * @return false when the list is empty
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? tracks.size() - 1 : position);
        return true;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int position = 0;
        while (order[position] != index) {
            position++;
        }
        return position;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The index of the first track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Needs no preparation: two lists compare without it. Kept for the screens that call it first. */
    public static void sync() {
    }

    /** The same list of the same screen, i.e. the same id, whatever its tracks or cursor. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list, or one with the same id and the same tracks in the same order. */
    public boolean isEquivalentTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(((Playlist) other).tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both lists have the same shuffle order (always so for the same instance). */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** True when any of the screen's track_types entries is "playlist", which its manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static List<AudioItem> readTracks(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.parse(track.optString("type", "asset")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            list.add(item);
        }
        return list;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Builds a Playlist. The screens use the Context constructor, set id (the list's id and asset
     * folder), the modes and the owner, and add their four resource arrays with fromResources. The
     * managers' EXPAND uses the (id, name) constructor and addTracks; cancel() stops adding.
     */
    public static class PlaylistBuilder extends PlaylistHeader {
        public String id;
        public String name;
        /** The screen that builds the list (informational). */
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile boolean built;

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** addTracks with the four parallel string arrays read from resources. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry of the four parallel arrays. An entry of type "playlist" is
         * expanded instead: its asset (in the folder of id) is read as a JSON playlist and its tracks
         * are added in its place. A JSON playlist that cannot be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                String path = id == null || id.isEmpty() ? files[i] : id + "/" + files[i];
                try {
                    tracks.addAll(readTracks(new JSONObject(readText(appContext.getAssets().open(path)))));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            running = false;
            return this;
        }

        /**
         * The list with the tracks added so far, this builder's modes and its header fields, or null
         * when a JSON playlist could not be read.
         */
        public Playlist build() {
            built = true;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, tracks);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.copyHeader(this);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet adding tracks nor built. */
        public boolean isPending() {
            return !started && !built && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads (no-argument constructor) or writes (Playlist constructor) a saved playlist file in the
     * app's files folder. load reads the file and its header's saved-at time into timestamp;
     * readPlaylist then gives the list. A file that is not a playlist file leaves the loader FAILED;
     * a loader set to CANCELLED does nothing more.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its header; a missing file throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException {
            appContext = context.getApplicationContext();
            if (!begin()) {
                return;
            }
            try {
                json = new JSONObject(readText(context.openFileInput(fileName)));
                timestamp = json.getJSONObject("header").getLong("savedAt");
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** The list of the file that load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject header = json.getJSONObject("header");
                Playlist loaded = new Playlist(header.getString("id"), header.optString("name", null), readTracks(json));
                loaded.author = header.optString("author", null);
                loaded.version = header.optString("version", null);
                loaded.createdAt = header.optLong("createdAt");
                loaded.maxAgeMillis = header.optLong("maxAgeMillis");
                return loaded;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the list given to the constructor, with the current time as its saved-at time. */
        public void save(Context context, String fileName) throws IOException {
            appContext = context.getApplicationContext();
            if (!begin()) {
                return;
            }
            try {
                timestamp = System.currentTimeMillis();
                JSONObject header = new JSONObject().put("savedAt", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("author", playlist.author).put("version", playlist.version)
                        .put("createdAt", playlist.createdAt).put("maxAgeMillis", playlist.maxAgeMillis);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name().toLowerCase(Locale.ROOT))
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(new JSONObject().put("header", header).put("tracks", tracks).toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        private boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void end(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
