/*
 * Background task that feeds an asset's file descriptor to MediaMetadataRetriever and builds a
 * TrackInfo from its tags. doInBackground reads off the UI thread and, in its finally block,
 * always releases the retriever and closes the descriptor. deliver hands the result, null when
 * reading failed, to the callback.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset file from its tags. The file descriptor passed to
 * execute is closed when done.
 */
final class AssetInfoTask extends CancellableTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, so execute must be given one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select this asset's slice of the packed APK file that the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file could not be read; the dialog shows the item's own text.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Release runs in finally, so the native retriever is freed on both the success
                // and the failure path.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void deliver(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
