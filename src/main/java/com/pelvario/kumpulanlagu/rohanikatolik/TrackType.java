/*
 * Turns track-type words into constants and tells the live-stream type apart from the file-backed
 * ones.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import java.util.Locale;

/**
 * Where a track's audio comes from, as named by the words of the *_track_types arrays:
 * asset (a file in the app's assets), url (a remote file), stream (a live internet-radio stream)
 * and playlist (an .m3u file, asset or URL, whose lines become tracks when the playlist is expanded).
 */
public enum TrackType {
    ASSET, URL, STREAM, PLAYLIST;

    /**
     * Parses one word of a *_track_types array, ignoring case and surrounding blanks.
     */
    public static TrackType parse(String word) {
        // Locale.US makes the uppercasing the same on every device, so " url " gives URL; an
        // unknown word makes valueOf throw IllegalArgumentException.
        return valueOf(word.trim().toUpperCase(Locale.US));
    }

    /**
     * A live stream has no end and no file: it is never downloaded or set as a ringtone, and its
     * info comes from the stream server.
     */
    public boolean isLiveStream() {
        return this == STREAM;
    }
}
