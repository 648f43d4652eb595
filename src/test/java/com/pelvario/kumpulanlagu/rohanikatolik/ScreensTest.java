/*
 * Opens Audio347042 and Audio347043 as a user would, from MainActivity's list, and follows each
 * screen's playlist from start to finish. On a first opening the manager finds no saved playlist,
 * expands the shipped entry and saves it; the test hears this as broadcasts. A row tap plays that
 * track through AudioService, and Track info shows tags registered for the asset. After a stop, a
 * fresh opening loads the saved file. screen() runs the whole sequence for one class, and
 * fromLauncher finds and opens the entry for that class. The receiver fills heard in arrival
 * order, so heard is cleared before each phase whose order is checked.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio347042 and Audio347043, each opened from the launcher: its manager expands the shipped .m3u entry into the
 * track rows and saves it, a tap plays a row through AudioService, Track info shows the asset's tags, a stop saves the
 * playlist again and the next opening loads that file.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Broadcast actions are PREFIX, then the screen's simple name, then
     * ".PlaylistManager.broadcast.PLAYLIST_" and the news.
     */
    private static final String PREFIX = "com.pelvario.kumpulanlagu.rohanikatolik.";
    /**
     * Holds only the part after the action's last dot, such as PLAYLIST_SAVED.
     */
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        // Clears the fd naming rule set in screen(), so it doesn't carry into other tests.
        DataSource.reset();
    }

    @Test
    public void audio347042OpensPlaysAndShowsTrackInfo() throws Exception {
        screen(Audio347042.class);
    }

    @Test
    public void audio347043OpensPlaysAndShowsTrackInfo() throws Exception {
        screen(Audio347043.class);
    }

    private void screen(Class<? extends Activity> cls) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The shadows name an fd data source by the fd object; name it by its offset, which the test can know.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        String name = cls.getSimpleName();
        IntentFilter filter = new IntentFilter();
        // For Audio347042 this gives an action ending in
        // "Audio347042.PlaylistManager.broadcast.PLAYLIST_SAVED".
        for (String news : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_" + news);
        }
        // Intents that carry CATEGORY_DEFAULT match only when the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        ActivityController<? extends Activity> screen = fromLauncher(cls);
        Activity a = screen.get();
        Host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000);
        // The order is exact: a first opening has no saved file, so NOT_LOADED comes before the
        // expansion and the save.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The track list is the first child of R.id.recycler.
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < 3; i++) {
            assertEquals("Track " + (i + 1), ((TextView) list.getChildAt(i).findViewById(R.id.track_title_row)).getText());
        }

        assertTrue(list.getChildAt(1).performClick());
        AudioService audio = Host.service(AudioService.class);
        Host.runUntil(() -> audio.getPlaybackState() == AudioService.PlaybackState.Playing, 10000);
        // The second row plays track2.wav.
        assertEquals("track2.wav", audio.getCurrentItem().uri);
        // The id is built from the class name: "Audio347042" gives
        // "Audio347042/playlist_821068_633959_347042".
        assertEquals(name + "/playlist_821068_633959_" + name.substring(5), audio.getPlaylist().id);

        // The metadata is keyed as "fd@" plus the asset's start offset, so it matches the fd
        // source the screen builds for the same asset.
        try (AssetFileDescriptor afd = a.getAssets().openFd("track3.wav")) {
            DataSource ds = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        }
        assertTrue(list.getChildAt(2).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getItemAtPosition(0).toString());
        shadowOf(menu).performItemClick(0);
        // Robolectric's removeDialog forgets a dialog without closing it, so dialogs are followed by id.
        assertTrue(shadowOf(a).getDialogById(3) instanceof ProgressDialog);
        // Reading is done when dialog 3 has been removed and dialog 2 exists.
        Host.runUntil(() -> shadowOf(a).getDialogById(3) == null && shadowOf(a).getDialogById(2) != null, 10000);
        Dialog info = shadowOf(a).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track 3", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Choir", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        // A stop saves the playlist again; the next opening loads that file instead of expanding.
        heard.clear();
        // Pausing and then stopping makes the manager save the playlist again.
        screen.pause().stop();
        Host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000);
        heard.clear();
        Activity again = fromLauncher(cls).get();
        // Rows are filled asynchronously after the load, so wait until all three are back.
        Host.runUntil(() -> StartApp.rows(again) != null && StartApp.rows(again).getCount() == 3, 10000);
        assertEquals("PLAYLIST_LOADED", heard.get(0));
    }

    /** Taps the launcher entry that opens cls, checks the screen's title is the entry's, and opens it. */
    private static ActivityController<? extends Activity> fromLauncher(Class<? extends Activity> cls) {
        // Each call opens a new launcher.
        MainActivity launcher = Host.open(MainActivity.class, null).get();
        ListView entries = launcher.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Every tap starts an activity, and the next line consumes its intent, so the entries
            // are checked one at a time.
            shadowOf(entries).performItemClick(i);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(cls.getName())) {
                ActivityController<? extends Activity> screen = Host.open(StartApp.screenClass(next), next);
                // The screen's title must equal the label of the entry that opened it.
                assertEquals(entries.getItemAtPosition(i), screen.get().getTitle().toString());
                return screen;
            }
        }
        // Reached only when no entry targets cls.
        throw new AssertionError("no entry for " + cls);
    }
}
