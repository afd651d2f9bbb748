package com.briteBex;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap published under its FILENAME extra to the app's private file of that
 * name and broadcasts SAVED, ERROR, or CANCELLED when no map is published under the name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // started with startForegroundService, so it goes foreground at once
    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.briteBex.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "CANCELLED";
        if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.briteBex.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.briteBex.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // writes the map's entries to the app's private file of the given name
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        synchronized (cacheMap) {
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(fileName, MODE_PRIVATE))) {
                out.writeObject(cacheMap.items);
            }
        }
    }

    // a service started with startForegroundService calls this from onCreate
    static void showForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }
}
