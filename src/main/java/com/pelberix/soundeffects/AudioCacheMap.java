/*
 * Keeps one CacheItem per remote URI string in insertion order. It serializes the whole index two
 * ways: a DataOutputStream format for the index file and a Parcel format for intents, each writing
 * the same six fields per entry in the same order its reader expects. Setters create an entry on
 * first use, while getters return CacheItem.empty() for unknown URIs without adding one. Only
 * state changes are reported to the optional listener, and public methods that touch the map are
 * synchronized on the instance.
 */
package com.pelberix.soundeffects;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelberix.soundeffects.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: a CacheItem per remote URI. It travels in intents between
 * AudioCacheService and the loader and saver services, and is stored in a screen's index file.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
    /** Stands for "no index". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Rebuilds a map from the layout writeToParcel produces: a count, then per entry the URI,
     * state name, cached as 0 or 1, position, file name and bytes copied.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readString();
                // States travel by enum name, so a name unknown to CacheState makes valueOf throw
                // IllegalArgumentException.
                item.state = CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.position = in.readInt();
                item.fileName = in.readString();
                item.bytesCopied = in.readInt();
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * LinkedHashMap keeps entries in first-insertion order, so both writers emit them in that
     * order and both readers rebuild it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Set through setListener and told only of state changes; it is called while this object's
     * lock is held.
     */
    private CacheListener listener;

    /**
     * Reads an index written by writeTo.
     */
    public static AudioCacheMap readFrom(final InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count yields an empty map; a stream that ends early throws
        // EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.state = CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.position = in.readInt();
            item.fileName = in.readUTF();
            item.bytesCopied = in.readInt();
            map.items.put(fromUri, item);
        }
        return map;
    }

    /**
     * Writes the index to the stream and flushes it.
     */
    public synchronized void writeTo(final OutputStream stream) throws IOException {
        // The wrapper is flushed but not closed, so the caller keeps ownership of the stream.
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF stores a two-byte length prefix, so a string whose modified UTF-8 form
            // exceeds 65535 bytes throws UTFDataFormatException.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.position);
            out.writeUTF(item.fileName);
            out.writeInt(item.bytesCopied);
        }
        out.flush();
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeInt(item.position);
            out.writeString(item.fileName);
            out.writeInt(item.bytesCopied);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The entry of the URI, added in state NONE if there is none. */
    private CacheItem entry(final String fromUri) {
        // This method is not synchronized itself; every caller runs under this object's lock,
        // which guards the plain LinkedHashMap.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Sets the state and tells the listener when it changed. */
    private void changeState(final String fromUri, final CacheState state) {
        CacheItem item = entry(fromUri);
        // Setting the same state again causes no callback.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStateChanged(fromUri, state);
            }
        }
    }

    @Override
    public synchronized CacheItem getItem(final String fromUri) {
        CacheItem item = items.get(fromUri);
        // For an unknown URI this returns CacheItem.empty(), which is not stored, so lookups never
        // grow the index; contains tells the cases apart.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // Built from external storage and the package name, for example
        // <external>/Android/data/com.pelberix.soundeffects/cache/audio; it reads no instance
        // state, so it takes no lock.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(final CacheListener arg) {
        listener = arg;
    }

    @Override
    public synchronized void setBytesCopied(final String fromUri, final int bytesCopied) {
        entry(fromUri).bytesCopied = bytesCopied;
    }

    @Override
    public synchronized void setBytesCopiedAndState(final String fromUri, final int bytesCopied,
            final CacheState state) {
        // Bytes are stored before the state change, so a listener reacting to the new state sees
        // the new count.
        entry(fromUri).bytesCopied = bytesCopied;
        changeState(fromUri, state);
    }

    @Override
    public synchronized void setState(final String fromUri, final CacheState state) {
        changeState(fromUri, state);
    }

    @Override
    public synchronized void setFileName(final String fromUri, final String fileName) {
        entry(fromUri).fileName = fileName;
    }

    @Override
    public synchronized void setCached(final String fromUri, final boolean isCached) {
        entry(fromUri).cached = isCached;
    }

    @Override
    public synchronized void setPosition(final String fromUri, final int position) {
        entry(fromUri).position = position;
    }

    @Override
    public synchronized boolean contains(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isDownloaded(final String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public synchronized CacheState getState(final String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getCacheFilePath(final String fromUri) {
        String fileName = getItem(fromUri).fileName;
        // An item without a file name maps to an empty string rather than to the cache directory
        // itself.
        return fileName.length() > 0 ? new File(getCachePath(), fileName).getPath() : "";
    }

    @Override
    public synchronized String getFileName(final String fromUri) {
        return getItem(fromUri).fileName;
    }

    @Override
    public String generateFileName(final String fromUri) {
        // Example: for .../sounds/big%20bang!.mp3, the decoded last segment becomes big_bang_.mp3,
        // and a URI whose hashCode were 255 would give ff_big_bang_.mp3. A negative hash prints as
        // eight hex digits, and a URI with no path yields a name ending in the underscore.
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }
}
