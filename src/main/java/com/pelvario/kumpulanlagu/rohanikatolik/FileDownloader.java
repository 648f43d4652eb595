/*
 * Runs HTTP downloads one at a time on the IntentService worker thread and reports each outcome as
 * a broadcast sent only to this app's package. A cancel involves two threads. onStartCommand, on
 * the main thread, adds the uri to the shared cancelled set at once. The download loop on the
 * worker thread checks that set after every read. A download may find the target already present,
 * fail the status or content-type check, or stream into a .part file that is renamed on success
 * and deleted on cancel or error.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. The file is written to TO_PATH
 * with ".part" appended and renamed once complete. Progress is broadcast as DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI.
 *
 * A CANCEL action for a uri is noted as soon as it arrives, so the running download of that uri
 * stops at its next read. The CANCEL intent itself is queued behind the downloads and only clears
 * the note again.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.pelvario.kumpulanlagu.rohanikatolik.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.pelvario.kumpulanlagu.rohanikatolik.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.pelvario.kumpulanlagu.rohanikatolik.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvario.kumpulanlagu.rohanikatolik.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.pelvario.kumpulanlagu.rohanikatolik.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.pelvario.kumpulanlagu.rohanikatolik.FileDownloader.broadcast.";

    /**
     * URIs whose download is to stop. Written on the main thread, read on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs before the intent is queued, so a download already in progress can see the
        // note. A CANCEL without a FROM_URI extra is still queued but marks nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                cancelled.add(uri);
        }
        // The CANCEL intent is passed on as well, so it is queued behind every download that
        // arrived before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run by now
            cancelled.remove(uri);
        } else {
            download(intent, uri);
        }
    }

    private void download(final Intent intent, final String uri) {
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        final File file = new File(toPath);
        // Without OVERWRITE an existing file counts as downloaded
        if (file.exists() && !overwrite) {
            // No request is made, and no DOWNLOADING broadcast comes before this DOWNLOADED.
            broadcastDownloaded(uri, toPath, autoplay);
            return;
        }

        final File tempFile = new File(toPath + ".part");
        // A cancel noted before this download starts skips the connection and ends in CANCELLED.
        // The note stays until the CANCEL intent is handled, so every download of the same uri
        // queued ahead of it is cancelled too.
        boolean wasCancelled = cancelled.contains(uri);
        String error = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (!wasCancelled) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                // Connecting waits up to 15 s and each read up to 30 s. A timeout surfaces as an
                // IOException, which is caught below and becomes ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);

                // getResponseCode sends the request. Any code other than 200, such as 206 or 404,
                // is an error, e.g. "HTTP 404 Not Found: " followed by the uri.
                final int responseCode = connection.getResponseCode();
                final String contentType = connection.getContentType();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri;
                } else if (isUnacceptable(contentType, unacceptableMimeTypes)) {
                    error = "Unacceptable content type " + contentType + ": " + uri;
                } else {
                    // The result of mkdirs is not checked. If the folder cannot be made, opening
                    // the .part file throws and the download ends in ERROR.
                    final File directory = file.getParentFile();
                    if (directory != null)
                        directory.mkdirs();

                    // This is sent only after the status and type checks pass, so a DOWNLOADING is
                    // followed by DOWNLOADED, CANCELLED or ERROR.
                    broadcast("DOWNLOADING", uri, toPath);

                    in = connection.getInputStream();
                    out = new FileOutputStream(tempFile);
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The check comes after the read and before the write, so the chunk just
                        // read is dropped.
                        if (cancelled.contains(uri)) {
                            wasCancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                    // The stream is closed here, not in finally, so a failing close counts as an
                    // error before the rename. out is set to null so finally does not close it a
                    // second time.
                    out.close();
                    out = null;

                    // The rename runs only after the stream was read to its end. If the rename
                    // fails, the .part file is deleted below.
                    if (!wasCancelled && !tempFile.renameTo(file))
                        error = "Unable to write " + toPath;
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too. So a connection that is not an HttpURLConnection
            // (ClassCastException) ends in an ERROR broadcast rather than escaping onHandleIntent,
            // with the exception's toString as the message.
            e.printStackTrace();
            error = e.toString();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null)
                connection.disconnect();
        }

        // Cancellation takes precedence over an error, and both delete the .part file. CANCELLED
        // carries no TO_PATH, and ERROR carries the message in its place.
        if (wasCancelled) {
            tempFile.delete();
            broadcast("CANCELLED", uri, null);
        } else if (error != null) {
            tempFile.delete();
            final Intent broadcastIntent = newBroadcast("ERROR", uri);
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
            sendBroadcast(broadcastIntent);
        } else {
            broadcastDownloaded(uri, toPath, autoplay);
        }
    }

    /**
     * True when the response's MIME type, without parameters, is one of the listed types.
     */
    private static boolean isUnacceptable(final String contentType, final ArrayList<String> unacceptableMimeTypes) {
        // A missing Content-Type, or no list, counts as acceptable.
        if (contentType == null || unacceptableMimeTypes == null)
            return false;
        // Parameters are cut off and case is ignored: "Text/HTML; charset=UTF-8" becomes
        // "Text/HTML" and matches a listed "text/html".
        String mimeType = contentType;
        final int semicolon = mimeType.indexOf(';');
        if (semicolon >= 0)
            mimeType = mimeType.substring(0, semicolon);
        mimeType = mimeType.trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable))
                return true;
        }
        return false;
    }

    /**
     * Failures are only printed, so closing in finally cannot change an outcome that has already
     * been decided.
     */
    private static void closeQuietly(final java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Intent newBroadcast(final String name, final String uri) {
        final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
        // setPackage limits delivery to this app's own receivers.
        broadcastIntent.setPackage(getPackageName());
        // A broadcast matches only intent filters that list every category it carries, so
        // receivers' filters must include DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        return broadcastIntent;
    }

    private void broadcast(final String name, final String uri, final String toPath) {
        final Intent broadcastIntent = newBroadcast(name, uri);
        if (toPath != null)
            broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(final String uri, final String toPath, final boolean autoplay) {
        final Intent broadcastIntent = newBroadcast("DOWNLOADED", uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }
}
