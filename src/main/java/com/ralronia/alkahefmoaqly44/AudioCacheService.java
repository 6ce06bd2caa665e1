/*
 * Keeps an in-memory map of cached audio items for the current cache file and coordinates the
 * separate services that download files and that save, load and update cache files, talking to
 * them only through local broadcasts. Work comes in through onStartCommand actions or through
 * calls on the bound service. Replies come back to four inner receivers registered in onCreate.
 * These update item status, the pending-download set, the download count and the foreground
 * notification, then rebroadcast the outcome under the public BROADCAST_* actions. The static
 * cacheMaps lets maps be looked up by file name across services. Every status change is
 * timestamped, and the map is saved when the last active download ends or the service is
 * destroyed.
 */
package com.ralronia.alkahefmoaqly44;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheControl so bound clients can query items and start or delete downloads directly,
 * alongside the intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * The BROADCAST_* actions are what the service sends to its own listeners through
     * LocalBroadcastManager. Every one of them adds CATEGORY_DEFAULT, so a receiver's filter must
     * list that category to match.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_DOWNLOADING = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.DOWNLOADING";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_DOWNLOADED = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.DOWNLOADED";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.ALREADY_IN_CACHE";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_DELETED = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.DELETED";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_LOADED = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.LOADED";
    /**
     * Sent both when a save and when a load of a cache file is cancelled. The extra carries the
     * file name.
     */
    private static final String BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.CANCELLED";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_SAVED = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.SAVED";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_STATUS_CHANGE = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.STATUS_CHANGE";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.AudioCache.broadcast.ERROR";
    /**
     * An item's key is the URI it is downloaded from. The same string is the map key, the
     * downloader's source and the EXTRA_FROM_URI value in every item broadcast.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_FROM_URI = "com.ralronia.alkahefmoaqly44.extra.FROM_URI";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_TO_PATH = "com.ralronia.alkahefmoaqly44.extra.TO_PATH";
    /**
     * Read from downloader error replies and copied into BROADCAST_ERROR when it is not empty.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.ralronia.alkahefmoaqly44.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.ralronia.alkahefmoaqly44.extra.FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.ralronia.alkahefmoaqly44.extra.AUTOPLAY";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_STATUS = "com.ralronia.alkahefmoaqly44.extra.STATUS";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_FILE = "com.ralronia.alkahefmoaqly44.extra.FILE";
    /**
     * The ACTION_* values are matched by onStartCommand, and the extras below are the keys it and
     * the helper services read.
     */
    private static final String ACTION_SAVE_CACHE = "com.ralronia.alkahefmoaqly44.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.ralronia.alkahefmoaqly44.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.ralronia.alkahefmoaqly44.AudioCache.action.SET_ITEM";
    /**
     * Starting the service with this action does nothing beyond creating the service and returning
     * START_NOT_STICKY.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String ACTION_START = "com.ralronia.alkahefmoaqly44.AudioCache.action.START";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.ralronia.alkahefmoaqly44.extra.ONLY_IF_CHANGED";
    /**
     * Used both for the channel created in onCreate on Android O and later, and for the
     * notification builder, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ralronia.alkahefmoaqly44.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_KEY = "com.ralronia.alkahefmoaqly44.extra.KEY";
    private static final String EXTRA_PATH = "com.ralronia.alkahefmoaqly44.extra.PATH";
    private static final String EXTRA_TIMESTAMP = "com.ralronia.alkahefmoaqly44.extra.TIMESTAMP";
    private static final String ACTION_DOWNLOAD = "com.ralronia.alkahefmoaqly44.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralronia.alkahefmoaqly44.extra.MERGE_AND_DELETE";
    private static final String ACTION_DELETE = "com.ralronia.alkahefmoaqly44.AudioCache.action.DELETE";
    private static final String EXTRA_OVERWRITE = "com.ralronia.alkahefmoaqly44.extra.OVERWRITE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralronia.alkahefmoaqly44.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralronia.alkahefmoaqly44.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralronia.alkahefmoaqly44.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralronia.alkahefmoaqly44.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ralronia.alkahefmoaqly44.extra.TOTAL_BYTES";

    /**
     * Sent to AudioCacheUpdater when a finished download belongs to a cache file other than the
     * current one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.ralronia.alkahefmoaqly44.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Replies from FileDownloader, all matched by FileDownloaderReceiver through the filter built
     * in onCreate.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.FileDownloader.broadcast.ERROR";

    /**
     * Replies from AudioCacheSaver, checked against pendingSaveName.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.ralronia.alkahefmoaqly44.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.AudioCacheSaver.broadcast.ERROR";

    /**
     * Replies from AudioCacheLoader, checked against currentFileName or pendingLoadName.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.ralronia.alkahefmoaqly44.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.ralronia.alkahefmoaqly44.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.AudioCacheLoader.broadcast.ERROR";

    /**
     * Replies from AudioCacheUpdater, which carry the item key in EXTRA_KEY rather than
     * EXTRA_FROM_URI.
     */
    private static final String UPDATER_BROADCAST_SAVED = "com.ralronia.alkahefmoaqly44.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.ralronia.alkahefmoaqly44.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.ralronia.alkahefmoaqly44.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Passed as the size argument to every AudioCacheMap this class creates, through getCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Only assigned in onCreate, so every broadcast helper and receiver registration depends on
     * onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Empty until setCurrentFile runs. Receivers compare reply file names with it, and
     * startDownload puts it into each download request.
     */
    String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the name of the save in flight. startSaving refuses to start that same name again, and
     * any saver reply for it clears the field.
     */
    private String pendingSaveName;
    /**
     * Holds a load to start once the save in flight ends. Each saver reply starts it and clears
     * it, and startLoading clears it when that name is loaded directly.
     */
    private String queuedLoadName = "";
    /**
     * Holds keys whose download was started here or reported as DOWNLOADING. The set is set back
     * to null whenever its last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set from saveStartTime when a save reply arrives. It is compared with lastChangeTime to
     * decide whether the map has unsaved changes.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped by every status change of the attached map and after a merge or load, which marks
     * the map as unsaved.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the name of the load in flight, so a second request for the same name is ignored until
     * a loader reply clears it.
     */
    private String pendingLoadName;
    /**
     * Counts downloads that asked for the foreground notification. It rises once per
     * showForeground call, falls once per finished download counted here, and is clamped at zero.
     */
    private int activeDownloads;
    /**
     * An optional extra receiver of status changes, called after the broadcast when it is not
     * null.
     */
    private CacheControl.CacheStatusListener listener;

    /**
     * The deleted flag from the map decides the outcome: true is reported as a deletion, false
     * as an error naming the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback()
    {
        @Override
        public void onDeleted(String key, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction time with the callback declared above. The callback must be declared
     * first, or a null callback would be passed in. The status listener is attached later in
     * onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheSize(), this.deleteCallback);

    /**
     * Attached to whichever map is current. Every status change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the status enum name and the key, then forwards to listener.
     */
    private CacheControl.CacheStatusListener statusListener = new CacheControl.CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // Cache maps shared with the saver and loader services, keyed by file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Static so that the field initializer above and other classes in the package get the same
     * size as the maps built here.
     */
    static int getCacheSize()
    {
        return AudioCacheService.DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call counts one more active download. All downloads share one notification id, so
     * repeated startForeground calls replace the notification rather than adding one.
     */
    private void showForeground(Notification notification)
    {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and the shared map is created lazily on first use. A null
     * cache removes the name instead. For example, registerCache("a", null) drops "a" while
     * leaving other names in place.
     */
    public static void registerCache(String sourceName, AudioCacheMap cache)
    {
        if (sourceName != null && sourceName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                AudioCacheService.cacheMaps.put(sourceName, cache);
            } else {
                AudioCacheService.cacheMaps.remove(sourceName);
            }
        }
    }

    /**
     * Records a "notfound_" flag for the name in this service's private preferences. For a name of
     * "x.cache", the key written is "notfound_x.cache", set to true. apply() writes
     * asynchronously, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String sourceName)
    {
        if (sourceName != null && sourceName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(sourceName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight. The
     * map is registered before the saver starts so the saver can fetch it by name. saveStartTime
     * is taken here because it becomes lastSaveTime when the SAVED reply arrives.
     */
    private void startSaving(final String sourceName, final AudioCacheMap cache) {
        if (sourceName != null && sourceName.length() > 0 && cache != null && !sourceName.equals(this.pendingSaveName)) {
            Intent saverService = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(sourceName, cache);
            saverService.putExtra(EXTRA_FILENAME, sourceName);
            this.pendingSaveName = sourceName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverService);
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or when no map has been registered
     * yet.
     */
    public static AudioCacheMap getCache(String sourceName) {
        AudioCacheMap cache = null;
        if (sourceName != null && sourceName.length() > 0 && AudioCacheService.cacheMaps != null) {
            cache = AudioCacheService.cacheMaps.get(sourceName);
        }
        return cache;
    }

    /**
     * Saves under currentFileName. While that is still empty, startSaving ignores the request, so
     * nothing is written before a file is chosen.
     */
    private void saveIfChanged()
    {
        if (this.hasUnsavedChanges()) {
            this.startSaving(this.currentFileName, this.cache);
        }
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * For example, a change at 1000 ms and a save started at 1500 ms give lastSaveTime 1500, so
     * 1000 > 1500 is false. A change at 1700 ms during that save gives 1700 > 1500, which is still
     * unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        // Equal times count as saved. lastSaveTime is set when the SAVED reply arrives, to the time
        // the save started, so a change made while it ran stays unsaved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused. startDownload and the progress handler only change its text and
     * progress before each build(), so the title, icon, ongoing flag and single alert carry over.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {

        if (this.notificationBuilder == null) {
            final Context context = this.getApplicationContext();
            this.notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet keeps one copy of each key, so a key added by startDownload and again by the
     * DOWNLOADING reply is stored once. A single remove then clears it.
     */
    private void addPendingDownload(final String key)
    {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName when an
     * explicit name comes from ACTION_SAVE_CACHE.
     */
    void saveCache(String sourceName)
    {
        this.startSaving(sourceName, this.cache);
    }

    /**
     * These setters are no-ops once onDestroy has set the map to null.
     */
    @SuppressWarnings("WeakerAccess")
    public final void setItemProgress(String key, int progress)
    {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public final void setItemProgressStatus(String key, int progress, CacheItem.ItemStatus status)
    {
        if (this.cache != null) {
            this.cache.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status)
    {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    /**
     * Also used by the updater receiver for downloads finished on behalf of another cache file.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * With no registered map for the name, a fresh empty one is registered and a load is started.
     * The loader's LOADED reply then calls back here with merge set and finds the registered map.
     * With merge set, the entries of the current map are merged into the registered one before it
     * becomes current.
     */
    final void setCurrentFile(String sourceName, boolean merge)
    {
        // The registered map for this name decides the branch, not the current map.
        final AudioCacheMap cache = AudioCacheService.getCache(sourceName);
        if (cache == null) {
            this.cache = new AudioCacheMap(getCacheSize(), this.deleteCallback);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.registerCache(sourceName, this.cache);
            this.startLoading(sourceName);
        }
        else {
            // The callbacks are moved onto the map so its status changes and deletions are
            // reported by this service.
            cache.deleteCallback = this.deleteCallback;
            cache.statusListener = this.statusListener;
            // Merging is skipped when there is no current map or the two are the same object,
            // which avoids merging a map into itself.
            if (merge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // Set in both branches, so the receivers treat replies for this name as current even while
        // its load is still in flight.
        this.currentFileName = sourceName;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was just started. Returns false with no map, an empty key, or no connection. The
     * pending check comes first so repeated requests start nothing new.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {

        if (this.isPending(key)) {
            return true;
        }

        if (this.cache == null || key == null || key.length() <= 0) {
            return false;
        }

        // This check runs before the connectivity check, so a cached file still succeeds offline.
        // If the recorded file is missing, the code falls through and downloads it again.
        if (!overwrite && this.cache.isCached(key)) {
            final String path = this.cache.getPath(key);
            final File file = new File(path);
            if (file.exists()) {
                this.cache.setStatus(key, CacheItem.ItemStatus.READY);
                this.broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Setting QUEUED goes through the status listener, so it already stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        this.cache.setStatus(key, CacheItem.ItemStatus.QUEUED);

        // Creates the target directory if needed. The result of mkdirs is not checked.
        final File directory = new File(this.cache.getDirectory());
        directory.mkdirs();
        final String ext = this.cache.getExtension(key);
        this.cache.setExtension(key, ext);
        final String path = this.cache.getPath(key);

        final Intent downloaderService = new Intent(this, FileDownloader.class);

        downloaderService.putExtra(EXTRA_FROM_URI, key);
        downloaderService.putExtra(EXTRA_TO_PATH, path);
        downloaderService.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloaderService.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader's replies carry this name back, which lets the receiver tell downloads
        // for the current file apart from those for another file.
        downloaderService.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
        downloaderService.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderService.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        downloaderService.putExtra(EXTRA_OVERWRITE, false);
        final ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        downloaderService.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);
        // The notification starts with empty text. The progress handler later fills in the file
        // name and the byte counts.
        final Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground is entered and the count raised before the downloader starts. The key is
        // added to the pending set last.
        this.showForeground(notification);
        this.startService(downloaderService);
        this.addPendingDownload(key);
        return true;
    }

    /**
     * Returns an empty string when there is no map, for example after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        String ret = "";
        if (this.cache != null) {
            ret = this.cache.getDirectory();
        }
        return ret;
    }

    /**
     * Ignores an empty name and a name already loading. A matching queuedLoadName is cleared so a
     * later saver reply does not start the same load a second time.
     */
    final void startLoading(String sourceName)
    {
        if (sourceName != null && sourceName.length() > 0 && !sourceName.equals(this.pendingLoadName)) {
            final Intent loaderService = new Intent(this, AudioCacheLoader.class);
            loaderService.putExtra(EXTRA_FILENAME, sourceName);
            this.pendingLoadName = sourceName;
            this.startService(loaderService);

            if (sourceName.equals(this.queuedLoadName)) {
                this.queuedLoadName = "";
            }
        }
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the map's downloaded flag for the key. It is a no-op when there is no map.
     */
    public final void setItemFlag(String key, boolean flag)
    {
        if (this.cache != null) {
            this.cache.setDownloaded(key, flag);
        }
    }

    /**
     * Reports an error with an empty EXTRA_FILE and no message. It is used for saver and loader
     * failures and for downloader errors that carry no text.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, key);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * True only for a non-null key in a non-null pending set.
     */
    final boolean isPending(String key)
    {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(final String key)
    {
        return this.startDownload(key, false, false, null);
    }

    /**
     * Requires a map, a non-empty key, a connection and a cached item, or else returns false.
     * Otherwise it returns true before any asynchronous deletion finishes. The outcome arrives
     * later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if (this.cache == null || key == null || key.length() <= 0 || !ConnectivityChecker.isConnected() || !this.cache.isCached(key)) {
            return false;
        }

        final String path = this.cache.getPath(key);
        // The current map is captured here because this.cache may have been replaced by the time
        // the task reports back.
        final AudioCacheMap cache = this.cache;
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                // The callback runs later and updates the map checked above, even if another map
                // is current by then or the service is gone.
                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success)
                    {
                        if (success) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.ItemStatus.READY);
                            broadcastDeleted(key, path);
                        }
                        else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                this.cache.setDownloaded(key, false);
                this.cache.setStatus(key, CacheItem.ItemStatus.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String key)
    {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key)
    {
        if (this.cache != null) {
            return this.cache.hasItem(key);
        }
        return false;
    }

    public final boolean isItemCached(String key)
    {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key)
    {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    public final String getItemName(String key)
    {
        if (this.cache != null) {
            return this.cache.getName(key);
        }
        return "";
    }

    /**
     * Sent after a load of the current file, and after a merge-and-delete load of another file.
     */
    final void broadcastLoaded(final String sourceName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, sourceName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners cannot tell from the action which
     * operation was cancelled.
     */
    final void broadcastCancelled(final String sourceName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, sourceName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast manager is fetched first because the receivers below are registered through
     * it. The channel must exist on Android O and later before the notification built with its id
     * is shown.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map built at construction is normally still present. It is replaced only when it is
        // null or the shared EMPTY map, and the status listener is attached either way.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.getCacheSize(), this.deleteCallback);
        }
        this.cache.statusListener = this.statusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so registrations are never doubled.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Starts with no save in flight. Otherwise the null initial value would simply never
            // match a name.
            this.pendingSaveName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(LOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            // Starts with no load in flight, for the same reason.
            this.pendingLoadName = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save. pendingSaveName is cleared first, so
     * startSaving cannot skip the name as already saving. The callbacks are detached last so a map
     * still held in cacheMaps stops calling into this service.
     */
    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY tells the system not to recreate the service after it is killed. Each
     * action below does its own work and returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {

        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // With no name in the intent, the current file is used. If that is empty too,
            // saveCache and startLoading ignore the empty name.
            String sourceName = intent.getStringExtra(EXTRA_FILENAME);
            if ((sourceName == null || sourceName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                sourceName = this.currentFileName;
            }

            // ONLY_IF_CHANGED defaults to false, so without the extra the save always starts. With
            // it, the save starts only when hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(sourceName);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String sourceName = intent.getStringExtra(EXTRA_FILENAME);
            if ((sourceName == null || sourceName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                sourceName = this.currentFileName;
            }
            this.startLoading(sourceName);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // The intent extras map one to one onto startDownload's parameters, with false and
            // null as defaults.
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            this.startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            // Same path as a bound call to deleteCachedFile. The boolean result is dropped here.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            this.deleteCachedFile(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A reply counts as current when the cache file name it carries equals currentFileName. Each
     * handler acts when the reply is current or when the current map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String sourceName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = sourceName != null && sourceName.equals(currentFileName);

            // The key is added to the pending set again so the later DOWNLOADED, CANCELLED or
            // ERROR reply counts it as this service's. The download count is not raised here.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // A finished download updates the current map when it applies, and it goes to the
            // updater when it belongs to another cache file. A reply can take both paths.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This is computed before the key is removed, because removing it makes
                        // isPending false.
                        final boolean hasDownloaded = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only counted downloads lower the count. For example, with two active
                        // downloads the count goes 2 to 1, then to 0, and at 0 the map is saved if
                        // changed and the notification is removed.
                        if (hasDownloaded) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the reply is not current, even if the current map also held
                    // the key above.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only with a non-empty cache file name, key and
                        // path.
                        if (sourceName != null && sourceName.length() > 0 && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras, including the autoplay ones, are
                            // copied first. The file name, key and path are then set under the
                            // keys the updater receiver reads back.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, sourceName);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Progress only updates the shared notification. Item status and the pending set are
            // left unchanged.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Takes the text after the last '/', or after the last '\\' if there is no
                    // '/'. For example, "/data/audio/track.mp3" gives "track.mp3", and a path with
                    // neither separator is used whole.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int i = fileName.lastIndexOf('/');
                        if (i < 0) {
                            i = fileName.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            fileName = fileName.substring(i + 1);
                        }
                    }
                    // The byte counts are narrowed to int for setProgress.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Notifying with the foreground id replaces the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED, which reaches listeners only through STATUS_CHANGE, and
            // then does the same pending and count bookkeeping as a finished download.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    final boolean hasCancelled = isCurrent || AudioCacheService.this.isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasCancelled) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the item ERROR and reports the downloader's message when it has one, or else a
            // bare error. The pending and count bookkeeping is the same as for a finished
            // download.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    }
                    else {
                        broadcastError();
                    }
                    final boolean hasErrored = isCurrent || AudioCacheService.this.isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasErrored) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies for the save named in pendingSaveName are handled. Every handled reply clears
     * it and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String sourceName = intent.getStringExtra(EXTRA_FILENAME);
                if (sourceName != null && sourceName.equals(AudioCacheService.this.pendingSaveName)) {
                    // The save time is the time the save started.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, sourceName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.pendingSaveName = "";

                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime as it was, so the changes stay unsaved for the
            // next save point.
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String sourceName = intent.getStringExtra(EXTRA_FILENAME);
                if (sourceName != null && sourceName.equals(AudioCacheService.this.pendingSaveName)) {
                    AudioCacheService.this.broadcastCancelled(sourceName);
                    AudioCacheService.this.pendingSaveName = "";

                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            }

            // A failed save also leaves lastSaveTime unchanged, and listeners get a bare
            // BROADCAST_ERROR.
            if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String sourceName = intent.getStringExtra(EXTRA_FILENAME);
                if (sourceName != null && sourceName.equals(AudioCacheService.this.pendingSaveName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveName = "";

                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies both for the current file and for merge-and-delete loads of other
     * files.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // A LOADED reply with an empty name is ignored.
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String sourceName = intent.getStringExtra(EXTRA_FILENAME);
                if (sourceName != null && sourceName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // A merge-and-delete load of another file merges the current map into the
                    // loaded one, makes it current, and registers it under the current name. It
                    // then deletes the old file from the app's files directory, flags it as not
                    // found, and drops its registry entry. The deletion result is ignored.
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (!sourceName.equals(AudioCacheService.this.currentFileName)) {
                            final AudioCacheMap oldCache = getCache(sourceName);
                            if (oldCache != null) {
                                oldCache.deleteCallback = AudioCacheService.this.deleteCallback;
                                oldCache.statusListener = AudioCacheService.this.statusListener;
                                if (oldCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    oldCache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = oldCache;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                final File file = AudioCacheService.this.getFileStreamPath(sourceName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, sourceName);

                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(sourceName);
                                }

                                // Stamping the change time marks the merged map as unsaved, so the
                                // next save point writes it under the current name.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(sourceName);
                            }
                        }
                    } else if (sourceName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.setCurrentFile(sourceName, true);
                        if (sourceName.equals(AudioCacheService.this.queuedLoadName)) {
                            AudioCacheService.this.queuedLoadName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(sourceName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }

            // Only a cancellation of the load in flight is reported and cleared.
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String sourceName = intent.getStringExtra(EXTRA_FILENAME);
                if (sourceName != null && sourceName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastCancelled(sourceName);
                    AudioCacheService.this.pendingLoadName = "";
                }
            }

            // A missing file in a merge-and-delete load is only flagged in preferences. For the
            // load in flight, it is reported as an error and the pending name is cleared.
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String sourceName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, sourceName);
                } else if (sourceName != null && sourceName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadName = "";
                }
            }

            // Errors in merge-and-delete loads are dropped. Only an error for the load in flight
            // is reported.
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String sourceName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && sourceName != null && sourceName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were recorded in another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The autoplay intent is sent here from the extras the updater passes back. DOWNLOADED
            // is broadcast either way, but the pending set and count change only when the key was
            // pending here.
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    final boolean hasDownloaded = AudioCacheService.this.isPending(key);
                    if (hasDownloaded) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancellation sends no broadcast of its own. It only does the pending and count
            // bookkeeping for a key pending here.
            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // An updater error is also not broadcast. Like a cancellation, it only ends the
            // pending download and may trigger the final save and stopForeground.
            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
