package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * Artist, album and year read from an audio file's tags. A field is null when the file has no
 * such tag.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
