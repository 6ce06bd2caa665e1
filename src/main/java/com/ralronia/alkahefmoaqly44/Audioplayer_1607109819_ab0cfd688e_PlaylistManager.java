/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through app-local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in a private SharedPreferences file, so the static helpers can read the
 * latest status from any Context without a service instance. The static currentPlaylist is shared
 * with callers: a successful load or expand replaces it, and a save writes whatever it holds. A
 * cancel request is handled in onStartCommand on the main thread; it flags the active loader and
 * expander so the worker sees the cancellation when their work returns.
 */
package com.ralronia.alkahefmoaqly44;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607109819_ab0cfd688e_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD = "com.example.alkahefmoaqly44.Audioplayer_1607109819_ab0cfd688e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.alkahefmoaqly44.Audioplayer_1607109819_ab0cfd688e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.alkahefmoaqly44.Audioplayer_1607109819_ab0cfd688e.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.alkahefmoaqly44.Audioplayer_1607109819_ab0cfd688e.PlaylistManager.action.CANCEL";
    /**
     * Static fields initialize in textual order, so this has to be set before the broadcast names
     * and SP_FILE, which are built from it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    // Extras
    public static final String EXTRA_FILENAME = "com.example.alkahefmoaqly44.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; a load intent without this
     * extra gets one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.alkahefmoaqly44.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.alkahefmoaqly44.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.alkahefmoaqly44.PlaylistManager.extra.STATUS";
    /**
     * These four are resource IDs of string arrays, read with getStringArray when a playlist is
     * expanded.
     */
    public static final String EXTRA_FILES_RES_ID = "com.example.alkahefmoaqly44.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.alkahefmoaqly44.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.alkahefmoaqly44.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.alkahefmoaqly44.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Works together with EXTRA_FILENAME, which names the file the expanded playlist is saved to.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.alkahefmoaqly44.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS with the status loadPlaylist left behind, such as STALE, NOT_FOUND or
     * ERROR_LOADING, plus the file name.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the current status and, when they are known, the file name or the playlist id.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Shared Preferences
    private static final String SP_FILE = ACTION_PREFIX.substring(0,ACTION_PREFIX.length() - 1);
    /**
     * Key under which the status enum name is stored in the file named by SP_FILE, which is the
     * action prefix without its trailing dot.
     */
    private static final String SP_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and can be read or replaced through the static
     * accessors while no request is running.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy change its state from the main thread while
     * the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts at UNKNOWN for each new instance; readStatus reads the stored copy instead, which
     * survives between instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so after a cancel every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audioplayer_1607109819_ab0cfd688e_PlaylistManager() {
        super("Audioplayer_1607109819_ab0cfd688e_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check, so a playlist file of any age loads.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607109819_ab0cfd688e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, the loader ends FAILED, the playlist is too old, or
     * an IOException occurs. On success the status becomes FRESH. FAILED without an exception sets
     * ERROR_LOADING; when cancelled, the status stays LOADING here.
     */
    private Playlist loadPlaylist(String fileName, long expiration) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

        loader = new Playlist.PlaylistLoader();

        try {
            // The time is taken before loading so that the time spent reading the file does not
            // count toward the playlist's age.
            long now = System.currentTimeMillis();

            loader.load(this, fileName);

            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                long age = now - loader.timestamp;

                // With the one-day default of 86,400,000 ms, a playlist saved 25 hours ago has age
                // 90,000,000 and is dropped as STALE; a timestamp later than now gives a negative
                // age and is also dropped.
                if (expiration > 0 && (age < 0 || age > expiration)) {
                    // the playlist was too old, so drop it
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist before onHandleIntent broadcasts the
                // result.
                AudioService.onPlaylistLoaded(playlist);
            }

            // Only a FAILED loader falls through to the error status below.
            if (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                return playlist;
            }
        } catch (FileNotFoundException fileNotFoundEx) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }

        setStatus(errorStatus);

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same file that saveStatus writes, so it works whether or not the service is
        // running.
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS)) {
            String name = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.example.alkahefmoaqly44.Audioplayer_1607109819_ab0cfd688e.PlaylistManager.";
    }

    /**
     * Sets the playlist currently being worked upon
     * @param playlist A playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the SAVING status and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean isError = true;

        if (null != playlist && null != fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that a cancel or onDestroy can reach the loader doing the save.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, fileName);
                isError = false;

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }

        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError copies the status field into the intent, so the status has to be set
            // first for receivers to see ERROR_SAVING.
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus(SP_STATUS, newStatus);

    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_FILE, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the status field, so each caller sets the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so each broadcast method can rely on it; the
        // broadcasts stay inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a loader that is still
        // loading or saving is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            boolean isCancellable = (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) ||
                (loader.state == Playlist.PlaylistLoader.LoaderState.SAVING);
            if (isCancellable) {
                // Mark the loader as cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            // Only an expander that is ready or still expanding is cancelled when the service is
            // destroyed.
            boolean isCancellable = (expander.state == Playlist.PlaylistExpander.ExpanderState.READY) ||
                (expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING);
            if (isCancellable) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handle the Intents requesting a Playlist to be loaded, expanded or saved
     * @param intent The Intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so isLoadingOrExpanding reports true as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long expirationMilliSeconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name ends the request with ERROR_LOADING.
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, expirationMilliSeconds);

                // Stop if the caller cancelled the loading
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // The load has already finished by the time this is checked, so a cancel that
                    // arrived meanwhile discards its result; the expander field keeps whatever an
                    // earlier expand in this instance left, so its cancelled state also stops a
                    // load.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (null != playlist) {
                    // Broadcast the fact that the playlist was successfully loaded
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so that receivers calling getCurrentPlaylist
                    // get the new playlist.
                    currentPlaylist = playlist;
                    notificationIntent.putExtra(EXTRA_FILENAME, fileName);
                    notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notificationIntent);
                } else {
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra(EXTRA_STATUS, status.name());
                    notificationIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notificationIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus tracks taken from
                // string-array resources.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist currently in use
                Playlist previousPlaylist = currentPlaylist;
                String playlistId = null;
                if (null != previousPlaylist) {
                    playlistId = previousPlaylist.id;

                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name passes this check, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter = !"".equals(saveAfterFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel received before expansion starts ends the request here without
                    // touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(previousPlaylist.id,previousPlaylist.title);

                            // Each of the four IDs must name an existing string array; otherwise
                            // getStringArray throws Resources.NotFoundException, which is not
                            // caught here.
                            String[] fileNames = resources.getStringArray(filesResourceId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // The new playlist keeps the previous playlist's folder, owner and
                            // flags.
                            expander.folderPath = previousPlaylist.folderPath;
                            expander.ownerName = previousPlaylist.ownerName;
                            expander.ownerId = previousPlaylist.ownerId;
                            expander.flags = previousPlaylist.flags;

                            playlist = expander.expandTracks(fileNames, titles, descriptions,
                                    trackTypes).build();
                        }
                    }

                    // Stop if the caller cancelled the expansion
                    if (expander != null && expander.isCancelled()) {
                        // A cancel that arrives during expandTracks discards the built playlist
                        // and keeps currentPlaylist unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist that was current before expansion,
                        // not the expanded one.
                        AudioService.onPlaylistExpanded(previousPlaylist);

                        // Broadcast the fact that the playlist was successfully expanded
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notificationIntent);

                        // Save the expanded playlist if the caller asked for it
                        if (saveAfter) {
                            // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, saveAfterFileName);
                        }
                    } else {
                        // Expansion failed - broadcast an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current, whether it was set by an earlier load or expand or by
                // setCurrentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so the flags reach a load
                // or expand already running on the worker.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also triggers onDestroy, which flags the loader and
                // expander again.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
