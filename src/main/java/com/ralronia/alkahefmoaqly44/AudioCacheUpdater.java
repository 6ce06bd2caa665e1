/*
 * Marks one key as downloaded in the cache map of a named file and writes that file, on the worker
 * thread with a foreground notification. A map registered with AudioCacheService is changed in
 * place. Otherwise the file is read into a fresh map of the configured size, or a new map is begun
 * when there is no file. The result goes out as a local broadcast of saved, cancelled or error.
 */
package com.ralronia.alkahefmoaqly44;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, in the foreground.
 * Every broadcast carries back the extras it was started with: key, path and autoplay.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "com.ralronia.alkahefmoaqly44.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralronia.alkahefmoaqly44.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ralronia.alkahefmoaqly44.extra.KEY";
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, fileName));
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // Null means no map is registered under that name; the map loaded here is used for
            // this request only and is not registered.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                try {
                    cache.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // No such file yet: the new map starts it
                }
            }
            // Both changes happen even when cancelled, so a registered map keeps them although the
            // file is not written.
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                cache.save(this, fileName);
                action = BROADCAST_SAVED;
            }
        } catch (IOException ignored) {
        }
        stopForeground(true);
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get the cache file name and key back.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
