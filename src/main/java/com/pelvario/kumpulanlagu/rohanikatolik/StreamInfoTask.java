/*
 * Opens the URI in a MediaMetadataRetriever off the UI thread, builds a TrackInfo from its tags
 * and hands it to the callback in deliver, or hands over null when the source cannot be read. The
 * retriever is released on every path, and a failing release is only logged so it cannot replace
 * the result.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from the tags of a remote (http or https) or local audio file.
 */
final class StreamInfoTask extends CancellableTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // The header form is the one that accepts a network URI.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file could not be read; the dialog shows the item's own text.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void deliver(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
