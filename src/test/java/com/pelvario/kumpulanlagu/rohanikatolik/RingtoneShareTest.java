/*
 * Drives Audio347044's context and options menus under Robolectric and checks what reaches the
 * system: default ringtone, notification and alarm sounds stored as rows in a fake media store,
 * files copied into the public sound directories, refusal toasts and ACTION_SEND text. Each test
 * opens the screen through open(). When open() is given tracks, it first hands AudioService a
 * playlist with the screen's id, and the screen then uses that list. setSound picks a menu entry
 * by group and waits for a broadcast whose action is one of SetRingtoneService's constants.
 * assertDefault follows the default URI back to its Media row and to the copied file. setUp must
 * run before all of this: it installs the provider, grants the permissions, mounts storage and
 * gives every played source a length.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound, and sharing it, from Audio347044. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /** The system's media store, as far as the service uses it: rows of values by id. */
    public static class Media extends ContentProvider {
        /**
         * Position i holds the row for id i + 1, because insert appends and then returns the new
         * size as the id.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ids start at 1 and are never reused; inserting the same values twice gives two rows with
         * two ids.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Answers from the stored MIME_TYPE column, so only ids handed out by insert resolve.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Delete, update and query change or find nothing, so every effect the tests can observe
         * comes from inserts.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

        /**
         * Maps an id back to its list index: the uri ending in id 1 reads rows.get(0).
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
    }

    /**
     * The playlist id Audio347044 uses, so a playlist with this id held by AudioService is taken
     * up by the screen.
     */
    private static final String ID = "Audio347044/playlist_821068_633959_347044";
    private final Application app = RuntimeEnvironment.getApplication();
    private Media media;
    private HttpServer server;

    @Before
    public void setUp() {
        // Registers Media under MediaStore.AUTHORITY, so inserts into media URIs land in its rows
        // instead of going nowhere.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Lets the copy into public storage and the change to the default-sound settings go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 3000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        // Only the remote-fetch test starts a server, so the field is null in the other tests.
        if (server != null) server.stop(0);
    }

    /** Opens the screen; with tracks (file, title, type triples) the service holds that list of the screen. */
    private Audio347044 open(String... tracks) {
        if (tracks.length > 0) {
            // Three values make one track; 6 values give n = 2, and a trailing 1 or 2 extra values
            // are dropped.
            int n = tracks.length / 3;
            String[] files = new String[n], titles = new String[n], types = new String[n];
            for (int i = 0; i < n; i++) {
                files[i] = tracks[3 * i];
                titles[i] = tracks[3 * i + 1];
                types[i] = tracks[3 * i + 2];
            }
            // The titles array is also passed as the third array, which TrackInfoTest fills with
            // descriptions.
            Host.service(AudioService.class).setPlaylist(
                    new Playlist.PlaylistBuilder(ID, "list").addTracks(files, titles, titles, types).build());
        }
        return Host.open(Audio347044.class, new Intent(app, Audio347044.class)).get();
    }

    /**
     * Builds the context menu from the row view at that position, as a long press on the row
     * would.
     */
    private ContextMenuBuilder menu(Audio347044 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        StartApp.rows(screen).getView(position, null, null).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first entry in the group, or null when the menu has none, which lets tests check
     * that an entry is absent.
     */
    private static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        return null;
    }

    /** Chooses the context menu entry and waits for the service's answer; returns its action. */
    private String setSound(Audio347044 screen, int group, int position) {
        // Counts the broadcasts sent so far, so the wait below ends only on a new one and not on
        // an answer from an earlier call.
        int sent = shadowOf(app).getBroadcastIntents().size();
        screen.onContextItemSelected(item(menu(screen, position), group));
        Host.runUntil(() -> shadowOf(app).getBroadcastIntents().size() > sent, 10000);
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the service's answer to this selection.
        return all.get(all.size() - 1).getAction();
    }

    /** The default sound of that type is a media row for the file in the directory, flagged as that kind. */
    private byte[] assertDefault(int type, String directory, String name, String flag) throws Exception {
        // Resolves the stored default URI through Media.row, so the test fails unless that URI
        // came from an insert into the fake store.
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // The copy is expected under the type's public directory, keeping the track's file name.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        // Returns the copied bytes so the caller can compare them with the source.
        return Files.readAllBytes(file.toPath());
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachSoundTypeIsSetFromATrack() throws Exception {
        Audio347044 screen = open();
        // Groups 1, 2 and 3 are ringtone, notification and alarm, as the checks below show; rows 0
        // to 2 are the screen's own tracks, since open() gets no tracks here.
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound(screen, 1, 0));
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound(screen, 2, 1));
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound(screen, 3, 2));
        // Byte equality shows the asset was copied whole.
        assertArrayEquals(asset("track1.wav"), assertDefault(RingtoneManager.TYPE_RINGTONE,
                Environment.DIRECTORY_RINGTONES, "track1.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(asset("track2.wav"), assertDefault(RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, "track2.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(asset("track3.wav"), assertDefault(RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, "track3.wav", MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void remoteTrackIsFetchedAndAFailedFetchIsAnError() throws Exception {
        byte[] song = asset("track2.wav");
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /song.wav has a context; a request for /gone.wav gets HttpServer's 404 reply.
        server.createContext("/song.wav", x -> {
            x.sendResponseHeaders(200, song.length);
            x.getResponseBody().write(song);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Audio347044 screen = open(base + "/song.wav", "Song", "url", base + "/gone.wav", "Gone", "url");
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound(screen, 3, 0));
        // The saved file takes its name from the URL's last path segment, song.wav.
        assertArrayEquals(song, assertDefault(RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, "song.wav", MediaStore.Audio.AudioColumns.IS_ALARM));
        // The failed fetch must leave the alarm default exactly as the successful one set it.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, setSound(screen, 3, 1));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() {
        // Row 1 is a live stream, which can't become a sound file.
        Audio347044 screen = open("track1.wav", "Track 1", "asset", "http://localhost/live", "Radio", "stream");
        screen.onContextItemSelected(item(menu(screen, 1), 2));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // This menu is built while the phone type is still the default, so it has a ringtone
        // entry.
        ContextMenuBuilder withPhone = menu(screen, 0);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, a freshly built menu has no group 1 entry.
        assertNull(item(menu(screen, 0), 1));
        // The entry from the earlier menu still reaches onContextItemSelected, which refuses on
        // its own check.
        screen.onContextItemSelected(item(withPhone, 1));
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, even a plain asset row is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(item(withPhone, 3));
        assertEquals("Storage is not available, so the track cannot be set as alarm sound",
                ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private String shared(Audio347044 screen) {
        // getNextStartedActivity consumes the intent, so each call reads the next share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void contextMenuSharesTheTrackLabel() {
        // Row 1 has an empty title, so its label falls back to the file name.
        Audio347044 screen = open("http://localhost/song.mp3", "Song", "url", "track1.wav", "", "asset");
        Playlist list = Host.service(AudioService.class).getPlaylist();
        // The fields are set on the playlist object the service already holds, so the screen reads
        // them straight away.
        list.getItem(0).album = "Album";
        list.getItem(0).artist = "Artist";
        list.getItem(0).year = "1999";
        screen.onContextItemSelected(item(menu(screen, 0), 4));
        // The label is title, then the non-null album, artist and year in brackets, then the URL
        // for a remote track.
        assertEquals("Listening to Song (Album, Artist, 1999) http://localhost/song.mp3", shared(screen));
        list.getItem(0).album = null;
        screen.onContextItemSelected(item(menu(screen, 0), 4));
        // A null album is dropped together with its comma.
        assertEquals("Listening to Song (Artist, 1999) http://localhost/song.mp3", shared(screen));
        screen.onContextItemSelected(item(menu(screen, 1), 4));
        // An asset row gets no URL, and its empty title gives way to the file name.
        assertEquals("Listening to track1.wav", shared(screen));
    }

    @Test
    public void optionsMenuSharesWhatIsPlaying() {
        Audio347044 screen = open("track1.wav", "Track 1", "asset", "http://localhost/live", "Radio", "stream");
        AudioService service = Host.service(AudioService.class);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before any tap, the options menu shares the first track.
        assertEquals("Listening to Track 1", shared(screen));

        // Tapping the stream row starts playing it.
        StartApp.rows(screen).getView(1, null, null).performClick();
        // Share only after the service has made the stream its current item, since playback starts
        // asynchronously.
        Host.runUntil(() -> service.hasCurrentTrack() && service.getCurrentItem().isRemote(), 5000);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio http://localhost/live", shared(screen));
    }
}
