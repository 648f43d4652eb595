/*
 * Declares cache operations keyed by track URI strings. Path, progress, status and completion are
 * each set separately, and getStatus, getFilePath and hasCachedFile read them back.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * The audio cache as seen by its users: one entry per track URI, holding the entry's state, the
 * path of its cached file, whether that file is complete, and a progress value. AudioCacheMap
 * holds the entries; AudioCacheService forwards the same calls to its map.
 */
public interface AudioCache {

    /**
     * Told about every status set on an entry.
     */
    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    /**
     * The entry for the uri, or an empty item when there is none.
     */
    CacheItem getItem(String uri);

    /**
     * The directory that cached files are written to.
     */
    String getCacheDirectory();

    /**
     * Registers the listener that is told about status changes.
     */
    void setListener(Listener listener);

    /**
     * Updates only the progress value and leaves the status unchanged.
     */
    void setProgress(String uri, int progress);

    /**
     * Sets the progress and the status together in one call, instead of two separate calls.
     */
    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    /**
     * Records the path of the entry's file; generatePath can supply a new path for it.
     */
    void setPath(String uri, String path);

    /**
     * Marks the entry's file as complete on disk, or as not (any more) cached.
     */
    void setCached(String uri, boolean cached);

    /**
     * Tests only for an entry; unlike hasCachedFile, it does not look at whether the file is
     * complete.
     */
    boolean contains(String uri);

    /**
     * True when the entry exists and its file has been marked complete. The file itself is not
     * checked.
     */
    boolean hasCachedFile(String uri);

    /**
     * The state most recently set on the entry for the uri.
     */
    CacheItem.CacheState getStatus(String uri);

    /**
     * The path of the entry's file, or an empty string.
     */
    String getFilePath(String uri);

    /**
     * The path a download of the entry's file is written to before it is complete, or an empty
     * string when the entry has no path.
     */
    String getTempPath(String uri);

    /**
     * A new file path in the cache directory for the uri. Nothing is created or assigned.
     */
    String generatePath(String uri);
}
