/*
 * Stand-in for android.support.v4.view.MenuItemCompat. The support library is served only as
 * AARs, which Maven puts on no class path, and the app calls one-letter members that no release
 * has: b() shows the refresh spinner in a menu item, a() takes it away.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.pelvario.kumpulanlagu.rohanikatolik.R;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /**
     * Removes the item's action view, so its icon or title shows again.
     */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /**
     * Shows an indeterminate progress spinner as the item's action view.
     */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }
}
