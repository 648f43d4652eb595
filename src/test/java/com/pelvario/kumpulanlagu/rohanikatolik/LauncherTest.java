/*
 * Checks that the launcher lists four entries, "Audio 1" to "Audio 4". For each entry it clicks
 * the entry, takes the activity intent that click started and opens the screen class
 * StartApp.screenClass gives for it, passing that same intent. It then waits for the rows and
 * checks the screen's title and its three track titles.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher lists the four screens; tapping an entry opens that screen with its title and tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void eachLauncherEntryOpensItsScreenWithTitleAndTracks() {
        MainActivity launcher = Host.open(MainActivity.class, null).get();
        ListView entries = launcher.getListView();
        assertEquals(4, entries.getCount());
        for (int i = 0; i < 4; i++) {
            // For i = 0 the entry reads "Audio 1" and its screen class must be named
            // "Audio347041".
            String title = "Audio " + (i + 1);
            assertEquals(title, entries.getItemAtPosition(i));
            shadowOf(entries).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals("Audio34704" + (i + 1), StartApp.screenClass(started).getSimpleName());

            Activity screen = Host.open(StartApp.screenClass(started), started).get();
            // The rows may be null or empty until the screen's list arrives; this waits up to 10
            // s.
            Host.runUntil(() -> StartApp.rows(screen) != null && StartApp.rows(screen).getCount() > 0, 10000);
            assertEquals(title, screen.getTitle().toString());
            assertEquals(asList("Track 1", "Track 2", "Track 3"), PlaylistTest.titles(screen));
        }
    }
}
