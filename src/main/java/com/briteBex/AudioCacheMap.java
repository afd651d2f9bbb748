package com.briteBex;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Audio file keys (their URIs) mapped to the CacheItems that track them, oldest first. Past the
 * capacity the oldest entry is dropped and its stored file deleted. The background services read
 * and write the entries while holding the map's lock.
 */
public class AudioCacheMap {
    // shared map that tracks nothing
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    // set by AudioCacheService.onCreate
    static Context context;

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    // the entries, as the cache files hold them
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // adds or replaces an entry; past the capacity the oldest one is dropped and its file deleted
    private void put(String key, CacheItem item) {
        if (this.items.put(key, item) == null && this.items.size() > this.capacity) {
            String oldest = this.items.keySet().iterator().next();
            String path = this.getFilePath(oldest);
            if (this.items.remove(oldest).stored) {
                new FileDeleteTask(success -> {
                    if (this.deleteListener != null) {
                        this.deleteListener.onDeleteResult(oldest, path, success);
                    }
                }).execute(path);
            }
        }
    }

    // gets the item of a key, tracking the key first if needed
    synchronized CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.put(key, item);
        }
        return item;
    }

    // adds the other map's entries, replacing those of the same keys
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean isTracked(String key) {
        return this.items.containsKey(key);
    }

    // the key's item, or CacheItem.empty() when it is not tracked
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isStored(String key) {
        return this.getItem(key).stored;
    }

    public void setStored(String key, boolean stored) {
        this.item(key).stored = stored;
    }

    public CacheItem.Status getStatus(String key) {
        return this.getItem(key).status;
    }

    // every status set is told to the status listener
    public void setStatus(String key, CacheItem.Status status) {
        this.item(key).status = status;
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int percentDone) {
        this.item(key).progress = percentDone;
    }

    public void setProgressAndStatus(String key, int percentDone, CacheItem.Status status) {
        this.setProgress(key, percentDone);
        this.setStatus(key, status);
    }

    // a new file name, so a download never lands on an older or partial file
    public String createFileName(String key) {
        return UUID.randomUUID().toString();
    }

    public void setFileName(String key, String fileName) {
        this.item(key).fileName = fileName;
    }

    // the app's folder for cached audio
    public String getDirectory() {
        return new File(context.getFilesDir(), "audio").getPath();
    }

    // the key's file in the cache folder, or empty when it has no file name
    public String getFilePath(String key) {
        String fileName = this.getItem(key).fileName;
        return fileName.length() > 0 ? new File(this.getDirectory(), fileName).getPath() : "";
    }

    // downloads are written straight to the file's path
    public String getTempPath(String key) {
        return this.getFilePath(key);
    }
}
