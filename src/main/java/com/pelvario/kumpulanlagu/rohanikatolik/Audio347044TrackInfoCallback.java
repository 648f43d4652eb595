/*
 * Fills the Audio347044's track-info fields from a loaded TrackInfo for one AudioItem, then
 * dismisses dialog 3 and opens dialog 2.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

final class Audio347044TrackInfoCallback implements TrackInfoCallback {
	final Audio347044 audio;
	final AudioItem item;

   Audio347044TrackInfoCallback(Audio347044 parent, AudioItem item) {
      this.audio = parent;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      // The instance state is reset before the new values are assigned below.
      this.audio.clearTrackInfoInstanceState();
      this.audio.trackInfoTitle = this.item.title;
      // A null TrackInfo still opens the dialog, with artist, album and year set to empty strings
      // rather than null.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The shoutcast text is always empty on this path.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // This runs only after every field above is assigned, and before trackInfoShowing is set and
      // the panel is refreshed.
      this.audio.updateTrackInfoFields();
      this.audio.trackInfoShowing = true;
      this.audio.refreshTrackInfoPanel();
      this.audio.showDialog(2);
   }
}
