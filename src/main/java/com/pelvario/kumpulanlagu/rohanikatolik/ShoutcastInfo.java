/*
 * Holds one parsed status line as read-only values; EMPTY, with zeros and an empty title, stands
 * for missing metadata, and getStreamTitle returns "" even when a null title was passed in.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * Status of a SHOUTcast stream server, as read from its /7.html page: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
final class ShoutcastInfo {
    /**
     * Shared "no metadata" instance; callers compare with ==.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * Non-zero means the stream is online.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * In kbit/s.
     */
    final int bitrate;
    /**
     * Private, unlike the numbers, so every read passes the null check in getStreamTitle.
     */
    private final String streamTitle;

    /**
     * Parameters follow the status-line order, and RemoteMetadataTask.parse passes them by
     * position, so swapping two int parameters would still compile but mislabel the values.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The single shared instance that stands for "no metadata".
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The current song title; never null, "" when the server gave none.
     */
    String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
