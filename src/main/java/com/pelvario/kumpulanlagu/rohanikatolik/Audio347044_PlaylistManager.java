/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, one queued request at a time on a worker thread. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * the static is… helpers, and each outcome is announced by broadcast. The loaded or expanded
 * playlist is kept in a static field shared with callers. A CANCEL request is acted on in
 * onStartCommand on the main thread, which flags the loader and builder that the worker thread is
 * using.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio347044_PlaylistManager extends IntentService {
    // the current playlist
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL request; onHandleIntent checks it after the long load or build steps.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // default maximum age in milliseconds of a playlist file before it counts as stale
    private static final long DEF_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hrs in millisecs

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio347044_PlaylistManager() {
        super("Audio347044_PlaylistManager");
    }

    /**
     * Shared by every caller in the process; set only after a successful load or expand, or
     * through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // whether playlist file not found, at error or a fresh playlist file loaded
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open() so the age is measured from when the load began, not from
                // when a slow open finished.
                long now = System.currentTimeMillis();
                // hold! - the load operation may take some time
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillis = now - loader.lastModified;
                    // && binds tighter than ||, so a max age of zero or less accepts any file.
                    // With the 24-hour default of 86,400,000 ms, a file modified one hour earlier
                    // (3,600,000 ms) is fresh; a modification time in the future gives a negative
                    // age and counts as stale.
                    boolean isFresh = maxAgeMillis <= 0 ||
                            fileAgeMillis >= 0 && (fileAgeMillis <= maxAgeMillis);
                    if (isFresh) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null is returned for stale, not-found, I/O-error, cancelled or failed loads. On cancel
        // the status is left as the caller set it; a failed load is ERROR_LOADING.
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences saved = contextWrapper.getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager",
                MODE_PRIVATE);
        if (saved != null && saved.contains("STATUS")) {
            status = PlaylistStatus.valueOf(saved.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio347044_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null or empty filename or a null playlist with ERROR_SAVING. On success it
     * broadcasts PLAYLIST_SAVED and returns early; an IOException falls through to the same error
     * path as bad arguments.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // hold! - the save operation may take some time
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // notify of saved playlist
                Intent saveIntent = new Intent();
                saveIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saveIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the shared preferences together, so the static readers and
     * broadcastError agree. commit() writes synchronously, so the new value is stored before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences saved = getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager",
                MODE_PRIVATE);
        if (saved != null) {
            SharedPreferences.Editor editor = saved.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; the filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save that is underway is not interrupted; a load or a save not marked SAVING is told
        // to stop at once.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // stop loader unless a playlist save in progress
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.IMMEDIATE;
        }
        if (builder != null && (builder.isStarted() || builder.isExpanding())) {
            // stop builder
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String playlistId;
            final String action = intent.getAction();
            // LOAD: missing or empty filename is an error; otherwise the file is loaded and the
            // result is broadcast as loaded, not loaded or cancelled.
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra, the 24-hour default applies.
                long maxAgeMillisecs = intent.getLongExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DEF_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Checked after the load returns because a CANCEL handled on the main thread
                    // can arrive at any time during the load.
                    if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // notify of the loaded playlist to show
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadIntent);
                        }
                    } else {
                        // notify of the playlist that failed loading
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why no playlist came back, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        loadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS", status.name());
                        loadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND: rebuilds the current playlist's id, title and metadata with the tracks
                // named by four string-array resource ids from the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied to a local so the whole expansion works from one playlist even if the
                // static field is replaced meanwhile.
                Playlist refPlaylist = currentPlaylist;  // playlist which requested expanding
                if (refPlaylist != null) {
                    playlistId = refPlaylist.id;
                    // get extras
                    int filesResId = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test; if SAVE_AFTER_EXPANDING is set,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, refPlaylist.id);
                    } else if (refPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.PlaylistBuilder(refPlaylist.id, refPlaylist.title);
                            if (builder != null) {
                                String[] filePaths = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistBuilder = builder;
                                playlistBuilder.description = refPlaylist.description;
                                playlistBuilder.category = refPlaylist.category;
                                playlistBuilder.author = refPlaylist.author;
                                playlistBuilder.comment = refPlaylist.comment;
                                playlist = playlistBuilder.addTracks(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Re-checked after build() because a CANCEL on the main thread may call
                    // builder.cancel() while tracks are being added.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                // notify of the expanded playlist to show
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expandedIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(expandedIntent);
                            }
                            // The save runs only after the expanded playlist has been published
                            // and broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there are no id, title or metadata to expand
                    // from.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.action.SAVE".equals(action)) {
                // currentPlaylist may be null here; savePlaylist then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME"));
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.action.CANCEL".equals(action)) {
                // just done in onStartCommand() method
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel loading or expanding
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread would only
            // reach a queued CANCEL after the running request finished.
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel underway operations of playlist builder or loader
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.IMMEDIATE;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf() without a start id stops the service even with requests still queued.
                stopSelf();
            }
        }
        // Also queues the intent for onHandleIntent, where CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
