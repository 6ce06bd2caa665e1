/*
 * Exercises AudioCacheService under Robolectric through an AppStart host that hands back the bound
 * service, runs queued work on host.run() and keeps every broadcast intent in its broadcasts list.
 * Tests call the service's methods or send it start intents, whose action and extra names come
 * from static fields read by reflection, and then check broadcast actions, files on disk and item
 * states. Downloads go to a loopback HttpServer that serve() starts on first use and
 * stopStopServer() stops after each test. The server answers with the request path as the body, so
 * a cached file's bytes show which URL filled it.
 */
package com.ralronia.alkahefmoaqly44;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own host and
     * service.
     */
    private final AppStart host = new AppStart();
    private final AudioCacheService service = host.bind();
    /**
     * Null until serve() is first called, which is why stopServer() checks it before stopping.
     */
    private HttpServer server;

    /**
     * Serves each path's own name as its bytes: HTML for .html, audio for the rest.
     */
    private String serve(String path) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; the URL below reads it back from
            // getAddress().
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                final byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
                // Only paths ending in .html are sent as text/html, and every other path is
                // labelled audio/mpeg, so /b.ogg is also served as audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The declared length is the exact body size, so /a.mp3 gives a fixed 6-byte
                // response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Reads a static String field of AudioCacheService by reflection, for the action and extra
     * names the tests use through field(...).
     */
    private static String field(String name) {
        return ReflectionHelpers.getStaticField(AudioCacheService.class, name);
    }

    /**
     * The most recent broadcast the host recorded; with none recorded, get(-1) fails the test.
     */
    private Intent last() {
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    /**
     * The first broadcast with this action, which relies on host.actions() being in the same order
     * as host.broadcasts; a missing action gives index -1 and fails.
     */
    private Intent find(String action) {
        return host.broadcasts.get(host.actions().indexOf(action));
    }

    /**
     * Marks the key cached and creates an empty file at its cache path, so the delete and eviction
     * tests have a real file to remove.
     */
    private File cachedFile(String key) throws Exception {
        service.setItemFlag(key, true);
        final File file = new File(service.getFilePath(key));
        // The cache directory may not exist yet, and createNewFile would fail without its parent.
        file.getParentFile().mkdirs();
        // A false result means a file already stood at that path, which fails the test.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startAndBind() {
        // Right after binding, the audio_cache channel exists, onBind gives back this same
        // service, an unknown key is absent and the cache directory path is non-empty.
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());
        assertFalse(service.hasItem("http://host/a.mp3"));
        assertTrue(service.getCacheDirectory().length() > 0);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        // A cache file is selected, and the host run, before any download is queued.
        service.setCurrentFile("downloads", false);
        host.run();
        final String a = serve("/a.mp3");
        final String b = serve("/b.ogg");
        final String page = serve("/page.html");
        final Intent autoplay = new Intent("autoplay");
        assertTrue(service.downloadFile(a));
        // b's start carries a PendingIntent for an "autoplay" broadcast, which the check below
        // finds as the first intent the application sent.
        assertTrue(service.startDownload(b, false, true, PendingIntent.getBroadcast(host.app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        // The HTML page is accepted here, yet after the run it has no file and its item is in
        // ERROR.
        assertTrue(service.downloadFile(page));
        host.run();

        // File bytes equal to the path show that each file was filled from its own URL.
        assertArrayEquals("/a.mp3".getBytes("UTF-8"), Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
        assertArrayEquals("/b.ogg".getBytes("UTF-8"), Files.readAllBytes(new File(service.getFilePath(b)).toPath()));
        assertTrue(service.isItemCached(a) && service.isItemCached(b) && !service.isItemCached(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(page).status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Exactly two DOWNLOADED broadcasts, for a and b; the page adds none.
        assertEquals(2, Collections.frequency(host.actions(), AudioCacheService.BROADCAST_DOWNLOADED));
        assertEquals(AudioCacheService.BROADCAST_SAVED, last().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached file is not fetched again, and opens no foreground download.
        assertTrue(service.downloadFile(a));
        host.run();
        // ALREADY_IN_CACHE is the last broadcast, so the repeat request sent nothing after it.
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, last().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        final String key = "http://host/a.mp3";
        // A key with no cached file can't be deleted and returns false.
        assertFalse(service.deleteCachedFile(key));
        final File file = cachedFile(key);
        assertTrue(service.deleteCachedFile(key));
        host.run();
        assertFalse(file.exists() || service.isItemCached(key));
        assertEquals(AudioCacheService.BROADCAST_DELETED, last().getAction());
        assertEquals(key, last().getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A delete that ends after the service is destroyed is still reported.
        cachedFile(key);
        assertTrue(service.deleteCachedFile(key));
        service.onDestroy();
        host.run();
        assertFalse(file.exists());
        assertEquals(AudioCacheService.BROADCAST_DELETED, last().getAction());
    }

    @Test
    public void readsAndSetsItems() throws Exception {
        final String key = "http://host/music/song.ogg?x=1";
        service.setItemProgressStatus(key, 40, CacheItem.ItemStatus.DOWNLOADING);
        host.run();
        assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, last().getAction());
        assertEquals("DOWNLOADING", last().getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(key, last().getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(40, service.getItem(key).progress);
        assertEquals("song", service.getItemName(key));
        assertEquals(service.getCacheDirectory() + File.separator + "song.ogg", service.getFilePath(key));
        assertEquals("", service.getItem("http://host/other.mp3").key);
    }

    @Test
    public void savesThenLoadsACacheFile() throws Exception {
        final String key = "http://host/a.mp3";
        service.setCurrentFile("saved", false);
        host.run();
        assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());

        service.setItemFlag(key, true);
        // The save is started through an intent whose action name is read by reflection, with
        // EXTRA_FILENAME naming the target file.
        host.start(AudioCacheService.class, new Intent(field("ACTION_SAVE_CACHE")).putExtra(AudioCacheService.EXTRA_FILENAME, "saved"));
        // A change made while the save runs is still unsaved when it ends.
        SystemClock.sleep(1);
        service.setItemStatus(key, CacheItem.ItemStatus.READY);
        host.run();
        assertEquals(AudioCacheService.BROADCAST_SAVED, last().getAction());
        // This save is asked to run only if something changed, and the SAVED count of 2 shows the
        // READY change made during the first save still counted as unsaved.
        host.start(AudioCacheService.class, new Intent(field("ACTION_SAVE_CACHE")).putExtra(field("EXTRA_ONLY_IF_CHANGED"), true));
        host.run();
        assertEquals(2, Collections.frequency(host.actions(), AudioCacheService.BROADCAST_SAVED));

        service.setCurrentFile("other", false);
        // Switching away, registering "saved" with a null second argument and switching back leads
        // to a LOADED broadcast and brings the key back from the file.
        AudioCacheService.registerCache("saved", null);
        service.setCurrentFile("saved", false);
        host.run();
        assertEquals(AudioCacheService.BROADCAST_LOADED, last().getAction());
        assertTrue(service.isItemCached(key));
    }

    @Test
    public void mergesAndDeletesAnOldCacheFile() throws Exception {
        final String key = "http://host/old.mp3";
        // A separate map is written to the app file "old" holding one downloaded key, so the
        // loader has something to merge.
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded(key, true);
        old.save(host.app, "old");
        // After the merge-and-delete start, the key is in the service, the file "old" is gone and
        // the preference notfound_old is true.
        host.start(AudioCacheLoader.class, new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old").putExtra(field("EXTRA_MERGE_AND_DELETE"), true));
        host.run();
        assertEquals(AudioCacheService.BROADCAST_LOADED, last().getAction());
        assertTrue(service.isItemCached(key));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws Exception {
        final String key = serve("/a.mp3");
        service.setCurrentFile("first", false);
        host.run();
        // The download is queued under "first", and the current file is switched to "second"
        // before any run. The download is still recorded in "first", as the fresh map read back
        // below shows, while the service's current map lacks it.
        service.downloadFile(key);
        service.setCurrentFile("second", false);
        host.run();
        assertTrue(host.actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertFalse(service.hasItem(key));
        final AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(host.app, "first");
        assertTrue(first.isCached(key));
    }

    @Test
    public void dropsTheEldestPastTheMapSize() throws Exception {
        final File file = cachedFile("http://host/0.mp3");
        // 1.mp3's path is turned into a folder holding a subfolder, so removing it on eviction
        // fails and is reported as an ERROR that names the path.
        final File folder = cachedFile("http://host/1.mp3");
        folder.delete();
        new File(folder, "inside").mkdirs();
        // Keys 2 through 1025 add 1024 items after 0 and 1, 1026 in all, and the oldest, 0.mp3, is
        // expected to be dropped together with its file.
        for (int i = 2; i <= 1025; i++) {
            service.setItemStatus("http://host/" + i + ".mp3", CacheItem.ItemStatus.READY);
        }
        host.run();
        assertFalse(service.hasItem("http://host/0.mp3") || file.exists());
        // The DELETED broadcast for the evicted item carries its file path as EXTRA_TO_PATH.
        assertEquals(file.getPath(), find(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(find(AudioCacheService.BROADCAST_ERROR).getStringExtra(field("EXTRA_ERROR_MESSAGE")).contains(folder.getPath()));
    }

    @Test
    public void mapRules() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        final AudioCacheMap newer = new AudioCacheMap(10, null);
        map.setStatus("http://host/a", CacheItem.ItemStatus.ERROR);
        map.setStatus("http://host/b", CacheItem.ItemStatus.READY);
        newer.setStatus("http://host/a", CacheItem.ItemStatus.DOWNLOADED);
        // mergeFrom takes newer's status for a shared key, so ERROR becomes DOWNLOADED, and it
        // keeps keys that only the receiving map had.
        map.mergeFrom(newer);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, map.getItem("http://host/a").status);
        assertTrue(map.hasItem("http://host/b"));

        // A key with no extension maps to a .mp3 file in the map's directory, and setExtension
        // switches it to .ogg.
        assertEquals(map.getDirectory() + File.separator + "a.mp3", map.getPath("http://host/a"));
        map.setExtension("http://host/a", "ogg");
        assertEquals(map.getDirectory() + File.separator + "a.ogg", map.getPath("http://host/a"));
    }
}
