/*
 * Holds the per-track cache state that AudioCacheSaver and AudioCacheLoader persist. Setters go
 * through obtain and so create entries. Getters never create one and fall back to NONE, an empty
 * string or false. The Parcelable form is both the intent payload and the saved file format, so
 * writeToParcel and CREATOR must keep the same field order. Only setStatus and
 * setProgressAndStatus notify the listener.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by track URI. Setting a status, path, progress or cached flag
 * for an unknown URI creates its entry. Every status set is reported to the listener, which is
 * not parcelled.
 *
 * The map has no Context, so the cache directory comes from the java.io.tmpdir system property,
 * which Android points at the app's cache directory before any component is created.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * A shared empty map. AudioCacheService never attaches its listener to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so entries are written to the parcel and read back in
     * the order they were first touched.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private AudioCache.Listener listener;

    public AudioCacheMap() {
    }

    /**
     * The entry for the uri, created in state NONE when there is none.
     */
    private CacheItem obtain(final String uri) {
        // Creates the entry on first write, so any setter on an unknown uri makes contains true
        // from then on.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(final String uri, final CacheItem.CacheState status) {
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public CacheItem getItem(final String uri) {
        // Unlike obtain, this gives an unknown uri a detached item, so changing that item does not
        // reach the map.
        final CacheItem item = items.get(uri);
        if (item != null)
            return item;
        else
            return CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Example: a tmpdir of X/cache gives X/cache/audio. Nothing here creates the directory.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(final AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String uri, final int progress) {
        // Progress alone is not a status change, so the listener is not called.
        obtain(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(final String uri, final int progress, final CacheItem.CacheState status) {
        final CacheItem item = obtain(uri);
        item.progress = progress;
        item.state = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setStatus(final String uri, final CacheItem.CacheState status) {
        obtain(uri).state = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setPath(final String uri, final String path) {
        obtain(uri).path = path;
    }

    @Override
    public void setCached(final String uri, final boolean cached) {
        obtain(uri).complete = cached;
    }

    @Override
    public boolean contains(final String uri) {
        // True for any uri a setter has touched, even one still in state NONE.
        return items.containsKey(uri);
    }

    @Override
    public boolean hasCachedFile(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.complete;
    }

    @Override
    public CacheItem.CacheState getStatus(final String uri) {
        final CacheItem item = items.get(uri);
        if (item != null)
            return item.state;
        else
            return CacheItem.CacheState.NONE;
    }

    @Override
    public String getFilePath(final String uri) {
        final CacheItem item = items.get(uri);
        // A null path, possible through setPath(uri, null), is reported as empty, the same as a
        // missing entry.
        if (item != null && item.path != null)
            return item.path;
        else
            return "";
    }

    /**
     * The file path with ".part" appended, which is where FileDownloader writes until the
     * download is complete.
     */
    @Override
    public String getTempPath(final String uri) {
        final String path = getFilePath(uri);
        // Without an assigned path there is no temp path either, so callers must check for the
        // empty string.
        if (path.length() > 0)
            return path + ".part";
        else
            return "";
    }

    /**
     * A name made of the uri's hash and the current time, keeping the extension of the uri's
     * last path segment, so that a new download never lands on an older file.
     */
    @Override
    public String generatePath(final String uri) {
        // Example: for a uri ending in /a/song.mp3?x=1#top, the query and fragment are cut, the
        // last segment is song.mp3 and the extension is .mp3. The name becomes the uri hash in
        // hex, an underscore, the current milliseconds in hex and .mp3.
        String name = uri;
        int end = name.length();
        final int query = name.indexOf('?');
        if (query >= 0)
            end = query;
        final int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        name = name.substring(0, end);
        // lastIndexOf gives -1 when there is no slash, so the +1 keeps the whole string.
        name = name.substring(name.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        final String extension = dot >= 0 ? name.substring(dot) : "";

        final String filename = Integer.toHexString(uri.hashCode()) + "_"
                + Long.toHexString(System.currentTimeMillis()) + extension;
        return new File(getCacheDirectory(), filename).getPath();
    }

    /*****************************************************************
     *   Parcelable                                                  *
     ****************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The count comes first so createFromParcel knows how many five-field records follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The state goes in by name. CREATOR turns it back with valueOf, which throws on an
            // unknown name and makes AudioCacheLoader report ERROR.
            dest.writeString(item.state.name());
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            // This is a fresh map and the listener is not part of the parcel, so the owner must
            // call setListener again after loading.
            final AudioCacheMap map = new AudioCacheMap();
            final int count = source.readInt();
            for (int i = 0; i < count; i++) {
                final CacheItem item = CacheItem.empty();
                // Reads must follow the write order exactly: uri, state, complete flag, path,
                // progress.
                final String uri = source.readString();
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.complete = source.readInt() != 0;
                item.path = source.readString();
                item.progress = source.readInt();
                // Entries go straight into items, so neither obtain nor the listener runs while
                // loading.
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
