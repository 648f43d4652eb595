/*
 * Keeps a per-URI audio cache table in memory and exposes it through the AudioCache interface,
 * mostly by passing each call to the current table object and returning an empty result when that
 * object is null. Downloads, table saves and table loads go to separate services as startService
 * intents. The three inner receivers registered in onCreate turn the replies into table updates
 * and send them on as AudioCache broadcasts. requestCache, saveCache, loadCache and the saver
 * receiver share loadedFilename and pendingFilename, so switching table files saves the current
 * one before the next is loaded. onDestroy unregisters the receivers, queues a last save and drops
 * the table.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the in-memory audio cache map and forwards the AudioCache calls to it. It drives the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services and re-broadcasts their results as
 * AudioCache broadcasts. It serves both as a started service, through the actions in
 * onStartCommand, and as a bound one.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Non-null from the moment onCreate registers it until onDestroy unregisters it. The same
     * holds for saveReceiver and loadReceiver, and the null checks in onCreate rely on this so
     * that no receiver is registered twice.
     */
    private FileDownloaderReceiver downloadReceiver;

    /**
     * The single external listener. Each status change reported by the table is passed to it after
     * the STATUS_CHANGE broadcast, and calling setListener again replaces it.
     */
    private AudioCache.Listener listener;

    private AudioCacheSaverReceiver saveReceiver;
    private boolean saving;
    /**
     * Name of the table file whose save has been started but not yet answered. saveCache skips a
     * second request for this same name, and the saver receiver ignores replies for any other
     * name. It is reset to "" when a reply arrives and in onCreate and onDestroy.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loadReceiver;
    private boolean loading;
    /**
     * Name of the table file whose load is in flight, used the same way as savingFilename:
     * duplicate loads are skipped and replies for other names are ignored.
     */
    private String loadingFilename;
    /**
     * Name of the last table file that loaded successfully, and "" until the first LOADED reply.
     * requestCache compares requests against it, and onDestroy saves the table back under this
     * name.
     */
    private String loadedFilename = "";
    /**
     * File to load once the save of the current table is answered; "" means nothing is waiting.
     */
    private String pendingFilename = "";

    /**
     * The table that every AudioCache call is passed to. It starts as a new AudioCacheMap, is
     * replaced wholesale on each LOADED reply and is set to null in onDestroy, which is why each
     * delegating method checks it for null.
     */
    private AudioCache cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Once onDestroy has dropped the table, this returns CacheItem.empty() instead of a stored
     * item.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        else
            return "";
    }

    /**
     * The listener is kept on the service rather than on the table, so it still applies after a
     * load swaps in a new table. Both table listeners, the one from onCreate and the one set after
     * a load, read this field each time they fire.
     */
    @Override
    public final void setListener(final AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String uri, final int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressAndStatus(final String uri, final int progress, final CacheItem.CacheState status) {
        if (cache != null)
            cache.setProgressAndStatus(uri, progress, status);
    }

    /**
     * Status changes go through the table. Its listener, installed in onCreate and again after
     * each load, is where status reports become STATUS_CHANGE broadcasts.
     */
    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setPath(final String uri, final String path) {
        if (cache != null)
            cache.setPath(uri, path);
    }

    @Override
    public final void setCached(final String uri, final boolean cached) {
        if (cache != null)
            cache.setCached(uri, cached);
    }

    /**
     * Returns true when the request was handled, either from the cache or by starting a download.
     * It returns false when the table is gone, the uri is null or empty, or CacheSettings forbids
     * caching. For example, with overwrite false and a cached entry whose file still exists, the
     * item turns READY and ALREADY_IN_CACHE is broadcast with its path, and nothing is fetched.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (!overwrite && cache.hasCachedFile(uri)) {
                    final String filePath = cache.getFilePath(uri);
                    final File file = new File(filePath);
                    // The table can say a file is cached after that file was removed from disk.
                    // Checking existence here sends such an entry into a fresh download instead of
                    // reporting a missing file as ready.
                    if (file.exists()) {
                        cache.setStatus(uri, CacheItem.CacheState.READY);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TO_PATH", filePath);
                        // The autoplay flag travels with the broadcast, so a receiver can start
                        // playback the same way it would after a fresh download.
                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcastIntent);

                        return true;
                    }
                }
                // Not cached, overwriting, or the cached file is gone: download it again
                if (CacheSettings.isCachingAllowed()) {
                    // QUEUED marks the item until FileDownloaderReceiver sees DOWNLOADING for it.
                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                    // The cache directory has to exist before the downloader writes into it. The
                    // boolean that mkdirs returns is not checked here.
                    new File(cache.getCacheDirectory()).mkdirs();
                    // A new path is generated and stored before getFilePath is read below, so the
                    // intent carries that new path and not any earlier one for this uri.
                    cache.setPath(uri, cache.generatePath(uri));

                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TO_PATH", cache.getFilePath(uri));
                    downloadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", autoplay);
                    // The downloader is always told not to overwrite, whatever the caller passed.
                    // The caller's flag only decides, above, whether an existing cached copy is
                    // reused.
                    downloadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * There are three cases. If nothing is loaded yet, the file loads directly. If a different
     * file is loaded, the request is stored as pending and the current table is saved first, and
     * the saver receiver then loads the pending file. If the same file is loaded, any pending
     * request is cleared. Example: with "a.dat" loaded, a request for "b.dat" sets pending to
     * "b.dat" and saves "a.dat"; the reply for "a.dat" then starts loadCache("b.dat"). The
     * filename must not be null, because its length is read without a check.
     */
    public final void requestCache(final String filename) {
        if (filename.length() > 0) {
            if ((loadedFilename == null) || (loadedFilename.length() == 0)) {
                loadCache(filename);
            } else if (!filename.equals(loadedFilename)) {
                pendingFilename = filename;
                saveCache(loadedFilename);
            } else {
                pendingFilename = "";
            }
        }
    }

    /**
     * Hands the whole table to AudioCacheSaver as a parcelable extra, so the table has to be an
     * AudioCacheMap. A request for the name already being saved is skipped. A different name
     * replaces savingFilename, after which the receiver ignores replies for the earlier name.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                saveIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saveIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME", filename);
                saving = true;
                savingFilename = filename;
                startService(saveIntent);
            }
        }
    }

    /**
     * Only starts AudioCacheLoader; the table itself is replaced later, when the LOADED reply
     * arrives. A load for the name already in flight is skipped.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(loadingFilename)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME", filename);
                loading = true;
                loadingFilename = filename;
                startService(loadIntent);

                // Clearing the pending name here stops the saver receiver from starting this same
                // load a second time.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Only an item in the DOWNLOADING state gets a CANCEL action sent to FileDownloader; items in
     * other states are left as they are. A CANCELLED reply is handled by FileDownloaderReceiver,
     * which sets the item's status to CANCELLED.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                final CacheItem.CacheState state = cache.getStatus(uri);
                if (state == CacheItem.CacheState.QUEUED) {
                } else if (state == CacheItem.CacheState.DOWNLOADING) {
                    final Intent cancelIntent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", uri);
                    startService(cancelIntent);
                }
            }
        }
    }

    @Override
    public final boolean contains(final String uri) {
        if (cache != null)
            return cache.contains(uri);
        else
            return false;
    }

    @Override
    public final boolean hasCachedFile(final String uri) {
        if (cache != null)
            return cache.hasCachedFile(uri);
        else
            return false;
    }

    /**
     * Returns NONE once the table has been dropped by onDestroy.
     */
    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        if (cache != null)
            return cache.getStatus(uri);
        else
            return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String uri) {
        if (cache != null)
            return cache.getFilePath(uri);
        else
            return "";
    }

    @Override
    public final String getTempPath(final String uri) {
        if (cache != null)
            return cache.getTempPath(uri);
        else
            return "";
    }

    /**
     * download uses this to choose a new target path before each fetch.
     */
    @Override
    public final String generatePath(final String uri) {
        if (cache != null)
            return cache.generatePath(uri);
        else
            return "";
    }

    /**
     * Returns true whenever caching is allowed and the entry has a cached file, whether or not a
     * file ends up deleted, and false otherwise. If the file exists, a DeleteTask runs. If the
     * file is already missing, the entry is marked not cached and READY right away. If the stored
     * path is empty, the entry is left as it is.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (CacheSettings.isCachingAllowed() && cache.hasCachedFile(uri)) {
                    final String path = cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // On success the callback marks the entry not cached and READY and
                            // broadcasts DELETED with the uri and path. On failure it broadcasts
                            // ERROR with a formatted message naming the path and puts the uri
                            // under FILE.
                            final DeleteTask deleteTask = new DeleteTask(new DeleteTask.Callback() {
                                @Override
                                public final void onResult(final boolean success) {
                                    if (success) {
                                        // The table is checked again because onDestroy can set the
                                        // field to null.
                                        if (cache != null) {
                                            cache.setCached(uri, false);
                                            cache.setStatus(uri, CacheItem.CacheState.READY);
                                        }

                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.DELETED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", uri);
                                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TO_PATH", path);
                                        sendBroadcast(broadcastIntent);
                                    } else {
                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.ERROR");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
                                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILE", uri);
                                        sendBroadcast(broadcastIntent);
                                    }
                                }
                            });
                            deleteTask.execute(path);
                            // Returns right after the task starts, before its outcome is known;
                            // the outcome arrives only through the broadcasts in the callback.
                            return true;
                        } else {
                            // The file is already gone, so the table is brought into line directly
                            // and no DELETED broadcast is sent.
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get this service instance and call its AudioCache methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        // Builds a new table when there is none or when it is the shared EMPTY instance, so that
        // writes never go to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // The listener broadcasts first and then calls the external listener. Because it reads the
        // listener field each time it fires, a setListener call made after onCreate still takes
        // effect.
        cache.setListener(new AudioCache.Listener() {
            @Override
            public final void onStatusChanged(final String uri, final CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if (listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });

        if (downloadReceiver == null) {
            final IntentFilter downloadFilter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerAppReceiver(downloadReceiver, downloadFilter);
            }
        }

        if (saveReceiver == null) {
            final IntentFilter saveFilter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saveReceiver = new AudioCacheSaverReceiver();
            if (saveReceiver != null) {
                registerAppReceiver(saveReceiver, saveFilter);
                // The saving state is reset only when the receiver is first registered, so no
                // stale name can block the first save.
                saving = false;
                savingFilename = "";
            }
        }

        if (loadReceiver == null) {
            final IntentFilter loadFilter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new AudioCacheLoaderReceiver();
            if (loadReceiver != null) {
                registerAppReceiver(loadReceiver, loadFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it. Below that level the overload without flags is used.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered before the last save is queued, so no reply to that save
        // is handled by this instance.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (saveReceiver != null) {
            unregisterReceiver(saveReceiver);
            saveReceiver = null;
            // Resetting savingFilename before calling saveCache keeps that last save from being
            // skipped as a duplicate of an earlier one. If nothing was ever loaded, loadedFilename
            // is "" and saveCache does nothing.
            saving = false;
            savingFilename = "";
        }

        if (loadReceiver != null) {
            unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // saveCache places the table into the save intent before the next lines set the field to
        // null.
        saveCache(loadedFilename);

        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means Android does not recreate the service after killing it
     * unless start intents are still pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.START")) {
        } else if (action.equals("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");

            // The file name falls back to a default: a missing or empty FILENAME extra uses the
            // default name, while "songs.dat" is used as given.
            final String actualFilename = (filename == null || filename.length() == 0) ? "com.pelvario.kumpulanlagu.rohanikatolik_cache.dat" : filename;

            saveCache(actualFilename);
        } else if (action.equals("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");

            final String actualFilename = (filename == null || filename.length() == 0) ? "com.pelvario.kumpulanlagu.rohanikatolik_cache.dat" : filename;

            loadCache(actualFilename);
        } else if (action.equals("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI");
            final boolean overwriteExistingFile = intent.getBooleanExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", false);
            download(uri, overwriteExistingFile, autoplay);
        } else if (action.equals("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Every branch acts only on URIs already in the table, so a reply for an unknown uri is
     * dropped. Each branch compares the action on its own, and at most one of them matches any
     * given intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        final String filePath = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TO_PATH");

                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TO_PATH", filePath);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        final String filePath = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TO_PATH");

                        // The entry is marked cached before its status becomes DOWNLOADED, so it
                        // is already cached by the time that status is set.
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay flag from the original download request comes back through
                        // the downloader's reply and is passed on here.
                        final boolean autoplay = intent.getBooleanExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", false);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TO_PATH", filePath);
                        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        // Only the status changes here; no AudioCache broadcast of its own is sent
                        // for a cancelled download.
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                }
            }

            if ("com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is put under the FILE extra.
                        // Otherwise broadcastError sends the same action with an empty FILE extra.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILE", errorMessage);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies are matched against savingFilename, so a reply for a save that was replaced is
     * ignored. All three outcomes clear the saving state and then start any pending load, so a
     * table switch requested through requestCache goes ahead even when the save is cancelled or
     * fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        // loadCache clears the pending name itself when it starts the load. This
                        // second clear also covers the case where loadCache skipped because that
                        // name was already loading.
                        pendingFilename = "";
                    }
                }
            }

            if ("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Replies are matched against loadingFilename. On CANCELLED or ERROR, the current table and
     * loadedFilename stay as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The whole table is replaced by the one parcelled in the reply, and entries
                    // that existed only in the previous in-memory table are not merged into it.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFilename))
                        pendingFilename = "";

                    // The same forwarding listener as in onCreate is installed on the new table,
                    // so its status reports keep reaching the STATUS_CHANGE broadcast and the
                    // external listener.
                    cache.setListener(new AudioCache.Listener() {
                        @Override
                        public final void onStatusChanged(final String uri, final CacheItem.CacheState status) {
                            broadcastStatus(uri, status);
                            if (listener != null)
                                listener.onStatusChanged(uri, status);
                        }
                    });

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    loading = false;
                    loadingFilename = "";
                }
            }

            if ("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            }

            if ("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Shared by the saver and loader receivers. The FILENAME extra tells receivers which table
     * file the cancelled operation concerned.
     */
    final void broadcastCancelled(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra when no message is available.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * The state is sent as its enum name, a String that a receiver can turn back into a value with
     * CacheState.valueOf. The uri goes under FILE.
     */
    final void broadcastStatus(final String uri, final CacheItem.CacheState state) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILE", uri);
        sendBroadcast(broadcastIntent);
    }
}
