/*
 * Forwards the outcome of a RemoteMetadataTask for one AudioItem to its Audio347044: loaded
 * metadata goes to showTrackInfo together with the item, and some load errors are recorded on the
 * activity.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

final class Audio347044LoadCallback implements RemoteMetadataTask.LoadCallback {
	final Audio347044 audio;
	final AudioItem item;

   Audio347044LoadCallback(Audio347044 parent, AudioItem item) {
      this.audio = parent;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(ShoutcastInfo result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onLoadError(String uri, int errorCode) {
      // Only ERROR_FORMAT and ERROR_CONNECTION keep the uri in lastFailedStreamUri. All other
      // errors are ignored.
      if (errorCode != RemoteMetadataTask.ERROR_FORMAT
            && errorCode != RemoteMetadataTask.ERROR_CONNECTION) {
         return;
      }

      // This overwrites any uri recorded earlier, and nothing is shown to the user here.
      this.audio.lastFailedStreamUri = uri;
   }
}
