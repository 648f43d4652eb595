/*
 * Base activity that every screen extends. onCreate has the subclass set its layout through the
 * abstract setContentView, then turns on the action bar's Up arrow when isParentReachable allows
 * it. onPostCreate reports an empty toolbar swatch and posts the delayed ad hook to the main
 * looper, so subclasses override onToolbarSwatchReady and onDelayedAdLoad instead of doing that
 * work themselves. An Up tap returns to the first class in getParentClassNamesArray and finishes
 * this screen. NavigationHelper decides reachability by asking the PackageManager whether that
 * first parent class is declared in the package.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and title, offers Up navigation to the
 * parent screen, and gives the screens their toolbar, ad and retain hooks.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Sets the screen's layout. Called from onCreate, so the views exist when a subclass's
     * onCreate goes on after super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the parent screens; Up leads to the first one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * True when Up can lead to the parent screen.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar is read only after the layout is set; it is null when the theme has no
        // action bar, and then Up stays off even for a reachable parent.
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The plain action bar has no image to take a colour swatch from, so the screen is told
     * "none" (-1) once its views exist. Ads load after the first frame is posted.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        // The Handler is tied to the main looper, so the ad hook runs on the UI thread after
        // onPostCreate returns; isFinishing skips it for a screen that finish() closed in the
        // meantime.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The toolbar colours are known: background and title colour, -1 for none.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    /**
     * Ads may load now; the subclasses load their banner.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by a subclass that has inflated its own menu into menu. The base has no items of
     * its own to add, whatever addBaseItems says; true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /**
     * Home (Up) goes to the first parent screen, closing this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reachability check is repeated here, so a parent class that is not declared never
        // reaches setClassName even if a home item arrives.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // NavigationHelper answers true only for a non-empty array, so index 0 exists whenever
            // the reachability check goes through it.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP brings an existing parent instance forward and removes the screens above
            // it, rather than stacking a new parent on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // This screen closes even when the parent was not already in the back stack.
            finish();
            return true;
        }
        // Other items, and Up when no parent is reachable, get the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands what the screen keeps over a configuration change to the framework.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Subclasses override the public hook; whatever it returns, null here, is what
        // getLastNonConfigurationInstance gives the recreated activity.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * What to keep over a configuration change; nothing here.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Tells whether an activity's parent screen can be reached with Up.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        /**
         * True when the activity names a parent screen that this app declares. style is the
         * navigation style; "material" (Up in the action bar) is the only one this app has.
         */
        boolean isReachable(Activity activity, String style) {
            // Activities outside this hierarchy have no parent list, so they never count as
            // reachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A null or empty list means no parent was named.
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException when the component is not declared,
                // so success alone is the answer and the returned info is dropped; flags 0 ask for
                // no extra data.
                activity.getPackageManager().getActivityInfo(
                        new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
