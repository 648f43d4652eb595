/*
 * Receives loaded TrackInfo for an AudioItem, copies its artist, album and year into Audio347041
 * beside the item's own title and description, then pushes the fields to the view, refreshes the
 * panel and shows the dialog.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

final class TrackInfoDialogCallback
        implements TrackInfoCallback {

    final Audio347041 audio;
    final AudioItem item;

    TrackInfoDialogCallback(
            Audio347041 audio, AudioItem item
    ) {
        // Save params.
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(
            TrackInfo trackInfo
    ) {
        audio.removeDialog(3);
        audio.clearTrackInfoInstanceState();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year, so only the
        // item's own data appears.
        if (null != trackInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared in both branches, because TrackInfo supplies no Shoutcast text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoFields();
        // And then show the dialog.
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoPanel();
        audio.showDialog(2);

    }
}
