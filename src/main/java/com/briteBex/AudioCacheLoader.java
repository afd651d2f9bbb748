/*
 * Reads one serialized cache file into a new map, publishes it through AudioCacheService and
 * reports the outcome by local broadcast; IntentService handles the requests one at a time on its
 * worker thread.
 */
package com.briteBex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app's private file named by the FILENAME extra into an AudioCacheMap, publishes it
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the MERGE_AND_DELETE flag
 * it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.briteBex.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            // Must come before the IOException clause, since FileNotFoundException is its
            // subclass.
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        // The outcome ends the action name, such as ...broadcast.FILE_NOT_FOUND, and the request's
        // merge flag, false when absent, is echoed back.
        Intent broadcast = new Intent("com.briteBex.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.briteBex.extra.FILENAME", fileName);
        broadcast.putExtra("com.briteBex.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.briteBex.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // reads a file written by AudioCacheSaver.write
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName)
            throws IOException, ClassNotFoundException {
        // Entries go straight into items, bypassing put, so loading never evicts even if the file
        // holds more entries than the capacity.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            cacheMap.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return cacheMap;
    }
}
