/*
 * Runs as a test so the launcher can be tried without a device. It opens MainActivity, prints each
 * entry and taps every one, keeping the intent whose target's simple name equals the screen
 * property, then opens that screen and prints its title and rows. rows() and screenClass() are
 * also used by the other tests, to read a screen's track adapter and to turn a started intent into
 * the activity class to open.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the launcher under Robolectric and prints what it shows; with -Dscreen=NAME it taps that
 * screen's entry and prints the screen's title and track rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity launcher = Host.open(MainActivity.class, null).get();
        System.out.println("Launcher: " + launcher.getTitle());
        ListView entries = launcher.getListView();
        // The default empty value matches no class name, so only the launcher is printed.
        String screen = System.getProperty("screen", "");
        Intent next = null;
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItemAtPosition(i));
            shadowOf(entries).performItemClick(i);
            Intent tapped = shadowOf(launcher).getNextStartedActivity();
            // Every entry is tapped even after a match, so each one is printed; the last matching
            // entry wins.
            if (screenClass(tapped).getSimpleName().equals(screen)) {
                next = tapped;
            }
        }
        if (next != null) {
            Activity shown = Host.open(screenClass(next), next).get();
            // The rows are null until the list view exists, and empty until the playlist is
            // loaded.
            Host.runUntil(() -> rows(shown) != null && rows(shown).getCount() > 0, 10000);
            System.out.println(screen + ": " + shown.getTitle());
            ListAdapter rows = rows(shown);
            for (int i = 0; i < rows.getCount(); i++) {
                TextView title = rows.getView(i, null, null).findViewById(R.id.track_title_row);
                System.out.println("  " + title.getText());
            }
        }
    }

    static ListAdapter rows(Activity screen) {
        // Expects the ListView to be the first child of R.id.recycler; another layout fails the
        // casts.
        return ((ListView) ((android.view.ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getAdapter();
    }

    static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A class name that can't be found is rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
