/*
 * Runs Track info on five rows of Audio347044 and checks which fields the info dialog fills and
 * which it hides. A loopback HttpServer stands in for the stream status server: it records every
 * request path, page sets the reply body, and gate can hold replies back to test cancelling. dead
 * points to a port that was bound and then released, so nothing answers there. setUp gives
 * AudioService the five-track playlist before the screen opens, so the screen takes it up.
 * trackInfo follows progress dialog 3 until it is gone and returns dialog 2; close dismisses and
 * removes that dialog so the next trackInfo gets a fresh one.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Track info (context menu group 6) on Audio347044, with a stream status server on a loopback port and file tags
 * registered for MediaMetadataRetriever's shadow. The service holds the screen's playlist (same id), so the screen
 * adopts it: a live stream, a remote file, a tagged asset, a missing asset and a stream with no server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * By the live-stream checks, the fields are 3 listeners, online flag 1, peak 10, maximum 100,
     * 2 unique and 128 kbps; the title that follows keeps its own comma.
     */
    private static final String GOOD = "<html><body>3,1,10,100,2,128,Artist - Song, Live</body></html>";
    private HttpServer server;
    /**
     * Handlers run on this pool, so a reply held by the gate doesn't block the server; tearDown
     * shuts the pool down.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Handler threads add paths while the test thread reads them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String page = GOOD;
    /**
     * Null means replies go out at once; a latch holds each reply until it is counted down or 5
     * seconds pass.
     */
    private volatile CountDownLatch gate;
    private ActivityController<Audio347044> controller;
    private String base;
    private String dead;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            // The path is recorded before the gate wait, so the test can see a request arrive
            // while its reply is still held.
            requests.add(exchange.getRequestURI().getPath());
            try {
                if (gate != null) {
                    // An interrupt ends the wait early, and the reply is still sent.
                    gate.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The socket is bound to a free port and closed at once, so connections to dead are
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            dead = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        // Rows 0 to 4: a stream at base, a remote song, a tagged asset, a missing asset and a
        // stream at dead. The third array holds descriptions, and an empty one means the row has
        // none.
        Playlist list = new Playlist.PlaylistBuilder("Audio347044/playlist_821068_633959_347044", "T").addTracks(
                new String[] {base, base + "song.mp3", "track2.wav", "missing.wav", dead},
                new String[] {"Radio", "Song", "Tone", "Missing", "Dead radio"},
                new String[] {"Live radio", "Remote song", "", "Lost file", ""},
                new String[] {"stream", "url", "asset", "asset", "stream"}).build();
        Host.service(AudioService.class).setPlaylist(list);
        // The shadow names an fd data source by the fd object; name it by its offset, which the test can know.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Opened only after setPlaylist, so the screen finds the test's playlist with the same id.
        controller = Host.open(Audio347044.class, null);
    }

    @After
    public void tearDown() {
        // Frees any held reply so the server can stop without waiting out the gate.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
        pool.shutdownNow();
        DataSource.reset();
    }

    /** Long-presses a row (scrolled into view) and picks Track info. */
    private void longPressTrackInfo(int row) {
        ListView list = (ListView) ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildAt(0);
        // Scrolls the row into view; the child index is then the row minus the first visible
        // position.
        list.setSelection(row);
        Host.pump();
        assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getItemAtPosition(0).toString());
        shadowOf(menu).performItemClick(0);
    }

    /**
     * Track info on a row: dialog 3 shows, then is removed and dialog 2 shows. (Robolectric's removeDialog only
     * forgets the dialog; getDialogById tells which ones the screen holds.)
     */
    private Dialog trackInfo(int row) {
        ShadowActivity screen = shadowOf(controller.get());
        longPressTrackInfo(row);
        Dialog progress = screen.getDialogById(3);
        // The progress dialog must already be showing as soon as Track info is chosen.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The fetch has finished once the screen no longer holds dialog 3.
        Host.runUntil(() -> screen.getDialogById(3) == null, 10000);
        Dialog info = screen.getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    /** Presses OK on dialog 2; Robolectric's showDialog prepares only a new dialog, so the screen forgets this one. */
    private void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertFalse(info.isShowing());
        // Without this removal, the next trackInfo would get the same, already-closed dialog 2.
        controller.get().removeDialog(2);
    }

    private static String text(Dialog d, int id) {
        View v = d.findViewById(id);
        // Returns null for a field that isn't visible, so one assertEquals checks both the text
        // and that the field is shown.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private static void assertHidden(Dialog d, int... ids) {
        for (int id : ids) {
            // Fields must be GONE, not just INVISIBLE, so they take no space.
            assertEquals(View.GONE, d.findViewById(id).getVisibility());
        }
    }

    @Test
    public void liveStreamShowsServerStatus() {
        Dialog info = trackInfo(0);
        // A stream's status is asked for once, at /7.html on the stream's own host and port.
        assertEquals(List.of("/7.html"), requests);
        String title = text(info, R.id.title_text);
        // The title starts with the row's title and ends with the song title from the status page.
        assertTrue(title, title.startsWith("Radio") && title.endsWith("Artist - Song, Live"));
        String status = text(info, R.id.shoutcast_text);
        for (String line : new String[] {"Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 10",
                "Maximum listeners: 100", "Bitrate: 128 kbps"}) {
            assertTrue(status, status.contains(line));
        }
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Live radio", text(info, R.id.description_text));
        assertHidden(info, R.id.artist_text, R.id.artist_heading, R.id.album_line, R.id.year_text);
    }

    @Test
    public void fileTagsShowArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor afd = controller.get().getAssets().openFd("track2.wav");
        DataSource ds = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ALBUM, "Hymns");
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_YEAR, "1999");
        // A remote file is keyed by its URL string, not by an fd.
        ShadowMediaMetadataRetriever.addMetadata(base + "song.mp3", METADATA_KEY_ARTIST, "Band");

        Dialog info = trackInfo(2);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Choir", text(info, R.id.artist_text));
        assertEquals("Hymns", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertHidden(info, R.id.description_heading, R.id.description_text, R.id.shoutcast_text);
        close(info);

        info = trackInfo(1);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Remote song", text(info, R.id.description_text));
        assertHidden(info, R.id.album_heading, R.id.album_text, R.id.year_heading, R.id.year_line,
                R.id.shoutcast_heading);
        // File rows never contact the status server.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void failedStatusPageShowsItemTextAndIsNotAskedAgain() {
        // A body without the comma fields counts as a failed status read.
        page = "<html><body>Server is down</body></html>";
        for (int pass = 0; pass < 3; pass++) {
            if (pass == 2) {
                // The third pass recreates the screen, and the request count still stays at 1
                // afterwards.
                controller.recreate();
                Host.pump();
            }
            Dialog info = trackInfo(0);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals("Live radio", text(info, R.id.description_text));
            assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.artist_text);
            close(info);
            // Only the first pass contacts the server; later passes reuse the remembered failure.
            assertEquals("pass " + pass, 1, requests.size());
        }

        Dialog info = trackInfo(4);
        assertEquals("Dead radio", text(info, R.id.title_text));
        assertHidden(info, R.id.shoutcast_text, R.id.description_text);
        // A refused connection leaves the stream's URI in lastFailedStreamUri and shows no toast.
        assertEquals(dead, controller.get().lastFailedStreamUri);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreadableAssetShowsItemTextAndCancelStopsTheFetch() {
        Dialog info = trackInfo(3);
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Lost file", text(info, R.id.description_text));
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text);
        close(info);

        // From here on, replies wait until the gate is opened.
        gate = new CountDownLatch(1);
        Audio347044 screen = controller.get();
        longPressTrackInfo(0);
        Dialog progress = shadowOf(screen).getDialogById(3);
        // The task is taken before the cancel so the test can still watch it finish afterwards.
        AsyncTask<?, ?, ?> task = screen.pendingTask;
        // Cancel only once the request has reached the server, so the fetch is really in progress.
        Host.runUntil(() -> requests.size() == 1, 10000);
        progress.cancel();
        Host.pump();
        // Releasing the held reply lets the cancelled task run to its end.
        gate.countDown();
        Host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000);
        // A cancelled fetch leaves neither the progress dialog nor an info dialog, and shows no
        // toast.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }
}
