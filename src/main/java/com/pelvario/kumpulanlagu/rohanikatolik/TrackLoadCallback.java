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
            ShoutcastInfo playlist
    ) {
        // The item is passed along with the playlist so the receiver knows which item the data
        // belongs to.
        audio.showTrackInfo(item, playlist);
    }

    @Override
    public final void onLoadError(
            String html, int error
    ) {
        // Only these error codes keep the response text.
        switch (error) {

            case RemoteMetadataTask.ERROR_FORMAT:
            case RemoteMetadataTask.ERROR_CONNECTION:

                // This overwrites any earlier text. Other codes leave lastBadHtml unchanged.
                audio.lastBadHtml = html;

                break;

        }
    }
}
