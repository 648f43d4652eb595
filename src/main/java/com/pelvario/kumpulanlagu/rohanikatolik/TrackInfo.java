/*
 * Copies three tags out of a MediaMetadataRetriever in its constructor, so the retriever can be
 * released afterwards, as StreamInfoTask does; the year stays the raw tag string.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from an audio file's tags. A field is null when the file has no
 * such tag.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
