/*
 * Holds one cache entry's mutable state; AudioCacheMap creates, updates and serializes these under
 * its lock.
 */
package com.ralronia.alkahefmoaqly44;

/**
 * One cached file: the URL it comes from (its key), its file name and extension, and how far its
 * download has got.
 */
public class CacheItem {
    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String name;
    public String extension;
    /**
     * A new item starts READY, with progress 0 and not downloaded.
     */
    public ItemStatus status = ItemStatus.READY;
    public int progress;
    public boolean downloaded;

    CacheItem(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * The item given for a key that the map does not hold.
     */
    static CacheItem empty() {
        // A new instance on each call, so changing it affects nothing else.
        return new CacheItem("", "");
    }
}
