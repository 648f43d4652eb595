package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that runs load, expand and save intents one at a time on its worker thread.
 * Each step's status is mirrored into shared preferences so other components can read it through
 * readStatus, and results are reported by broadcasts.
 */
public class Audio347041_PlaylistManager extends IntentService {

    //////////////////////////////////////////////////////////
    // ========== Shared Prefs Fields - Shared Prefs =========
    //////////////////////////////////////////////////////////

    /**
     * Name of shared preferences file
     */
    private static final String PREFS_NAME = "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager";
    /**
     * Shared preferences key name for {@link #status}.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    //////////////////////////////////////////////////////////
    // ---------- Event Broadcast Actions -------------------
    //////////////////////////////////////////////////////////
    /**
     * This action is broadcast when a playlist has been
     * loaded from a file.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_LOADED";
    //////////////////////////////////////////////////////////////////
    // This action is broadcast when the requested playlist file
    // could not be loaded.
    //////////////////////////////////////////////////////////////////
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    //////////////////////////////////////////////////////////////////
    // This action is broadcast when the running service fails to
    // load, expand, or save the requested playlist.
    //////////////////////////////////////////////////////////////////
    private static final String ERROR_BROADCAST_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.ERROR";
    //////////////////////////////////////////////////////////////////
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_SAVED";
    //////////////////////////////////////////////////////////////////
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    //////////////////////////////////////////////////////////
    // ---------- Event Broadcast Extras --------------------
    //////////////////////////////////////////////////////////
    /**
     * The status of the last operation performed.
     */
    private static final String STATUS_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS";
    //////////////////////////////////////
    // The filename of a playlist.
    //////////////////////////////////////
    private static final String FILENAME_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME";
    //////////////////////////////////////////////////////////////////
    // The id of a playlist.
    //////////////////////////////////////////////////////////////////
    private static final String PLAYLIST_ID_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.PLAYLIST_ID";

    //////////////////////////////////////////////////////////
    // ---------- Action Control Intents --------------------
    //////////////////////////////////////////////////////////
    /**
     * This action is used to load a playlist from a file.
     */
    private static final String LOAD_PLAYLIST_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.action.LOAD";
    //////////////////////////////////////////////////////////////////
    // This intent action tells the service to stop any
    // operations currently in progress.
    //////////////////////////////////////////////////////////////////
    private static final String CANCEL_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.action.CANCEL";
    //////////////////////////////////////////////////////////////////
    // This intent action tells the service to expand the current playlist.
    //////////////////////////////////////////////////////////////////
    private static final String EXPAND_PLAYLIST_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.action.EXPAND";
    //////////////////////////////////////////////////////////////////
    // This intent action tells the service to save the current playlist.
    //////////////////////////////////////////////////////////////////
    private static final String SAVE_PLAYLIST_ACTION =
            "com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.action.SAVE";
    //////////////////////////////////////////////////////////
    // ---------- Action Control Extras ---------------------
    //////////////////////////////////////////////////////////
    /**
     * A millisecond duration value representing how old a
     * playlist can be before it is regarded as "stale"
     */
    private static final String INTENT_MAX_AGE_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    //////////////////////////////////////
    // The filename of a playlist.
    //////////////////////////////////////
    private static final String INTENT_FILENAME_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME";

    /**
     * A {@code int} res id of the playlist compilation strings for files.
     */
    private static final String FILES_RES_ID_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A {@code int} res id of the playlist compilation strings for titles.
     */
    private static final String TITLES_RES_ID_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * A {@code int} res id of the playlist compilation strings for descriptions.
     */
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * A {@code int} res id of the playlist compilation strings for track types.
     */
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A save after expanding flag for the expansion operation.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance and is shared with every caller in
     * this process. No synchronization is shown around it.
     */
    private static Playlist currentPlaylist;
    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    // Set when a cancel action has been received.
    private volatile boolean cancelled;

