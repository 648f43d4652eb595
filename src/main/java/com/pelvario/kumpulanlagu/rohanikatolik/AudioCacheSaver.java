/*
 * Serializes the map with its own writeToParcel, marshals the Parcel to bytes and writes them
 * through AtomicFile, so AudioCacheLoader can read them back with the matching CREATOR. result
 * starts as ERROR and switches to SAVED only after finishWrite. Any exception therefore ends in
 * ERROR, including a missing AUDIO_CACHE extra failing at writeToParcel.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files directory, as the bytes of a
 * marshalled Parcel, and answers with a SAVED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUDIO_CACHE");

        String result = "com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheSaver.broadcast.ERROR";
        final Parcel parcel = Parcel.obtain();
        FileOutputStream out = null;
        // The file is replaced in one step, so a failed write leaves the previous file intact.
        final AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
        try {
            cache.writeToParcel(parcel, 0);
            final byte[] data = parcel.marshall();
            out = file.startWrite();
            out.write(data);
            file.finishWrite(out);
            // Cleared so the catch block never calls failWrite on a stream that finishWrite has
            // already committed.
            out = null;
            result = "com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheSaver.broadcast.SAVED";
        } catch (Exception e) {
            e.printStackTrace();
            // out is still null when startWrite itself failed, which leaves nothing to abandon.
            if (out != null)
                file.failWrite(out);
        } finally {
            parcel.recycle();
        }

        final Intent broadcastIntent = new Intent(result);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
