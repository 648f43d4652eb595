/*
 * Exercises AudioCacheService end to end under Robolectric. send starts it with an action intent;
 * a receiver collects every AudioCache broadcast, in order, into sent, and await and events read
 * that list back. A loopback HTTP server serves fixed bytes and varies by path: /page answers as
 * HTML, /missing with 404, and /slow stalls after its first chunk until hold is counted down.
 * accepts records each request's Accept header, so its size counts requests.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven through its own AudioCache.action.* intents, with FileDownloader fetching from a
 * loopback HTTP server and AudioCacheSaver/AudioCacheLoader writing the map to the app's files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P is the package prefix, E the prefix of extra keys and B the prefix of broadcast actions;
     * events strips B from action names.
     */
    private static final String P = "com.pelvario.kumpulanlagu.rohanikatolik.";
    private static final String E = P + "extra.";
    private static final String B = P + "AudioCache.broadcast.";
    private static final byte[] BODY = "ID3 some audio bytes".getBytes();

    private Application app;
    private HttpServer server;
    /**
     * Written on the server's handler threads and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Holds the /slow response open after its first chunk so a download can be cancelled
     * mid-transfer; tearDown releases it for tests that never do.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 binds a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            accepts.add(String.valueOf(ex.getRequestHeaders().getFirst("Accept")));
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For 404 the length -1 announces no body, so the write below throws and the catch
            // swallows it; length 0 sends a chunked body of any size.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(BODY);
                if (path.startsWith("/slow")) {
                    out.flush();
                    hold.await(10, TimeUnit.SECONDS);
                    out.write(BODY);
                }
            } catch (InterruptedException | java.io.IOException ignored) {
                // the client may hang up on a refused or cancelled download
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED",
                "CANCELLED", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
        // Every broadcast with a TO_PATH is cleaned up; "x" goes first because the
        // undeletable-file case leaves a directory holding it, and a directory is only deleted
        // when empty.
        for (Intent i : sent) {
            String path = i.getStringExtra(E + "TO_PATH");
            if (path != null) {
                new File(path, "x").delete();
                new File(path).delete();
            }
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /** Starts AudioCacheService with an AudioCache action and one string extra (or none) and pumps. */
    private void send(String action, String key, String value) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        if (key != null) {
            intent.putExtra(E + key, value);
        }
        // Every request carries AUTOPLAY true, which the first test expects back on DOWNLOADED.
        intent.putExtra(E + "AUTOPLAY", true);
        app.startService(intent);
        Host.pump();
    }

    /** Waits for the next AudioCache broadcast of that name after the first `after` ones; returns it. */
    private Intent await(String name, int after) {
        // A one-element array carries the match out of the lambda; it stays null if none was seen.
        Intent[] found = new Intent[1];
        Host.runUntil(() -> {
            // Starting at after skips earlier broadcasts of the same name, e.g. the first
            // DOWNLOADED when a second download is awaited.
            for (int i = after; i < sent.size(); i++) {
                if (sent.get(i).getAction().equals(B + name)) {
                    found[0] = sent.get(i);
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    /** The broadcasts so far, as names, STATUS_CHANGE with its state. */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (Intent i : sent) {
            String name = i.getAction().substring(B.length());
            // STATUS_CHANGE entries carry their STATUS extra, as in "STATUS_CHANGE:QUEUED".
            names.add(name.equals("STATUS_CHANGE") ? name + ":" + i.getStringExtra(E + "STATUS") : name);
        }
        return names;
    }

    private String download(String uri) {
        send("DOWNLOAD", "FROM_URI", uri);
        return await("DOWNLOADED", sent.size()).getStringExtra(E + "TO_PATH");
    }

    @Test
    public void downloadFetchesTheUriIntoTheCache() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        Intent done = await("DOWNLOADED", 0);
        // Queued comes first; each status change then precedes its broadcast of the same name, for
        // DOWNLOADING and for DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events());
        assertEquals(Arrays.asList("audio/*"), accepts);
        assertEquals(uri, done.getStringExtra(E + "FROM_URI"));
        assertTrue(done.getBooleanExtra(E + "AUTOPLAY", false));
        String path = done.getStringExtra(E + "TO_PATH");
        assertEquals(cache().getFilePath(uri), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().hasCachedFile(uri));
    }

    @Test
    public void downloadOfACachedUriAnswersAlreadyInCacheUntilItsFileIsGone() {
        String uri = url("/song.mp3");
        String path = download(uri);
        int before = sent.size();
        send("DOWNLOAD", "FROM_URI", uri);
        Intent already = await("ALREADY_IN_CACHE", before);
        assertEquals(path, already.getStringExtra(E + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(uri));
        // Still one request: the cached answer came without touching the server.
        assertEquals(1, accepts.size());

        assertTrue(new File(path).delete());
        String again = download(uri);
        assertEquals(2, accepts.size());
        // Once the file is gone the URI is fetched again, into a new path rather than the old one.
        assertNotEquals(path, again);
        assertTrue(new File(again).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("/song.mp3");
        String path = download(uri);
        int before = sent.size();
        send("DELETE", "FROM_URI", uri);
        Intent deleted = await("DELETED", before);
        assertEquals(path, deleted.getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().hasCachedFile(uri));
        // Delete removes the file but leaves the URI in the map, in state READY.
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(uri));
    }

    @Test
    public void saveCacheAndLoadCacheWriteAndReadTheMap() {
        String uri = url("/song.mp3");
        String path = download(uri);
        send("SAVE_CACHE", null, null);
        String name = await("SAVED", 0).getStringExtra(E + "FILENAME");
        // With no FILENAME, the default map file is the package name plus "_cache.dat".
        assertEquals("com.pelvario.kumpulanlagu.rohanikatolik_cache.dat", name);
        assertTrue(new File(app.getFilesDir(), name).length() > 0);

        send("LOAD_CACHE", "FILENAME", "other.dat");
        assertEquals("other.dat", await("LOADED", 0).getStringExtra(E + "FILENAME"));
        // Loading a file that never held this URI replaces the map, so the URI is gone.
        assertFalse(cache().contains(uri));

        int before = sent.size();
        send("LOAD_CACHE", null, null);
        assertEquals(name, await("LOADED", before).getStringExtra(E + "FILENAME"));
        assertTrue(cache().hasCachedFile(uri));
        assertEquals(path, cache().getFilePath(uri));
        // After reloading, the entry is DOWNLOADED and keeps its old path.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(uri));

        // the loaded map still reports its status changes
        before = sent.size();
        send("DELETE", "FROM_URI", uri);
        await("DELETED", before);
        // A STATUS_CHANGE to READY among the delete's broadcasts shows that loaded entries still
        // notify.
        assertTrue(events().subList(before, sent.size()).contains("STATUS_CHANGE:READY"));
    }

    @Test
    public void requestCacheSavesTheLoadedFileBeforeSwitching() {
        // requestCache is called on the service directly, not through an intent.
        cache().requestCache("a.dat");
        await("LOADED", 0);
        String uri = url("/song.mp3");
        download(uri);

        int before = sent.size();
        cache().requestCache("b.dat");
        assertEquals("b.dat", await("LOADED", before).getStringExtra(E + "FILENAME"));
        // Switching files saves the current one first: SAVED carries a.dat, then LOADED carries
        // b.dat.
        assertEquals(Arrays.asList("SAVED", "LOADED"), events().subList(before, sent.size()));
        assertEquals("a.dat", sent.get(before).getStringExtra(E + "FILENAME"));
        assertFalse(cache().contains(uri));

        before = sent.size();
        cache().requestCache("a.dat");
        assertEquals("a.dat", await("LOADED", before).getStringExtra(E + "FILENAME"));
        assertEquals("b.dat", sent.get(before).getStringExtra(E + "FILENAME"));
        // Back on a.dat, the URI downloaded there is cached again.
        assertTrue(cache().hasCachedFile(uri));
    }

    @Test
    public void refusedFailedCancelledAndUndeletableDownloads() throws Exception {
        String page = url("/page.mp3");
        send("DOWNLOAD", "FROM_URI", page);
        // An HTML response is refused before any data is taken: ERROR names the content type, no
        // DOWNLOADING broadcast is sent and no file exists.
        assertTrue(await("ERROR", 0).getStringExtra(E + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(page));
        assertFalse(events().contains("DOWNLOADING"));
        assertFalse(new File(cache().getFilePath(page)).exists());

        int before = sent.size();
        String missing = url("/missing.mp3");
        send("DOWNLOAD", "FROM_URI", missing);
        // A 404 ends in ERROR whose FILE extra mentions the status code.
        assertTrue(await("ERROR", before).getStringExtra(E + "FILE").contains("404"));
        assertFalse(cache().hasCachedFile(missing));

        String slow = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", slow);
        // The server blocks on hold after its first chunk, so the cancel lands while the download
        // is still open.
        Host.runUntil(() -> cache().getStatus(slow) == CacheItem.CacheState.DOWNLOADING, 10000);
        cache().cancelDownload(slow);
        Host.pump();
        // Releasing hold lets the stalled response finish; the cancelled state must still win,
        // with no cached, final or temp file.
        hold.countDown();
        Host.runUntil(() -> cache().getStatus(slow) == CacheItem.CacheState.CANCELLED, 10000);
        assertFalse(cache().hasCachedFile(slow));
        assertFalse(new File(cache().getFilePath(slow)).exists());
        assertFalse(new File(cache().getTempPath(slow)).exists());

        // a cached file that cannot be removed (a non-empty directory took its place)
        String uri = url("/song.mp3");
        String path = download(uri);
        // Replacing the file by a directory with a file inside makes the delete fail.
        assertTrue(new File(path).delete() && new File(path).mkdir() && new File(path, "x").createNewFile());
        before = sent.size();
        send("DELETE", "FROM_URI", uri);
        Intent error = await("ERROR", before);
        // The ERROR message is the unable_to_delete_file string with the path, FILE holds the URI,
        // and the entry stays cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(E + "ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(E + "FILE"));
        assertTrue(cache().hasCachedFile(uri));
    }
}
