package com.briteBex;

import java.io.Serializable;

/**
 * One audio file tracked by an AudioCacheMap.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    // download progress in percent
    public int progress;
    // true once the file is downloaded into the cache folder
    public boolean stored;
    // name of the file in the cache folder, empty until one is given
    public String fileName = "";

    // an item that tracks nothing yet
    public static CacheItem empty() {
        return new CacheItem();
    }
}
