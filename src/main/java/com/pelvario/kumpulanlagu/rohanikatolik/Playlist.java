/*
 * Holds a playlist's metadata, its tracks and a cursor, and moves the cursor according to the
 * repeat mode. PlaylistBuilder fills a track list from parallel string-arrays and expands .m3u
 * entries from assets or http(s) line by line. It can be cancelled from another thread through
 * volatile flags. PlaylistLoader reads a JSON file from app storage in two steps, open then
 * getPlaylist, or writes one with save, and marks itself cancelled at the end of a step. Both
 * nested classes store the application context in a shared static field, which is how a builder
 * made without a Context reaches the assets.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index) and the repeat and shuffle modes.
 * Playlists are made by {@link PlaylistBuilder} and read from and written to JSON files in app
 * storage by {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * Repeat mode, stored by name() in the "REPEAT_MODE" preference.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Play order, stored by name() in the "PLAYLIST_MODE" preference.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * What makes the playlist manager expand a playlist.
     */
    public enum ExpandTrigger { AUTOMATIC }

    /**
     * Why the cursor moves forward. A manual step ignores ONE_TRACK repeat.
     */
    public enum AdvanceMode { MANUAL }

    /**
     * The application context, kept from the last Context that reached this class (builder,
     * isExpandable, loader). The builder made with (id, title) on a manager's worker thread uses it
     * to open asset .m3u files.
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String source;
    public String coverUrl;
    public String imageUrl;
    public String sortOrder;
    public String version;
    public String link;
    public String comment;
    /**
     * Asset folder prefix of the tracks, or null.
     */
    public String folder;
    public String activityClassName;
    public ExpandTrigger expandTrigger;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Copied from the audio service; never null.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. build sets 0 for a non-empty list, and a loaded playlist takes
     * the stored value without checking it.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    private static void keepContext(Context ctx) {
        // Only the application context is stored; it lives as long as the process, so the static
        // field keeps no activity that was passed in.
        appContext = ctx.getApplicationContext();
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at the index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Returns null both for an invalid index and for a track whose uri is null.
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked against the size, and an out-of-range index makes
        // getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor back one track; from the first track it wraps to the last only when all
     * tracks repeat.
     */
    public void previous() {
        // An empty list leaves the cursor unchanged, even at -1.
        if (items.isEmpty()) {
            return;
        }
        // With 3 tracks, index 2 moves to 1. From 0 (or -1) the cursor moves to 2 under ALL_TRACKS
        // and to 0 otherwise.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves the cursor forward one track; from the last track it wraps to the first only when all
     * tracks repeat.
     */
    public void advance(AdvanceMode mode) {
        // An empty list leaves the cursor unchanged.
        if (items.isEmpty()) {
            return;
        }
        // With 3 tracks, -1 moves to 0 and 1 moves to 2. From 2 the cursor moves to 0 under
        // ALL_TRACKS and stays at 2 otherwise, so a caller can detect the end by an unchanged
        // index.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /**
     * Puts the tracks in a random order; the cursor stays on the same track.
     */
    public void shuffle() {
        // The current item is taken before the shuffle and found again with List.indexOf, that is,
        // by AudioItem's equals. With no valid current item the index stays as it was and may now
        // point at a different track.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * True when the other playlist has the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // A size mismatch ends the check before any item is compared. Items are then compared in
        // pairs by position through AudioItem.areSame.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same playlist identity (id). False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two different playlists with null ids never match.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /**
     * True for the same object, or a playlist with the same id, tracks, order and current index.
     */
    public boolean contentEquals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Title, modes and other metadata are not compared; only id, cursor and track order are.
        return isSamePlaylist(other) && other.currentIndex == currentIndex && hasSameOrder(other);
    }

    /**
     * Run before {@link #contentEquals(Object)}; the comparison needs no preparation.
     */
    public static void prepareComparison() {
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.areSame and returns the first match, so a duplicate later in
            // the list is never returned.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // This is an exact, case-sensitive uri match. Tracks without a uri are skipped, and a
            // null argument returns -1.
            String u = items.get(i).uri;
            if (u != null && u.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when any entry of the types array is "playlist": such an entry (an .m3u file) has to be
     * expanded into tracks by the playlist manager.
     */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        // The application context is stored even when the answer is false, for builders later made
        // with (id, title).
        keepContext(ctx);
        for (String type : ctx.getResources().getStringArray(typesResId)) {
            if (TrackType.parse(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHttp(String s) {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * Makes playlists. With the Context constructor an activity builds its playlist (or the empty
     * one a manager expands); with (id, title) a manager builds the expanded copy on its worker
     * thread, where {@link #addTracks} can be cancelled from the main thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public String source;
        public String coverUrl;
        public String imageUrl;
        public String sortOrder;
        public String version;
        public String link;
        public String comment;
        public ExpandTrigger expandTrigger;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because cancel() and the getters may run on another thread than
         * addTracks. failed is a plain field, set by addTracks and read by build.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean expanding;
        private boolean failed;

        public PlaylistBuilder(Context ctx) {
            // Only stores the context; id and title stay null until they are assigned.
            keepContext(ctx);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four string-arrays and adds their tracks.
         */
        public PlaylistBuilder fromResources(Context ctx, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            keepContext(ctx);
            // The arrays are passed in the order files, titles, descriptions, types, and addTracks
            // indexes them in parallel.
            return addTracks(ctx.getResources().getStringArray(filesResId),
                    ctx.getResources().getStringArray(titlesResId),
                    ctx.getResources().getStringArray(descriptionsResId),
                    ctx.getResources().getStringArray(typesResId));
        }

        /**
         * Adds one track per entry of the parallel arrays; a "playlist" entry adds one track per
         * line of its .m3u file. Stops early once cancelled. A playlist file that cannot be read
         * makes {@link #build()} return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // started and expanding are reset in finally, so they read false again after a cancel
            // or an unreadable file.
            started = true;
            try {
                // Every array must be at least as long as files; a shorter one throws
                // ArrayIndexOutOfBoundsException, which is not caught here. Cancellation is
                // checked before each entry, and tracks added before it stay in the list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.parse(types[i]);
                    if (type == TrackType.PLAYLIST) {
                        expanding = true;
                        // Every track of the file gets the entry's description; the entry's title
                        // is not used.
                        addPlaylistFile(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // The exception leaves the loop, so an unreadable file also skips all later
                // entries.
                e.printStackTrace();
                failed = true;
            } finally {
                expanding = false;
                started = false;
            }
            return this;
        }

        /**
         * Reads an .m3u file (an asset name or an http(s) URL). A relative line is an asset (taken
         * relative to the folder of an asset .m3u), an http(s) line a remote file. The title comes
         * from a preceding "#EXTINF:-1,Title" line, else from the file name.
         */
        private void addPlaylistFile(String file, String description) throws IOException {
            InputStream in;
            // dir stays empty for a remote .m3u, so relative lines in it are opened as asset names
            // unchanged.
            String dir = "";
            if (isHttp(file)) {
                in = new URL(file).openStream();
            } else {
                // A builder made with (id, title) depends on a Context having reached this class
                // earlier. Without one, the file fails and build returns null.
                if (appContext == null) {
                    throw new IOException("No context to open asset " + file);
                }
                in = appContext.getAssets().open(file);
                // The prefix keeps the slash: "songs/mass.m3u" gives "songs/", and a name without
                // a slash gives "" because lastIndexOf returns -1.
                dir = file.substring(0, file.lastIndexOf('/') + 1);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String trackTitle = null;
                String line;
                // Cancellation is checked before each line, so a cancelled read stops midway and
                // keeps the tracks found so far.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // For example, "#EXTINF:-1,Ave Maria" sets the title "Ave Maria". An EXTINF
                    // line without a comma clears any earlier title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // This branch is reached only for non-blank lines that do not start with
                        // #, so #EXTM3U and other directives are skipped.
                        boolean remote = isHttp(line);
                        if (trackTitle == null || trackTitle.length() == 0) {
                            trackTitle = line.substring(line.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(remote ? line : dir + line, trackTitle, description,
                                remote ? TrackType.URL : TrackType.ASSET));
                        // The title is reset so it applies only to the next track line.
                        trackTitle = null;
                    }
                }
            } finally {
                // Closing the reader also closes the underlying stream, even when reading threw.
                reader.close();
            }
        }

        /**
         * The playlist, with the cursor on the first track; null if a playlist file failed.
         */
        public Playlist build() {
            // A failed builder returns null even though tracks from earlier entries were
            // collected.
            if (failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.author = author;
            p.category = category;
            p.source = source;
            p.coverUrl = coverUrl;
            p.imageUrl = imageUrl;
            p.sortOrder = sortOrder;
            p.version = version;
            p.link = link;
            p.comment = comment;
            p.expandTrigger = expandTrigger;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClassName;
            // The references are copied into the playlist's own list, so later addTracks calls on
            // this builder do not change a playlist already built.
            p.items.addAll(items);
            p.currentIndex = items.isEmpty() ? -1 : 0;
            return p;
        }

        /**
         * May be called from another thread while addTracks runs.
         */
        public void cancel() {
            // The flag is never cleared, so any later addTracks call on this builder adds nothing.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True while addTracks runs.
         */
        public boolean isStarted() {
            return started;
        }

        /**
         * True while a playlist file is being read.
         */
        public boolean isExpanding() {
            return expanding;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in app storage. For reading, open the
     * file, check lastModified, then getPlaylist.
     */
    public static class PlaylistLoader {

        /**
         * How a running load should stop: not at all, at once, or after the current step.
         */
        public enum LoaderCancelMode { NONE, IMMEDIATE, COMPLETE_THEN_CANCEL }

        /**
         * Written from another thread to stop open or getPlaylist; save never reads it.
         */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /**
         * Modification time of the opened file, epoch ms.
         */
        public long lastModified;

        private final Playlist playlist;
        /**
         * The text read by open and kept for getPlaylist; it stays null until open reads a file.
         */
        private String content;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistLoader() {
            // A loader without a playlist can only read, because save serializes the playlist
            // given here.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from app storage. A missing file throws FileNotFoundException.
         */
        public void open(Context ctx, String filename) throws IOException {
            keepContext(ctx);
            loading = true;
            try {
                // An IMMEDIATE cancel before the step leaves content and lastModified untouched,
                // and endStep still marks the loader cancelled.
                if (cancelMode == LoaderCancelMode.IMMEDIATE) {
                    return;
                }
                InputStream in = ctx.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // An IMMEDIATE cancel during the read keeps only the bytes read so far, and
                    // content then holds that partial text.
                    while (cancelMode != LoaderCancelMode.IMMEDIATE && (n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                    content = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // Taken after the read, from the same file in the app's files folder.
                lastModified = ctx.getFileStreamPath(filename).lastModified();
                // A file holding only whitespace counts as failed. getPlaylist does not check this
                // flag and will fail to parse such text.
                failed = content.trim().length() == 0;
            } finally {
                endStep();
            }
        }

        /**
         * Parses the opened file; null if nothing was opened or the load was cancelled.
         */
        public Playlist getPlaylist(Context ctx) throws IOException {
            keepContext(ctx);
            loading = true;
            try {
                // Without an earlier open, content is null and null is returned.
                if (content == null || cancelMode == LoaderCancelMode.IMMEDIATE) {
                    return null;
                }
                return fromJson(new JSONObject(content));
            } catch (JSONException e) {
                // A malformed file, or one missing the "tracks" array, arrives as an IOException
                // wrapping the JSONException. An unknown enum name instead throws
                // IllegalArgumentException from valueOf.
                throw new IOException(e);
            } finally {
                endStep();
            }
        }

        /**
         * Writes the playlist as JSON to app storage. A save always runs to the end.
         */
        public void save(Context ctx, String filename) throws IOException {
            keepContext(ctx);
            saving = true;
            try {
                // The whole text is built before the file is opened, so a JSONException leaves an
                // existing file as it was.
                byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                endStep();
            }
        }

        private void endStep() {
            // Both flags are cleared whichever step ends. Any cancel mode other than NONE becomes
            // cancelled here and is never reset, so cancellation shows only once a step has
            // finished.
            loading = false;
            saving = false;
            if (cancelMode != LoaderCancelMode.NONE) {
                cancelled = true;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * A COMPLETE_THEN_CANCEL request waits for the running step to end.
         */
        public boolean isCancelPending() {
            // True from the request until the current step ends; after that, isCancelled reports
            // the cancel.
            return cancelMode == LoaderCancelMode.COMPLETE_THEN_CANCEL && !cancelled;
        }

        /**
         * The file opened without an error but held nothing to read.
         */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // org.json's put removes the key when the value is null, so null fields are absent
            // from the file, and str and isNull read them back as null.
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("author", p.author);
            o.put("category", p.category);
            o.put("source", p.source);
            o.put("coverUrl", p.coverUrl);
            o.put("imageUrl", p.imageUrl);
            o.put("sortOrder", p.sortOrder);
            o.put("version", p.version);
            o.put("link", p.link);
            o.put("comment", p.comment);
            o.put("folder", p.folder);
            o.put("activityClassName", p.activityClassName);
            o.put("expandTrigger", name(p.expandTrigger));
            o.put("shuffleMode", name(p.shuffleMode));
            o.put("repeatMode", name(p.repeatMode));
            // The cursor is stored as it is, -1 included. playerState is not written, so a loaded
            // playlist starts as Stopped.
            o.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("album", item.album);
                t.put("artist", item.artist);
                t.put("year", item.year);
                // Enum names are stored, e.g. "ASSET" or "SHUFFLE", so renaming a constant makes
                // older files unreadable.
                t.put("type", name(item.type));
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = str(o, "id");
            p.title = str(o, "title");
            p.description = str(o, "description");
            p.author = str(o, "author");
            p.category = str(o, "category");
            p.source = str(o, "source");
            p.coverUrl = str(o, "coverUrl");
            p.imageUrl = str(o, "imageUrl");
            p.sortOrder = str(o, "sortOrder");
            p.version = str(o, "version");
            p.link = str(o, "link");
            p.comment = str(o, "comment");
            p.folder = str(o, "folder");
            p.activityClassName = str(o, "activityClassName");
            // A missing or null mode keeps the field's default (SEQUENTIAL, OFF).
            if (!o.isNull("expandTrigger")) {
                p.expandTrigger = ExpandTrigger.valueOf(o.getString("expandTrigger"));
            }
            if (!o.isNull("shuffleMode")) {
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            }
            if (!o.isNull("repeatMode")) {
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            }
            // Required: a file without "tracks" fails to load.
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(str(t, "uri"), str(t, "title"), str(t, "description"),
                        t.isNull("type") ? null : TrackType.valueOf(t.getString("type")));
                item.album = str(t, "album");
                item.artist = str(t, "artist");
                item.year = str(t, "year");
                p.items.add(item);
            }
            // A missing value gives -1, and the value is not checked against the number of tracks.
            p.currentIndex = o.optInt("currentIndex", -1);
            return p;
        }

        private static String name(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static String str(JSONObject o, String key) {
            // isNull is true for a missing key and for JSON null. optString turns other values
            // into text, e.g. 1999 into "1999".
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
