/*
 * Declares what a cache exposes: the folder path for its files and a listener for per-key status
 * changes.
 */
package com.ralronia.alkahefmoaqly44;

/**
 * What a cache offers its clients: the folder it downloads to, and word of each status change.
 */
public interface CacheControl {
    String getCacheDirectory();

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
