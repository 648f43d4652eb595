/*
 * Fills the track-info fields of Audio347041 from an AudioItem alone and then shows the track-info
 * dialog, for items that have no loaded track data.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio347041 audio;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Audio347041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoInstanceState();
        audio.refreshTrackInfoPanel();
        // Only the item's own name and description are known.
        audio.trackInfoTitle = item.title;
        // Empty strings rather than null, so updateTrackInfoFields gets the same kind of blank
        // values as the null-trackInfo case in TrackInfoDialogCallback.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoFields();
        // And then show the dialog.
        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }
}
