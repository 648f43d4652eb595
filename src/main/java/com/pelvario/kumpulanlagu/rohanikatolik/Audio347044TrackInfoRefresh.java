/*
 * Runnable that opens dialog 2 for an AudioItem, showing only its title and description and
 * leaving artist, album, year and shoutcast empty.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

final class Audio347044TrackInfoRefresh implements Runnable {
	final Audio347044 audio;
	final AudioItem item;

   Audio347044TrackInfoRefresh(Audio347044 parent, AudioItem item) {
      this.audio = parent;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfoInstanceState();
      // Unlike Audio347044TrackInfoCallback, the panel is refreshed here before the new fields and
      // trackInfoShowing are set.
      this.audio.refreshTrackInfoPanel();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoFields();
      this.audio.trackInfoShowing = true;
      this.audio.showDialog(2);
   }
}
