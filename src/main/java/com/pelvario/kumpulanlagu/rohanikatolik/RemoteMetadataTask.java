/*
 * Fetches a stream server's status page off the UI thread, parses it and hands the result to a
 * callback. doInBackground stores the requested URI and a failure code in fields, and deliver,
 * which runs after it, reads them to pick the error path or the normal one. Both failure kinds
 * leave a null result, so deliver goes by the error field alone.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page {@code /7.html} of a SHOUTcast stream server. The page holds one line of
 * comma-separated fields: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title (the title may itself contain commas).
 * <p>
 * Results reach the {@link LoadCallback} on the UI thread, and nothing is delivered after a
 * cancel. On failure the callback gets {@code onLoadError(uri, code)} with the requested stream
 * URI, then {@code onMetadataLoaded(ShoutcastInfo.empty())}.
 */
final class RemoteMetadataTask extends CancellableTask<String, ShoutcastInfo> {

    /**
     * Receives the station metadata of one stream.
     */
    interface LoadCallback {
        void onMetadataLoaded(ShoutcastInfo info);

        /**
         * @param uri   The stream URI that was requested.
         * @param error -1 when the page could not be fetched, -3 when it is not a status line.
         */
        void onLoadError(String uri, int error);
    }

    /**
     * The page could not be fetched (connection or read failed).
     */
    static final int ERROR_CONNECTION = -1;
    /**
     * The page is not a 7-field status line.
     */
    static final int ERROR_FORMAT = -3;

    /**
     * Serves as both the connect and the read timeout, so a silent server fails each phase after
     * 15 s with an IOException, which becomes ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * The status page is short; a server that answers with the audio stream itself is not read
     * beyond this.
     */
    private static final int MAX_CHARS = 8192;

    private final LoadCallback callback;
    private String uri;
    /**
     * Written by doInBackground and read by deliver; it stays 0 on success, since neither error
     * code is 0.
     */
    private int error;

    RemoteMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            page = fetch(uri);
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            error = ERROR_FORMAT;
        }
        return info;
    }

    @Override
    void deliver(ShoutcastInfo info) {
        // Every path calls onMetadataLoaded exactly once; on failure the empty instance follows
        // the error report.
        if (error != 0) {
            callback.onLoadError(uri, error);
            callback.onMetadataLoaded(ShoutcastInfo.empty());
        } else {
            callback.onMetadataLoaded(info);
        }
    }

    /**
     * GETs {@code scheme://host:port/7.html} of the stream URI.
     */
    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 servers answer a non-browser agent with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            // The limit is checked before each read of up to 1024 chars, so the text can pass
            // MAX_CHARS by less than one buffer, e.g. 8000 plus 1024 gives 9024.
            while (sb.length() < MAX_CHARS && (n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
            reader.close();
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Strips the HTML tags and reads the 7 fields, for example
     * {@code <html><body>3,1,10,100,2,128,Artist - Song, Live</body></html>}.
     *
     * @return The fields, or null when the text is not such a line.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped before entities are unescaped, so an escaped "&lt;b&gt;" in the title
        // stays as text instead of being removed as a tag.
        String text = unescape(page.replaceAll("<[^>]*>", "")).trim();
        // The limit stops splitting after the sixth comma, so the title keeps its own commas; a
        // line with fewer than six commas yields fewer fields and null.
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Blanks around a number are allowed; an empty or non-integer field such as "1.5"
                // rejects the whole line.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    /**
     * Turns the basic HTML entities of the title back into characters.
     */
    private static String unescape(String text) {
        // "&amp;" is replaced last so a double-escaped "&amp;lt;" ends as "&lt;" rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
