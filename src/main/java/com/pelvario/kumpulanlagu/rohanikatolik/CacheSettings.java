/*
 * Constant flags in a holder that cannot be instantiated. As the code stands, caching is always
 * allowed, downloads are always kept and auto download is always off.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * The app's cache settings. The app has no settings screen for them, so they are fixed here.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Whether tracks may be downloaded into the cache and cached files deleted again.
     */
    public static boolean isCachingAllowed() {
        return true;
    }

    /**
     * Whether downloaded files are kept: a complete entry stays complete as long as its file
     * exists.
     */
    public static boolean isAutoSaveEnabled() {
        return true;
    }

    /**
     * Whether queued entries are downloaded without the user asking again. Off, so that no data
     * is used unasked.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
