/*
 * A mutable record that AudioCacheMap creates, fills through its setters and writes field by field
 * to a Parcel. Every field is public and is read or written directly.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * One entry of the audio cache. The state follows the download and, once the file is there, the
 * playback of the track. complete is true once the file at path has been downloaded in full.
 */
public class CacheItem {

    /**
     * Download and playback states of an entry. The names are sent as text in STATUS_CHANGE
     * broadcasts.
     */
    public enum CacheState {
        /**
         * AudioCacheMap saves these by name, so renaming one makes saved caches fail to load.
         */
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Starts at NONE, the same value AudioCacheMap.getStatus reports for an unknown uri.
     */
    public CacheState state = CacheState.NONE;

    public boolean complete;

    /**
     * The cached file, or an empty string while none has been assigned.
     */
    public String path = "";

    /**
     * Download progress or playback position, whichever was last set.
     */
    public int progress;

    /**
     * A fresh item in state NONE, with no path and not complete. It belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
