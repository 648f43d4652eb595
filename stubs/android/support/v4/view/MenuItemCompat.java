/*
 * Stand-in for android.support.v4.view.MenuItemCompat. The support library is served only as
 * AARs, which Maven puts on no class path; these are the members the app calls, over the
 * framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /**
     * Sets the item's action view; null takes it away, so its icon or title shows again.
     */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    /**
     * Sets the item's action view, inflated from a layout.
     */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
