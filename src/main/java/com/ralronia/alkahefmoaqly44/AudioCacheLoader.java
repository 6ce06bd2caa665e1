/*
 * Loads a saved cache map on a worker thread, one request at a time. The intent names the file,
 * and a fresh map sized by AudioCacheService.getCacheSize() reads it. Only a load that was not
 * cancelled is handed to AudioCacheService.registerCache under that name. Every outcome ends in
 * one local broadcast (loaded, file not found, cancelled or error) that echoes the file name and
 * the merge-and-delete flag of the request. Destroying the service sets the cancel flag that the
 * worker reads once the file has been read.
 */
package com.ralronia.alkahefmoaqly44;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file of a name into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.ralronia.alkahefmoaqly44.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.ralronia.alkahefmoaqly44.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ralronia.alkahefmoaqly44.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralronia.alkahefmoaqly44.extra.MERGE_AND_DELETE";

    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        String action;
        try {
            cache.load(this, fileName);
            // Checked only after the whole file is read; a cancelled load drops the map without
            // registering it.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(fileName, cache);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request carried no flag.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
