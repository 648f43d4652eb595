package com.pelvario.kumpulanlagu.rohanikatolik;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info field is changed.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio347041 audio;

    TrackInfoErrorRunnable(
            Audio347041 audio
    ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        audio.removeDialog(3);
        // And let the user know that the track info could not be fetched.
        Toast.makeText(
                audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
