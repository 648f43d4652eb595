/*
 * Stand-in for the app's ads helper. The ad network's library is not available here, and this
 * build shows no ads: the banner container is left empty.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ads for the audio screens; this build shows none.
 */
public class AdHelper {

    /**
     * Would load a banner into the layout; the layout stays empty.
     */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /**
     * Would refresh the ads when a screen comes back; there are none to refresh.
     */
    public static void onRestart() {
    }
}
