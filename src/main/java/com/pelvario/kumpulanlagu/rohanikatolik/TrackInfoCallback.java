package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * Receives the result of an {@link AssetInfoTask} or {@link StreamInfoTask} on the UI thread.
 * It is not called once the task has been cancelled.
 */
interface TrackInfoCallback {
    /**
     * @param trackInfo The tags read, or null when the file could not be read.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
