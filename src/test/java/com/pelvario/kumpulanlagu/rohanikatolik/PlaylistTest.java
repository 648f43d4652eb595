/*
 * Tests the screens' playlist managers, each driven by intents: through opened screens and the
 * Refresh action, and directly through expect for each of the four managers. setUp clears every
 * manager's static current playlist and registers one receiver for all their broadcasts, logging
 * each as "ACTION" or "ACTION:STATUS". expect starts one job, runs the manager's worker looper and
 * compares the log and the manager's stored STATUS. serve and pointPlaylistFileAt make
 * Audio347041's manager read an .m3u from a local HTTP server or from a missing path.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlists of the screens and their four managers (LOAD / EXPAND / SAVE / CANCEL), and the
 * Refresh action.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix used for the action names, class names and preferences names built below.
     */
    private static final String P = "com.pelvario.kumpulanlagu.rohanikatolik.";
    /**
     * Prefix of every manager extra key, for example X + "STATUS".
     */
    private static final String X = P + "PlaylistManager.extra.";
    private static final String[] SCREENS = {"Audio347041", "Audio347042", "Audio347043", "Audio347044"};
    private static final List<String> TRACKS = asList("Track 1", "Track 2", "Track 3");

    /**
     * One entry per broadcast received since the last clear.
     */
    private final List<String> log = new ArrayList<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so each test starts from null.
        for (String s : SCREENS) {
            setCurrent(s, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String s : SCREENS) {
            for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                // All five outcomes for every screen, for example P +
                // "Audio347041.PlaylistManager.broadcast.PLAYLIST_SAVED".
                filter.addAction(P + s + ".PlaylistManager.broadcast." + a);
            }
        }
        // An intent matches only if all its categories are in the filter, so broadcasts that carry
        // the default category are let through too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                String action = intent.getAction();
                // For example, an action ending ".PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND"
                // logs "PLAYLIST_NOT_LOADED:NOT_FOUND".
                log.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only tests that call serve create a server.
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- jobs through the screens ----

    @Test
    public void screenWithoutExpandableTracksListsItsArraysAndHasNoRefresh() {
        Audio347044 screen = Host.open(Audio347044.class, null).get();
        assertEquals(TRACKS, titles(screen));
        // Opening this screen sends no manager broadcast at all.
        assertEquals(asList(), log);
        assertNull(menu(screen).findItem(R.id.refresh));
    }

    @Test
    public void expandableScreenExpandsSavesThenReloadsWithinADay() {
        ActivityController<Audio347041> first = Host.open(Audio347041.class, null);
        Host.runUntil(() -> log.contains("PLAYLIST_SAVED"), 10000);
        // No saved file at first: the load reports NOT_FOUND, the tracks are expanded and the
        // result is saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertEquals(TRACKS, titles(first.get()));
        assertTrue(new File(app.getFilesDir(), "Audio347041_playlist.json").exists());

        // Moves the highlight to row 1 and sets ALL_TRACKS before the screen is destroyed, which
        // saves once more.
        first.get().findViewById(R.id.next).performClick();
        menu(first.get()).performIdentifierAction(R.id.repeat_mode_all, 0);
        log.clear();
        first.pause().stop().destroy();
        Host.runUntil(() -> log.contains("PLAYLIST_SAVED"), 10000);

        log.clear();
        Audio347041 again = Host.open(Audio347041.class, null).get();
        Host.runUntil(() -> log.contains("PLAYLIST_SAVED"), 10000);
        // Reopened well within a day, the saved file loads, bringing back highlighted row 1 and
        // ALL_TRACKS, and is saved again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);
        assertEquals(TRACKS, titles(again));
        assertEquals(1, selectedRow(again));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio347041_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void prevAndNextMoveTheHighlightWhenNotPlaying() {
        openExpanded(); // the audio service now holds Audio347041's list, so Audio347044's is not playing
        Audio347044 screen = Host.open(Audio347044.class, null).get();
        View prev = screen.findViewById(R.id.prev);
        View next = screen.findViewById(R.id.next);
        assertEquals(0, selectedRow(screen));
        next.performClick();
        assertEquals(1, selectedRow(screen));
        prev.performClick();
        prev.performClick();
        // At row 0, prev stays at 0; at row 2, next stays at 2 while repeat is off.
        assertEquals(0, selectedRow(screen));
        next.performClick();
        next.performClick();
        next.performClick();
        assertEquals(2, selectedRow(screen));
        // With all tracks repeating the cursor wraps both ways.
        menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
        next.performClick();
        assertEquals(0, selectedRow(screen));
        prev.performClick();
        assertEquals(2, selectedRow(screen));
    }

    @Test
    public void refreshReExpandsFromTheChangedPlaylistWithSpinner() throws Exception {
        Audio347041 screen = openExpanded();
        serve(new String[] {"AB"});

        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        // A spinner is set as the item's action view while the refresh runs and removed when it
        // ends.
        assertNotNull(refresh.getActionView());
        Host.runUntil(() -> refresh.getActionView() == null, 10000);
        // The served list "AB" becomes the tracks "Remote A" and "Remote B".
        assertEquals(asList("Remote A", "Remote B"), titles(screen));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Audio347041 screen = openExpanded();
        String[] tracks = {"AB"};
        serve(tracks);
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        Host.runUntil(() -> refresh.getActionView() == null, 10000);
        // Row 1 is "Remote B", which now plays.
        PlaybackTest.tap(screen, 1);

        // The handler reads tracks[0] on every request, so the next fetch serves three tracks.
        tracks[0] = "AXB";
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        Host.runUntil(() -> refresh.getActionView() == null, 10000);
        assertEquals(asList("Remote A", "Remote X", "Remote B"), titles(screen));
        // The playing track stays current even though its index moves from 1 to 2.
        assertEquals("Remote B", PlaybackTest.service().getCurrentItem().title);
        assertTrue(PlaybackTest.bold(PlaybackTest.row(screen, 2)));
        assertEquals(2, PlaybackTest.service().getPlaylist().getCurrentIndex());
        PlaybackTest.idle(10000);
        // Remote B is now the last of three tracks, so its end stops playback instead of moving
        // on.
        assertEquals(AudioService.PlaybackState.Stopped, PlaybackTest.service().getPlaybackState());
    }

    @Test
    public void failedRefreshStopsTheSpinnerAndKeepsTheList() throws Exception {
        Audio347041 screen = openExpanded();
        // The missing path makes expanding fail with ERROR_EXPANDING, and the old list stays.
        pointPlaylistFileAt("missing.m3u");

        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        Host.runUntil(() -> refresh.getActionView() == null, 10000);
        assertEquals(asList("ERROR:ERROR_EXPANDING"), log);
        assertEquals(TRACKS, titles(screen));
    }

    // ---- the managers' rules, all four alike ----

    @Test
    public void managersLoadFreshStaleMissingAndUnreadableFiles() throws Exception {
        for (String s : SCREENS) {
            String name = s + "_playlist.json";
            File file = new File(app.getFilesDir(), name);
            // Each step checks both the broadcasts and the final stored status, for example LOAD
            // reporting NOT_FOUND when no file exists yet.
            expect(s, "LOAD:NOT_FOUND", asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), "FILENAME", name);
            setCurrent(s, new Playlist.PlaylistBuilder(s, "title").build());
            expect(s, "SAVE:SAVED", asList("PLAYLIST_SAVED"), "FILENAME", name);
            setCurrent(s, null);
            expect(s, "LOAD:FRESH", asList("PLAYLIST_LOADED"), "FILENAME", name);
            // The loaded playlist carries the id it was built and saved with.
            assertEquals(s, current(s).id);
            // 90000000 ms is 25 hours ago, which makes the file stale.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
            expect(s, "LOAD:STALE", asList("PLAYLIST_NOT_LOADED:STALE"), "FILENAME", name);
            // 3600000 ms, one hour in the future, counts as stale as well.
            assertTrue(file.setLastModified(System.currentTimeMillis() + 3600000L));
            expect(s, "LOAD:STALE", asList("PLAYLIST_NOT_LOADED:STALE"), "FILENAME", name);
            try (FileWriter w = new FileWriter(file)) {
                w.write("{ not a playlist");
            }
            // Malformed JSON and a whitespace-only file both end in ERROR_LOADING.
            expect(s, "LOAD:ERROR_LOADING", asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), "FILENAME", name);
            try (FileWriter w = new FileWriter(file)) {
                w.write(" \n");
            }
            expect(s, "LOAD:ERROR_LOADING", asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), "FILENAME", name);
        }
    }

    @Test
    public void managersExpandTheirTracksAndReportExpandAndSaveErrors() throws Exception {
        for (String s : SCREENS) {
            String name = s + "_playlist.json";
            // EXPAND without track resources fails. SAVE fails with no current playlist, and again
            // with a playlist but no FILENAME.
            expect(s, "EXPAND:ERROR_EXPANDING", asList("ERROR:ERROR_EXPANDING"));
            expect(s, "SAVE:ERROR_SAVING", asList("ERROR:ERROR_SAVING"), "FILENAME", name);
            setCurrent(s, new Playlist.PlaylistBuilder(s, "title").build());
            expect(s, "SAVE:ERROR_SAVING", asList("ERROR:ERROR_SAVING"));
            // With every resource id and SAVE_AFTER_EXPANDING, one job expands and then saves, so
            // its final status is SAVED.
            expect(s, "EXPAND:SAVED", asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), "FILENAME", name,
                    "FILES_RES_ID", array(s, "files"), "TITLES_RES_ID", array(s, "titles"),
                    "DESCRIPTIONS_RES_ID", array(s, "descriptions"), "TRACK_TYPES_RES_ID", array(s, "types"),
                    "SAVE_AFTER_EXPANDING", true);
            assertEquals(3, current(s).size());
            assertEquals("Track 2", current(s).getItem(1).title);
            assertTrue(new File(app.getFilesDir(), name).exists());
        }
    }

    @Test
    public void managersCancelLoadingAndExpanding() throws Exception {
        for (String s : SCREENS) {
            String name = s + "_playlist.json";
            setCurrent(s, new Playlist.PlaylistBuilder(s, "title").build());
            expect(s, "SAVE:SAVED", asList("PLAYLIST_SAVED"), "FILENAME", name);
            // CANCEL sends nothing and leaves the stored status at SAVED.
            expect(s, "CANCEL:SAVED", asList());
            // After CANCEL, the following LOAD and EXPAND jobs report cancellation.
            expect(s, "LOAD:CANCELLED_LOADING", asList("ERROR:CANCELLED_LOADING"), "FILENAME", name);
            expect(s, "EXPAND:CANCELLED_EXPANDING", asList("ERROR:CANCELLED_EXPANDING"), "FILENAME", name,
                    "FILES_RES_ID", array(s, "files"), "TITLES_RES_ID", array(s, "titles"),
                    "DESCRIPTIONS_RES_ID", array(s, "descriptions"), "TRACK_TYPES_RES_ID", array(s, "types"));
        }
    }

    /** Sends "ACTION:FINAL_STATUS" to screen s's manager; checks all its broadcasts and its stored status. */
    private void expect(String s, String step, List<String> broadcasts, Object... extras) throws Exception {
        // "LOAD:FRESH" splits into the action "LOAD" and the expected stored status "FRESH".
        String[] parts = step.split(":");
        // The component is set explicitly, for example P + "Audio347041_PlaylistManager".
        Intent intent = new Intent(P + s + ".PlaylistManager.action." + parts[0]).setClassName(app, P + s + "_PlaylistManager");
        // Extras come as key/value pairs; a value that is neither String nor Integer is cast to
        // Boolean, and any other type throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String) {
                intent.putExtra(X + extras[i], (String) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(X + extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra(X + extras[i], (Boolean) extras[i + 1]);
            }
        }
        // Cleared so that only this job's broadcasts are compared.
        log.clear();
        app.startService(intent);
        // This pump delivers onStartCommand, which queues the intent on the IntentService's own
        // looper.
        Host.pump();
        // Waits until this manager's worker has handled the intent, then delivers its broadcasts.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        // Reads IntentService's private looper field and idles it, so the job runs here. The
        // second pump then delivers the broadcasts it sent.
        worker.setAccessible(true);
        shadowOf((Looper) worker.get(Host.service(Class.forName(P + s + "_PlaylistManager").asSubclass(Service.class)))).idle();
        Host.pump();
        assertEquals(s + " " + step, broadcasts, log);
        // The manager keeps its last status under "STATUS" in the preferences named P + s +
        // ".PlaylistManager".
        assertEquals(s + " " + step, parts[1],
                app.getSharedPreferences(P + s + ".PlaylistManager", 0).getString("STATUS", null));
    }

    private int array(String s, String kind) {
        // Looks up, for example, "Audio347041_track_files"; getIdentifier returns 0 when no such
        // array exists.
        return app.getResources().getIdentifier(s + "_track_" + kind, "array", app.getPackageName());
    }

    /**
     * Falls back to the alias when the class declares no method of that name; if neither exists,
     * NoSuchMethodException propagates. The methods are static, so they are invoked on null.
     */
    private static Method manager(String s, String name, String alias, Class<?>... params) throws Exception {
        Class<?> cls = Class.forName(P + s + "_PlaylistManager");
        Method m;
        try {
            m = cls.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            m = cls.getDeclaredMethod(alias, params);
        }
        m.setAccessible(true);
        return m;
    }

    private static void setCurrent(String s, Playlist p) throws Exception {
        manager(s, "setCurrentPlaylist", "setLoadedPlaylist", Playlist.class).invoke(null, p);
    }

    private static Playlist current(String s) throws Exception {
        return (Playlist) manager(s, "getCurrentPlaylist", "getLoadedPlaylist").invoke(null);
    }

    private Audio347041 openExpanded() {
        Audio347041 screen = Host.open(Audio347041.class, null).get();
        // Waits until the first expansion has been saved, then clears the log so later checks see
        // only new broadcasts.
        Host.runUntil(() -> log.contains("PLAYLIST_SAVED"), 10000);
        assertEquals(TRACKS, titles(screen));
        log.clear();
        return screen;
    }

    /** Serves an .m3u with a remote track "Remote c" for each letter c of tracks[0]; points Audio347041's manager at it. */
    private void serve(String[] tracks) throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            // split("") yields each character: "AB" gives the entries "#EXTINF:-1,Remote A" with
            // base + "A.mp3", then the same for B.
            for (String t : tracks[0].split("")) {
                m3u.append("#EXTINF:-1,Remote ").append(t).append('\n').append(base).append(t).append(".mp3\n");
            }
            byte[] body = m3u.toString().getBytes(StandardCharsets.UTF_8);
            // The Content-Length is the exact body length, so the client reads the whole list.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        pointPlaylistFileAt(base + "list.m3u");
    }

    /** Makes Audio347041's manager read its playlist entry (the .m3u) from target. */
    private void pointPlaylistFileAt(String target) throws Exception {
        Audio347041_PlaylistManager manager = Host.service(Audio347041_PlaylistManager.class);
        Context base = manager.getBaseContext();
        Resources r = base.getResources();
        // Answers the track files array with target alone and passes every other lookup through.
        Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.Audio347041_track_files ? new String[] {target} : super.getStringArray(id);
            }
        };
        // Replaces the private base context of the cached manager instance, so its getResources
        // returns res. Host.service hands out this same instance for the rest of the test.
        Field field = ContextWrapper.class.getDeclaredField("mBase");
        field.setAccessible(true);
        field.set(manager, new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return res;
            }
        });
    }

    private static Menu menu(Activity screen) {
        // The menu is taken from the first Toolbar found in the window's views.
        return toolbar(screen.getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search; null when there is no Toolbar, in which case menu() throws a
     * NullPointerException.
     */
    private static Toolbar toolbar(View v) {
        if (v instanceof Toolbar) {
            return (Toolbar) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static List<String> titles(Activity screen) {
        ListAdapter rows = StartApp.rows(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built fresh with no convert view or parent, and its title is read.
            titles.add(((TextView) rows.getView(i, null, null).findViewById(R.id.track_title_row)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first row whose fresh view is selected, or -1 when none is.
     */
    private static int selectedRow(Activity screen) {
        ListAdapter rows = StartApp.rows(screen);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getView(i, null, null).isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
