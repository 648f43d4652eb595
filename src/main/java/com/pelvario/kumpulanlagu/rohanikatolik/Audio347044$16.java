package com.pelvario.kumpulanlagu.rohanikatolik;

final class Audio347044$16 implements PlaylistDownloader.LoadCallback {
	final Audio347044 audio;
	final AudioItem item;

   Audio347044$16(Audio347044 parent, AudioItem item) {
      this.audio = parent;
      this.item = item;
   }

   @Override
   public final void onLoaded(PlaylistResult result) {
      Audio347044.access$3100(this.audio, this.item, result);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only error codes -3 and -1 keep the response in lastBadHtml. All other errors are ignored.
      if (errorCode != -3 && errorCode != -1) {
         return;
      }

      this.audio.lastBadHtml = response;
   }
}
