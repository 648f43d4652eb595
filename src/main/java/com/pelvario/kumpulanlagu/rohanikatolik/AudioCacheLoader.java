/*
 * Runs each request on the IntentService worker thread: it reads the saved bytes through
 * AtomicFile, rebuilds the map with AudioCacheMap.CREATOR and broadcasts the outcome. A null map
 * after the try block is what selects ERROR. FILENAME is sent back either way, so receivers can
 * match the reply to their request.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads the map that AudioCacheSaver wrote to the file FILENAME in the app's files directory and
 * answers with a LOADED broadcast carrying FILENAME and the map as AUDIO_CACHE. A file that does
 * not exist yet loads as an empty map. A file that cannot be read or decoded gives an ERROR
 * broadcast carrying FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME");

        AudioCacheMap cache = null;
        final Parcel parcel = Parcel.obtain();
        try {
            final byte[] data = new AtomicFile(new File(getFilesDir(), filename)).readFully();
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before createFromParcel, or the reads would start past the data.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
        } catch (FileNotFoundException e) {
            // Nothing has been saved under this name yet
            cache = new AudioCacheMap();
        } catch (Exception e) {
            // Undecodable data lands here and leaves cache null, for example a state name that
            // CacheState.valueOf does not know.
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }

        final Intent broadcastIntent = new Intent();
        if (cache != null) {
            broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheLoader.broadcast.LOADED");
            broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUDIO_CACHE", cache);
        } else {
            broadcastIntent.setAction("com.pelvario.kumpulanlagu.rohanikatolik.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
