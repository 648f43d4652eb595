/*
 * Resets the activity's track info to the item's title and description, with artist, album, year
 * and shoutcast empty, then opens dialog 2.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

final class Audio347043TrackInfoRefresh implements Runnable {
    final Audio347043 activity;

    final AudioItem item;

    Audio347043TrackInfoRefresh(Audio347043 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoInstanceState();
        // Unlike the loaded-info callback, this refreshes the panel before the fields below are
        // filled in.
        activity.refreshTrackInfoPanel();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
