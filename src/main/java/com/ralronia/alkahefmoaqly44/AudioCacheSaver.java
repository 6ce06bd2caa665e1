/*
 * Saves one registered cache map per request on the worker thread, showing a foreground
 * notification while it writes. The request names the file, and the map comes from
 * AudioCacheService.getCache. The outcome goes out as a local broadcast of saved, cancelled or
 * error, carrying the file name. onDestroy raises the cancel flag, which the worker checks before
 * writing.
 */
package com.ralronia.alkahefmoaqly44;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to the app's private file of that name, in
 * the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.ralronia.alkahefmoaqly44.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ralronia.alkahefmoaqly44.extra.FILENAME";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Distinct from the updater's id 2, so both notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context, String fileName) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(fileName)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        startForeground(NOTIFICATION_ID, buildNotification(this, fileName));
        // Stays ERROR when no map is registered under the name or when the write throws.
        String action = BROADCAST_ERROR;
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Checked once, before writing; a save already under way runs to its end.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (cache != null) {
            try {
                cache.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException ignored) {
            }
        }
        // True removes the notification along with the foreground state.
        stopForeground(true);
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