    public Audio347041_PlaylistManager() {
        super("Audio347041_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(
            Playlist playlist
    ) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(
            ContextWrapper fromContext
    ) {

        PlaylistStatus s = readStatus(fromContext);

        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // end with a save.
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(
            ContextWrapper fromContext
    ) {

        PlaylistStatus status = readStatus(fromContext);

        return
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(
            ContextWrapper fromContext
    ) {

        return readStatus(fromContext) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(
            ContextWrapper fromContext
    ) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                fromContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Without a stored key the status is UNKNOWN.
        if (null != sharedPreferences && sharedPreferences.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant,
            // so renaming a constant breaks values already stored.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Stop a running loader unless a playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is the object writing the file, so it is left to finish.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.IMMEDIATE;
            }
        }
        // Stop a running expander.
        if (expander != null && (expander.isStarted() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId
    ) {
        if (null != intent) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread because intents for onHandleIntent are
            // queued and would only run after the current work ends.
            if (CANCEL_ACTION.equals(action)) {

                // Never cleared in this class. Once set, every later load on this instance reports
                // cancelled, and every later expand skips building.
                cancelled = true;

                if (null != loader) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.IMMEDIATE;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels again whatever is still
                // running.
                stopSelf();
            }
        }
        // The super call still queues the intent, including a cancel intent. In onHandleIntent a
        // cancel intent matches no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions.
     *
     * @param intent An intent naming the action and carrying its extras.
     */
    @Override
    protected void onHandleIntent(
            Intent intent
    ) {
        if (null != intent) {

            String action = intent.getAction();

            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                // Update the loader status in shared preferences.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(INTENT_FILENAME_EXTRA);
                // Defaults to one day.
                long maxAgeMilliSeconds = intent.getLongExtra(
                        INTENT_MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS
                );

                // A missing filename is left out of the error broadcast, while an empty one is
                // included as "".
                if (null == playlistFilename || "".equals(playlistFilename)) {

                    // Update the loader status in shared preferences.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);

                } else {
                    // The service call is synchronous.
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMilliSeconds);

                    // Checked after loading, so a playlist that did load is dropped when a cancel
                    // arrived meanwhile. A cancelled expander left from an earlier expand also
                    // counts.
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {

                        // Update the loader status in shared preferences.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);

                    } else {
                        // A null playlist means STALE, NOT_FOUND or ERROR_LOADING. An empty file
                        // counts as ERROR_LOADING.
                        if (null != loadedPlaylist) {
                            // Keep the loaded playlist as the current one.
                            setCurrentPlaylist(loadedPlaylist);
                            // Broadcast a success message.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Add the original filename so that a receiver can use it to associate
                            // this new playlist with the original filename.
                            broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
                            // Finally broadcast the intent.
                            sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast a failure message.
                            Intent broadcastIntent = new Intent();
                            // The status extra tells receivers why the load gave no playlist.
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Add the load status and filename.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {

                // This is the playlist from an earlier load, expand or setCurrentPlaylist call.
                Playlist loadedPlaylist = getCurrentPlaylist();

                // Update the expander status in shared preferences.
                setStatus(PlaylistStatus.EXPANDING);

                if (null != loadedPlaylist) {
                    // Used in the error broadcasts.
                    String playlistId = loadedPlaylist.id;
                    // The resources holding the track data.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    // Optionally save the expanded playlist to this file.
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename still lets the flag be true. savePlaylist then rejects the
                    // null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist expandedPlaylist = null;

                    // A cancel received before this point means no expander is built.
                    if (cancelled) {
                        // Update the expander status in shared preferences.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast a failure message.
                        broadcastError(null, loadedPlaylist.id);

                    } else if (null != loadedPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder is stored in the field before building so that a cancel
                            // from onStartCommand or onDestroy can reach it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(
                                    loadedPlaylist.id, loadedPlaylist.title
                            );
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // Carry the playlist's details over to the expanded playlist.
                                builder.description = loadedPlaylist.description;
                                builder.author = loadedPlaylist.author;
                                builder.category = loadedPlaylist.category;
                                builder.source = loadedPlaylist.source;
                                expandedPlaylist = builder
                                        .addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes
                                        )
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a playlist that was built anyway.
                    if (null != expander && expander.isCancelled()) {
                        // Update the expander status in shared preferences.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast a failure message.
                        broadcastError(null, playlistId);

                    } else if (null != expandedPlaylist) {
                        // Update the expander status in shared preferences.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != expandedPlaylist) {
                            // Broadcast a success message.
                            Intent broadcastIntent = new Intent();
                            // currentPlaylist is replaced before sendBroadcast, so receivers that
                            // call getCurrentPlaylist get the expanded playlist.
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the expanded playlist as the current one.
                            currentPlaylist = expandedPlaylist;
                            // We want the new playlist id in the intent.
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            // Finally broadcast the intent.
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else if (!cancelled) {
                        // Update the expander status in shared preferences.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast a failure message.
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {

                // The action saves whatever getCurrentPlaylist holds. A null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to the given file.
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                Playlist savingPlaylist = getCurrentPlaylist();
                savePlaylist(savingPlaylist, filename);
            }
        }
    }

    /**
     * Load the specified playlist from a file found in application storage.
     *
     * @param filename       The name of the playlist file.
     * @param maxAgeMSeconds The number of milliseconds after which the
     *                       playlist is out of date.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSeconds) {

        Playlist loadedPlaylist = null;

        // Each load replaces the field, so a cancel reaches only the newest loader.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file gives NOT_FOUND rather than ERROR_LOADING.
            try {
                // Get the current millisecond value.
                long currentMillis = System.currentTimeMillis();
                // Open the file to load as a playlist.
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long ageMSeconds = currentMillis - loader.lastModified;
                    // A max age of zero or less turns off the age check. A timestamp in the future
                    // (negative age) also counts as stale. With the 86400000 ms default, a file
                    // written 90000000 ms ago is stale.
                    if (maxAgeMSeconds > 0 && (ageMSeconds < 0 || ageMSeconds > maxAgeMSeconds)) {
                        // Update the loader status in shared preferences.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set whatever load returns.
                        loadedPlaylist = loader.getPlaylist(this);
                        // Update the loader status in shared preferences.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Update the loader status in shared preferences.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Update the loader status in shared preferences.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Save the specified playlist to a file found in application storage.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the playlist file.
     */
    private void savePlaylist(
            Playlist playlist, String filename
    ) {
        // A null playlist, a null filename and an empty filename all take the error path below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader is also used to write the playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    // Update the loader status in shared preferences.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a success message.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Add the original filename so that a receiver can use it.
                    broadcastIntent.putExtra(Audio347041_PlaylistManager.FILENAME_EXTRA, filename);
                    sendBroadcast(broadcastIntent);
                    // Returning skips the error status. An IOException falls through to
                    // ERROR_SAVING.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Update the loader status in shared preferences.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast a failure message.
        broadcastError(filename, null);
    }

    /**
     * Store the status code needed for event broadcast intents
     * in local shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this field, not the stored
        // preference.
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously before returning, so readStatus from elsewhere sees
                // the new status once this call ends. This runs on the worker thread, so the
                // blocking write does not stall the UI.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message to be caught by
     * the appropriate receiver.
     *
     * @param filename   The filename of the playlist, or null.
     * @param playlistId The id of the playlist, or null.
     */
    private void broadcastError(
            String filename, String playlistId
    ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always add the status so that a
        // receiver can explain the error.
        broadcastIntent.putExtra(Audio347041_PlaylistManager.STATUS_EXTRA, status.name());
        // The filename of loading error cases.
        if (null != filename) {
            // A filename is present for load and save errors, and an id for expand errors. Either
            // may be absent.
            broadcastIntent.putExtra(Audio347041_PlaylistManager.FILENAME_EXTRA, filename);
        }
        // The playlist id of expanding error cases.
        if (null != playlistId) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
