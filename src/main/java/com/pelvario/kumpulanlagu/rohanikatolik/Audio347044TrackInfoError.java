/*
 * Runnable that dismisses dialog 3 on its Audio347044 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.widget.Toast;

final class Audio347044TrackInfoError implements Runnable {
	final Audio347044 audio;

   Audio347044TrackInfoError(Audio347044 parent) {
      this.audio = parent;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
