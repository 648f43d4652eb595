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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and reports
 * results by broadcast. Status is kept in shared preferences, so other components can query it
 * through the static helpers without a service instance.
 */
public class Audio347042_PlaylistManager extends IntentService {

    /**
     * Shared across service instances. Only a successful load or expand replaces it, and it is
     * replaced before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because CANCEL is handled in onStartCommand on the main thread, while these fields
     * are read and written on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio347042_PlaylistManager() {
        super("Audio347042_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager", MODE_PRIVATE);
        // A missing file or key yields UNKNOWN. valueOf throws IllegalArgumentException if the
        // stored text is not a PlaylistStatus name.
        if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
            String s = sharedpreferences.getString("STATUS", playliststatus.name());
            playliststatus = PlaylistStatus.valueOf(s);
        }
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null whenever no playlist is read. A max age of zero or less skips the age check. If
     * the loader is cancelled after open, the status is left unchanged; an empty file is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String s, long l) {
        Object obj;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            obj = null;
        } else {
            try {
                long l1 = System.currentTimeMillis();
                loader.open(this, s);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    obj = null;
                } else {
                    // Example: a max age of 86,400,000 and a file 90,000,000 ms old gives STALE. A
                    // negative age, meaning a modified time in the future, is also STALE.
                    long l2 = l1 - loader.lastModified;
                    if (l > 0L && (l2 < 0L || l2 > l)) {
                        setStatus(PlaylistStatus.STALE);
                        obj = null;
                    } else {
                        obj = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException filenotfoundexception) {
                // Caught ahead of the general IOException handler because it is a subclass. A
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                obj = null;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                obj = null;
            }
        }
        return ((Playlist) (obj));
    }

    private void savePlaylist(Playlist playlist, String s) {
        // A null playlist, a null or empty filename and any write IOException all fall through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // the static status readers see the new value once this returns.
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, so call setStatus first. The filename and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS", status.name());
        if (s != null) {
            intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null) {
            intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        boolean flag = true;
        if (readStatus(contextwrapper) == PlaylistStatus.EXPANDING) {
            return flag;
        }
        flag = false;
        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the write can finish. Loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.IMMEDIATE;
        }
        if (expander != null && (expander.isStarted() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String s = intent.getAction();
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.action.LOAD".equals(s)) {
                setStatus(PlaylistStatus.LOADING);
                String s2 = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME");
                // The default max age is one day.
                long l1 = intent.getLongExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (s2 == null || "".equals(s2)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s2, null);
                } else {
                    Playlist playlist = loadPlaylist(s2, l1);
                    // Cancellation takes precedence over a loaded result, which is then discarded.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s2, null);
                    } else
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent1.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", s2);
                            sendBroadcast(intent1);
                        }
                    } else {
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", s2);
                        sendBroadcast(intent2);
                    }
                }
            } else
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.action.EXPAND".equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = getCurrentPlaylist();
                if (playlist1 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String s3 = playlist1.id;
                    // All four array resource ids must be supplied; the default 0 is never a valid
                    // resource id.
                    int i = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s4 = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME");
                    boolean flag = intent.getBooleanExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist2;
                    Resources resources;
                    String as[];
                    String as1[];
                    String as2[];
                    String as3[];
                    boolean flag1;
                    // Saves only when requested with a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(s4) || !flag)
                    {
                        flag1 = false;
                    } else
                    {
                        flag1 = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        playlist2 = null;
                    } else if (playlist1 == null || (resources = getResources()) == null) {
                        playlist2 = null;
                    } else {
                        expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.title);
                        if (expander == null) {
                            playlist2 = null;
                        } else {
                            as = resources.getStringArray(i);
                            as1 = resources.getStringArray(j);
                            as2 = resources.getStringArray(k);
                            as3 = resources.getStringArray(l);
                            // Metadata that expand does not produce is carried over from the
                            // current playlist.
                            expander.description = playlist1.description;
                            expander.coverUrl = playlist1.coverUrl;
                            expander.imageUrl = playlist1.imageUrl;
                            expander.sortOrder = playlist1.sortOrder;
                            playlist2 = expander.addTracks(as, as1, as2, as3).build();
                        }
                    }
                    // A cancel during expansion wins over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s3);
                    } else
                    if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist2 != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist2;
                            intent3.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            sendBroadcast(intent3);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers can see EXPANDED
                        // before the file is written.
                        if (flag1) {
                            savePlaylist(playlist2, s4);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s3);
                    }
                }
            } else
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.action.SAVE".equals(s)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME"));
            } else
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.action.CANCEL".equals(s)) {
                // Nothing to do here, because CANCEL was already applied in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // Runs on the main thread before the intent is queued, so CANCEL acts while a long job is
        // still running instead of waiting its turn. cancelled stays true for the rest of this
        // instance.
        if (intent != null) {
            String s = intent.getAction();
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.action.CANCEL".equals(s)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.IMMEDIATE;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

}
