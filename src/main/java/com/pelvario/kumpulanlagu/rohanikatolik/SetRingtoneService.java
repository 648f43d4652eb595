/*
 * Handles each request on the IntentService worker thread: it reads the item, folder and type
 * extras, runs setSound and broadcasts RINGTONE_SET on true, or ERROR on false or any exception,
 * limited to this package. setSound maps the type to a public directory and a flag column and
 * copies the audio there. It then swaps any media-store row for that path for one flagged only for
 * this type and makes the new row the default of that type.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track's audio, an
 * asset or a remote file, is copied into the shared Ringtones, Notifications or Alarms directory,
 * added to the media store with the matching flag and set as the default sound of that type. The
 * outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra gives -1, which matches no case in setSound, so the request ends as
        // ERROR.
        final int type = intent.getIntExtra(RINGTONE_TYPE, -1);

        boolean success = false;
        try {
            success = setSound(item, folder, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Intent broadcastIntent = new Intent(success ? RINGTONE_SET : ERROR);
        broadcastIntent.setPackage(getPackageName());
        // A receiver's filter must list CATEGORY_DEFAULT for this broadcast to match, since every
        // category of an intent has to be in the filter.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    /**
     * False for an unknown type or when the media store refuses the file; I/O failures throw.
     */
    private boolean setSound(final AudioItem item, final String folder, final int type) throws IOException {
        final String directoryType;
        final String flagColumn;
        // The same type value later picks which default setActualDefaultRingtoneUri changes, so
        // directory, flag column and default sound always agree.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        // The file keeps the name of the track's file, e.g. "a.mp3" for "songs/a.mp3" or
        // "http://host/a.mp3"
        String filename = Uri.parse(item.uri).getLastPathSegment();
        // A URI with no path has no last segment; the URI's hex hash then names the file, which
        // stays the same for that URI but has no extension, so the MIME type must come from the
        // response header or the fallback.
        if (filename == null || filename.length() == 0)
            filename = Integer.toHexString(item.uri.hashCode());

        final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // If the directory cannot be made, opening the output file below throws and the request
        // ends as ERROR.
        directory.mkdirs();
        final File file = new File(directory, filename);

        String mimeType = null;
        final int dot = filename.lastIndexOf('.');
        // Extensions are lowercased for the lookup, so "A.MP3" is looked up as "mp3".
        if (dot >= 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase(Locale.ROOT));

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (item.isAsset()) {
                // A folder prefixes the asset path, for example folder "songs" and uri "a.mp3"
                // give "songs/a.mp3"
                final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(assetPath);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
                // The header is only a fallback to the extension's type; "audio/mpeg; charset=x"
                // becomes "audio/mpeg".
                if (mimeType == null && connection.getContentType() != null)
                    mimeType = connection.getContentType().split(";")[0].trim();
            }
            // Opened only after the source opened, so a missing asset or a failed request leaves
            // any earlier file of that name untouched.
            out = new FileOutputStream(file);
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (connection != null)
                connection.disconnect();
        }

        final String path = file.getAbsolutePath();
        // A null or empty title falls back to the file name, e.g. "a.mp3".
        final String title = item.title != null && item.title.length() > 0 ? item.title : filename;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // All three flags are cleared before the requested one is set, so the row is flagged for
        // exactly one type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.FALSE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.FALSE);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, Boolean.FALSE);
        values.put(flagColumn, Boolean.TRUE);

        // A row left by an earlier copy of the same file is replaced
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The path goes in as a selection argument, not into the WHERE text, so quotes in a file
        // name cannot break the query.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri newUri = getContentResolver().insert(contentUri, values);
        // The copied file stays on disk; only the default sound is left unchanged.
        if (newUri == null)
            return false;

        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return true;
    }
}
