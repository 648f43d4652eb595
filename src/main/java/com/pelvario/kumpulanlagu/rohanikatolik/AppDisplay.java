/*
 * Static helpers that read the app label and the theme accent color from a Context; the private
 * constructor keeps the class from being instantiated.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.content.Context;

/**
 * The app's name and accent color as the screens show them.
 */
public final class AppDisplay {

    private AppDisplay() {
    }

    /**
     * @return the theme's colorAccent, or 0 when the theme has none
     */
    public static int getAccentColor(Context context) {
        return ThemeAttrs.resolveColor(context, android.R.attr.colorAccent);
    }

    /**
     * @param color the screen's accent color; a plain String carries no color, so it is unused
     * @return the application label
     */
    public static String getAppName(Context context, int color) {
        // loadLabel falls back to the package name when no label is set, and toString turns the
        // CharSequence into a String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
