package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * Passes the loaded data of an {@link AudioItem} back to {@link Audio347041}.
 */
final class TrackLoadCallback implements RemoteMetadataTask.LoadCallback {
    /**
     * The item is fixed at construction, so each result is tied to the item that was requested.
     */
    final Audio347041 audio;
    final AudioItem item;

    /**
     * Constructor, saves a reference to the {@link Audio347041}
     * instance and the item being loaded.
     *
     * @param audio The {@link Audio347041} instance.
     * @param item  The item being loaded.
     */
    TrackLoadCallback(
            Audio347041 audio, AudioItem item
    ) {
        // Save params.
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(
            ShoutcastInfo info
    ) {
        // The item is passed along with the info so the receiver knows which item the data
        // belongs to.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(
            String uri, int error
    ) {
        // Only these error codes keep the stream URI.
        switch (error) {

            case RemoteMetadataTask.ERROR_FORMAT:
            case RemoteMetadataTask.ERROR_CONNECTION:

                // This overwrites any earlier URI. Other codes leave lastFailedStreamUri unchanged.
                audio.lastFailedStreamUri = uri;

                break;

        }
    }
}
