/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast saying track
 * info could not be fetched.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.widget.Toast;

final class Audio347042TrackInfoError implements Runnable {
    final Audio347042 activity;

    Audio347042TrackInfoError(Audio347042 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
