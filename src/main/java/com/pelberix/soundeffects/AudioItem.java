package com.pelberix.soundeffects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), how it is shown (title, description, tags) and what
 * kind of track it is (type).
 *
 * <p>The type comes from a screen's R.array.Audio3376NN_track_types entry, one plain value per
 * track (case does not matter):
 * <ul>
 * <li>{@code asset} - a sound file shipped in the app's assets; uri is its name inside the
 * playlist's folder, i.e. {@code assets/<Playlist.folder>/<uri>}.</li>
 * <li>{@code remote} - a sound file on a server; uri is its URL. It can be downloaded into the
 * cache, and sharing adds its URL.</li>
 * <li>{@code live} - a live stream; uri is its URL. It cannot be cached nor set as a ringtone.</li>
 * <li>{@code playlist} - a JSON playlist (an asset named like an asset track) that the screen's
 * PlaylistManager expands into its tracks; see Playlist.PlaylistBuilder.addTracks.</li>
 * </ul>
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, parsed from its track_types value. */
    public enum Type {
        ASSET, REMOTE, LIVE, PLAYLIST;

        /** Parses a track_types value ("asset", "remote", "live" or "playlist"). */
        public static Type parse(String value) {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared placeholder item; its empty uri matches no track of a list. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache; assets and live streams cannot. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** True for remote files and live streams: their URL is worth sharing with the title. */
    public boolean shareWithUri() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    /** The same track: same uri and type. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Null-safe matches: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
