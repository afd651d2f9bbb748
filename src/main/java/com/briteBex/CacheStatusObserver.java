package com.briteBex;

/**
 * Marks a class that watches the status of cached audio files.
 */
public interface CacheStatusObserver {
}
