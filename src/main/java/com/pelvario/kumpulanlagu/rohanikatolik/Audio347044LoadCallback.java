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
   public final void onLoadError(String response, int errorCode) {
      // Only error codes -3 and -1 keep the response in lastBadHtml. All other errors are ignored.
      if (errorCode != RemoteMetadataTask.ERROR_FORMAT && errorCode != RemoteMetadataTask.ERROR_CONNECTION) {
         return;
      }

      this.audio.lastBadHtml = response;
   }
}
