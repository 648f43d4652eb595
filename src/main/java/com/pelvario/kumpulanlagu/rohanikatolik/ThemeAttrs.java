/*
 * Resolves theme attributes through the context's theme and computes text and icon colors from
 * ARGB ints. The two resolve methods follow references and return 0 for an unset or wrong-typed
 * attribute. For colors, 0 is also transparent, so a transparent theme color cannot be told from
 * an unset one. contrastColor and blendColor work on the ints alone, without a context.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and resources from the current theme and derives icon colors from them.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * @return the color the theme attribute points at, or 0 when it is not set or not a color
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute pointing at a color resource
        // yields the color value itself.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }

    /**
     * @return the resource (for example a style) the theme attribute refers to, or 0 when unset
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * @param themeRes a theme or style resource, such as the toolbar theme
     * @return its android:colorBackground, or black when it sets none
     */
    public static int resolveBackgroundColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes,
                new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // Recycled even when getColor throws for a value it cannot convert.
            a.recycle();
        }
    }

    /**
     * @return 87% white on a dark background, 87% black on a light one
     */
    public static int contrastColor(int background) {
        // Weighted luma with each channel scaled to 0..1 and alpha ignored: pure red gives 0.299
        // and gets white, pure green gives 0.587 and gets black.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance < 0.5 ? 0xDFFFFFFF : 0xDE000000;
    }

    /**
     * @return the halfway mix of the two colors, channel by channel: a dimmer foreground
     */
    public static int blendColor(int background, int foreground) {
        // Integer halves round down: 0xFF000000 with 0xDFFFFFFF gives alpha (255+223)/2 = 239 and
        // 127 in each color channel.
        return Color.argb((Color.alpha(background) + Color.alpha(foreground)) / 2,
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
