package com.briteBex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles com.briteBex.AudioCacheUpdater.action.SET_DOWNLOADED, the only action sent to it: marks
 * KEY stored at PATH in the cache file named by AUDIO_CACHE_FILENAME, saves that file and
 * broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // started with startForegroundService, so it goes foreground at once
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.briteBex.extra.AUDIO_CACHE_FILENAME");
        String result = "SAVED";
        try {
            // A map held for the file is updated too, so a later save of it keeps the change. Its
            // listeners are not told, as they belong to the main thread.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = AudioCacheLoader.read(this, fileName);
            }
            synchronized (cacheMap) {
                CacheItem item = cacheMap.item(intent.getStringExtra("com.briteBex.extra.KEY"));
                item.stored = true;
                item.fileName = new File(intent.getStringExtra("com.briteBex.extra.PATH")).getName();
                item.status = CacheItem.Status.DOWNLOADED;
            }
            AudioCacheSaver.write(this, fileName, cacheMap);
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.briteBex.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
