/*
 * Drives the app under Robolectric in one JVM. The constructor clears static state and registers
 * one receiver for the broadcast actions it finds by reflection. start hands an intent to a single
 * kept instance per service class. run pumps the main looper, started services, AsyncTasks and
 * IntentService worker loopers until none has work left. The start test reads system properties to
 * download one URL into a named cache and to save, load and expand a playlist, printing every
 * broadcast it receives; actions lists the received actions in order for the tests.
 */
package com.ralronia.alkahefmoaqly44;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of the app, and the host's part that Android plays: it creates the services, delivers
 * each intent that the app starts to the service class it names, runs the main looper, the
 * services' worker threads and the AsyncTasks while work is under way, and keeps (and, run as
 * the start, prints) every broadcast that the app sends. The tests use it too.
 *
 * mvn -q test -Dtest=AppStart -Durl=URL -Dcache=NAME -Dplaylist=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, as the system keeps one instance of a started service.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * AsyncTasks queue here and run only when run() calls runAll.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private boolean print;
    /**
     * Each start command gets a new, increasing id.
     */
    private int startId;

    /**
     * Each start is a new process: the app's static state starts empty.
     */
    public AppStart() {
        // Clearing the singleton drops receivers registered by an earlier test, so each test sees
        // only its own broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1607109819_ab0cfd688e_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every static field of these two classes whose name contains BROADCAST_ is read as an
        // action, so a constant added there is heard without any change here.
        for (Class<?> owner : new Class<?>[] {AudioCacheService.class, Audioplayer_1607109819_ab0cfd688e_PlaylistManager.class}) {
            for (Field field : owner.getDeclaredFields()) {
                if (field.getName().contains("BROADCAST_")) {
                    filter.addAction(ReflectionHelpers.getStaticField(field));
                }
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
    }

    /**
     * Delivers the intent to the running instance of its service, created first if there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass);
        if (controller == null) {
            // create runs onCreate once; later intents reuse this instance.
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass, controller);
        }
        // Start flags are 0. For an IntentService the intent is only queued for its worker, which
        // run() drives later.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    AudioCacheService bind() {
        final Intent intent = new Intent(app, AudioCacheService.class);
        // Started with ACTION_START first, so the instance kept by start is the one whose binder
        // is returned.
        final AudioCacheService service = start(AudioCacheService.class, intent.setAction(AudioCacheService.ACTION_START));
        return ((LocalBinder<AudioCacheService>) service.onBind(intent)).getService();
    }

    /**
     * Runs until the app has nothing more under way.
     */
    void run() throws ClassNotFoundException {
        final Looper main = Looper.getMainLooper();
        do {
            // Idling the main looper delivers queued local broadcasts and other posted work.
            shadowOf(main).idle();
            // getNextStartedService removes each intent it returns, so none is delivered twice;
            // the class comes from the intent's component.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started);
            }
            tasks.runAll();
            for (ServiceController<?> controller : running.values()) {
                if (controller.get() instanceof IntentService) {
                    // mServiceLooper is the IntentService's own worker looper; idling it runs the
                    // queued onHandleIntent calls on this thread.
                    shadowOf(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).idle();
                }
            }
        } while (!shadowOf(main).isIdle() || tasks.hasQueuedTasks() || shadowOf(app).peekNextStartedService() != null);
    }

    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void start() throws Exception {
        print = true;
        final String url = System.getProperty("url");
        final String cache = System.getProperty("cache");
        final String playlist = System.getProperty("playlist");
        if (url != null && cache != null) {
            final AudioCacheService service = bind();
            // Calling run() after each step lets the cache file load and the download finish
            // before the next step begins.
            service.setCurrentFile(cache, false);
            run();
            service.downloadFile(url);
            run();
            // Prints the URL's file path and the answer of isItemCached.
            System.out.println(url + " cached at " + service.getFilePath(url) + ": " + service.isItemCached(url));
        }
        if (playlist != null) {
            final Class<Audioplayer_1607109819_ab0cfd688e_PlaylistManager> manager = Audioplayer_1607109819_ab0cfd688e_PlaylistManager.class;
            // The current playlist is set from the shipped arrays before the save request, which
            // is started first, followed by the load and expand requests.
            Audioplayer_1607109819_ab0cfd688e_PlaylistManager.setCurrentPlaylist(expander(playlist).build());
            start(manager, new Intent(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.ACTION_SAVE, null, app, manager)
                    .putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_FILENAME, playlist));
            start(manager, Audioplayer_1607109819_ab0cfd688e_PlaylistManager.createLoadIntent(app, playlist));
            start(manager, expandIntent(playlist));
            run();
        }
    }

    /**
     * The app's playlist, from the shipped arrays.
     */
    Playlist.PlaylistExpander expander(String id) {
        // The id doubles as the title; the tracks come from the same four string arrays that
        // expandIntent names by resource id.
        return new Playlist.PlaylistExpander(id, id).expandTracks(app.getResources().getStringArray(R.array.playlist_files),
                app.getResources().getStringArray(R.array.playlist_titles),
                app.getResources().getStringArray(R.array.playlist_descriptions),
                app.getResources().getStringArray(R.array.playlist_track_types));
    }

    /**
     * Passes resource ids rather than the arrays, with the file name to save to in EXTRA_FILENAME.
     */
    Intent expandIntent(String saveAfter) {
        return new Intent(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.ACTION_EXPAND, null, app, Audioplayer_1607109819_ab0cfd688e_PlaylistManager.class)
                .putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_FILENAME, saveAfter)
                .putExtra(Audioplayer_1607109819_ab0cfd688e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }
}
