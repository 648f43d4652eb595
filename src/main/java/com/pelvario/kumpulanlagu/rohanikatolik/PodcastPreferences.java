/*
 * Answers the player-type query with a constant, so the context argument is never read; the
 * private constructor keeps the class from being instantiated.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has no player choice to store: every track is played by the streaming player.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
