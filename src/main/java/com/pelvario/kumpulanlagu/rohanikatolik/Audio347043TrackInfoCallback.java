/*
 * Fills the activity's track info fields from a loaded TrackInfo and from the item's own title and
 * description, then marks info as showing, refreshes the panel and opens dialog 2 after removing
 * dialog 3.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

final class Audio347043TrackInfoCallback implements TrackInfoCallback {
    final Audio347043 activity;

    final AudioItem item;

    Audio347043TrackInfoCallback(Audio347043 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoInstanceState();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so values from an earlier item never
        // carry over.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoPanel();
        activity.showDialog(2);
    }
}
